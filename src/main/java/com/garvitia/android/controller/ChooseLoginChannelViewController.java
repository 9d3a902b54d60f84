/*
 * Lets the user pick a login channel and passes the outcome to an AuthenticationListener.
 * Play-now, Facebook and Google logins go through AccountManager with this controller as the
 * LoginListener, so their results arrive in onLoginComplete. The Garvitia button instead pushes a
 * GarvitiaLoginChannelViewController that gets the same listener. A successful login dismisses the
 * whole view and reports the Account; a failed one only shows a message and leaves the screen
 * open.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.model.Account;

/**
 * First screen of the login flow. It offers play-now, Garvitia, Facebook and Google login and
 * receives the manager's results itself through LoginListener.
 */
public class ChooseLoginChannelViewController extends ViewController implements LoginListener {

	private final String TAG = "Indo.CLCVC";

	/**
	 * Handed to the Garvitia sub-screen as well, so both paths report to one caller. It may be
	 * null, and every use here checks for that.
	 */
	private AuthenticationListener mListener;

	public ChooseLoginChannelViewController(Activity aActivity) {
		super(aActivity);
	}

	public AuthenticationListener getAuthenticationListener() {
		return this.mListener;
	}
	
	public void setAuthenticationListener(AuthenticationListener aListener) {
		this.mListener = aListener;
	}

	@Override
	public void init() {
		this.mView = (FrameLayout) LayoutInflater.from(mActivity).inflate( R.layout.choose_login_channel_layout, null);

		// setup button
		ImageButton xButton = (ImageButton)this.mView.findViewById(R.id.x_button);
		xButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if (mNavigation != null) {
					mNavigation.popViewController();
				}
			}
		});

		ImageButton playnowButton = (ImageButton)this.mView.findViewById(R.id.playnow_login_button);
		playnowButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Shown here and closed in onLoginComplete for both success and failure.
				mNavigation.showLoading();
				AccountManager.getInstance().doPlayNowLogin(mActivity, ChooseLoginChannelViewController.this);
			}
		});

		ImageButton garvitiaButton = (ImageButton)this.mView.findViewById(R.id.garvitia_login_button);
		garvitiaButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				GarvitiaLoginChannelViewController controller = new GarvitiaLoginChannelViewController(mActivity);
				controller.setAuthenticationListener(mListener);
				controller.init();
				mNavigation.pushViewController(controller);
			}
		});

		ImageButton facebookButton = (ImageButton)this.mView.findViewById(R.id.facebook_login_button);
		facebookButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mNavigation.showLoading();
				AccountManager.getInstance().doFacebookLogin(mActivity, ChooseLoginChannelViewController.this);
			}
		});

		ImageButton googleButton = (ImageButton)this.mView.findViewById(R.id.google_login_button);
		googleButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike play-now and Facebook, no loading indicator is shown first, yet
				// onLoginComplete still calls closeLoading.
				AccountManager.getInstance().doGoogleLogin(mActivity, ChooseLoginChannelViewController.this);
			}
		});

		this.resize();
	}

	@Override
	public void onPop() {
		// Reports ECCancel with no account whenever onPop runs, including after the x button.
		if (this.mListener != null) {
			this.mListener.onAuthenticated(Constants.ECCancel, null);
		}
	}

	@Override
	public void onLoginComplete(int aErrorCode, String aMessage, final Account aAccount) {
		this.mNavigation.closeLoading();
		if (aErrorCode == Constants.ECSuccess) {
			// An account whose secured flag is 0 gets a warning popup first. Success is reported
			// only when the user closes that popup, which also dismisses the view.
			if (aAccount.getIsSecured() == 0) {
				this.mNavigation.showStatusPopup(this.mActivity.getString(R.string.account_insecure), new PopupViewListener() {
					@Override
					public void onCallback() {
						mNavigation.dismissView();
						if (mListener != null) {
							mListener.onAuthenticated(Constants.ECSuccess, aAccount);
						}
					}
				});
			} else {
				this.mNavigation.dismissView();
				if (this.mListener != null) {
					this.mListener.onAuthenticated(Constants.ECSuccess, aAccount);
				}
			}
		} else {
			// On failure the listener is not called and the screen stays, so another channel can
			// be tried.
			mNavigation.showStatusPopup(aMessage, null);
		}
	}

	/**
	 * Uses the same rule as the other screens: the frame height is the smaller of
	 * choose_login_channel_frame_height and the screen height minus twice fab_margin.
	 */
	private void resize() {
		DisplayMetrics metrics = this.mActivity.getResources().getDisplayMetrics();

		FrameLayout frame = (FrameLayout)this.mView.findViewById(R.id.choose_login_channel_frame);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
		int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.choose_login_channel_frame_height));
		int tHeight = metrics.heightPixels - 2 * Math.round(this.mActivity.getResources().getDimension(R.dimen.fab_margin));
		ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
		if (vHeight > tHeight) {
			params.height = tHeight;
		} else {
			params.height = vHeight;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged(aNewConfig);
		// The screen height changes on rotation, so the cap is recomputed.
		this.resize();
	}
}

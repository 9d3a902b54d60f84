/*
 * Shows a screen that asks for an email and sends a password-reset request through AccountManager.
 * The email must be non-empty and match Android's email pattern. While the request runs, the
 * loading overlay is shown, and the result, success or error, appears in a status popup. The frame
 * height is capped to the screen the same way as in the other login screens, and it is capped
 * again on configuration change.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.listener.RequestListener;

public class ForgotPasswordViewController extends ViewController {
	
	private final String TAG = "Indo.FPVC";
	
	public ForgotPasswordViewController(Activity aActivity) {
		super(aActivity);
	}
	
	@Override
	public void init() {
		// doForgotPassword and resize read widgets from mView, so init must run before either.
		mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.forgot_password_layout, null);
		// Register button listener
		ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
		
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNavigation.popViewController();
			}
		});
		
		ImageButton sendButton = (ImageButton)mView.findViewById(R.id.send_button);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doForgotPassword();
			}
		});
		
		resize();
	}
	
	/**
	 * An empty field is caught first, so an invalid format is reported only for non-empty input.
	 */
	private void doForgotPassword() {
		EditText emailText = (EditText)mView.findViewById(R.id.email_textfield);
		final String email = emailText.getText().toString();
		
		if (email.isEmpty()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.email_must_be_filled), null);
			return;
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.email_is_invalid), null);
			return;
		}
		
		// The callback closes this overlay; showStatusPopup would also close it.
		mNavigation.showLoading();
		
		AccountManager.getInstance().doForgotPassword(mActivity, email, new RequestListener() {
			@Override
			public void onRequestComplete(int aErrorCode, String aMessage) {
				mNavigation.closeLoading();
				// The popup has no close callback, so after a successful send the user stays on
				// this screen and must leave with the close button.
				if (aErrorCode == Constants.ECSuccess) {
					mNavigation.showStatusPopup(mActivity.getString(R.string.forgot_password_has_been_sent), null);
				}
				else {
					mNavigation.showStatusPopup(aMessage, null);
					
				}
			}
		});
	}
	
	/**
	 * Sets the frame to the smaller of its designed height and the screen height minus two fab
	 * margins; for example, a 700px design with tHeight 1000 keeps 700.
	 */
	private void resize() {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		FrameLayout frame = (FrameLayout)mView.findViewById(R.id.forgot_password_frame);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
		int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.forgot_password_frame_height));
		int tHeight = dm.heightPixels - 2 * Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin));
		
		ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
		
		if (vHeight > tHeight) {
			params.height = tHeight;
		}
		else {
			params.height = vHeight;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resize();
	}
}

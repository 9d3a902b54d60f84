/*
 * Shows a sign-up form inside a NavigationController and either registers a new account or binds
 * to one through AccountManager. init inflates the layout into mView, wires the close, EULA and
 * submit buttons, then sizes the frame; it must run before the form is used. On submit the fields
 * are checked in a fixed order, and only the first failure is shown in a status popup. If all
 * checks pass, the loading overlay is shown and the request is sent; its callback closes the
 * overlay and reports the result. resize caps the frame height to fit the screen and runs again on
 * every configuration change.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.model.Account;

public class CreateGarvitiaViewController extends ViewController {
	
	private final String TAG = "Indo.CIVC";
	
	/**
	 * Read at submit time, not in init, so it can be set before or after init. When true, submit
	 * calls doBindWithGarvitia instead of doRegisterGarvitia.
	 */
	private boolean mIsBindAccountMode = false;
	/**
	 * May be null. Only the register path notifies it; a successful bind never does.
	 */
	private AuthenticationListener mListener;
	
	public CreateGarvitiaViewController(Activity aActivity) {
		super(aActivity);
	}
	
	public void setIsBindAccountMode(boolean aValue) {
		mIsBindAccountMode = aValue;
	}
		
	public AuthenticationListener getAuthenticationListener() {
		return mListener;
	}
	
	public void setAuthenticationListener(AuthenticationListener aValue) {
		mListener = aValue;
	}
	
	@Override
	public void init() {
		// doCreateGarvitia and resize both look up widgets in mView, so this assignment must come
		// first.
		mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.create_garvitia_layout, null);
		// Register button listener
		ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
		
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Popping the last controller on the stack makes the NavigationController dismiss
				// itself entirely.
				mNavigation.popViewController();
			}
		});
		
		ImageButton eulaButton = (ImageButton)mView.findViewById(R.id.eula_button);
		
		eulaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				Garvitia.getInstance(mActivity).openEula(mActivity);
			}
		});
		
		ImageButton submitButton = (ImageButton)mView.findViewById(R.id.submit_button);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				doCreateGarvitia();
			}
		});
		
		resize();
	}
	
	/**
	 * Each check returns at its first failure. For example, an empty username together with
	 * mismatched passwords shows only the username message. The password comparison is exact and
	 * case-sensitive, and it runs only after both password fields are known to be non-empty.
	 */
	private void doCreateGarvitia() {
		EditText usernameText = (EditText)mView.findViewById(R.id.username_textfield);
		EditText passwordText = (EditText)mView.findViewById(R.id.password_textfield);
		EditText confirmPasswordText = (EditText)mView.findViewById(R.id.password_confirm_textfield);
		EditText emailText = (EditText)mView.findViewById(R.id.email_textfield);
		final CheckBox eulaCheck = (CheckBox)mView.findViewById(R.id.check_eula_button);
		
		final String username = usernameText.getText().toString();
		final String password = passwordText.getText().toString();
		String confirmPassword = confirmPasswordText.getText().toString();
		final String email = emailText.getText().toString();
		
		if (username.isEmpty()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.username_must_be_filled),  null);
			return;
		}
		if (password.isEmpty()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.password_must_be_filled),  null);
			return;
		}
		if (confirmPassword.isEmpty()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.confirm_password_must_be_filled),  null);
			return;
		}
		if (!password.equals(confirmPassword)) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.confirm_password_is_incorrect),  null);
			return;
		}
		if (email.isEmpty()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.email_must_be_filled),  null);
			return;
		}
		// matches() needs the whole string to fit Android's EMAIL_ADDRESS pattern, so trailing
		// spaces or other text after the address fail here.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.email_is_invalid),  null);
			return;
		}
		if (!eulaCheck.isChecked()) {
			mNavigation.showStatusPopup(mActivity.getString(R.string.eula_is_unchecked), null);
			return;
		}
		
		// The callbacks close this overlay; showStatusPopup also closes it before it draws
		// anything.
		mNavigation.showLoading();
			
		if (!mIsBindAccountMode) {
			AccountManager
					.getInstance()
					.doRegisterGarvitia(mActivity, username, password, email, new LoginListener() {
						@Override
						public void onLoginComplete(int aErrorCode, String aMessage, final Account aAccount) {
							mNavigation.closeLoading();
							if (aErrorCode == Constants.ECSuccess) {
								// A value of 0 means the insecure-account notice is shown first.
								// The listener then fires only when that popup is closed, which
								// runs the callback.
								if (aAccount.getIsSecured() == 0) {
									mNavigation.showStatusPopup(mActivity.getString(R.string.account_insecure), new PopupViewListener() {
										@Override
										public void onCallback() {
											mNavigation.dismissView();
											if (mListener != null) {
												mListener.onAuthenticated(Constants.ECSuccess, aAccount);
											}
										}
									});
								}
								else {
									// pop up all layer then destroy
									mNavigation.dismissView();
									if (mListener != null) {
										mListener.onAuthenticated(Constants.ECSuccess, aAccount);
									}
								}
							}
							else {
								// The form stays on screen with its input intact, so the user can
								// correct it and submit again.
								mNavigation.showStatusPopup(aMessage, null);
								
							}
						}
					});
		}
		else {
			AccountManager
					.getInstance().doBindWithGarvitia(mActivity, username, password, email, new RequestListener() {
						@Override
						public void onRequestComplete(int aErrorCode, String aMessage) {
							mNavigation.closeLoading();
							if (aErrorCode == Constants.ECSuccess) {
								// Unlike registration, a successful bind only dismisses the
								// navigation; no account reaches mListener.
								mNavigation.showStatusPopup("Binding account successful!",
										new PopupViewListener() {
											@Override
											public void onCallback() {
												mNavigation.dismissView();
											}
										});
							} else {
								mNavigation.showStatusPopup(aMessage, null);
								
							}
						}
					});
		}
	}
	
	/**
	 * Picks the smaller of the designed height and the screen height minus two margins. For
	 * example, a design of 900px on an 800px screen with a 20px margin gives tHeight 760, so the
	 * height becomes 760; on a 1920px screen the 900 is kept. getDimension returns pixels, and
	 * Math.round turns them into whole pixels.
	 */
	private void resize() {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		FrameLayout frame = (FrameLayout)mView.findViewById(R.id.create_garvitia_frame);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
		int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.create_garvitia_frame_height));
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
		// Screen height changes on rotation, so the cap is worked out again.
		resize();
	}
}

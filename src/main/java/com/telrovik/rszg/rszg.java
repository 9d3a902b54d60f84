/*
 * The static instance field points at the most recently created activity. Each lifecycle, back,
 * configuration, activity-result and permission callback is passed on to the SDK object, in the
 * order relative to the superclass shown in each method. login keeps the account on success and
 * reports the outcome to the native side through JNIProxy. topup uses that account and the last
 * server name, and on success logs a transaction with the game's own product name, order id and
 * price.
 */
package com.telrovik.rszg;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garvitia.android.Garvitia;
import com.garvitia.android.common.Constants;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.model.Account;
import com.garvitia.android.model.Payment;
import com.telrovik.SDK.JNIProxy;
import com.telrovik.crash.MGNCrashReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The game's launcher activity: the cocos2d-x frame with the Garvitia SDK joined to it. SDKProxy
 * calls in from the game's C++ side.
 */
public class rszg extends MGNCrashReporter {

	/**
	 * Set in onCreate and never cleared, so it refers to the most recently created activity.
	 */
	public static rszg instance = null;

	/** Server name from the last SubmitUserInfo (CREATE_ROLE or LOGIN) */
	private String mServer = "";
	private int mLevel = 1;
	/** Account of the last successful login */
	private Account mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Garvitia.getInstance(this).onCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Garvitia.getInstance(this).onStart(this);
	}

	@Override
	protected void onStop() {
		// The SDK stops before the superclass, the reverse of onStart's order.
		Garvitia.getInstance(this).onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Garvitia.getInstance(this).onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A true result means the SDK handled the back press; only a false one lets the activity's
		// default behaviour run.
		if (!Garvitia.getInstance(this).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Garvitia.getInstance(this).onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Garvitia.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Garvitia.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	public void showFloatingAction() {
		// May be called off the UI thread, so the view work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Garvitia.getInstance(rszg.this).showFloatingAction(rszg.this);
			}
		});
	}

	/**
	 * Opens the SDK login; the result goes to the C++ side.
	 */
	public void login() {
		Garvitia.getInstance(this).login(this, new AuthenticationListener() {
			@Override
			public void onAuthenticated(int aResultCode, Account aAccount) {
				// Any other code, including the -2 of a closed login screen, ends as CancelLogin
				// with empty strings.
				if (aResultCode == Constants.ECSuccess) {
					mAccount = aAccount;
					// The account id and username are what the native side receives as the user's
					// identity.
					JNIProxy.LoginSuccess(aAccount.getId(), aAccount.getUsername());
				} else {
					JNIProxy.CancelLogin("", "");
				}
			}
		});
	}

	public void setServer(String aServer) {
		mServer = aServer;
	}

	public void setLevel(int aLevel) {
		mLevel = aLevel;
	}

	/**
	 * Opens the SDK top-up for the stored server; the character is the logged-in account. A
	 * successful top-up is logged with the game's order id and price.
	 */
	public void topup(String aProductId, final String aOrderId, final String aProductName, final int aPrice) {
		// Without an earlier successful login, both character values are null and are passed on as
		// null.
		final String characterId = mAccount == null ? null : mAccount.getId();
		final String characterName = mAccount == null ? null : mAccount.getUsername();
		// Captured now, so a setServer during the top-up cannot change the server the transaction
		// log records.
		final String server = mServer;

		Garvitia.getInstance(this).topup(this, server, characterId, characterName, new TopupListener() {
			@Override
			public void onTopupComplete(int aResultCode, Payment aPayment) {
				if (aResultCode == Constants.ECSuccess) {
					// Device time when the result arrives, formatted with Locale.US so the digits
					// are always ASCII.
					String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
					// Apart from the vendor id, the values logged are the game's arguments, not
					// fields of the SDK payment.
					Garvitia.getInstance(rszg.this).logTransaction(rszg.this, datetime, aPayment.getVendorId(),
							aProductName, server, characterName, aOrderId, String.valueOf(aPrice));
				}
			}
		});
	}
}

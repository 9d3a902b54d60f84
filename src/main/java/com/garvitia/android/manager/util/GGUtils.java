/*
 * A single instance, built from the first Activity passed to getInstance, owns a GoogleApiClient
 * set up to request an ID token and the email. The host must forward onStart and onStop to connect
 * and disconnect the client, and forward onActivityResult, where the sign-in result becomes
 * onLoginComplete or onFail. doLogin stores the listener and launches the sign-in screen. The
 * listener is cleared when the result arrives, so each doLogin gets at most one answer. A
 * connection failure that has a resolution starts it, and an OK result from that screen
 * reconnects.
 */
package com.garvitia.android.manager.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in helper. The sign-in screen answers with RC_GG_SIGN_IN and a connection problem
 * is resolved with RC_GG_RESOLVE_ERROR, both through the host Activity's onActivityResult.
 */
public class GGUtils implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "Indo.GGU";

    /**
     * Created once; later getInstance calls keep the first Activity even when given another.
     */
    private static GGUtils mSingletonInstance;

    /**
     * Used only to start connection-failure resolutions; doLogin starts the sign-in screen from
     * its own Activity argument.
     */
    private Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    private GGUtilsListener mListener;

    public interface GGUtilsListener {
        void onFail(int errorCode, String message);

        void onLoginComplete(String accessToken,
                             String userId,
                             String email,
                             String name);
    }

    private GGUtils(Activity aActivity) {
        mActivity = aActivity;

        // The ID token requested with this web client id is what onLoginComplete later passes as
        // accessToken.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(StringResourceReader.getGoogleWebClientId(aActivity))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(aActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public static GGUtils getInstance(Activity aActivity) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new GGUtils(aActivity);
        }
        return mSingletonInstance;
    }

    public void doLogin(Activity aActivity, GGUtilsListener aListener) {
        // Held until the RC_GG_SIGN_IN result arrives; a second doLogin before then replaces it,
        // and the first listener never hears back.
        mListener = aListener;

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        aActivity.startActivityForResult(signInIntent, Constants.RC_GG_SIGN_IN);
    }

    public void onStart() {
        mGoogleApiClient.connect();
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.RC_GG_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Read and cleared before use, so a repeated or late result with no pending doLogin
            // returns without a callback.
            GGUtilsListener listener = mListener;
            mListener = null;

            if (listener == null) {
                return;
            }

            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // The first argument is the ID token, not an OAuth access token.
                listener.onLoginComplete(account.getIdToken(), account.getId(), account.getEmail(), account.getDisplayName());
            } else {
                ILog.d(TAG, "Sign in failed: " + result.getStatus().getStatusCode());
                // The failed status code is passed as the error code, so these are Google status
                // codes, not Constants values.
                listener.onFail(result.getStatus().getStatusCode(), "Google sign in was cancelled or failed");
            }
        } else if (requestCode == Constants.RC_GG_RESOLVE_ERROR && resultCode == Activity.RESULT_OK) {
            // A new connection is tried only after the resolution screen returns OK; any other
            // result leaves the client as it was.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult aResult) {
        ILog.e(TAG, "onConnectionFailed: " + aResult.getErrorCode());
        // Without a resolution the failure is only logged.
        if (aResult.hasResolution()) {
            try {
                aResult.startResolutionForResult(mActivity, Constants.RC_GG_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution screen can't be started, a plain reconnect is tried instead.
                mGoogleApiClient.connect();
            }
        }
    }
}

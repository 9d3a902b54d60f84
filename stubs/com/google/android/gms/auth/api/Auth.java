/* Stand-in for Play services' Auth: signs in the account set on it before the tap, else reports a cancel (plain sign-in stand-in, see README). */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services, no sign-in screen or Google account is involved here. The sign-in intent
 * only carries the account queued by setNextAccount, which is used once. Reading the intent back
 * rebuilds that account from its extras. A null intent, or one with no id extra, gives status
 * 12501 and no account.
 */
public final class Auth {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stand_in.SIGN_IN";
    public static final String EXTRA_ID = "com.google.android.gms.auth.stand_in.ID";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.stand_in.ID_TOKEN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.stand_in.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.stand_in.DISPLAY_NAME";

    /** Status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new StandInSignInApi();

    private static GoogleSignInAccount sNextAccount;

    private Auth() {
    }

    /** Stand-in only: the account the next sign-in intent carries (used once). */
    public static synchronized void setNextAccount(GoogleSignInAccount account) {
        sNextAccount = account;
    }

    /** Stand-in only: no account set, so the next sign-in reports a cancel. */
    public static synchronized void clearNextAccount() {
        sNextAccount = null;
    }

    private static synchronized GoogleSignInAccount takeNextAccount() {
        GoogleSignInAccount account = sNextAccount;
        sNextAccount = null;
        return account;
    }

    private static final class StandInSignInApi implements GoogleSignInApi {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(ACTION_SIGN_IN);
            GoogleSignInAccount account = takeNextAccount();
            if (account != null) {
                intent.putExtra(EXTRA_ID, account.getId());
                intent.putExtra(EXTRA_ID_TOKEN, account.getIdToken());
                intent.putExtra(EXTRA_EMAIL, account.getEmail());
                intent.putExtra(EXTRA_DISPLAY_NAME, account.getDisplayName());
            }
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(EXTRA_ID)) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign in cancelled"));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                    data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_DISPLAY_NAME));
            return new GoogleSignInResult(account, new Status(0, null));
        }
    }
}

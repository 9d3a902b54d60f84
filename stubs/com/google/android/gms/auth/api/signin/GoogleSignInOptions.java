/* Stand-in for Play services' GoogleSignInOptions: only carries what was asked for (plain sign-in stand-in, see README). */
package com.google.android.gms.auth.api.signin;

/**
 * The server client id and email flag are only stored here; Play services uses them to add an ID
 * token and email to the signed-in account.
 */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String mServerClientId;
    private final boolean mEmailRequested;

    private GoogleSignInOptions(String serverClientId, boolean emailRequested) {
        mServerClientId = serverClientId;
        mEmailRequested = emailRequested;
    }

    public static final class Builder {

        private String mServerClientId;
        private boolean mEmailRequested;

        public Builder(GoogleSignInOptions options) {
            mServerClientId = options.mServerClientId;
            mEmailRequested = options.mEmailRequested;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            mEmailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mServerClientId, mEmailRequested);
        }
    }
}

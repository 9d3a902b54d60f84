/* Stand-in for Play services' ConnectionResult (plain sign-in stand-in, see README). */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** The stand-in never has a resolution. */
    public boolean hasResolution() {
        return false;
    }

    /** Nothing to resolve in the stand-in; kept for callers. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}

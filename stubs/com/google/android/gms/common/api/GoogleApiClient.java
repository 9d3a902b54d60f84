/* Stand-in for Play services' GoogleApiClient: connects at once and never fails (plain sign-in stand-in, see README). */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Here connect() only sets a flag and calls no callbacks, addApi ignores its arguments, and the
 * failure listener is never called. Play services' client connects asynchronously and reports
 * failures.
 */
public class GoogleApiClient {

    private final Context mContext;
    private final OnConnectionFailedListener mFailedListener;
    private volatile boolean mConnected;

    private GoogleApiClient(Context context, OnConnectionFailedListener failedListener) {
        mContext = context;
        mFailedListener = failedListener;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {

        private final Context mContext;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mFailedListener);
        }
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}

/* Stand-in for Play Billing 1.x's BillingClient: answers unpaid (USER_CANCELED) unless a test sets a purchase (plain billing stand-in, see README). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static boolean sHasNextPurchase;
    private static int sNextPurchaseResponse;
    private static Purchase sNextPurchase;
    private static Integer sNextConsumeResponse;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here, whereas the library's builder uses it to reach the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Stand-in only: the next launchBillingFlow answers with this code (and purchase, if not null), once. */
    public static synchronized void setNextPurchase(int responseCode, Purchase purchase) {
        sHasNextPurchase = true;
        sNextPurchaseResponse = responseCode;
        sNextPurchase = purchase;
    }

    /** Stand-in only: the next consumeAsync answers with this code, once. */
    public static synchronized void setNextConsumeResponse(int responseCode) {
        sNextConsumeResponse = responseCode;
    }

    /** Stand-in only: back to the defaults (purchases cancelled, consumes OK). */
    public static synchronized void resetStandIn() {
        sHasNextPurchase = false;
        sNextPurchaseResponse = BillingResponse.USER_CANCELED;
        sNextPurchase = null;
        sNextConsumeResponse = null;
    }

    /** Posts onBillingSetupFinished(OK) to the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        // Answers OK on the next main-loop turn without binding any service. As a result,
        // onBillingServiceDisconnected is never called, and isReady stays false until the post
        // runs.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    /** Returns OK and posts the purchase outcome (USER_CANCELED by default) to the listener on the main thread. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (sHasNextPurchase) {
                responseCode = sNextPurchaseResponse;
                purchases = sNextPurchase != null ? new ArrayList<>(Collections.singletonList(sNextPurchase)) : null;
                sHasNextPurchase = false;
                sNextPurchase = null;
            } else {
                responseCode = BillingResponse.USER_CANCELED;
                purchases = null;
            }
        }
        // The activity and params are ignored: no purchase screen is shown, and any sku gets the
        // armed outcome.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchasesUpdated(responseCode, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    /** Posts onConsumeResponse (OK by default) to the main thread. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int responseCode;
        synchronized (BillingClient.class) {
            responseCode = sNextConsumeResponse != null ? sNextConsumeResponse : BillingResponse.OK;
            sNextConsumeResponse = null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public static class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Accepts a missing listener, which the library's build rejects with an
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}

/*
 * One instance, made by the first getInstance call with its Activity and listener, wraps a
 * BillingClient and forwards setup completion, purchase updates and consumption results to that
 * listener. Purchase and consume requests go through executeServiceRequest, which runs them at
 * once while mIsServiceConnected is true. Otherwise it starts a connection and runs the request
 * only when setup answers OK. The flag is set on an OK setup and cleared when the service
 * disconnects. Purchase outcomes arrive through onPurchasesUpdated, not from initiatePurchaseFlow.
 */
package com.garvitia.android.manager.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garvitia.android.common.ILog;

import java.util.List;

/**
 * Google Play billing (Google Wallet) manager (singleton instance). Purchases and consumptions
 * run once the billing service is connected, and their results go to the listener.
 */
public class GoogleWalletManager implements PurchasesUpdatedListener {

    private static final String TAG = "Indo.GWM";

    private static GoogleWalletManager mSingletonInstance;

    private Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * True only between an OK setup and a disconnect; decides whether a request runs now or after
     * a new connection.
     */
    private boolean mIsServiceConnected;
    private GoogleWalletManagerListener mListener;

    public interface GoogleWalletManagerListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String purchaseToken, int aBillingResultCode);

        void onPurchasesUpdated(int resultCode, List<Purchase> purchaseList);
    }

    private GoogleWalletManager(Activity aActivity, GoogleWalletManagerListener aListener) {
        mActivity = aActivity;
        mListener = aListener;
        mBillingClient = BillingClient.newBuilder(aActivity).setListener(this).build();

        // The first connection reports readiness through onBillingClientSetupFinished.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mListener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * Later calls return the existing instance and ignore both arguments.
     */
    public static GoogleWalletManager getInstance(Activity aActivity, GoogleWalletManagerListener aListener) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new GoogleWalletManager(aActivity, aListener);
        }
        return mSingletonInstance;
    }

    /**
     * The flow's outcome comes back later through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String aSku) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ILog.d(TAG, "Launching purchase flow for " + aSku);
                // An INAPP item must be consumed before the same SKU can be bought again, which
                // consumeAsync does.
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(aSku)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    public void consumeAsync(final String aPurchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(aPurchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int aResponseCode, String aToken) {
                        // Passes on the token the billing library reports, with the response code,
                        // so the listener can tell which purchase was consumed.
                        mListener.onConsumeFinished(aToken, aResponseCode);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int aResponseCode, List<Purchase> aPurchases) {
        mListener.onPurchasesUpdated(aResponseCode, aPurchases);
    }

    private void startServiceConnection(final Runnable aOnConnected) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int aResponseCode) {
                ILog.d(TAG, "Billing setup finished: " + aResponseCode);
                // On any other code the flag stays false and aOnConnected is not run.
                if (aResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    aOnConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next request starts a new connection.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable aRequest) {
        if (mIsServiceConnected) {
            aRequest.run();
        } else {
            // While disconnected, the request becomes the completion action of a new connection
            // instead of running now.
            startServiceConnection(aRequest);
        }
    }
}

/* Stand-in for Play Billing 1.x's BillingClientStateListener (plain billing stand-in, see README). */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}

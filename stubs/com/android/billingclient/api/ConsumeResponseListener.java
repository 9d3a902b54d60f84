/* Stand-in for Play Billing 1.x's ConsumeResponseListener (plain billing stand-in, see README). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}

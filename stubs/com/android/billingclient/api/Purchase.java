/* Stand-in for Play Billing 1.x's Purchase: reads the purchase JSON (plain billing stand-in, see README). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getPurchaseToken() {
        // Reads purchaseToken first, while the 1.x library reads token first, so the two differ
        // only when both keys exist.
        return mJson.has("purchaseToken") ? mJson.optString("purchaseToken") : mJson.optString("token");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }
}

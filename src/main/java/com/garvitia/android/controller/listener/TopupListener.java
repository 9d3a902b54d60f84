package com.garvitia.android.controller.listener;

import com.garvitia.android.model.Payment;

/**
 * Top-up module result: 1 with the payment on success, -2 when the user closed the top-up screen
 */
public interface TopupListener {
    /**
     * Read aPayment only when aResultCode is 1, as rszg.topup does.
     */
    void onTopupComplete(int aResultCode, Payment aPayment);
}

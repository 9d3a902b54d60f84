package com.garvitia.android.controller.listener;

/**
 * Called when a status popup is closed
 */
public interface PopupViewListener {
    /**
     * Carries no result, so one callback fits every status popup.
     */
    void onCallback();
}

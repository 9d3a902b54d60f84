package com.garvitia.android.controller.listener;

import com.garvitia.android.model.Account;

/**
 * Login module result: 1 with the account on success, -2 when the user closed the login screen or
 * refused the storage permission
 */
public interface AuthenticationListener {
    /**
     * Read aAccount only when aResultCode is 1, as rszg.login does.
     */
    void onAuthenticated(int aResultCode, Account aAccount);
}

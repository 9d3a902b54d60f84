package com.garvitia.android.manager.net.response;

import com.garvitia.android.model.Account;

/**
 * Response of the account requests, carrying the account data
 */
public class LoginResponse extends BaseResponse {

    /**
     * Gson fills this from the JSON "data" field by name.
     */
    private Account data;

    /**
     * @return the account, or null when the response carries none
     */
    public Account toAccount() {
        return data;
    }
}

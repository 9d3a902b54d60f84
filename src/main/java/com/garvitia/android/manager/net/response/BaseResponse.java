package com.garvitia.android.manager.net.response;

/**
 * Common server response: status 1 on success, 0 with the error on refusal
 */
public class BaseResponse {

    /**
     * Stays 0 when the body has no status field.
     */
    private int status;
    private ErrorDataResponse error;

    public int getStatus() {
        return status;
    }

    public ErrorDataResponse getErrorDataResponse() {
        return error;
    }
}

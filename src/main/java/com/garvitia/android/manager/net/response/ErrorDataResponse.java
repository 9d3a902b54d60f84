package com.garvitia.android.manager.net.response;

/**
 * Error part of a refused request
 */
public class ErrorDataResponse {

    /**
     * Null when the error part has no message field.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}

/*
 * Shared constants for the SDK: request codes that the host Activity's result callbacks pass in,
 * status codes given to listeners, version info, and login channel keys.
 */
package com.garvitia.android.common;

/**
 * Static constants mainly using Garvitia SDK internal or callback status
 */
public class Constants {

    //region parameter
    public static final int RC_ASK_PERMISSION = 1101;
    public static final int RC_FILECHOOSER = 1102;
    public static final int SDK_VERSION_CODE = 2;
    public static final String SDK_VERSION_NAME = "1.0.0";
    public static final String IMAGE_DIRECTORY = "images";
    public static final int ECSuccess = 1;
    /**
     * Given to the login listener when storage permission is still refused after being asked for.
     */
    public static final int ECCancel = -2;
    public static final int ECConsumptionFail = -3;
    public static final int ECItemAlreadyOwned = -4;
    public static final int ECError = -1;
    /**
     * Request codes here must differ from any codes the host Activity uses for its own results.
     */
    public static final int RC_GG_RESOLVE_ERROR = 1001;
    public static final int RC_GG_SIGN_IN = 1002;
    public static final int API_KEY_GUEST = 1;
    public static final int API_KEY_FACEBOOK = 2;
    public static final int API_KEY_GOOGLE = 3;
    //endregion
}

package com.garvitia.android.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garvitia.android.R;

/**
 * Garvitia SDK class use to read information data from string resources and package info
 */
public class StringResourceReader {
    private static final String TAG = "StringResourceReader";

    /**
     * Use to read SDK key from string resources
     * @param aActivity Activity that to read string from
     * @return SDK key
     */
    public static String getSdkKey(Activity aActivity) {
        // Throws a resource-not-found exception if the host app does not define this string
        // resource.
        return aActivity.getString(R.string.sdk_key);
    }

    /**
     * Use to read game id from string resources
     * @param aActivity Activity that to read string from
     * @return In Garvitia system registered game id
     */
    public static String getGameId(Activity aActivity) {
        return aActivity.getString(R.string.game_id);
    }

    /**
     * Returns an empty string
     * @return Empty String
     */
    public static String getDeviceId() {
        return "";
    }

    /**
     * Returns an empty string
     * @return Empty String
     */
    public static String getDeviceModel() {
        return "";
    }

    /**
     * Returns an empty string
     * @return Empty String
     */
    public static String getDeviceBrand() {
        return "";
    }

    /**
     * Returns a fixed zero value
     * @return Fixed zero value
     */
    public static int getOSVersionCode() {
        return 0;
    }

    /**
     * Returns an empty string
     * @return Empty String
     */
    public static String getOSVersionName() {
        return "";
    }

    /**
     * Integer value game's version Code
     * @param aActivity Activity to read number from
     * @return Game's version Code, or -1 if the package is not found
     */
    public static int getGameVersionCode(Activity aActivity) {
        // -1 is the fallback value when the package info cannot be read.
        int versionCode = -1;
        try {
            PackageInfo pInfo = aActivity.getPackageManager().getPackageInfo(aActivity.getPackageName(), 0);
            // versionCode is the int field and is deprecated on newer API levels.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ILog.e(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * String value game's version name
     * @param activity Activity to read name from
     * @return Game's version name, or null if the package is not found
     */
    public static String getGameVersionName(Activity activity) {
        // Returns null when the lookup fails, so callers must check for null.
        String versionName = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ILog.e(TAG, e.getMessage());
        }

        return versionName;
    }

    public static String getGoogleWebClientId(Activity activity) {
        return activity.getString(R.string.google_web_client_id);
    }

    public static String getGoogleBase64EncodedPublicKey(Activity activity) {
        return activity.getString(R.string.google_base_64_encoded_public_key);
    }
}

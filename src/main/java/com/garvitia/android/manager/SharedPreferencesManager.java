/*
 * Persists the SDK's login state, bound-account flags, one pending unconsumed purchase and push
 * data as key/value pairs. Instance methods go through four private primitives (load string, load
 * boolean, save, remove). When the storage permission is granted, these primitives first touch a
 * JSON file on external storage and then the private preferences. Reads prefer the file and fall
 * back to the preferences. The static methods take a Context and use only the private preferences.
 * Because every instance call uses the Activity held by the singleton, getInstance must have been
 * called with a live Activity before any instance method.
 */
package com.garvitia.android.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.model.Account;
import com.garvitia.android.model.Payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared preferences manager which used by SDK.
 *
 * When external storage permission is granted, data is also mirrored to a JSON file on external storage,
 * except the password and the usual login and security tokens, which stay in the private preferences.
 */
public class SharedPreferencesManager {

    /**
     * Single shared instance; getInstance rebinds its Activity on every call, so later reads and
     * writes use whichever Activity was passed most recently.
     */
    private static SharedPreferencesManager mSingletonInstance;

    /**
     * Prefix for every key, so for example KEY_FCM_TOKEN is the prefix followed by "fcm_token".
     */
    private static final String BASE_KEY = "shared_preferences.garvitia.";
    /**
     * These static keys are used only by the static methods, which never mirror to the external
     * file.
     */
    private static final String KEY_FCM_TOKEN = BASE_KEY + "fcm_token";
    private static final String KEY_LAST_PUSH_ADS_ID = BASE_KEY + "last_push_ads_id";
    private static final String KEY_LAST_PUSH_IMAGE_URL = BASE_KEY + "last_push_image_url";

    /**
     * Used both as the private preferences file name and as the external file name passed to Util,
     * so both stores share one key space.
     */
    private static final String PREFERENCES_NAME = "shared.preferences.garvitia";

    private final String TAG = "Indo.SPM";
    private final String KEY_LOG_ENABLED = BASE_KEY + "key_enabled";

    private final String KEY_LAST_USER_ID = BASE_KEY + "last_user_id";
    private final String KEY_LAST_USERNAME = BASE_KEY + "last_username";
    private final String KEY_LAST_PASSWORD = BASE_KEY + "last_password";
    private final String KEY_LAST_TOKEN = BASE_KEY + "last_token";
    private final String KEY_LAST_SECURITY_TOKEN = BASE_KEY + "last_security_token";

    private final String KEY_LAST_IS_PLAYNOW = BASE_KEY + "last_user_is_playnow";
    private final String KEY_LAST_PLAYNOW_TOKEN = BASE_KEY + "last_play_now_token";
    private final String KEY_LAST_PLAYNOW_USER_ID = BASE_KEY + "last_play_now_user_id";

    private final String KEY_LAST_IS_BOUND_WITH_GARVITIA = BASE_KEY + "last_user_is_binded_with_garvitia";
    private final String KEY_LAST_IS_BOUND_WITH_FACEBOOK = BASE_KEY + "last_user_is_binded_with_facebook";
    private final String KEY_LAST_IS_BOUND_WITH_GOOGLE = BASE_KEY + "last_user_is_binded_with_google";

    /**
     * The nine unconsumed-payment keys are always written together by setUnconsumedPayment and
     * removed together by clearUnconsumedPayment.
     */
    private final String KEY_UNCONSUMED_PAYMENT_VENDOR_ID = BASE_KEY + "ut_vendor_id";
    private final String KEY_UNCONSUMED_PAYMENT_USER_ID = BASE_KEY + "ut_user_id";
    private final String KEY_UNCONSUMED_PAYMENT_SERVER_ID = BASE_KEY + "ut_server_id";
    private final String KEY_UNCONSUMED_PAYMENT_CHARACTER_ID = BASE_KEY + "ut_character_id";
    private final String KEY_UNCONSUMED_PAYMENT_IN_GAME_NAME = BASE_KEY + "ut_in_game_name";

    private final String KEY_UNCONSUMED_PAYMENT_SKU = BASE_KEY + "ut_sku";
    private final String KEY_UNCONSUMED_PAYMENT_ORDER_ID = BASE_KEY + "ut_order_id";
    private final String KEY_UNCONSUMED_PAYMENT_PURCHASE_TOKEN = BASE_KEY + "ut_purchase_token";
    /**
     * Holds the value from getPurchaseDate; the stored key text must stay as it is, or earlier
     * saved payments would no longer be found.
     */
    private final String KEY_UNCONSUMED_PAYMENT_PURCHASE_TIME = BASE_KEY + "ut_purchase_name";

    /**
     * Source for the permission check, the external file and getSharedPreferences in every
     * instance method.
     */
    private Activity mActivity;

    private SharedPreferencesManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Lazily creates the instance on the first call and then refreshes mActivity on every call,
     * including the first.
     */
    public static SharedPreferencesManager getInstance(Activity activity) {

        if (mSingletonInstance == null) {
            mSingletonInstance = new SharedPreferencesManager(activity);
        }
        mSingletonInstance.mActivity = activity;

        return mSingletonInstance;
    }

    //region Saved some data within shared preferences

    public void setLogEnabled(boolean isLogEnabled) {
        saveBooleanData(KEY_LOG_ENABLED, isLogEnabled);
    }

    public boolean isLogEnabled() {
        return loadBooleanData(KEY_LOG_ENABLED);
    }

    public void setLastUserId(String userId) {
        saveStringData(KEY_LAST_USER_ID, userId);
    }

    public String getLastUserId() {
        return loadStringData(KEY_LAST_USER_ID);
    }

    public void setLastUsername(String username) {
        saveStringData(KEY_LAST_USERNAME, username);
    }

    public String getLastUsername() {
        return loadStringData(KEY_LAST_USERNAME);
    }

    public void setLastPassword(String password) {
        saveStringData(KEY_LAST_PASSWORD, password);
    }

    public String getLastPassword() {
        return loadStringData(KEY_LAST_PASSWORD);
    }

    public void setLastToken(String token) {
        saveStringData(KEY_LAST_TOKEN, token);
    }

    public String getLastToken() {
        return loadStringData(KEY_LAST_TOKEN);
    }

    public void setLastSecurityToken(String securityToken) {
        saveStringData(KEY_LAST_SECURITY_TOKEN, securityToken);
    }

    public String getLastSecurityToken() {
        return loadStringData(KEY_LAST_SECURITY_TOKEN);
    }

    public void setLastPlayNowToken(String token) {
        saveStringData(KEY_LAST_PLAYNOW_TOKEN, token);
    }

    public String getLastPlayNowToken() {
        return loadStringData(KEY_LAST_PLAYNOW_TOKEN);
    }

    public void setLastPlayNowUserId(String userId) {
        saveStringData(KEY_LAST_PLAYNOW_USER_ID, userId);
    }

    public String getLastPlayNowUserId() {
        return loadStringData(KEY_LAST_PLAYNOW_USER_ID);
    }

    public void setLastUserIsPlayNow(boolean isPlayNow) {
        saveBooleanData(KEY_LAST_IS_PLAYNOW, isPlayNow);
    }

    /**
     * Rebuilds the pending payment from nine separately stored strings; the other five fields may
     * be null in the result.
     */
    public Payment getUnconsumedPayment() {
        Payment payment = null;
        String vendorId = loadStringData(KEY_UNCONSUMED_PAYMENT_VENDOR_ID);
        String userId = loadStringData(KEY_UNCONSUMED_PAYMENT_USER_ID);
        String serverId = loadStringData(KEY_UNCONSUMED_PAYMENT_SERVER_ID);
        String characterId = loadStringData(KEY_UNCONSUMED_PAYMENT_CHARACTER_ID);
        String inGameName = loadStringData(KEY_UNCONSUMED_PAYMENT_IN_GAME_NAME);

        String sku = loadStringData(KEY_UNCONSUMED_PAYMENT_SKU);
        String orderId = loadStringData(KEY_UNCONSUMED_PAYMENT_ORDER_ID);
        String purchaseToken = loadStringData(KEY_UNCONSUMED_PAYMENT_PURCHASE_TOKEN);
        String purchaseTime = loadStringData(KEY_UNCONSUMED_PAYMENT_PURCHASE_TIME);

        // A payment counts as stored only if sku, orderId and purchaseToken are all non-empty;
        // with sku "a", orderId "" and any token, the method returns null.
        if ((sku != null && !sku.isEmpty()) && (orderId != null && !orderId.isEmpty()) && (purchaseToken != null && !purchaseToken.isEmpty())) {
            payment = new Payment();

            payment.setVendorId(vendorId);
            payment.setUserId(userId);
            payment.setServerId(serverId);
            payment.setCharacterId(characterId);
            payment.setInGameName(inGameName);

            payment.setSku(sku);
            payment.setOrderId(orderId);
            payment.setPurchaseToken(purchaseToken);
            payment.setPurchaseDate(purchaseTime);
        }

        return payment;
    }

    /**
     * Each field is saved by its own call, so with permission granted the external file is read
     * and rewritten nine times; null getter values are stored as null.
     */
    public void setUnconsumedPayment(Payment payment) {
        saveStringData(KEY_UNCONSUMED_PAYMENT_VENDOR_ID, payment.getVendorId());
        saveStringData(KEY_UNCONSUMED_PAYMENT_USER_ID, payment.getUserId());
        saveStringData(KEY_UNCONSUMED_PAYMENT_SERVER_ID, payment.getServerId());
        saveStringData(KEY_UNCONSUMED_PAYMENT_CHARACTER_ID, payment.getCharacterId());
        saveStringData(KEY_UNCONSUMED_PAYMENT_IN_GAME_NAME, payment.getInGameName());

        saveStringData(KEY_UNCONSUMED_PAYMENT_SKU, payment.getSku());
        saveStringData(KEY_UNCONSUMED_PAYMENT_ORDER_ID, payment.getOrderId());
        saveStringData(KEY_UNCONSUMED_PAYMENT_PURCHASE_TOKEN, payment.getPurchaseToken());
        saveStringData(KEY_UNCONSUMED_PAYMENT_PURCHASE_TIME, payment.getPurchaseDate());
    }

    /**
     * Removing every key makes getUnconsumedPayment return null afterwards, because sku, orderId
     * and purchaseToken are then missing.
     */
    public void clearUnconsumedPayment() {
        removeData(KEY_UNCONSUMED_PAYMENT_VENDOR_ID);
        removeData(KEY_UNCONSUMED_PAYMENT_USER_ID);
        removeData(KEY_UNCONSUMED_PAYMENT_SERVER_ID);
        removeData(KEY_UNCONSUMED_PAYMENT_CHARACTER_ID);
        removeData(KEY_UNCONSUMED_PAYMENT_IN_GAME_NAME);

        removeData(KEY_UNCONSUMED_PAYMENT_SKU);
        removeData(KEY_UNCONSUMED_PAYMENT_ORDER_ID);
        removeData(KEY_UNCONSUMED_PAYMENT_PURCHASE_TOKEN);
        removeData(KEY_UNCONSUMED_PAYMENT_PURCHASE_TIME);
    }

    public boolean isLastUserPlayNow() {
        return loadBooleanData(KEY_LAST_IS_PLAYNOW);
    }

    public void setLastUserIsBoundWithGarvitia(boolean isBoundWithGarvitia) {
        saveBooleanData(KEY_LAST_IS_BOUND_WITH_GARVITIA, isBoundWithGarvitia);
    }

    public boolean isLastUserBoundWithGarvitia() {
        return loadBooleanData(KEY_LAST_IS_BOUND_WITH_GARVITIA);
    }

    public void setLastUserIsBoundWithFacebook(boolean isBoundWithFacebook) {
        saveBooleanData(KEY_LAST_IS_BOUND_WITH_FACEBOOK, isBoundWithFacebook);
    }

    public boolean isLastUserBoundWithFacebook() {
        return loadBooleanData(KEY_LAST_IS_BOUND_WITH_FACEBOOK);
    }

    public void setLastUserIsBoundWithGoogle(boolean isBoundWithGoogle) {
        saveBooleanData(KEY_LAST_IS_BOUND_WITH_GOOGLE, isBoundWithGoogle);
    }

    public boolean isLastUserBoundWithGoogle() {
        return loadBooleanData(KEY_LAST_IS_BOUND_WITH_GOOGLE);
    }

    /**
     * Any getIsPlayNow value other than 0 takes the play-now branch; the play-now branch leaves
     * the saved username, password and usual token unchanged.
     */
    public void setLastAccount(Account account) {
        if (account.getIsPlayNow() == 0) { // User is not play now user
            setLastUserIsPlayNow(false);
            setLastUsername(account.getUsername());
            // An empty or null password does not overwrite an earlier saved one, so a token-only
            // login keeps the previous password.
            if (account.getPassword() != null && !account.getPassword().isEmpty()) {
                setLastPassword(account.getPassword());
            }

            // usual login token
            setLastToken(account.getToken());
        } else { // User is play now user
            setLastUserIsPlayNow(true);

            // play now token
            setLastPlayNowToken(account.getToken());
            setLastPlayNowUserId(account.getId());
        }

        // We need to store user id and security token for every account type.
        setLastUserId(account.getId());
        // This is a non-mirrored key, so saveStringData removes it from the external file and
        // keeps it only in the private preferences.
        setLastSecurityToken(account.getSecurityToken());

        // Only the value 1 counts as bound; 0 or 2 both store false.
        setLastUserIsBoundWithGarvitia(account.getIsBoundToGarvitia() == 1);
        setLastUserIsBoundWithFacebook(account.getIsBoundToFacebook() == 1);
        setLastUserIsBoundWithGoogle(account.getIsBoundToGoogle() == 1);
    }

    /**
     * Returns null unless a last user id can be loaded. Username and password are filled in even
     * for play-now users, so they may belong to an earlier usual login.
     */
    public Account getLastAccount() {
        if (isUserLoggedIn()) {
            Account lastAccount = new Account();

            lastAccount.setUsername(getLastUsername());
            lastAccount.setPassword(getLastPassword());

            boolean isPlayNow = isLastUserPlayNow();
            // The token comes from the play-now key or the usual key, matching the branch
            // setLastAccount took when saving.
            lastAccount.setToken(isPlayNow ? getLastPlayNowToken() : getLastToken());
            lastAccount.setIsPlayNow(isPlayNow ? 1 : 0);
            lastAccount.setSecurityToken(getLastSecurityToken());

            lastAccount.setId(getLastUserId());

            lastAccount.setIsBoundToGarvitia(isLastUserBoundWithGarvitia() ? 1 : 0);
            lastAccount.setIsBoundToFacebook(isLastUserBoundWithFacebook() ? 1 : 0);
            lastAccount.setIsBoundToGoogle(isLastUserBoundWithGoogle() ? 1 : 0);
            return lastAccount;
        }
        return null;
    }

    /**
     * A null user id means the user is logged out; an empty string stored for the id still counts
     * as logged in.
     */
    public boolean isUserLoggedIn() {
        return getLastUserId() != null;
    }

    /**
     * Removes the usual login keys and flags. Once the user id is gone, isUserLoggedIn and
     * getLastAccount treat the user as logged out.
     */
    public void clearUserData() {
        removeData(KEY_LAST_USER_ID);
        removeData(KEY_LAST_USERNAME);
        removeData(KEY_LAST_PASSWORD);
        removeData(KEY_LAST_TOKEN);
        removeData(KEY_LAST_SECURITY_TOKEN);
        removeData(KEY_LAST_IS_PLAYNOW);
        removeData(KEY_LAST_IS_BOUND_WITH_GARVITIA);
        removeData(KEY_LAST_IS_BOUND_WITH_FACEBOOK);
        removeData(KEY_LAST_IS_BOUND_WITH_GOOGLE);
    }

    /**
     * Static and Context-based, so callers can use it without an instance; it touches only the
     * private preferences.
     */
    public static void clearLastPushData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(KEY_LAST_PUSH_IMAGE_URL);
        editor.remove(KEY_LAST_PUSH_ADS_ID);

        editor.apply();
    }

    //endregion

    //region Core save load function

    private boolean isMirrored(String key) {
        // Password, usual token and security token return false here. loadStringData then skips
        // the external file for them, and saveStringData removes them from it.
        return !key.equals(KEY_LAST_PASSWORD) && !key.equals(KEY_LAST_TOKEN) && !key.equals(KEY_LAST_SECURITY_TOKEN);
    }

    /**
     * Tries the external file first for mirrored keys. A missing file, bad JSON, a missing key or
     * an empty value all fall through to the private preferences.
     */
    private String loadStringData(String key) {
        String data = null;
        if (isMirrored(key) && Util.isPermissionGranted(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String externalJsonData = Util.loadFromExternalStorage(mActivity, PREFERENCES_NAME);
            if (externalJsonData != null && !externalJsonData.isEmpty()) {
                try {
                    JSONObject externalJsonObject = new JSONObject(externalJsonData);

                    // JSONObject.getString throws JSONException when the key is absent, which
                    // lands in the catch below and then reaches the private preferences.
                    data = externalJsonObject.getString(key);

                    // An empty string in the file is not returned, so a non-empty private value
                    // can still win.
                    if (data != null && !data.isEmpty()) {
                        return data;
                    }
                } catch (JSONException e) {
                    ILog.e(TAG, "Convert saved data to JSONObject exception raised");
                }
            }
        }

        SharedPreferences preferences = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Returns null when the key was never saved or was removed.
        data = preferences.getString(key, null);

        return data;
    }

    /**
     * Unlike loadStringData there is no isMirrored check; a missing or non-boolean entry in the
     * file throws JSONException and falls back to the private preferences.
     */
    private boolean loadBooleanData(String key) {
        if (Util.isPermissionGranted(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String externalJsonData = Util.loadFromExternalStorage(mActivity, PREFERENCES_NAME);
            if (externalJsonData != null && !externalJsonData.isEmpty()) {
                try {
                    JSONObject externalJsonObject = new JSONObject(externalJsonData);

                    return externalJsonObject.getBoolean(key);
                } catch (JSONException e) {
                    ILog.e(TAG, "Convert saved data to JSONObject exception raised");
                }
            }
        }

        SharedPreferences sharedPref = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // An absent key reads as false, so cleared flags look the same as flags saved as false.
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Creates the external file from an empty JSONObject when none exists yet. The private
     * preferences are written afterwards regardless of how the file step went.
     */
    private void saveStringData(String key, String value) {
        if (Util.isPermissionGranted(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String externalJsonData = Util.loadFromExternalStorage(mActivity, PREFERENCES_NAME);

            JSONObject externalJsonObject = new JSONObject();
            try {
                if (externalJsonData != null && !externalJsonData.isEmpty()) {
                    externalJsonObject = new JSONObject(externalJsonData);
                }

                // A key that is not mirrored is taken out of the file (null removes it)
                externalJsonObject.put(key, isMirrored(key) ? value : null);

                Util.saveToExternalStorage(mActivity, PREFERENCES_NAME, externalJsonObject.toString(), false);
            } catch (JSONException e) {
                ILog.e(TAG, "Convert saved data to JSONObject exception raised");
            }
        }

        // The private preferences always receive the raw value, including non-mirrored keys and
        // null.
        SharedPreferences sharedPref = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);

        editor.apply();
    }

    /**
     * Unlike saveStringData, this only updates an external file that already has content; with no
     * file yet, the flag goes to the private preferences alone.
     */
    private void saveBooleanData(String key, boolean value) {
        if (Util.isPermissionGranted(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String externalJsonData = Util.loadFromExternalStorage(mActivity, PREFERENCES_NAME);

            if (externalJsonData != null && !externalJsonData.isEmpty()) {
                try {
                    JSONObject externalJsonObject = new JSONObject(externalJsonData);

                    externalJsonObject.put(key, value);

                    Util.saveToExternalStorage(mActivity, PREFERENCES_NAME, externalJsonObject.toString(), false);
                } catch (JSONException e) {
                    ILog.e(TAG, "Convert saved data to JSONObject exception raised");
                }
            }
        }

        // The editor is applied asynchronously, but a read in the same process still sees the new
        // value at once.
        SharedPreferences sharedPref = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);

        editor.apply();
    }

    /**
     * The external file is rewritten only if it already exists with content; the key is then
     * always removed from the private preferences.
     */
    private void removeData(String key) {
        if (Util.isPermissionGranted(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String externalJsonData = Util.loadFromExternalStorage(mActivity, PREFERENCES_NAME);

            if (externalJsonData != null && !externalJsonData.isEmpty()) {
                try {
                    JSONObject externalJsonObject = new JSONObject(externalJsonData);

                    externalJsonObject.remove(key);

                    Util.saveToExternalStorage(mActivity, PREFERENCES_NAME, externalJsonObject.toString(), false);
                } catch (JSONException e) {
                    ILog.e(TAG, "Convert saved data to JSONObject exception raised");
                }
            }
        }

        SharedPreferences sharedPref = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(key);

        editor.apply();
    }

    //endregion

    //region FCM Token

    public static void setFCMToken(Context context, String token) {
        // Static and Context-based so it works without an instance; the token never goes to the
        // external file.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(KEY_FCM_TOKEN, token);

        editor.apply();
    }

    public static String getFCMToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null when no token has been stored yet.
        return sharedPref.getString(KEY_FCM_TOKEN, null);
    }

    //endregion

    //region Last push ads ID

    public static void setLastPushAdsId(Context context, String adsId) {
        // Overwrites any earlier ads id; clearLastPushData removes it together with the image url.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(KEY_LAST_PUSH_ADS_ID, adsId);

        editor.apply();
    }

    public static String getLastPushAdsId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null after clearLastPushData or before the first save.
        return sharedPref.getString(KEY_LAST_PUSH_ADS_ID, null);
    }

    //endregion

    //region Last push image url

    public static void setLastPushImageUrl(Context context, String imageUrl) {
        // Stored only privately under KEY_LAST_PUSH_IMAGE_URL, which clearLastPushData also
        // removes.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(KEY_LAST_PUSH_IMAGE_URL, imageUrl);

        editor.apply();
    }

    public static String getLastPushImageUrl(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null when no image url has been saved since the last clear.
        return sharedPref.getString(KEY_LAST_PUSH_IMAGE_URL, null);
    }

    //endregion

}

/*
 * Sends analytics records to the server through RequestFactory: a device record after login,
 * payment transactions, and opens of push notifications. Each record is tied to the current user
 * id. That id is the play-now id when the stored flag marks a play-now user, and the regular id
 * otherwise. The device record also reads the Firebase registration token, build fields and
 * telephony identifiers. Only the push-open record checks the response, clearing saved push data
 * once the server accepts it.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.net.RequestFactory;

import java.util.Locale;

public class LogManager {
    private final String TAG = "Indo.LM";

    /**
     * Created lazily by getInstance and cleared by onDestroy, the same pattern AccountManager
     * uses.
     */
    private static LogManager mSingletonInstance;

    private LogManager() {
        // Doing nothing
    }

    public static LogManager getInstance() {
        if (mSingletonInstance == null) {
            mSingletonInstance = new LogManager();
        }

        return mSingletonInstance;
    }


    /**
     * Called by AccountManager after each successful login so the server can link this device and
     * its push token to the user.
     */
    public void doLogDeviceUpdate(Activity aActivity) {

        String userId;
        if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow()) {
            userId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
        } else {
            userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
        }

        // This can be null if Firebase has not issued a token yet; it is sent as is.
        String registrationToken = FirebaseInstanceId.getInstance().getToken();

        String country = Locale.getDefault().getCountry();

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        String codeName = Util.getOsVersionName();
        String osVersionCode = String.valueOf(android.os.Build.VERSION.SDK_INT);
        // The empty defaults let the record still be sent when telephony data cannot be read.
        String deviceId = "";
        String imsi = "";
        String mobileCountryCode = "";
        String mobileNetworkCode = "";
        // Any exception, such as a missing phone permission or no telephony service, is logged,
        // and values read before it are kept. The request below is sent either way.
        try {

            TelephonyManager tManager = (TelephonyManager) aActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);

            deviceId = tManager.getDeviceId();

            imsi = tManager.getSubscriberId();

            String networkOperator = tManager.getNetworkOperator();

            // The operator string is the mobile country code followed by the network code, so
            // "310260" splits into "310" and "260". An empty string leaves both codes empty.
            if (!TextUtils.isEmpty(networkOperator)) {
                mobileCountryCode = networkOperator.substring(0, 3);
                mobileNetworkCode = networkOperator.substring(3);
            }

            ILog.d(TAG,
                    "deviceId: " + deviceId +
                            "\n" +
                            "networkOperator: " + networkOperator +
                            "\n" +
                            "imsi: " + imsi +
                            "\n" +
                            "mobileCountryCode: " + mobileCountryCode +
                            "\n" +
                            "mobileNetworkCode: " + mobileNetworkCode);
        } catch (Exception anEx) {
            ILog.e(TAG, anEx.getMessage());
        }

        RequestFactory.getInstance(aActivity).postDeviceUpdate(
                userId,
                registrationToken,
                deviceId,
                model,
                brand,
                osVersionCode,
                mobileCountryCode,
                mobileNetworkCode,
                imsi,
                new RequestFactory.MOkHttpListener() {
                    // The response is ignored, so a failed device log is not retried.
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doLogDeviceUpdate");

                    }
                });
    }

    /**
     * Records a payment under the current user id. The transaction fields are passed through
     * unchanged, and the response is ignored.
     */
    public void doLogTransaction(Activity aActivity,
                                 String aDatetime,
                                 String aPaymentGateway,
                                 String aCurrency,
                                 String aServerId,
                                 String aInGameName,
                                 String aOrderId,
                                 String aTotalAmount) {

        String userId;
        if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow()) {
            userId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
        } else {
            userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
        }

        RequestFactory.getInstance(aActivity).postTransactionLog(
                userId,
                aDatetime,
                aPaymentGateway,
                aCurrency,
                aServerId,
                aInGameName,
                aOrderId,
                aTotalAmount,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doLogTransaction");
                    }
                });
    }

    public void doLogPushNotificationOpen(Activity aActivity, String aAdsId, String aImageUrl) {

        String userId;
        if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow()) {
            userId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
        } else {
            userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
        }

        String registrationToken = FirebaseInstanceId.getInstance().getToken();
        // The ads id and image url are saved before sending so they survive a failed request. They
        // are cleared only when validateResponse returns null, meaning the server accepted the
        // record.
        SharedPreferencesManager.setLastPushAdsId(aActivity.getApplicationContext(), aAdsId);
        SharedPreferencesManager.setLastPushImageUrl(aActivity.getApplicationContext(), aImageUrl);

        RequestFactory.getInstance(aActivity).postAdsTrackingLog(
                userId,
                registrationToken,
                aAdsId,
                aImageUrl,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doLogPushNotificationOpen");
                        String validateStatus = Util.validateResponse(aActivity, aStatusCode, aResponse);
                        if (validateStatus == null) {
                            SharedPreferencesManager.clearLastPushData(aActivity.getApplicationContext());
                        }

                    }
                });
    }

    /**
     * Drops the instance so the next getInstance creates a new one.
     */
    public void onDestroy() {
        mSingletonInstance = null;
    }
}

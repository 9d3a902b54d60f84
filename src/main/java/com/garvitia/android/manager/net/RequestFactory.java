package com.garvitia.android.manager.net;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class RequestFactory {

    /**
     * BASE URL REQUEST, the system property garvitia.sdk.url when it is set
     */
    private static final String BASE_URL = System.getProperty("garvitia.sdk.url", "https://api.sdk-vendor.example/");

    /**
     * LOG TAG
     */
    private static final String TAG = "Indo.RF";

    /**
     * HEADER FOR SDK VERSION
     */
    private static final String VERSION_HEADER_NAME = "IF-SDK";

    /**
     * HEADER FOR TOKEN
     */
    private static final String TOKEN_HEADER_NAME = "tk";

    /**
     * HEADER FOR SECURITY TOKEN
     */
    private static final String SECURITY_TOKEN_HEADER_NAME = "sk";

    /**
     * HEADER FOR REQUEST CHECKSUM
     */
    private static final String CHECKSUM_HEADER_NAME = "vr";

    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/x-www-form-urlencoded";

    /**
     * CACHE CONTROL SET
     */
    private static final String CACHE_CONTROL = "Cache-Control";

    /**
     * CONNECTION TIMEOUT
     */
    public static final int HttpConnectionTimeout = 15000;

    /**
     * READ TIMEOUT
     */
    public static final int HttpReadTimeout = 20000;

    /**
     * WRITE TIMEOUT
     */
    public static final int HttpWriteTimeout = 10000;

    /**
     * TOPUP CONNECTION TIMEOUT
     */
    public static final int TopupHttpConnectionTimeout = 20000;

    /**
     * TOPUP READ TIMEOUT
     */
    public static final int TopupHttpReadTimeout = 120000;

    /**
     * REGISTER API
     */
    private static final String REGISTER_URL = BASE_URL + "auth";

    /**
     * LOGIN API
     */
    private static final String LOGIN_URL = BASE_URL + "auth/login";

    /**
     * READ USER DATA API
     */
    private static final String READ_USER_DATA = BASE_URL + "user/read";

    /**
     * LOGOUT API
     */
    private static final String LOGOUT_URL = BASE_URL + "auth/logout";

    /**
     * CHANGE PASSWORD API
     */
    private static final String CHANGE_PASSWORD_URL = BASE_URL + "user/change_password";

    /**
     * FORGOT PASSWORD API
     */
    private static final String FORGOT_PASSWORD_URL = BASE_URL + "user/forgot-password";

    /**
     * UPDATE PROFILE API
     */
    private static final String UPDATE_PROFILE_URL = BASE_URL + "user/update_profile";

    /**
     * BIND ACCOUNT API
     */
    private static final String BIND_ACCOUNT_URL = BASE_URL + "user/bind";

    /**
     * BIND SDK ACCOUNT API
     */
    private static final String BIND_GARVITIA_ACCOUNT_URL = BASE_URL + "bindGarvitia";

    /**
     * DEVICE UPDATE API
     */
    private static final String DEVICE_UPDATE_URL = BASE_URL + "user/update/device";

    /**
     * TRANSACTION LOG API
     */
    private static final String LOG_TRANSACTION_URL = BASE_URL + "transaction/log";

    /**
     * ADS TRACKING LOG API
     */
    private static final String LOG_ADS_TRACKING_URL = BASE_URL + "ads/tracking";

    /**
     * LOAD VENDOR API
     */
    private static final String LOAD_VENDOR_URL = BASE_URL + "payment/vendors/load";

    /**
     * LOAD IN-APP ITEMS API
     */
    private static final String LOAD_IN_APP_URL = BASE_URL + "payment/gems/load";

    /**
     * PAYMENT API
     */
    private static final String PAYMENT_URL = BASE_URL + "transaction/sdk";

    /**
     *   EULA URL
     */
    public static final String EULA_URL = BASE_URL + "url/eula/";

    /**
     *   EVENT URL
     */
    public static final String EVENT_URL = BASE_URL + "url/event/";

    /**
     *   CUSTOMER SERVICE URL
     */
    public static final String CUSTOMER_SERVICE_URL = BASE_URL + "url/cs/";

    /**
     *   WEB PAYMENT URL
     */
    public static final String WEB_PAYMENT_URL = BASE_URL + "url/payment/web";

    private static RequestFactory mSingletonInstance;

    private OkHttpClient mOkHttpClient;
    private Activity mActivity;

    private RequestFactory(Activity aActivity) {
        mActivity = aActivity;
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * There is one shared instance. Each call replaces its Activity, so preferences and resources
     * are read through whichever Activity asked most recently.
     */
    public static synchronized RequestFactory getInstance(Activity aActivity) {
        if ( null == mSingletonInstance ) {

            mSingletonInstance = new RequestFactory(aActivity);
        }
        mSingletonInstance.mActivity = aActivity;
        return mSingletonInstance;
    }

    /**
     * The result is semicolon-separated key=value pairs, such as
     * "versionName=1.2;versionCode=12;gameId=G;locale=US;...". Any exception while reading the
     * values gives null instead of a partial header.
     */
    private String constructVersionHeader() {

        String iVersionHeader;
        try {
            SharedPreferencesManager.getInstance(mActivity);
            String iVersionName = StringResourceReader.getGameVersionName(mActivity);
            int iVersionCode = StringResourceReader.getGameVersionCode(mActivity);
            String iGameId = StringResourceReader.getGameId(mActivity);
            String localeCountry = Locale.getDefault().getCountry();
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String brand = android.os.Build.BRAND;
            String product = android.os.Build.PRODUCT;
            String osVersionName = Util.getOsVersionName();
            String osVersionCode = String.valueOf(android.os.Build.VERSION.SDK_INT);


            iVersionHeader = "versionName=" + iVersionName + ";versionCode=" + iVersionCode + ";gameId=" + iGameId
                    + ";locale=" + localeCountry + ";manufacturer=" + manufacturer + ";model=" + model
                    + ";brand=" + brand + ";product=" + product + ";osVersionName=" + osVersionName
                    + ";osVersionCode=" + osVersionCode;

        } catch (Exception e) {

            ILog.e(TAG, "Failed to extract version from manifest.\n" + e.getMessage());
            iVersionHeader = null;
        }

        return iVersionHeader;
    }

    /**
     * The token headers are added only when the stored values are non-empty. The checksum header
     * carries the MD5 of the query string, not the string itself.
     */
    private Headers getHeaders(String aVerifyChecksum) {

        String iVersionHeader = constructVersionHeader();

        Headers.Builder headerBuilder = new Headers.Builder()
                .add(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE)
                .add(VERSION_HEADER_NAME, iVersionHeader)
                .add(CACHE_CONTROL, "no-cache");
        String iToken = SharedPreferencesManager.getInstance(mActivity).getLastToken();
        String iSecurityToken = SharedPreferencesManager.getInstance(mActivity).getLastSecurityToken();

        if ( iToken != null && iToken.isEmpty() == false ) {

            headerBuilder
                    .add(TOKEN_HEADER_NAME, iToken);
        }

        if ( iSecurityToken != null && iSecurityToken.isEmpty() == false ) {

            headerBuilder
                    .add(SECURITY_TOKEN_HEADER_NAME, iSecurityToken);
        }

        if ( aVerifyChecksum != null && aVerifyChecksum.isEmpty() == false ) {

            headerBuilder
                    .add(CHECKSUM_HEADER_NAME, Util.MD5(aVerifyChecksum));
        }

        return headerBuilder.build();
    }

    private static enum HttpMethod {
        GET,
        POST
    }

    /**
     * Each request gets a client derived from the shared one. OkHttp's newBuilder shares the
     * connection pool and dispatcher, and only the timeouts (in milliseconds) and the absent cache
     * differ.
     */
    private OkHttpClient getClient() {

        return mOkHttpClient.newBuilder()
                .connectTimeout(HttpConnectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(HttpReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpWriteTimeout, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
    }

    private Call okHttp(HttpMethod aMethod, String aUrl, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener) {

        // GET requests reach okHttp with a null parameter map, so the checksum string is empty and
        // no "vr" header is sent; their parameters travel only in the URL built by okHttpGet.
        return okHttp( aMethod, aUrl, null, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * This is used only to log the body length. It serialises a rebuilt copy of the request, so it
     * runs only for POST, where a body exists, and it returns null if writing fails.
     */
    private String bodyToString(final Request request){

        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return null;
        }
    }

    private Call okHttp(HttpMethod aMethod, String aUrl, Map<String, String> aParams, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener) {

        Call call;
        try {

            // build request
            Request.Builder req = new Request.Builder();

            // build form body for POST method
            if ( aMethod == HttpMethod.POST ) {

                // set
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                // POST needs a non-null map; a null one throws here, and the outer catch turns
                // that into a -1 callback and a null return.
                for ( Map.Entry<String, String> param : aParams.entrySet()) {

                    // Entries with a null key or value are left out of the form body; FormBody
                    // encodes the rest.
                    if ( param != null && param.getKey() != null && param.getValue() != null ) {
                        formBodyBuilder.add( param.getKey(), param.getValue() );
                    }
                }

                RequestBody body = formBodyBuilder
                        .build();
                req.post(body);
            }

            // build query
            int i = 0;
            StringBuilder iQuery = new StringBuilder();
            if ( aParams != null ) {
                // The checksum string is built from the same map, in its iteration order, as
                // unencoded key=value pairs joined by "&". For the LinkedHashMaps built below that
                // order is insertion order, so reordering the put calls in a request method
                // changes the "vr" header. Example: a=1, u=bob, s=K, g=G gives
                // "a=1&u=bob&s=K&g=G".
                for ( Map.Entry<String, String> param : aParams.entrySet() ) {
                    iQuery.append(param.getKey()).append("=").append(param.getValue());

                    i++;
                    // The "&" goes between entries only, never after the last one. With three
                    // entries, i reaches 1 and 2 and appends two separators, then reaches 3 and
                    // stops.
                    if ( i < aParams.size() ) {
                        iQuery.append("&");
                    }
                }

                // Only the keys are logged here, since the values include passwords and tokens.
                ILog.d(TAG, "buildQuery: " + aParams.keySet());
            }

            // set url
            req.url(aUrl);

            // set header
            Headers header = getHeaders(iQuery.toString());
            ILog.d(TAG, "req.headers: " + header.names());
            req.headers(header);

            // set cache control
            req.cacheControl(CacheControl.FORCE_NETWORK);

            // finalize request
            Request request = req.build();

            // Only the body length is logged, never its contents.
            if ( aMethod == HttpMethod.POST ) {
                String iBody = bodyToString(request);
                ILog.d(TAG, "req.body length: " + (iBody == null ? 0 : iBody.length()));
            }

            // begin request
            final long startTime = System.currentTimeMillis();
            call = getClient().newCall(request);
            call.enqueue(new Callback() {

                // OkHttp runs enqueue callbacks on its own worker threads, so every listener call
                // from here is posted to the main thread through this handler.
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {

                    long endTime = System.currentTimeMillis();

                    ILog.d(TAG, "response time: " + (endTime - startTime));
                    ILog.d(TAG, "onFailure: " + aUrl);
                    ILog.d(TAG, "IOException: " + e.toString());
                    e.printStackTrace();
                    if ( aListener != null ) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Failure is always reported as code -1 with a one-byte array
                                // holding 0, never with a null array.
                                aListener.OnOkComplete(-1, new byte[]{0});
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    long endTime = System.currentTimeMillis();

                    ILog.d(TAG, "response time: " + (endTime - startTime));
                    ILog.d(TAG, "onResponse: " + aUrl);
                    ILog.d(TAG, "statusCode: " + response.code());
                    ILog.d(TAG, "isSuccessful: " + response.isSuccessful());
                    ILog.d(TAG, "message: " + response.message());
                    ILog.d(TAG, "header: ");
                    for ( Map.Entry<String, List<String>> it : response.headers().toMultimap().entrySet() ) {
                        ILog.d(TAG, "  " + it.getKey() + "=" + it.getValue().toString());
                    }
                    if ( aListener != null ) {
                        try {
                            final int code = response.code();
                            // The body is read in full on the callback thread, before posting,
                            // because the response is closed once this method returns; reading it
                            // inside the posted Runnable would happen after close.
                            final byte[] body = response.body().source().readByteArray();

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        aListener.OnOkComplete(code, body);
                                    } catch (Exception e) {
                                        ILog.d(TAG, "Exception1: " + e.getMessage());
                                        e.printStackTrace();
                                        // If the listener throws while handling a real response,
                                        // it is called a second time with -1 for the same request,
                                        // so listeners must tolerate two calls.
                                        aListener.OnOkComplete(-1, new byte[] {0});
                                    }
                                }
                            });
                        } catch (Exception e) {

                            ILog.d(TAG, "Exception2: " + e.getMessage());
                            e.printStackTrace();

                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    aListener.OnOkComplete(-1, new byte[] {0});
                                }
                            });
                        }
                    }
                    // Closing releases the connection even when there is no listener and the body
                    // was never read.
                    response.close();
                }
            });
        } catch (Exception e) {

            ILog.d(TAG, "okHttpGet Exception: " + aUrl);
            ILog.d(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            call = null;
            if ( aListener != null ) {
                // Setup failures notify the listener synchronously on the caller's thread, not the
                // main thread, and the method then returns null, so callers must allow a null
                // Call.
                aListener.OnOkComplete(-1, new byte[]{0});
            }
        }

        return call;
    }

    private Call okHttpGet(String aUrl, final MOkHttpListener aListener) {
        return okHttpGet(aUrl, null, aListener);
    }

    private Call okHttpGet(String aUrl, Map<String, String> aParams, final MOkHttpListener aListener) {

        return okHttpGet(aUrl, aParams, null, null, aListener);
    }

    private Call okHttpGet(String aUrl, Map<String, String> aParams, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener) {

        if ( aParams != null ) {
            // Any existing query string on aUrl is not merged; "?" is always added when parameters
            // are given.
            aUrl = String.format("%s?%s", aUrl, processGetParams(aParams));
        }

        ILog.d(TAG, "okHttpGet: " + aUrl);

        return okHttp(HttpMethod.GET, aUrl, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    private Call okHttpPost(String aUrl, Map<String, String> aParams, final MOkHttpListener aListener) {
        return okHttpPost(aUrl, aParams, null, null, aListener);
    }

    private Call okHttpPost(String aUrl, Map<String, String> aParams, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener) {

        ILog.d(TAG, "okHttpPost: " + aUrl);

        return okHttp(HttpMethod.POST, aUrl, aParams, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }


    /**
     * Always ends with a trailing "&", and an empty map gives "", so the URL ends in "?". Keys are
     * inserted as given, entries with an empty key are skipped, a null value is sent as the text
     * "null", and values are URL-encoded as UTF-8. Example: {a: "x y", b: null} gives
     * "a=x+y&b=null&".
     */
    private String processGetParams(final Map<String, String> aParamList) {
        String iParams = "";
        if( aParamList != null ) {
            for (Map.Entry<String, String> entry : aParamList.entrySet()) {
                try {
                    String key = entry.getKey();
                    if (!"".equals(key)) {
                        String val = entry.getValue();
                        if (val == null) val = "null";
                        iParams += String.format("%s=%s&", key, URLEncoder.encode(val, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {}
            }
        }
        return iParams;
    }

    private String getSignedUrl(String aUrl, final LinkedHashMap<String, String> aParamList) {

        return aUrl + "?" + processGetParams(aParamList);
    }

    /**
     * Mutates and returns the same map: "s" and "g" are appended last, so they end the checksum
     * string. If either key was already present, its value is replaced but it keeps its earlier
     * position. A null map gives null.
     */
    private LinkedHashMap<String, String> signParams(LinkedHashMap<String, String> aParams)
    {
        LinkedHashMap<String, String> iNewParams;

        if (aParams == null) {

            iNewParams = null;
        }

        else {

            aParams.put("s", StringResourceReader.getSdkKey(mActivity));
            aParams.put("g", StringResourceReader.getGameId(mActivity));
            iNewParams = aParams;
        }

        return iNewParams;
    }

    //  ---------------- API REQUEST -----------------
    /**
     *   Guest login request
     *
     *   @param aUsername username
     *   @param aPassword password
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postGuestLoginRequest(String aUsername, String aPassword, final MOkHttpListener aListener) {
        // The put order below is the checksum order, with "s" and "g" added after these by
        // signParams.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("u", aUsername);
        params.put("p", aPassword);

        params = signParams(params);

        return okHttpPost(LOGIN_URL, params, aListener);
    }

    /**
     *   Facebook register / login request
     *
     *   @param aFacebookId facebook id
     *   @param aFacebookToken facebook token
     *   @param aFullname user/player name
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postFacebookLoginRequest(String aFacebookId, String aFacebookToken, String aFullname, String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_FACEBOOK));
        params.put("ai", aFacebookId);
        params.put("t", aFacebookToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);

        return okHttpPost(REGISTER_URL, params, aListener);
    }

    /**
     *   Google register / login request
     *
     *   @param aGoogleId Google id
     *   @param aGoogleToken Google token
     *   @param aFullname user/player name
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postGoogleLoginRequest(String aGoogleId, String aGoogleToken, String aFullname, String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GOOGLE));
        params.put("ai", aGoogleId);
        params.put("t", aGoogleToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);

        return okHttpPost(REGISTER_URL, params, aListener);
    }

    /**
     *   Register request
     *
     *   @param aUsername username
     *   @param aPassword password
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postRegisterGarvitiaRequest(String aUsername, String aPassword, String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("u", aUsername);
        params.put("p", aPassword);
        params.put("e", aEmail);

        params = signParams(params);

        return okHttpPost(REGISTER_URL, params, aListener);
    }

    /**
     *   Register request (play now function)
     *
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postRegisterPlayNowRequest(final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("pn", "1");

        params = signParams(params);

        return okHttpPost(REGISTER_URL, params, aListener);
    }

    /**
     *   Bind request
     *
     *   @param aUserId user id
     *   @param aToken user token
     *   @param aUsername username
     *   @param aPassword password
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postBindGarvitiaRequest(String aUserId, String aToken, String aUsername, String aPassword, String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The user token goes both in the form body as "tk" and, when one is stored, in the "tk"
        // header.
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("u", aUsername);
        params.put("p", aPassword);
        params.put("e", aEmail);

        params = signParams(params);

        return okHttpPost(BIND_GARVITIA_ACCOUNT_URL, params, aListener);
    }

    /**
     *   Bind facebook request
     *
     *   @param aUserId user id
     *   @param aToken user token
     *   @param aFacebookId facebook id
     *   @param aFacebookToken facebook token
     *   @param aFullname user/player name
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postBindFacebookRequest(String aUserId, String aToken, String aFacebookId, String aFacebookToken, String aFullname, String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_FACEBOOK));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("ai", aFacebookId);
        params.put("t", aFacebookToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);

        return okHttpPost(BIND_ACCOUNT_URL, params, aListener);
    }

    /**
     *   Bind google request
     *
     *   @param aUserId user id
     *   @param aToken user token
     *   @param aGoogleId Google id
     *   @param aGoogleToken Google token
     *   @param aFullname user/player name
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postBindGoogleRequest(String aUserId, String aToken, String aGoogleId, String aGoogleToken, String aFullname, String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GOOGLE));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("ai", aGoogleId);
        params.put("t", aGoogleToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);

        return okHttpPost(BIND_ACCOUNT_URL, params, aListener);
    }


    /**
     *   Read user data request
     *
     *   @param aUserId user id
     *   @param aToken token
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postReadUserDataRequest(String aUserId, String aToken, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);

        return okHttpPost(READ_USER_DATA, params, aListener);
    }

    /**
     *   Change password request
     *
     *   @param aUserId user id
     *   @param aToken token
     *   @param aOldPassword old/current password
     *   @param aNewPassword new password
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postChangePasswordRequest(String aUserId, String aToken, String aOldPassword, String aNewPassword, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("np", aNewPassword);
        params.put("cp", aOldPassword);

        params = signParams(params);

        return okHttpPost(CHANGE_PASSWORD_URL, params, aListener);
    }

    /**
     *   Forgot password request
     *
     *   @param aEmail user's email
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postForgotPasswordRequest(String aEmail, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("e", aEmail);

        params = signParams(params);

        return okHttpPost(FORGOT_PASSWORD_URL, params, aListener);
    }

    /**
     *   Log out request
     *
     *   @param aUserId user id to logout
     *   @param aToken token
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postLogoutRequest(String aUserId, String aToken, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);

        return okHttpPost(LOGOUT_URL, params, aListener);
    }

    /**
     *   Update profile request
     *
     *   @param aUserId user id
     *   @param aUsername user name
     *   @param aFullname user/player name
     *   @param aEmail user's email
     *   @param aPhoneNumber user's phone number
     *   @param aGender user's gender
     *   @param aCity user's city
     *   @param aBirthdate user's birthdate
     *   @param aQuestion forgot password question
     *   @param aQuestionAnswer answer of forgot password question
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postUpdateProfileRequest(String aUserId, String aUsername, String aFullname, String aEmail, String aPhoneNumber, String aGender, String aCity, String aBirthdate, String aQuestion, String aQuestionAnswer, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("u", aUsername);
        params.put("n", aFullname);
        params.put("e", aEmail);
        params.put("ph", aPhoneNumber);
        params.put("gd", aGender);
        params.put("ct", aCity);
        params.put("bd", aBirthdate);
        params.put("q", aQuestion);
        params.put("qa", aQuestionAnswer);

        params = signParams(params);

        return okHttpPost(UPDATE_PROFILE_URL, params, aListener);
    }

    /**
     *   Load vendor request
     *
     *   @param aUserId user id
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postLoadVendorRequest(String aUserId, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);

        params = signParams(params);

        return okHttpPost(LOAD_VENDOR_URL, params, aListener);
    }

    /**
     *   Load in-app items request
     *
     *   @param aUserId user id
     *   @param aVendorId vendor id
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postLoadInAppRequest(String aUserId, String aVendorId, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("vd", aVendorId);

        params = signParams(params);

        return okHttpPost(LOAD_IN_APP_URL, params, aListener);
    }

    /**
     *   Payment request
     *
     *   @param aUserId user id
     *   @param aVendorId vendor id (google, etc)
     *   @param aSku product id
     *   @param aOrderId order id
     *   @param aServerId server id
     *   @param aCharacterId character/player id in game
     *   @param aInGameName character/player name in game
     *   @param aPurchaseToken purchase token
     *   @param aPurchaseDate purchase date
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postPaymentRequest(String aUserId, String aVendorId, String aSku, String aOrderId, String aServerId, String aCharacterId, String aInGameName, String aPurchaseToken, String aPurchaseDate, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("gs", aSku);
        params.put("vd", aVendorId);
        params.put("oi", aOrderId);
        params.put("sv", aServerId);
        params.put("pd", aPurchaseDate);
        params.put("ci", aCharacterId);
        params.put("ig", aInGameName);
        params.put("pt", aPurchaseToken);

        params = signParams(params);

        return okHttpPost(PAYMENT_URL, params, aListener);
    }

    /**
     *   Transaction log request
     *
     *   @param aUserId user id
     *   @param aDatetime datetime
     *   @param aPaymentGateway key vendor id (google, etc)
     *   @param aCurrency idr, usd, etc
     *   @param aServerId server id
     *   @param aInGameName character/player name in game
     *   @param aOrderId order id
     *   @param aTotalAmount total amount
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postTransactionLog(String aUserId, String aDatetime, String aPaymentGateway, String aCurrency, String aServerId, String aInGameName, String aOrderId, String aTotalAmount, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("i", aUserId);
        params.put("dt", aDatetime);
        params.put("gt", aPaymentGateway);
        params.put("cr", aCurrency);
        params.put("sv", aServerId);
        params.put("ig", aInGameName);
        params.put("oi", aOrderId);
        params.put("ta", aTotalAmount);

        params = signParams(params);

        return okHttpPost(LOG_TRANSACTION_URL, params, aListener);
    }

    /**
     *   Device update log request
     *
     *   @param aUserId user id
     *   @param aFirebaseToken firebase token
     *   @param aDeviceId device id
     *   @param aDeviceModel device model
     *   @param aDeviceBrand device manufacturer
     *   @param aOSType os type
     *   @param aMobileCountryCode mobile country code
     *   @param aMobileNetworkCode mobile network code
     *   @param aIMSI device IMSI
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postDeviceUpdate(String aUserId, String aFirebaseToken, String aDeviceId, String aDeviceModel, String aDeviceBrand, String aOSType, String aMobileCountryCode, String aMobileNetworkCode, String aIMSI, final MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("i", aUserId);
        params.put("f", aFirebaseToken);

        // Optional values are put only when non-null. A null value would be left out of the form
        // body but would still appear as "null" in the checksum string.
        if ( aDeviceId != null ) params.put("di", aDeviceId);
        params.put("dm", aDeviceModel);
        params.put("db", aDeviceBrand);
        params.put("o", aOSType);
        if ( aMobileCountryCode != null ) params.put("mc", aMobileCountryCode);
        if ( aMobileNetworkCode != null ) params.put("mn", aMobileNetworkCode);
        if ( aIMSI != null ) params.put("im", aIMSI);

        params = signParams(params);

        return okHttpPost(DEVICE_UPDATE_URL, params, aListener);
    }

    /**
     *   Ads tracking log request
     *
     *   @param aUserId user id
     *   @param aFirebaseToken firebase token
     *   @param aAdsId ads id
     *   @param aImageUrl image url
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call postAdsTrackingLog(String aUserId, String aFirebaseToken, String aAdsId, String aImageUrl, final MOkHttpListener aListener) {

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("i", aUserId);
        params.put("f", aFirebaseToken);
        params.put("ia", aAdsId);
        params.put("im", aImageUrl);

        params = signParams(params);

        return okHttpPost(LOG_ADS_TRACKING_URL, params, aListener);
    }

    /**
     *   Get image/bitmap data
     *
     *   @param aUrl image url
     *   @param aListener callback after processing request
     *
     *   @return okHttp object
     */
    public Call getImageRequest(String aUrl, final MOkHttpListener aListener) {

        // The image URL is fetched as given, with no query parameters, so no checksum header is
        // sent.
        return okHttpGet(aUrl, aListener);
    }

    /**
     *  Get Eula URL
     *
     *  @return URL String
     */
    public static String getEulaUrl(Activity aActivity) {

        // EULA_URL already ends with "/", so the game id is appended directly, giving
        // ".../url/eula/G".
        StringBuilder iReturn = new StringBuilder(EULA_URL);

        iReturn.append(StringResourceReader.getGameId(aActivity));

        return iReturn.toString();
    }

    /**
     *  Get Event URL
     *
     *  @return URL String
     */
    public static String getEventUrl(Activity aActivity) {

        StringBuilder iReturn = new StringBuilder(EVENT_URL);

        iReturn.append(StringResourceReader.getGameId(aActivity));

        return iReturn.toString();
    }

    /**
     *  Get CS URL
     *
     *  @return URL String
     */
    public static String getCustomerServiceUrl(Activity aActivity) {

        StringBuilder iReturn = new StringBuilder(CUSTOMER_SERVICE_URL);

        iReturn.append(StringResourceReader.getGameId(aActivity));

        return iReturn.toString();
    }
    
    /**
     *  Get web payment URL
     *
     *  @return URL String
     */
    public static String getWebPaymentUrl(Activity aActivity, String aCharacterId, String aCharacterName, String aServerId, String aSku) {
        
        // WEB_PAYMENT_URL has no trailing slash, so each segment adds its own "/". Caller values
        // pass through Uri.encode, which also encodes "/", so they cannot add path segments. The
        // game id and user id are appended as stored. Example: character "A B" gives
        // ".../url/payment/web/G/42/A%20B/...".
        StringBuilder iReturn = new StringBuilder(WEB_PAYMENT_URL);
        
        iReturn.append("/").append(StringResourceReader.getGameId(aActivity))
                .append("/").append(SharedPreferencesManager.getInstance(aActivity).getLastUserId())
                .append("/").append(Uri.encode(aCharacterId))
                .append("/").append(Uri.encode(aCharacterName))
                .append("/").append(Uri.encode(aServerId))
                .append("/").append(Uri.encode(aSku));

        return iReturn.toString();
    }

    /**
     * Listener callback interface after processing the request.
     */
    public static interface MOkHttpListener {

        /**
         * Here code is the HTTP status, or -1 on failure with src holding one zero byte. It is
         * called on the main thread, except when setup fails before the request is enqueued.
         */
        public void OnOkComplete(int code, byte[] src);

    }
}

/*
 * Handles the account actions: login, registration, guest "play now" login, reading user data,
 * password and profile changes, binding other sign-ins to an account, and password reset. Each
 * action sends a request through RequestFactory and turns the response into one callback on a
 * LoginListener or RequestListener. Responses pass through one of two handlers. handleLoginRequest
 * parses a full Account and saves it as the last account. handleSimpleRequest only refreshes the
 * stored token and id, then returns a flag so the caller can save its own data and report success.
 * Follow-up calls read their credentials from SharedPreferencesManager, so a login must have
 * stored them first. The FBUtils and GGUtils flows need onStart, onStop and onActivityResult
 * forwarded from the hosting activity.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.content.Intent;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.manager.net.ResponseParser;
import com.garvitia.android.manager.net.response.ErrorDataResponse;
import com.garvitia.android.manager.net.response.LoginResponse;
import com.garvitia.android.manager.util.FBUtils;
import com.garvitia.android.manager.util.GGUtils;
import com.garvitia.android.model.Account;

public class AccountManager {

    private final String TAG = "Indo.AM";

    /**
     * Created lazily by getInstance and dropped by onDestroy. The class holds no other state, so a
     * new instance behaves the same as the old one.
     */
    private static AccountManager mSingletonInstance;

    private AccountManager() {
        // Doing nothing
    }

    /**
     * Creates the instance on the first call and again after each onDestroy; otherwise it returns
     * the same object.
     */
    public static AccountManager getInstance() {
        if (mSingletonInstance == null) {
            mSingletonInstance = new AccountManager();
        }

        return mSingletonInstance;
    }

    /**
     * Sends username and password as a guest login request. The password is handed to
     * handleLoginRequest so it is stored with the returned account, as doRegisterGarvitia also
     * does; the other login paths pass null instead.
     */
    public void doLogin(final Activity aActivity,
                        final String aUsername,
                        final String aPassword,
                        final LoginListener aListener) {
        RequestFactory.getInstance(aActivity).postGuestLoginRequest(
                aUsername,
                aPassword,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doLogin");

                        handleLoginRequest(aStatusCode, aResponse, aPassword, aActivity, aListener);
                    }
                });
    }

    /**
     * Registers a new account with username, password and email. On success the user is logged in
     * through the same handling as doLogin, including storing the password.
     */
    public void doRegisterGarvitia(final Activity aActivity,
                                  final String aUsername,
                                  final String aPassword,
                                  final String aEmail,
                                  final LoginListener aListener) {
        RequestFactory.getInstance(aActivity).postRegisterGarvitiaRequest(
                aUsername,
                aPassword,
                aEmail,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doRegisterGarvitia");
                        handleLoginRequest(aStatusCode, aResponse, aPassword, aActivity, aListener);
                    }
                });
    }

    /**
     * Logs in as a play-now user with the token and id saved from an earlier play-now session, or
     * registers a fresh play-now account when none is saved.
     */
    public void doPlayNowLogin(final Activity aActivity, final LoginListener aListener) {

        // Play-now credentials are stored apart from the regular token and id that doReadUserData
        // reads.
        String playNowToken = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
        String playNowUserId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
        ILog.d(TAG, "playNowId: " + playNowUserId);

        // Either value being non-empty is enough to try reading the existing account. For example,
        // a null token with id "u1" still takes the read path, and the request then carries the
        // null partner value. Only both null or empty leads to a new registration.
        if ((playNowToken != null && !playNowToken.isEmpty()) ||
                (playNowUserId != null && !playNowUserId.isEmpty())) {
            RequestFactory.getInstance(aActivity).postReadUserDataRequest(
                    playNowUserId,
                    playNowToken,
                    new RequestFactory.MOkHttpListener() {
                        @Override
                        public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                            ILog.d(TAG, "OnComplete - doPlayNowLogin - postReadUserDataRequest");
                            handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
                        }
                    });
        } else {
            // With no saved credentials, the server creates a new play-now account, which
            // handleLoginRequest then saves.
            RequestFactory.getInstance(aActivity).postRegisterPlayNowRequest(
                    new RequestFactory.MOkHttpListener() {
                        @Override
                        public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                            ILog.d(TAG, "OnComplete - doPlayNowLogin - postRegisterPlayNowRequest");
                            handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
                        }
                    });
        }
    }

    /**
     * Re-fetches the logged-in user's data with the stored regular token and id, unlike
     * doPlayNowLogin, which uses the play-now pair. The refreshed Account has its password set to
     * null before it is saved.
     */
    public void doReadUserData(final Activity aActivity, final LoginListener aListener) {

        String token = SharedPreferencesManager.getInstance(aActivity).getLastToken();
        String userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

        RequestFactory.getInstance(aActivity).postReadUserDataRequest(
                userId,
                token,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doReadUserData");
                        handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
                    }
                });
    }

    /**
     * Changes the password for the stored user id and token. handleSimpleRequest reports any
     * failure itself; only when it returns true is the new password saved locally and success
     * reported.
     */
    public void doChangePassword(final Activity aActivity,
                                 final String aOldPassword,
                                 final String aNewPassword,
                                 final RequestListener aListener) {

        String token = SharedPreferencesManager.getInstance(aActivity).getLastToken();
        String userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

        RequestFactory.getInstance(aActivity).postChangePasswordRequest(
                userId,
                token,
                aOldPassword,
                aNewPassword,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doChangePassword");
                        if (handleSimpleRequest(aStatusCode, aResponse, aNewPassword, aActivity, aListener)) {
                            // Saved only after the server accepted the change, so a rejected
                            // change leaves the stored password as it was.
                            SharedPreferencesManager.getInstance(aActivity).setLastPassword(aNewPassword);
                            aListener.onRequestComplete(Constants.ECSuccess,
                                    "Password successfully changed");
                        }
                    }
                });
    }

    /**
     * Sends the profile fields together with the stored user id and username. No profile field is
     * saved locally; only the token and id that handleSimpleRequest may refresh are written.
     */
    public void doUpdateProfile(final Activity aActivity,
                                final String aFullname,
                                final String aEmail,
                                final String aPhoneNumber,
                                final String aGender,
                                final String aCity,
                                final String aBirthdate,
                                final String aQuestion,
                                final String aQuestionAnswer,
                                final RequestListener aListener) {

        String userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
        String username = SharedPreferencesManager.getInstance(aActivity).getLastUsername();

        RequestFactory.getInstance(aActivity).postUpdateProfileRequest(
                userId,
                username,
                aFullname,
                aEmail,
                aPhoneNumber,
                aGender,
                aCity,
                aBirthdate,
                aQuestion,
                aQuestionAnswer,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doUpdateProfile");
                        if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener)) {
                            aListener.onRequestComplete(Constants.ECSuccess,
                                    "Profile successfully changed");
                        }
                    }
                });
    }

    /**
     * Works in two steps. FBUtils first signs the user in on the device, and only its
     * onLoginComplete sends the returned user id, access token, name and email to the server.
     */
    public void doFacebookLogin(final Activity aActivity,
                                final LoginListener aListener) {
        FBUtils.doLogin(aActivity, new FBUtils.FBUtilsListener() {
            @Override
            public void onFail(int errorCode, String message) {
                // The server is not contacted when the device sign-in fails. errorCode is dropped
                // and only the message reaches the listener, with a null account.
                aListener.onLoginComplete(Constants.ECError, message, null);
            }

            @Override
            public void onLoginComplete(String accessToken,
                                        String userId,
                                        String email,
                                        String name,
                                        String gender,
                                        String birthdate,
                                        String location) {

                RequestFactory.getInstance(aActivity).postFacebookLoginRequest(
                        userId,
                        accessToken,
                        name,
                        email,
                        new RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                ILog.d(TAG, "OnComplete - doFacebookLogin");
                                handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
                            }
                        });
            }
        });
    }

    /**
     * Uses the same two-step flow as doFacebookLogin, through GGUtils, whose result carries only
     * token, id, email and name.
     */
    public void doGoogleLogin(final Activity aActivity,
                              final LoginListener aListener) {
        GGUtils.getInstance(aActivity).doLogin(aActivity, new GGUtils.GGUtilsListener() {
            @Override
            public void onFail(int errorCode, String message) {
                aListener.onLoginComplete(Constants.ECError, message, null);
            }

            @Override
            public void onLoginComplete(String accessToken,
                                        String userId,
                                        String email,
                                        String name) {

                RequestFactory.getInstance(aActivity).postGoogleLoginRequest(
                        userId,
                        accessToken,
                        name,
                        email,
                        new RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                ILog.d(TAG, "OnComplete - doGoogleLogin");
                                handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
                            }
                        });
            }
        });
    }

    /**
     * Links a username, password and email to the current account by sending them with the stored
     * credentials of that account.
     */
    public void doBindWithGarvitia(final Activity aActivity,
                                  final String aUsername,
                                  final String aPassword,
                                  final String aEmail,
                                  final RequestListener aListener) {

        String token, id;

        // The stored play-now flag decides which credential pair identifies the account on the
        // server: the play-now token and id, or the regular ones.
        if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow()) {
            token = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
            id = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
        } else {
            token = SharedPreferencesManager.getInstance(aActivity).getLastToken();
            id = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
        }

        RequestFactory.getInstance(aActivity).postBindGarvitiaRequest(
                id,
                token,
                aUsername,
                aPassword,
                aEmail,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doBindWithGarvitia");
                        // After success, the saved username and password are replaced and the
                        // play-now flag is cleared. Later binds therefore pick the regular token
                        // and id, which handleSimpleRequest has just refreshed if the response
                        // carried them.
                        if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener)) {
                            SharedPreferencesManager.getInstance(aActivity).setLastUsername(aUsername);
                            SharedPreferencesManager.getInstance(aActivity).setLastPassword(aPassword);
                            SharedPreferencesManager.getInstance(aActivity).setLastUserIsPlayNow(false);
                            SharedPreferencesManager.getInstance(aActivity).setLastUserIsBoundWithGarvitia(true);
                            aListener.onRequestComplete(Constants.ECSuccess,
                                    "Account successfully bound to Garvitia");
                        }
                    }
                });
    }

    /**
     * Links another sign-in to the current account. FBUtils signs in first; then the same play-now
     * versus regular choice as in doBindWithGarvitia picks the stored credentials that identify
     * the account.
     */
    public void doBindWithFacebook(final Activity aActivity,
                                   final RequestListener aListener) {
        FBUtils.doLogin(aActivity, new FBUtils.FBUtilsListener() {
            @Override
            public void onFail(int errorCode, String message) {
                // A failure here goes to the RequestListener as ECError with the helper's message,
                // and no request is sent.
                aListener.onRequestComplete(Constants.ECError, message);
            }

            @Override
            public void onLoginComplete(String accessToken,
                                        String userId,
                                        String email,
                                        String name,
                                        String gender,
                                        String birthdate,
                                        String location) {

                String token, id;

                // The choice is made inside the callback, so it reflects the stored state when
                // sign-in finishes rather than when the bind started.
                if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow()) {
                    token = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
                    id = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
                } else {
                    token = SharedPreferencesManager.getInstance(aActivity).getLastToken();
                    id = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
                }

                RequestFactory.getInstance(aActivity).postBindFacebookRequest(
                        id,
                        token,
                        userId,
                        accessToken,
                        name,
                        email,
                        new RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                ILog.d(TAG, "OnComplete - doBindWithFacebook");
                                if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener)) {
                                    // Only the bound flag is saved locally; the access token from
                                    // FBUtils is not stored here.
                                    SharedPreferencesManager.getInstance(aActivity).setLastUserIsBoundWithFacebook(true);
                                    aListener.onRequestComplete(Constants.ECSuccess,
                                            "Account successfully bound to Facebook");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Same flow as doBindWithFacebook, through GGUtils; success sets the Google-bound flag
     * instead.
     */
    public void doBindWithGoogle(final Activity aActivity,
                                 final RequestListener aListener) {
        GGUtils.getInstance(aActivity).doLogin(aActivity, new GGUtils.GGUtilsListener() {
            @Override
            public void onFail(int errorCode, String message) {
                aListener.onRequestComplete(Constants.ECError, message);
            }

            @Override
            public void onLoginComplete(String accessToken,
                                        String userId,
                                        String email,
                                        String name) {

                String token, id;

                if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow()) {
                    token = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
                    id = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
                } else {
                    token = SharedPreferencesManager.getInstance(aActivity).getLastToken();
                    id = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
                }

                RequestFactory.getInstance(aActivity).postBindGoogleRequest(
                        id,
                        token,
                        userId,
                        accessToken,
                        name,
                        email,
                        new RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                ILog.d(TAG, "OnComplete - doBindWithGoogle");
                                if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener)) {
                                    SharedPreferencesManager.getInstance(aActivity).setLastUserIsBoundWithGoogle(true);
                                    aListener.onRequestComplete(Constants.ECSuccess,
                                            "Account successfully bound to Google");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Asks the server to send a reset email to aEmail. Success only means the server accepted the
     * request. Like any simple request, the stored token and id may still be updated from the
     * response.
     */
    public void doForgotPassword(final Activity aActivity,
                                 final String aEmail,
                                 final RequestListener aListener) {
        RequestFactory.getInstance(aActivity).postForgotPasswordRequest(
                aEmail,
                new RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - doForgotPassword");
                        if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener)) {
                            aListener.onRequestComplete(Constants.ECSuccess,
                                    "Forgot password email has been sent");
                        }
                    }
                });
    }

    /**
     * Turns a login-style response into exactly one onLoginComplete call. Checks run in order:
     * validateResponse, parsing into LoginResponse, the status field, then conversion to Account.
     * Any failure reports ECError with a null account, using connection_failed when the server
     * gave no better message.
     */
    private void handleLoginRequest(int aStatusCode,
                                    byte[] aResponse,
                                    String aPassword,
                                    Activity aActivity,
                                    LoginListener aListener) {
        ILog.d(TAG, "OnComplete - handleLoginRequest");
        // A non-null result is already the error text to show; null means the HTTP result passed
        // validation.
        String validateStatus = Util.validateResponse(aActivity, aStatusCode, aResponse);
        if (validateStatus != null) {
            aListener.onLoginComplete(Constants.ECError, validateStatus, null);
        } else {
            LoginResponse authResponse = ResponseParser.ToResponse(
                    aResponse, LoginResponse.class);

            if (authResponse == null) {
                ILog.d(TAG, "authResponse is null");
                aListener.onLoginComplete(Constants.ECError,
                        aActivity.getString(R.string.connection_failed), null);
            } else {
                ILog.d(TAG, "handleLoginRequest::OnComplete - status: " + authResponse.getStatus());

                // Status 0 means the server refused the request, with an optional message in the
                // error data. Any other value is treated as success.
                if (0 == authResponse.getStatus()) {
                    ErrorDataResponse err = authResponse.getErrorDataResponse();
                    if (err == null) {
                        aListener.onLoginComplete(Constants.ECError,
                                aActivity.getString(R.string.connection_failed), null);
                    } else {
                        aListener.onLoginComplete(
                                Constants.ECError, err.getMessage(), null);
                    }
                } else {
                    // A success status without usable account data is still reported as a
                    // connection failure.
                    Account account = authResponse.toAccount();
                    if (account == null) {
                        aListener.onLoginComplete(Constants.ECError,
                                aActivity.getString(R.string.connection_failed), null);
                    } else {
                        ILog.d(TAG, "handleLoginRequest::OnComplete - account.id: " + account.getId());
                        ILog.d(TAG, "handleLoginRequest::OnComplete - account.username: " + account.getUsername());

                        ILog.d(TAG, "handleLoginRequest::OnComplete - finishing");
                        // The password is set before saving so the stored account carries it. The
                        // null passed from the social, play-now and read paths overwrites any
                        // value on this object.
                        account.setPassword(aPassword);
                        // Saved before doLogDeviceUpdate, which reads the user id back from
                        // SharedPreferencesManager. The device log can then use this login's id if
                        // setLastAccount stores it.
                        SharedPreferencesManager.getInstance(aActivity).setLastAccount(account);
                        LogManager.getInstance().doLogDeviceUpdate(aActivity);
                        // Reported last, so the listener sees an account that is already saved.
                        aListener.onLoginComplete(Constants.ECSuccess, null, account);
                    }
                }
            }
        }
    }

    /**
     * Runs the same validation chain as handleLoginRequest, but on success it only saves the
     * response's token and id and returns true without calling the listener. On each failure the
     * listener has already received ECError and false is returned, so callers report only the
     * success case.
     */
    private boolean handleSimpleRequest(int aStatusCode,
                                        byte[] aResponse,
                                        String aPassword,
                                        Activity aActivity,
                                        RequestListener aListener) {
        // Stays false on every failure path; only a parsed, non-null account sets it.
        boolean success = false;
        ILog.d(TAG, "OnComplete - handleSimpleRequest");
        String validateStatus = Util.validateResponse(aActivity, aStatusCode, aResponse);
        if (validateStatus != null) {
            aListener.onRequestComplete(Constants.ECError, validateStatus);
        } else {
            LoginResponse authResponse = ResponseParser.ToResponse(
                    aResponse, LoginResponse.class);

            if (authResponse == null) {
                ILog.d(TAG, "authResponse is null");
                aListener.onRequestComplete(Constants.ECError,
                        aActivity.getString(R.string.connection_failed));
            } else {
                ILog.d(TAG, "handleSimpleRequest::OnComplete - status: " + authResponse.getStatus());

                if (0 == authResponse.getStatus()) {
                    ErrorDataResponse err = authResponse.getErrorDataResponse();
                    if (err == null) {
                        aListener.onRequestComplete(Constants.ECError,
                                aActivity.getString(R.string.connection_failed));
                    } else {
                        aListener.onRequestComplete(
                                Constants.ECError, err.getMessage());
                    }
                } else {
                    Account account = authResponse.toAccount();
                    if (account == null) {
                        aListener.onRequestComplete(Constants.ECError,
                                aActivity.getString(R.string.connection_failed));
                    } else {
                        ILog.d(TAG, "OnComplete - finishing");
                        // Missing or empty values are skipped, so a response without a token does
                        // not wipe the stored one.
                        if (account.getToken() != null && !account.getToken().isEmpty()) {
                            SharedPreferencesManager.getInstance(aActivity).setLastToken(
                                    account.getToken());
                        }

                        if (account.getId() != null && !account.getId().isEmpty()) {
                            SharedPreferencesManager.getInstance(aActivity).setLastUserId(
                                    account.getId());
                        }

                        success = true;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Passes the host activity's start on to GGUtils, which the Google login and bind flows use;
     * onStop below does the same for stop.
     */
    public void onStart(Activity aActivity) {
        ILog.d(TAG, "onStart");
        GGUtils.getInstance(aActivity).onStart();
    }

    public void onStop(Activity aActivity) {
        ILog.d(TAG, "onStop");
        GGUtils.getInstance(aActivity).onStop();
    }

    /**
     * Drops the shared instance so the next getInstance builds a new one. Existing references keep
     * working, since the object holds no session state.
     */
    public void onDestroy() {
        mSingletonInstance = null;
    }

    /**
     * The same result goes to both helpers, since either sign-in flow may have started the
     * activity that returned it.
     */
    public void onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data) {
        FBUtils.onActivityResult(requestCode, resultCode, data);
        GGUtils.getInstance(aActivity).onActivityResult(requestCode, resultCode, data);
    }
}

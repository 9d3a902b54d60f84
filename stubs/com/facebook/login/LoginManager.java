/* Stand-in for the Facebook SDK's LoginManager: signs in the account set on it before the tap, else reports a cancel (plain sign-in stand-in, see README). */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginManager {

    /** Request code the sign-in "activity" is started with, as in the real SDK. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final String EXTRA_USER_ID = "com.facebook.stand_in.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.stand_in.TOKEN";
    public static final String EXTRA_PROFILE = "com.facebook.stand_in.PROFILE";

    private static final LoginManager INSTANCE = new LoginManager();
    /** Profiles of the accounts signed in so far, by user id (read by GraphRequest). */
    private static final Map<String, JSONObject> sProfiles = new ConcurrentHashMap<>();

    private static String sNextUserId;
    private static String sNextToken;
    private static JSONObject sNextProfile;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the account the next logInWithReadPermissions signs in (used once). */
    public static synchronized void setNextAccount(String userId, String token, JSONObject profile) {
        sNextUserId = userId;
        sNextToken = token;
        sNextProfile = profile;
    }

    /** Stand-in only: no account set, so the next sign-in reports a cancel. */
    public static synchronized void clearNextAccount() {
        sNextUserId = null;
        sNextToken = null;
        sNextProfile = null;
    }

    /** Stand-in only: the profile of a signed-in user (always holds "id"), or null. */
    public static JSONObject getSignedInProfile(String userId) {
        return userId != null ? sProfiles.get(userId) : null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored and only the last callback is kept, whereas the SDK
        // registers the callback with that manager.
        mCallback = callback;
    }

    /** Starts the sign-in "activity"; its intent carries the next account, if one is set. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The asked permissions are not used, unlike in the SDK.
        Intent intent = new Intent(ACTION_LOGIN);
        synchronized (LoginManager.class) {
            if (sNextUserId != null) {
                intent.putExtra(EXTRA_USER_ID, sNextUserId);
                intent.putExtra(EXTRA_TOKEN, sNextToken);
                if (sNextProfile != null) {
                    intent.putExtra(EXTRA_PROFILE, sNextProfile.toString());
                }
            }
            clearNextAccount();
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Called by the CallbackManager with the sign-in "activity"'s result. */
    public boolean onActivityResult(int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = mCallback;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)) {
            String userId = data.getStringExtra(EXTRA_USER_ID);
            sProfiles.put(userId, profileOf(userId, data.getStringExtra(EXTRA_PROFILE)));
            if (callback != null) {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN), userId)));
            }
        } else if (callback != null) {
            callback.onCancel();
        }
        return true;
    }

    private static JSONObject profileOf(String userId, String json) {
        try {
            JSONObject profile = json != null ? new JSONObject(json) : new JSONObject();
            if (!profile.has("id")) {
                profile.put("id", userId);
            }
            return profile;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad stand-in profile: " + json, e);
        }
    }
}

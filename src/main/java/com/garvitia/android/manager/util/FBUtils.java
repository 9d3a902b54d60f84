/*
 * doLogin puts a fresh CallbackManager in the shared static field, registers a callback for it on
 * the LoginManager singleton and starts a read-permission login. The host must forward its
 * activity results to onActivityResult so that manager can deliver the login outcome. A successful
 * login leads to a Graph "me" request whose JSON fields reach onLoginComplete. A cancelled login,
 * a login error or an empty profile each go to onFail.
 */
package com.garvitia.android.manager.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook login helper: signs the user in, then reads the profile fields the SDK sends to the
 * server. The host Activity's results reach it through onActivityResult.
 */
public class FBUtils {

    private static final String TAG = "Indo.FBU";

    /**
     * Created anew by each doLogin and null until the first one, so onActivityResult drops results
     * before any login.
     */
    private static CallbackManager mCallbackManager;

    public interface FBUtilsListener {
        void onFail(int errorCode, String message);

        void onLoginComplete(String accessToken,
                             String userId,
                             String email,
                             String name,
                             String gender,
                             String birthdate,
                             String location);
    }

    public static void doLogin(Activity aActivity, final FBUtilsListener aListener) {
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult aLoginResult) {
                ILog.d(TAG, "onSuccess");
                // The login's access token both signs the profile request and supplies the token
                // and user id passed on later.
                requestProfile(aLoginResult.getAccessToken(), aListener);
            }

            @Override
            public void onCancel() {
                ILog.d(TAG, "onCancel");
                // Cancel and error both end in onFail, told apart by the Constants code.
                aListener.onFail(Constants.ECCancel, "Facebook login was cancelled");
            }

            @Override
            public void onError(FacebookException aError) {
                ILog.e(TAG, "onError: " + aError.getMessage());
                aListener.onFail(Constants.ECError, aError.getMessage());
            }
        });

        // Asks for exactly the permissions whose fields the profile request reads below.
        LoginManager.getInstance().logInWithReadPermissions(aActivity,
                Arrays.asList("public_profile", "email", "user_gender", "user_birthday", "user_location"));
    }

    private static void requestProfile(final AccessToken aAccessToken, final FBUtilsListener aListener) {
        GraphRequest request = GraphRequest.newMeRequest(aAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject aObject, GraphResponse aResponse) {
                // A null object means the request gave no JSON body, so there are no profile
                // fields to read.
                if (aObject == null) {
                    aListener.onFail(Constants.ECError, "Failed to read the Facebook profile");
                    return;
                }

                // optString gives "" for a missing field, so an unshared email or birthday arrives
                // empty; location is a nested object whose name is used, or "" when it is absent.
                JSONObject location = aObject.optJSONObject("location");
                aListener.onLoginComplete(
                        aAccessToken.getToken(),
                        aAccessToken.getUserId(),
                        aObject.optString("email"),
                        aObject.optString("name"),
                        aObject.optString("gender"),
                        aObject.optString("birthday"),
                        location == null ? "" : location.optString("name"));
            }
        });

        Bundle parameters = new Bundle();
        // Must name every field read in onCompleted, because the Graph API returns only the fields
        // it is asked for.
        parameters.putString("fields", "id,name,email,gender,birthday,location");
        request.setParameters(parameters);
        // Runs off the calling thread; the listener is called later from onCompleted.
        request.executeAsync();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null before any doLogin, and in that case the result is ignored.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}

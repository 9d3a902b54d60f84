/* Stand-in for the Facebook SDK's GraphRequest: answers "me" with the signed-in profile (plain sign-in stand-in, see README). */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? parameters : new Bundle();
    }

    /** Posts the callback to the main thread with the token user's profile (only the asked "fields", if given). */
    public void executeAsync() {
        // The SDK sends a Graph API call and returns a GraphRequestAsyncTask. This stub makes no
        // network call, returns nothing and answers from the profiles LoginManager kept. An
        // unknown user still gets a profile holding only its id, with no error.
        final JSONObject object = buildProfile();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(object, new GraphResponse());
                }
            }
        });
    }

    private JSONObject buildProfile() {
        String userId = mAccessToken != null ? mAccessToken.getUserId() : null;
        JSONObject profile = LoginManager.getSignedInProfile(userId);
        try {
            if (profile == null) {
                profile = new JSONObject();
                profile.put("id", userId);
            }
            String fields = mParameters.getString("fields");
            if (fields == null) {
                return new JSONObject(profile.toString());
            }
            JSONObject filtered = new JSONObject();
            for (String name : topLevelFields(fields)) {
                if (profile.has(name)) {
                    filtered.put(name, profile.get(name));
                }
            }
            return new JSONObject(filtered.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Field names of e.g. "id,name,location{name}" -> id, name, location (sub-selections are not applied). */
    private static List<String> topLevelFields(String fields) {
        List<String> names = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        int depth = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String trimmed = name.toString().trim();
                if (!trimmed.isEmpty()) {
                    names.add(trimmed);
                }
                name.setLength(0);
            } else if (depth == 0) {
                name.append(c);
            }
        }
        return names;
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}

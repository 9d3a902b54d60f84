package com.garvitia.android.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.garvitia.android.common.ILog;
import com.garvitia.android.manager.SharedPreferencesManager;

/**
 * Stores every new token locally through SharedPreferencesManager and sends nothing to a server,
 * so any later registration has to read it from there.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final String TAG = "Indo.MFIIS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        ILog.d(TAG, "onTokenRefresh");
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ILog.d(TAG, "Refreshed token: " + refreshedToken);

        // A null token from getToken is stored as it is, with no check before the call.
        SharedPreferencesManager.setFCMToken(getApplicationContext(), refreshedToken);
    }

    /**
     * Persist token to third-party servers.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}

/* Stand-in for Firebase's FirebaseInstanceId: one made-up instance-id token per process (plain Firebase stand-in, see README). */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String sToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's instance-id token: made on first use, then the same on every call. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            // Never null here; Firebase can return null until its token is ready.
            if (sToken == null) {
                sToken = "standin-iid:" + UUID.randomUUID().toString().replace("-", "");
            }
            return sToken;
        }
    }

    /** Stand-in only: forgets the token, so the next getToken() makes a new one (a refresh). */
    public static void reset() {
        synchronized (FirebaseInstanceId.class) {
            sToken = null;
        }
    }
}

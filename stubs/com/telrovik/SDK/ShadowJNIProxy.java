/* Stand-in for the game's C++ side behind JNIProxy's native methods: a Robolectric shadow that logs and records the calls (plain engine stand-in, see README). */
package com.telrovik.SDK;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(JNIProxy.class)
public class ShadowJNIProxy {

    private static final String TAG = "ShadowJNIProxy";
    private static final List<String> sCalls = new ArrayList<>();

    @Implementation
    protected static void LoginSuccess(String userid, String username) {
        record("LoginSuccess(" + userid + "," + username + ")");
    }

    @Implementation
    protected static void CancelLogin(String userid, String username) {
        record("CancelLogin(" + userid + "," + username + ")");
    }

    /** The calls so far, oldest first, e.g. "LoginSuccess(42,Alice)". */
    public static List<String> calls() {
        synchronized (sCalls) {
            return Collections.unmodifiableList(new ArrayList<>(sCalls));
        }
    }

    @Resetter
    public static void reset() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }

    private static void record(String call) {
        System.out.println("JNIProxy -> C++: " + call);
        Log.i(TAG, call);
        synchronized (sCalls) {
            sCalls.add(call);
        }
    }
}

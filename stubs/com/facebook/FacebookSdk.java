/* Stand-in for the Facebook SDK's FacebookSdk: only keeps the debug flag (plain sign-in stand-in, see README). */
package com.facebook;

public final class FacebookSdk {

    private static volatile boolean sDebugEnabled;

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }
}

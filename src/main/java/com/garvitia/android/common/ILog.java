/*
 * Thin static wrappers over android.util.Log; String.valueOf turns a null message into the text
 * "null" before logging.
 */
package com.garvitia.android.common;

import android.util.Log;

/**
 * Garvitia SDK internal log helper
 */
public class ILog {

    public static void d(String aTag, String aMessage) {
        Log.d(aTag, String.valueOf(aMessage));
    }

    public static void e(String aTag, String aMessage) {
        Log.e(aTag, String.valueOf(aMessage));
    }
}

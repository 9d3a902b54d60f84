/* Stand-in for the support library's ActivityCompat: hands on to the framework Activity (plain support-v4 stand-in, see README). */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, this needs API 23 or later.
        activity.requestPermissions(permissions, requestCode);
    }
}

/* Stand-in for the support library's PermissionChecker: asks the framework Context (plain support-v4 stand-in, see README). */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = -1;

    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        int result = context.checkPermission(permission, Process.myPid(), Process.myUid());
        // Ignores app ops, unlike the support library's version.
        return result == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }
}

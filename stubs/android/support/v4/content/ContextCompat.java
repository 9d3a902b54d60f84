/* Stand-in for the support library's ContextCompat: hands on to the framework Context (plain support-v4 stand-in, see README). */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        // Unlike the support library, this needs API 23 or later.
        return context.getColor(id);
    }
}

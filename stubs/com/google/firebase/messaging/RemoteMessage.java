/* Stand-in for Firebase's RemoteMessage: reads a message from the intent extras as Android delivers it (plain Firebase stand-in, see README). */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_COLLAPSE_KEY = "collapse_key";
    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";

    private final String mFrom;
    private final Notification mNotification;
    private final Map<String, String> mData;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle extras) {
        Bundle bundle = extras != null ? extras : new Bundle();
        mFrom = bundle.getString(KEY_FROM);
        if (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY)) {
            mNotification = new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY));
        } else {
            mNotification = null;
        }
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String)
                    || key.startsWith("gcm.") || key.startsWith("google.")
                    || KEY_FROM.equals(key) || KEY_COLLAPSE_KEY.equals(key)) {
                continue;
            }
            data.put(key, (String) value);
        }
        mData = Collections.unmodifiableMap(data);
    }

    public String getFrom() {
        return mFrom;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /**
     * Only the title and body are kept here, while Firebase's Notification also offers icon,
     * sound, tag, color, click action and more.
     */
    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}

/* Stand-in for the support library's NotificationCompat: wraps android.app.Notification.Builder (plain support-v4 stand-in, see README). */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    private NotificationCompat() {
    }

    public static class Builder {

        private final Notification.Builder mBuilder;
        private Style mStyle;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setStyle(Style style) {
            mStyle = style;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        public Notification build() {
            mBuilder.setStyle(mStyle != null ? mStyle.toFrameworkStyle() : null);
            return mBuilder.build();
        }
    }

    public abstract static class Style {

        /** The framework style this one stands for. */
        abstract Notification.Style toFrameworkStyle();
    }

    public static class BigPictureStyle extends Style {

        private Bitmap mPicture;
        private CharSequence mSummaryText;

        public BigPictureStyle() {
        }

        public BigPictureStyle bigPicture(Bitmap picture) {
            mPicture = picture;
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence text) {
            mSummaryText = text;
            return this;
        }

        @Override
        Notification.Style toFrameworkStyle() {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(mPicture);
            if (mSummaryText != null) {
                style.setSummaryText(mSummaryText);
            }
            return style;
        }
    }
}

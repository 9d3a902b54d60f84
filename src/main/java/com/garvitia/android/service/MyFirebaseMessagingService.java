/*
 * Turns each incoming Firebase message into one system notification. onMessageReceived takes the
 * title and body from the message's notification part, if there is one, and passes them with the
 * data map to sendNotification. sendNotification reads the im, ia and url keys, saves the ad id
 * and image URL in shared preferences and resolves icon resources by name. It then posts a
 * notification that reopens the app's launch activity with those values as extras.
 * getNotificationTone decides whether a sound is set on the notification.
 */
package com.garvitia.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Indo.MFMS";
    /**
     * Icon names are looked up at runtime with Resources.getIdentifier in the drawable folder, so
     * a missing drawable gives resource id 0 instead of a compile error.
     */
    private String mBigIconName = "ic_notif_big";
    private String mSmallIconName = "ic_notif_small";
    private String mIconFolderName = "drawable";
    /**
     * Written again on each sendNotification call; both stay 0 until a call succeeds in loading
     * the package resources.
     */
    private int mSmallIconDrawableResId, mBigIconDrawableResId;
    private String mNotificationToneName = "tone";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
        // There are two types of messages: data messages and notification messages.
        // If the app is running in foreground, both types of messages will be handled
        // using this method.  If the app is in the background, notification messages
        // are handled by the system tray, and only data messages will reach the app.
        ILog.d(TAG, "onMessageReceived");
        ILog.d(TAG, "From: " + remoteMessage.getFrom());

        // getNotification() is null for data-only messages; they are shown with no title or body.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        sendNotification(notification == null ? null : notification.getTitle(), notification == null ? null : notification.getBody(), remoteMessage.getData());
    }

    /**
     * A null or empty title falls back to the app name. A null body is passed as is and shows no
     * text line.
     */
    private void sendNotification(String aMessageTitle, String aMessageBody, Map<String, String> aCustomData) {

        ILog.d(TAG, "Notification Message Body: " + aMessageBody);
        ILog.d(TAG, "Notification Message Title: " + aMessageTitle);

        Context context = getApplicationContext();
        PackageManager packageManager = getPackageManager();

        if (aMessageTitle == null || aMessageTitle.isEmpty()) {
            aMessageTitle = context.getString(R.string.app_name);
        }

        Bitmap remotePicture = null;
        String imgUrl = null, adsId = null, url = null;
        // Keys match without regard to case, so "IA" with value "42" sets adsId to "42". Other
        // keys are only logged. If two keys differ only in case, the one iterated last wins.
        for (String key : aCustomData.keySet()) {
            ILog.d(TAG, "key=" + key + ", value=" + aCustomData.get(key));
            if (key.equalsIgnoreCase("im")) {
                imgUrl = aCustomData.get(key);
            } else if (key.equalsIgnoreCase("ia")) {
                adsId = aCustomData.get(key);
            } else if (key.equalsIgnoreCase("url")) {
                url = aCustomData.get(key);
            }
        }
        // The picture is fetched before the notification is built. remotePicture stays null when
        // im is absent or empty, which keeps the plain style.
        if (imgUrl != null && !imgUrl.isEmpty()) {
            remotePicture = Util.getBitmapFromURL(imgUrl);
        }

        Resources res = null;
        String packName = this.getPackageName();
        // If the package resources cannot be loaded, no notification is posted and the stored ad
        // id and image URL are left unchanged.
        try {
            res = packageManager.getResourcesForApplication(packName);
        } catch (Exception e) {
            ILog.e(TAG, e.getMessage());
            return;
        }
        if (res != null) {
            mSmallIconDrawableResId = res.getIdentifier(mSmallIconName, mIconFolderName, packName);
            mBigIconDrawableResId = res.getIdentifier(mBigIconName, mIconFolderName, packName);
        }

        // ACTION_VIEW with CLEAR_TOP brings the launch activity forward with the new extras. Keys
        // missing from the message become null extras.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName()).setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("im", imgUrl);
        intent.putExtra("ia", adsId);
        intent.putExtra("url", url);

        // Written on every message that gets this far, so a message without ia or im clears the
        // stored value to null.
        SharedPreferencesManager.setLastPushAdsId(context, adsId);
        SharedPreferencesManager.setLastPushImageUrl(context, imgUrl);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. Tapping an older notification therefore opens with the newest values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(mSmallIconDrawableResId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), mBigIconDrawableResId))
                .setContentTitle(aMessageTitle)
                .setContentText(aMessageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (remotePicture != null) {
            // The expanded view shows the fetched image with the body repeated as summary text.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remotePicture).setSummaryText(aMessageBody));
        }

        // A sound is set only when getNotificationTone returns a URI.
        Uri notificationSound = getNotificationTone(mNotificationToneName);
        if (notificationSound != null) {
            notificationBuilder
                    .setSound(notificationSound);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one still shown instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns the custom notification tone, or null when the default tone is used.
     */
    private Uri getNotificationTone(String notificationToneName) {
        // A URI is returned only when the API level is at least HONEYCOMB and isUseCustomTone is
        // true. With the flag false, the default notification URI is computed and logged but null
        // is returned. Any exception is logged and also yields null.
        try {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                // Show our custom Notification Tone
                boolean isUseCustomTone = false;
                Uri toneUri = null;
                if (isUseCustomTone) {
                    toneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + notificationToneName);
                } else {
                    toneUri = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                ILog.d(TAG, "toneUri=" + toneUri);
                if (isUseCustomTone && toneUri != null) {
                    return toneUri;
                }
            }
        } catch (Exception e) {
            ILog.e(TAG, "Tone not found");
        }
        return null;
    }

}

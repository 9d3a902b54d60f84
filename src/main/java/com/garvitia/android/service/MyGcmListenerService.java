/*
 * Turns each GCM message that carries a "notification" bundle into one system notification; other
 * messages are only logged. sendNotification reads the im and ia keys from the full data bundle,
 * saves them in shared preferences and resolves icon resources by name. It then posts a
 * notification that reopens the app's launch activity with those values as extras.
 * getNotificationTone supplies a res/raw tone URI, which becomes the notification sound.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;

public class MyGcmListenerService extends GcmListenerService {
	private static final String TAG = "Indo.MGcmLS";
	/**
	 * Icon names are looked up at runtime with Resources.getIdentifier in the drawable folder, so
	 * a missing drawable gives resource id 0.
	 */
	private String mBigIconName = "ic_notif_big";
	private String mSmallIconName = "ic_notif_small";
	private String mIconFolderName = "drawable";
	private int mSmallIconDrawableResId, mBigIconDrawableResId;
	private String mNotificationToneName = "tone";

	/**
	 * @param from SenderID
	 * @param data Data Bundle containing message data as key'values pairs. For    
	 *             Set of keys use the <code>data.keySet()</code> and the </code>data.getString(key)</code> to retrieve values
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		ILog.d(TAG, "onMessageReceived() from " + from);

		// Title and body come from the nested bundle. The whole data bundle, which includes that
		// nested bundle, is passed on for the custom keys.
		Bundle notification = data.getBundle("notification");
        if (notification != null) {
        	String notifBody = notification.getString("body");
        	String notifTitle = notification.getString("title");

    		sendNotification(notifTitle, notifBody, data);
        }
	}

	private void sendNotification(String aMessageTitle, String aMessageBody, Bundle aCustomData) {

		ILog.d(TAG, "Notification Message Body: " + aMessageBody);
		ILog.d(TAG, "Notification Message Title: " + aMessageTitle);

		Context context = getApplicationContext();
		PackageManager packageManager = getPackageManager();

		// A null or empty title falls back to the app name; a null body shows no text line.
		if (aMessageTitle == null || aMessageTitle.isEmpty()) {
			aMessageTitle = context.getString(R.string.app_name);
		}
		
		Bitmap remotePicture = null;
		String imgUrl = null, adsId = null;
		// Keys match without regard to case, and only im and ia are used. Bundle.getString returns
		// null when the stored value is not a String, even though get still logs it.
		for(String key : aCustomData.keySet()) {
			ILog.d(TAG, "key=" + key + ", value=" + aCustomData.get(key));
			if (key.equalsIgnoreCase("im")) {
				imgUrl = aCustomData.getString(key);
				ILog.d(TAG, "imgUrl=" + imgUrl);
			} else if (key.equalsIgnoreCase("ia")) {
				adsId = aCustomData.getString(key);
				ILog.d(TAG, "adsId=" + adsId);
			}
		}
		if (imgUrl !=null && !imgUrl.isEmpty()) {
			remotePicture = Util.getBitmapFromURL(imgUrl);
		}
		
		Resources res = null;
		String packName = this.getPackageName();
		// If the package resources cannot be loaded, no notification is posted and the stored
		// values are left unchanged.
		try {
		    res = packageManager.getResourcesForApplication(packName);
		} catch (Exception e) {
			ILog.e(TAG, e.getMessage());
			return;
		}
		if (res != null) {
			mSmallIconDrawableResId = res.getIdentifier(mSmallIconName,mIconFolderName, packName);
			mBigIconDrawableResId = res.getIdentifier(mBigIconName,mIconFolderName, packName);
		}
		
		// Unlike the Firebase path, no url extra is added. A missing im or ia key becomes a null
		// extra.
		Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName()).setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("im", imgUrl);
		intent.putExtra("ia", adsId);

		// Written on every message that gets this far, so a missing key clears the stored value to
		// null.
		SharedPreferencesManager.setLastPushAdsId(context, adsId);
		SharedPreferencesManager.setLastPushImageUrl(context, imgUrl);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by the newest message's.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(mSmallIconDrawableResId)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),mBigIconDrawableResId))
				.setContentTitle(aMessageTitle)
				.setContentText(aMessageBody)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		if (remotePicture != null) {
			notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remotePicture).setSummaryText(aMessageBody));
		}
		
		Uri notificationSound = getNotificationTone(mNotificationToneName);
		if (notificationSound != null) {
			notificationBuilder
				.setSound(notificationSound);
		}

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}
	
	/**
	 * Returns the custom notification tone from res/raw, or null when the default tone is used.
	 */
    private Uri getNotificationTone(String notificationToneName) {
    	// With isUseCustomTone true and API level at least HONEYCOMB, the res/raw URI is returned;
    	// below that level the result is null. Uri.parse does not check that the raw resource
    	// exists, and any exception is logged and yields null.
    	try {
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			// 	Show our custom Notification Tone
				boolean isUseCustomTone = true;
				Uri toneUri = null;
				if (isUseCustomTone) {
					toneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + notificationToneName);
				} else {
					toneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
				}
				Log.d(TAG, "toneUri=" + toneUri);
				if (isUseCustomTone && toneUri != null) {
					return toneUri;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Tone not found");
		}
		return null;
	}
}

/*
 * Delivers push messages by starting the service that the manifest resolves for a Firebase or GCM
 * intent. It then inspects the notifications in the shadow NotificationManager and the intent each
 * one opens when tapped. The keys "im", "ia" and "url" in a push must reach that tap intent and
 * SharedPreferencesManager. Opening rszg later must report them in an "ads/tracking" request to
 * StandInServer and then clear them. The image URL points at StandInServer so its download can be
 * counted, and the Firebase token appears as the "f" parameter of both the device update and the
 * tracking log.
 */
package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvitia.android.R;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.service.MyBroadcastReceiver;
import com.garvitia.android.service.MyFirebaseInstanceIDService;
import com.garvitia.android.service.MyFirebaseMessagingService;
import com.garvitia.android.service.MyGcmListenerService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

/** Push notifications (Firebase, GCM), token refresh and the push-open log. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends GameTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served by StandInServer, so each fetch of the picture shows up among its recorded requests.
     */
    private final String image = StandInServer.start() + "icons/x.png";

    /** Android starts the service that the manifest declares for the intent. */
    private void startService(Class<? extends Service> aService, Intent aIntent) {
        // Limiting the copy to this package makes resolveService consider only this app's
        // manifest, and the assertion fails unless the expected service is the one declared for
        // the intent.
        Intent inPackage = new Intent(aIntent).setPackage(app.getPackageName());
        assertEquals(aService.getName(), app.getPackageManager().resolveService(inPackage, 0).serviceInfo.name);
        // The service then runs with the original intent, created and started once with start id
        // 1.
        Robolectric.buildService(aService, aIntent).create().startCommand(0, 1);
    }

    /** A Firebase notification message as Firebase delivers it. */
    private void firebasePush(String aTitle, String aImage) {
        Bundle extras = new Bundle();
        extras.putString("from", "sender");
        // Firebase carries the notification part in extras under gcm.notification keys, next to
        // the app's own "im", "ia" and "url" data.
        extras.putString("gcm.notification.title", aTitle);
        extras.putString("gcm.notification.body", "Gems on sale");
        extras.putString("im", aImage);
        extras.putString("ia", "ad-7");
        extras.putString("url", "example.com/sale");
        startService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static Intent launchIntent(Notification aNotification) {
        // The saved intent is what the notification opens when tapped.
        return shadowOf(aNotification.contentIntent).getSavedIntent();
    }

    @Test
    public void firebasePushPostsTheNotificationAndStoresThePushData() {
        firebasePush("Sale", image);

        Notification n = notifications().get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gems on sale", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notif_small, n.getSmallIcon().getResId());
        // Both a large icon and a big picture are built from the image, fetched once from the
        // server.
        assertNotNull(n.getLargeIcon());
        assertNotNull("big picture", n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(1, StandInServer.requests("icons/x.png").size());
        Intent open = launchIntent(n);
        assertEquals(new ComponentName(app, rszg.class), open.getComponent());
        assertEquals(image, open.getStringExtra("im"));
        assertEquals("ad-7", open.getStringExtra("ia"));
        assertEquals("example.com/sale", open.getStringExtra("url"));
        // The push's ad id and image URL are also stored for the tracking log sent when the game
        // opens.
        assertEquals("ad-7", SharedPreferencesManager.getLastPushAdsId(app));
        assertEquals(image, SharedPreferencesManager.getLastPushImageUrl(app));
    }

    @Test
    public void firebasePushWithoutTitleImageOrNotificationPartShowsTheAppNameAndNoPicture() {
        // An empty title falls back to the app name, and without an image there is no big picture.
        firebasePush("", null);

        Notification n = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));

        // A data-only message
        startService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender").putExtra("ia", "ad-4"));
        n = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // A data-only message still posts a notification titled with the app name, whose tap
        // intent keeps the ad id.
        assertEquals("ad-4", launchIntent(n).getStringExtra("ia"));
    }

    @Test
    public void tokenRefreshStoresTheTokenThatTheLogsSend() {
        startService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        String token = SharedPreferencesManager.getFCMToken(app);
        // The refresh stores exactly the token that FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);

        launch();
        startLogin();
        tap("playnow_login_button");
        waitFor("device update", () -> !StandInServer.requests("user/update/device").isEmpty());
        // A play-now login later sends that stored token as the "f" parameter of the device
        // update.
        assertEquals(token, StandInServer.requests("user/update/device").get(0).param("f"));
    }

    @Test
    public void gcmPushWithANotificationBundlePostsItAndTheReceiverStartsTheService() {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("im", image);
        data.putString("ia", "ad-8");
        startService(MyGcmListenerService.class, new Intent(app, MyGcmListenerService.class).putExtras(data));
        // Without a "notification" bundle the GCM service posts nothing.
        assertTrue("data without a notification bundle posts nothing", notifications().isEmpty());

        Bundle notification = new Bundle();
        notification.putString("title", "Energy");
        notification.putString("body", "Full again");
        data.putBundle("notification", notification);
        // The package name as category addresses the broadcast to this app's receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(data));
        idle();
        // Robolectric records the service start made by the receiver without running it, so the
        // test runs the service with the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyGcmListenerService.class.getName(), started.getComponent().getClassName());
        startService(MyGcmListenerService.class, started);
        Notification n = notifications().get(0);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Title and body come from the nested bundle; the picture and tap extras come from the
        // top-level data.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("ad-8", launchIntent(n).getStringExtra("ia"));
        assertEquals(image, launchIntent(n).getStringExtra("im"));
        assertEquals("ad-8", SharedPreferencesManager.getLastPushAdsId(app));
    }

    @Test
    public void openingTheGameFromThePushLogsItClearsThePushDataAndOpensTheUrl() {
        Intent open = new Intent(Intent.ACTION_VIEW).putExtra("im", image).putExtra("ia", "ad-9")
                .putExtra("url", "example.com/sale");
        // The activity is built with a push's open intent, as when the user taps the notification.
        controller = Robolectric.buildActivity(rszg.class, open).setup();
        activity = controller.get();

        StandInServer.Request log = waitForAdsLog();
        assertEquals("ad-9", log.param("ia"));
        assertEquals(image, log.param("im"));
        // The tracking log carries the ad id, the image URL and the Firebase token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), log.param("f"));
        waitFor("push data cleared", () -> SharedPreferencesManager.getLastPushAdsId(app) == null
                && SharedPreferencesManager.getLastPushImageUrl(app) == null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/sale", browser.getDataString());

        controller.recreate();
        idle();
        // After recreation no browser is started again, so the url is opened only once.
        assertNull("a rotation opens nothing again", shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void openingTheGameWithoutPushExtrasLogsTheStoredPushData() {
        // The launch intent carries no push extras, so this stored data is what must be logged.
        SharedPreferencesManager.setLastPushAdsId(app, "ad-3");
        SharedPreferencesManager.setLastPushImageUrl(app, image);
        launch();

        StandInServer.Request log = waitForAdsLog();
        assertEquals("ad-3", log.param("ia"));
        assertEquals(image, log.param("im"));
        assertNull("no url, no browser", shadowOf(activity).getNextStartedActivity());
    }

    private static StandInServer.Request waitForAdsLog() {
        waitFor("ads tracking log", () -> !StandInServer.requests("ads/tracking").isEmpty());
        // Returns the first tracking request once one has arrived.
        return StandInServer.requests("ads/tracking").get(0);
    }
}

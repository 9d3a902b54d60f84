/*
 * Feeds reminder requests into PushProxy as JSON, hands each start intent that Android records to
 * one Robolectric-driven push_service, and checks what lands in the shadow NotificationManager.
 * The service controller and the start counter are shared, so the service is created once and
 * every later intent reuses it. Tests read the service's private poll_thread and Intent_map by
 * reflection to line up with its polling thread. localTime fixes the wall-clock hour the service
 * sees. The usual order is launch, localTime, then add or deliver; teardown restores the time zone
 * and interrupts the poller.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telrovik.push.Alarmreceiver;
import com.telrovik.push.PushProxy;
import com.telrovik.push.push_service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Local reminders as the C++ side sets them through PushProxy and Android runs push_service. */
@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest extends GameTestSupport {

    /**
     * Captured when the test object is built, because localTime replaces the JVM-wide default
     * zone, which would otherwise carry into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<push_service> service;
    /**
     * Intents delivered so far; zero means push_service has not been created yet, and each
     * delivery passes the new count as its start id.
     */
    private int starts;

    @After
    public void stopPolling() throws Exception {
        TimeZone.setDefault(zone);
        // The null check keeps field() from building a fresh controller in tests that never
        // started the service; interrupting keeps the polling thread from outliving the test.
        if (service != null && field("poll_thread") != null) {
            ((Thread) field("poll_thread")).interrupt();
        }
    }

    @Test
    public void addPushPostsTheReminderRemovePushReachesTheServiceAndBootIsLogged() throws Exception {
        launch();
        // Noon lies inside the hours in which reminders may post, so this zero-delay reminder can
        // appear on the first pass.
        localTime(12);
        PushProxy.addPush("{\"id\":\"7\",\"title\":\"Energy full\",\"content\":\"Come back!\",\"delayTime\":\"0\",\"type\":\"1\"}");
        deliver();
        waitFor("the reminder", () -> notification(7) != null);
        assertEquals("Energy full", shadowOf(notification(7)).getContentTitle());
        assertEquals("Come back!", shadowOf(notification(7)).getContentText());

        PushProxy.removePush("{\"id\":\"7\"}");
        Intent remove = deliver();
        assertEquals("remove", remove.getStringExtra("action"));
        assertEquals("7", remove.getStringExtra("id"));

        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, push_service.class), 0));
        // getReceiverInfo throws when the receiver is not declared in the manifest, so this call
        // is itself a check before the boot broadcast goes out.
        app.getPackageManager().getReceiverInfo(new ComponentName(app, Alarmreceiver.class), 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(ShadowLog.getLogsForTag("push_service").stream().anyMatch(l -> l.msg.equals("BroadcastReceiver")));
    }

    @Test
    public void anUpdateReplacesTheReminderARemovedOneDoesNotPostAndDailyOnesPostAtTheirTime() throws Exception {
        launch();
        localTime(12);
        // Holding the service's map, all of these arrive before the polling thread's first pass.
        synchronized (field("Intent_map")) {
            // Id 1 arrives twice, so the later "New" with zero delay must replace "Old"; id 2 is
            // daily at 12:00, the pinned time; id 3 is removed before any pass, so it must never
            // post.
            add("1", "Old", "30", "1");
            add("1", "New", "0", "1");
            add("2", "Daily", "12:00", "2");
            add("3", "Gone", "30", "1");
            PushProxy.removePush("{\"id\":\"3\"}");
            deliver();
        }
        waitFor("the reminders", () -> notification(1) != null && notification(2) != null);
        synchronized (field("Intent_map")) { // the pass has ended
            assertEquals("New", shadowOf(notification(1)).getContentTitle());
            assertNull(notification(3));
        }
    }

    @Test
    public void noReminderPostsOutsideNineToNine() throws Exception {
        launch();
        localTime(8);
        add("1", "Early", "0", "1");
        Thread poller = (Thread) field("poll_thread");
        // TIMED_WAITING is taken as the sign that the first pass is over and the thread sleeps, so
        // the null check cannot run before the 8:00 case was tried.
        waitFor("the first pass", () -> poller.getState() == Thread.State.TIMED_WAITING);
        assertNull(notification(1));
    }

    @Test
    public void aStickyRestartWithoutAnIntentKeepsTheServiceRunning() throws Exception {
        service = Robolectric.buildService(push_service.class).create();
        // Android restarts a killed sticky service with no intent.
        service.get().onStartCommand(null, 0, 1);
        // Passing means onStartCommand with no intent returned without throwing and started no
        // polling thread.
        assertNull("nothing to poll", field("poll_thread"));
    }

    /** Sets the default time zone so that the local time is now aHour:00:ss, well before a minute ends. */
    private static void localTime(int aHour) throws InterruptedException {
        // Waiting until at most 50 s of the current minute have gone leaves at least 10 s before
        // the pinned hh:00 turns into hh:01.
        while (System.currentTimeMillis() % 60000 > 50000) {
            Thread.sleep(100);
        }
        // UTC milliseconds since midnight, cut down to whole minutes; at 15:42:17 UTC this is
        // 56,520,000.
        long minuteOfDay = System.currentTimeMillis() % 86400000 / 60000 * 60000;
        // The offset moves that minute onto aHour:00; for aHour 12 it is 43,200,000 - 56,520,000 =
        // -13,320,000, minus 3 h 42 min, so 15:42:17 UTC reads as 12:00:17 local.
        TimeZone.setDefault(new SimpleTimeZone((int) (aHour * 3600000L - minuteOfDay), "test"));
    }

    private void add(String aId, String aTitle, String aDelayTime, String aType) {
        PushProxy.addPush(String.format("{\"id\":\"%s\",\"title\":\"%s\",\"content\":\"c\",\"delayTime\":\"%s\",\"type\":\"%s\"}",
                aId, aTitle, aDelayTime, aType));
        deliver();
    }

    /** Android hands the started service its intent; the first start creates it. */
    private Intent deliver() {
        // Idling first lets the startService call made by PushProxy be recorded before the next
        // started intent is taken.
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("push_service started", next);
        if (service == null) {
            service = Robolectric.buildService(push_service.class);
        }
        // Post-increment: the first delivery sees 0 and creates the service, then starts it with
        // id 1; later deliveries get 2, 3 and so on.
        if (starts++ == 0) {
            service.create();
        }
        service.withIntent(next).startCommand(0, starts);
        return next;
    }

    /**
     * Without a controller yet it builds one, so a read then sees an instance on which onCreate
     * has not run.
     */
    private Object field(String aName) throws Exception {
        if (service == null) {
            service = Robolectric.buildService(push_service.class);
        }
        Field field = push_service.class.getDeclaredField(aName);
        field.setAccessible(true);
        return field.get(service.get());
    }

    private static Notification notification(int aId) {
        Context app = RuntimeEnvironment.getApplication();
        // Returns null when nothing has been posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(aId);
    }
}

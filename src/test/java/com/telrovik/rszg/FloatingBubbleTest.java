/*
 * Drives the floating bubble UI through the activity window with synthetic touch events, then
 * checks where views end up, which are visible, and what reaches the C++ side. startWithBubble
 * launches the game and lets the SDK init show the bubble. touch dispatches one MotionEvent and
 * then idles the main looper; tapAt, pressBubble and dragBubble build gestures from it. Positions
 * are polled with waitAt because snapping and opening are animated, and animate() moves the looper
 * clock forward so property animations finish. The bubble field holds the view found after the
 * latest init and is looked up again after a re-init.
 */
package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.manager.net.RequestFactory;
import com.telrovik.SDK.SDKProxy;
import com.telrovik.SDK.ShadowJNIProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The floating bubble, its actions and the SDK screens, touched through the window as a finger
 * would. Robolectric's default screen: 320 x 470 px (mdpi), so a button is 56 px, the middle is at
 * x 160 and the trash sits at (132, 358).
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleTest extends GameTestSupport {

    /**
     * The order matters: assertActionsOpen expects the i-th id i + 1 button widths from the
     * bubble, so bind is nearest and cs is farthest.
     */
    private static final int[] ACTIONS = {R.id.action_bind, R.id.action_profile, R.id.action_event, R.id.action_cs};

    private View bubble;

    private void startWithBubble() {
        // The activity must exist before initSDK, and animate finishes the appear animation so the
        // bubble is at full size before any touch.
        launch();
        SDKProxy.getInstance().initSDK();
        bubble = activity.findViewById(R.id.main_action);
        animate();
    }

    private void touch(int aAction, float aX, float aY) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, aAction, aX, aY, 0);
        activity.dispatchTouchEvent(event);
        // The event is recycled only after dispatchTouchEvent has returned.
        event.recycle();
        // Idling runs whatever the touch posted to the main looper before the next event is sent.
        idle();
    }

    private void tapAt(float aX, float aY) {
        touch(MotionEvent.ACTION_DOWN, aX, aY);
        touch(MotionEvent.ACTION_UP, aX, aY);
    }

    /**
     * A finger takes the bubble at its corner (so the bubble's corner follows it exactly) and moves
     * it to (aX, aY) in ten steps, a frame apart.
     */
    private void pressBubble(float aX, float aY) {
        float x = bubble.getX();
        float y = bubble.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Nine moves at tenths of the way. For example, from (0, 0) to (40, 180) the first move is
        // to (4, 18). The final move outside the loop lands exactly on the target, so float steps
        // cannot leave the bubble short.
        for (int i = 1; i < 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x + (aX - x) * i / 10, y + (aY - y) * i / 10);
        }
        touch(MotionEvent.ACTION_MOVE, aX, aY);
    }

    private void dragBubble(float aX, float aY) {
        pressBubble(aX, aY);
        touch(MotionEvent.ACTION_UP, aX, aY);
    }

    /** Plays the property animations (appear, disappear, trash) to their end. */
    private static void animate() {
        // Moves the main looper clock one second ahead; the tests rely on every animation ending
        // within that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitAt(View aView, float aX, float aY) {
        // A one-pixel tolerance on each axis absorbs float rounding in animated positions.
        waitFor(aView + " at " + aX + "," + aY, () -> Math.abs(aView.getX() - aX) <= 1 && Math.abs(aView.getY() - aY) <= 1);
        assertEquals(View.VISIBLE, aView.getVisibility());
    }

    /** The four actions in a row beside the bubble, toward aDirection (1 right, -1 left). */
    private void assertActionsOpen(float aX, float aY, int aDirection) {
        for (int i = 0; i < ACTIONS.length; i++) {
            // For example, a bubble at (264, 100) with direction -1 puts the actions at x 208,
            // 152, 96 and 40.
            waitAt(activity.findViewById(ACTIONS[i]), aX + 56 * (i + 1) * aDirection, aY);
        }
    }

    private void assertActionsClosed() {
        for (int id : ACTIONS) {
            View action = activity.findViewById(id);
            // Polled because an action can still be animating closed before it becomes GONE.
            waitFor("action closed", () -> action.getVisibility() == View.GONE);
        }
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /** The last call the C++ side received (the record is kept across tests). */
    private static String lastCall() {
        List<String> calls = ShadowJNIProxy.calls();
        // This throws on an empty record; the tests call it only after a login step has sent a
        // call.
        return calls.get(calls.size() - 1);
    }

    private boolean loading() {
        // Any visible ProgressBar counts as the loading overlay.
        return visibleViews().stream().anyMatch(view -> view instanceof ProgressBar);
    }

    @Test
    public void initSdkShowsTheBubbleAndATapOrBackOpensAndClosesTheActions() {
        launch();
        SDKProxy.getInstance().initSDK();
        bubble = find("main_action");
        // Read before animate(): a scale of 0 shows the appear animation has started but not yet
        // grown the bubble.
        assertEquals(0f, bubble.getScaleX(), 0f); // the appear animation grows it from nothing
        animate();
        assertEquals(1f, bubble.getScaleX(), 0f);
        assertEquals(1f, bubble.getAlpha(), 0f);
        // The bubble first appears in the top-left corner.
        waitAt(bubble, 0, 0);

        // (20, 20) lies inside the 56 px bubble at (0, 0).
        tapAt(20, 20);
        assertActionsOpen(0, 0, 1);
        tapAt(20, 20);
        assertActionsClosed();
        tapAt(20, 20);
        assertActionsOpen(0, 0, 1);
        // The first Back only closes the actions and leaves the activity running.
        back();
        assertActionsClosed();
        assertFalse(activity.isFinishing());
        back();
        assertTrue("with nothing open Back reaches the game", activity.isFinishing());
    }

    @Test
    public void aDragSnapsToTheNearerSideWallAndTheActionsOpenAwayFromIt() {
        startWithBubble();
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // The move is about half a pixel, under the distance that turns a press into a drag.
        touch(MotionEvent.ACTION_MOVE, 20.3f, 20.4f); // under a pixel: still a tap
        touch(MotionEvent.ACTION_UP, 20.3f, 20.4f);
        assertActionsOpen(0, 0, 1);
        dragBubble(180, 180); // no drag while the actions are open; the release closes them
        waitAt(bubble, 0, 0);
        assertActionsClosed();

        // 159 and 160 sit on either side of the middle. A corner released at x 159 snaps to the
        // left wall at x 0, and one at x 160 snaps to the right wall at 320 - 56 = 264. The
        // release height is kept.
        dragBubble(159, 180); // left half
        waitAt(bubble, 0, 180);
        dragBubble(160, 100); // right half
        waitAt(bubble, 264, 100);
        // (280, 120) is inside the bubble at (264, 100); on the right wall the actions open toward
        // the left.
        tapAt(280, 120);
        assertActionsOpen(264, 100, -1);
        tapAt(280, 120);
        assertActionsClosed();

        dragBubble(580, 880); // held inside the screen, above the bottom by 1.3 buttons
        // 470 - 56 * 1.3 = 397.2 is the lowest top edge allowed, and x clamps to the right wall at
        // 264.
        waitAt(bubble, 264, 470 - 56 * 1.3f);
    }

    @Test
    public void aDropOnTheTrashHidesTheBubbleUntilInitSdk() {
        startWithBubble();
        View trash = null;
        // The hit area is the trash grown by half its size: the bubble's left edge 104..160, top 330..386.
        pressBubble(40, 180);
        for (View view : visibleViews()) {
            // Appending "" turns a null description into text, so contentEquals never receives
            // null.
            if (string(R.string.cd_trash).contentEquals(view.getContentDescription() + "")) {
                trash = view;
            }
        }
        assertNotNull("trash shown while dragging: " + describeScreen(), trash);
        // These moves probe the edges of the hit area. At x 103 or y 329 the corner is one pixel
        // outside, so the bubble follows the finger. At (104, 330) it is inside, and the bubble is
        // pulled to the trash.
        touch(MotionEvent.ACTION_MOVE, 103, 340);
        waitAt(bubble, 103, 340);
        touch(MotionEvent.ACTION_MOVE, 104, 329);
        waitAt(bubble, 104, 329);
        touch(MotionEvent.ACTION_MOVE, 104, 330);
        waitAt(bubble, 132, 358); // pulled onto the trash
        // x 161 is past the hit area's right limit of 160, so the bubble follows the finger again.
        touch(MotionEvent.ACTION_MOVE, 161, 340);
        waitAt(bubble, 161, 340);
        touch(MotionEvent.ACTION_UP, 161, 340);
        // Released off the trash, in the right half, so the bubble snaps to x 264 and the trash
        // hides.
        waitAt(bubble, 264, 340);
        assertEquals(View.GONE, trash.getVisibility());

        // A corner released at (140, 360) is inside the hit area, so the bubble is dropped on the
        // trash.
        dragBubble(140, 360);
        animate();
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(View.GONE, trash.getVisibility());
        SDKProxy.getInstance().initSDK();
        // After the new initSDK the bubble is looked up again rather than reusing the earlier
        // reference.
        bubble = find("main_action");
        animate();
        waitAt(bubble, 0, 0);
    }

    @Test
    public void eventAndCustomerServiceOpenTheirPagesFromTheServerAndXClosesThem() throws Exception {
        startWithBubble();
        tapAt(20, 20);
        // Each row holds the x of the tap, the expected URL prefix and the page heading. With the
        // bubble at (0, 0), x 196 and 252 are the centres of the third and fourth actions (56 * 3
        // + 28 and 56 * 4 + 28), and y 28 is the middle of the row.
        String[][] pages = {{"196", RequestFactory.EVENT_URL, "Event"}, {"252", RequestFactory.CUSTOMER_SERVICE_URL, "Customer service"}};
        for (String[] page : pages) {
            tapAt(Float.parseFloat(page[0]), 28);
            WebView web = (WebView) find("webview");
            assertNotNull(page[2] + " page shown: " + describeScreen(), web);
            String url = shadowOf(web).getLastLoadedUrl();
            String gameId = string(R.string.game_id);
            assertEquals(page[1] + gameId, url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, connection.getResponseCode());
            String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h1>" + page[2] + " " + gameId + "</h1>"));
            tap("x_button");
            assertNull(find("webview"));
        }
    }

    @Test
    public void bindAndProfileOpenOnlyWhenLoggedIn() {
        startWithBubble();
        tapAt(20, 20);
        // 84 and 140 are the centres of the bind and profile actions. While logged out these taps
        // open neither screen.
        tapAt(84, 28);
        tapAt(140, 28);
        assertNull(find("garvitia_bind_button"));
        assertNull(find("profile_frame"));

        startLogin();
        tap("playnow_login_button");
        // The play-now login waits on the server, so settle lets its loading overlay end before
        // the popup is closed.
        settle();
        tap("x_button"); // the insecure-account popup; logged in
        tapAt(84, 28);
        assertNotNull("bind screen: " + describeScreen(), find("garvitia_bind_button"));
        back();
        assertNull(find("garvitia_bind_button"));
        tapAt(140, 28);
        // The profile screen loads from the server, so the test waits for loading to end before
        // looking for it.
        settle();
        assertNotNull("profile screen: " + describeScreen(), find("profile_frame"));
    }

    @Test
    public void statusPopupShowsTheMessageAndXOrBackClosesItWithTheCallback() {
        startWithBubble();
        // A one-element array lets the lambdas change the count.
        int[] callbacks = {0};
        Garvitia.getInstance(activity).showStatusPopup(activity, "Server maintenance", () -> callbacks[0]++);
        idle();
        assertEquals("Server maintenance", popupText());
        tap("x_button");
        assertNull(popupText());
        assertEquals(1, callbacks[0]);
        tapAt(20, 20); // nothing is left open to keep Back from the bubble
        assertActionsOpen(0, 0, 1);
        back();
        assertActionsClosed();

        Garvitia.getInstance(activity).showStatusPopup(activity, "Again", () -> callbacks[0]++);
        // Back reaches the popup before anything else, closes it and runs its callback.
        back();
        assertNull(popupText());
        assertEquals(2, callbacks[0]);
        // With nothing left open, Back reaches the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesThePopupFirstIsKeptByLoadingThenPopsTheScreens() {
        startWithBubble();
        startLogin();
        tap("garvitia_login_button");
        tap("login_button"); // empty username: popup
        // Back closes only the popup and leaves the login screen in place.
        back();
        assertNull(popupText());
        assertNotNull(find("login_button"));
        back();
        assertNull(find("login_button"));
        find("playnow_login_button").performClick();
        // No idle here, so Back arrives while the request is still pending and the loading overlay
        // keeps the screen open.
        activity.onBackPressed(); // before the server's answer is handled
        assertTrue(loading());
        assertNotNull(find("playnow_login_button"));
        settle();
        back(); // closes the insecure-account popup: logged in, the view closes
        assertNull(find("playnow_login_button"));
        assertTrue(lastCall().startsWith("LoginSuccess("));

        // A second login call from the C++ side while already logged in.
        SDKProxy.loginSDK();
        idle();
        back(); // the last screen pops: the view closes and the login is cancelled
        assertNull(find("playnow_login_button"));
        assertEquals("CancelLogin(,)", lastCall());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationResizesTheOpenScreensAndSnapsTheBubbleToAWall() {
        startWithBubble();
        // (280, 440) is below the lowest position allowed, so the bubble is held at 397.2 on the
        // right wall.
        dragBubble(280, 440);
        waitAt(bubble, 264, 470 - 56 * 1.3f);
        startLogin();
        View behind = find("choose_login_channel_frame");
        tap("garvitia_login_button");
        View top = find("garvitia_login_channel_frame");
        assertEquals(380, behind.getHeight()); // its preferred height
        // A 16 px margin above and below caps the height at 438.
        assertEquals(470 - 2 * 16, top.getHeight()); // capped by the screen

        // The landscape qualifier swaps the screen to 470 x 320, and configurationChange passes
        // the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle();
        assertEquals(320 - 2 * 16, top.getHeight());
        // In landscape the expected position is (414, 264): the right wall for a 470 px width, and
        // 320 - 56 for the height.
        waitAt(bubble, 470 - 56, 320 - 56);
        back();
        // The screen that was behind is resized too, even though it was covered while the rotation
        // happened.
        assertEquals(320 - 2 * 16, behind.getHeight());
    }

    @Test
    public void theBubbleItsActionsAndTheTrashEachShowTheirOwnImage() {
        startWithBubble();
        tapAt(20, 20);
        assertActionsOpen(0, 0, 1);
        // The set collects distinct drawable resource ids.
        Set<Integer> images = new HashSet<>();
        images.add(imageOf(activity.findViewById(R.id.main_action)));
        for (int action : ACTIONS) {
            images.add(imageOf(activity.findViewById(action)));
        }
        tapAt(20, 20);
        assertActionsClosed();
        pressBubble(0, 100);
        animate();
        for (View view : visibleViews()) {
            if (string(R.string.cd_trash).equals(view.getContentDescription())) {
                images.add(imageOf(view));
            }
        }
        // Removing 0 drops views that have no drawable. The six expected ids are the bubble, the
        // four actions and the trash.
        images.remove(0);
        assertEquals("six placeholders, each its own", 6, images.size());
    }

    private static int imageOf(View aView) {
        Drawable drawable = ((ImageView) aView).getDrawable();
        // Robolectric records the resource id each drawable was loaded from; 0 stands for no
        // drawable.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}

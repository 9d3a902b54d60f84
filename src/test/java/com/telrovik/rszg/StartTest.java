/*
 * Launches the game activity under Robolectric and checks that it became rszg.instance and already
 * holds the main_action view. It then calls the SDK's initSDK and expects the floating bubble,
 * found by that same id, to sit at the top-left corner with x and y both 0.
 */
package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.telrovik.SDK.SDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestSupport {

    @Test
    public void gameStartsAndInitSdkShowsTheFloatingBubble() {
        launch();
        assertSame(activity, rszg.instance);
        assertNotNull(activity.findViewById(com.garvitia.android.R.id.main_action));

        SDKProxy.getInstance().initSDK();
        idle();

        View bubble = find("main_action");
        assertNotNull("bubble shown: " + describeScreen(), bubble);
        assertEquals(0f, bubble.getX(), 0f);
        assertEquals(0f, bubble.getY(), 0f);
    }
}

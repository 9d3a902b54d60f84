/*
 * Walks the game's first steps once and prints each milestone instead of asserting. It prints the
 * StandInServer address, the launched content view, the screen after initSDK, the permissions
 * loginSDK asks for and the screen after they are granted. The permission request is read after
 * loginSDK and idle(), so it is the one that call made, and that same request is then answered as
 * granted.
 */
package com.telrovik.rszg;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.telrovik.SDK.SDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * The README's start command: Android (Robolectric) launches rszg, then the C++ side makes its
 * first calls and the user grants the storage permission. Prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame extends GameTestSupport {

    @Test
    public void start() {
        System.out.println("[start] stand-in SDK server at " + StandInServer.start());
        launch();
        System.out.println("[start] rszg launched, content: " + activity.findViewById(android.R.id.content));

        SDKProxy.getInstance().initSDK();
        idle();
        System.out.println("[start] SDKProxy.initSDK(): " + describeScreen());

        SDKProxy.loginSDK();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("[start] SDKProxy.loginSDK(): asks for " + String.join(", ", request.requestedPermissions));

        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        System.out.println("[start] permission granted, screen reached: " + describeScreen());
    }
}

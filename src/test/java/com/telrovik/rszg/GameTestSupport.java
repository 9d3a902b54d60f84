package com.telrovik.rszg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telrovik.SDK.SDKProxy;
import com.telrovik.SDK.ShadowJNIProxy;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the game as Android and the C++ side would: rszg launched, the stand-in server behind the
 * SDK, and a fresh process (no singletons left) for every test.
 */
public abstract class GameTestSupport {

    protected ActivityController<rszg> controller;
    protected rszg activity;

    @Before
    public void freshProcess() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        String[] singletons = {
                "com.garvitia.android.Garvitia", "com.garvitia.android.manager.SharedPreferencesManager",
                "com.garvitia.android.manager.net.RequestFactory", "com.garvitia.android.manager.AccountManager",
                "com.garvitia.android.manager.LogManager", "com.garvitia.android.manager.TopupManager",
                "com.garvitia.android.manager.util.GGUtils", "com.garvitia.android.manager.util.GoogleWalletManager"};
        for (String name : singletons) {
            setStatic(Class.forName(name), "mSingletonInstance", null);
        }
        setStatic(Class.forName("com.garvitia.android.manager.util.FBUtils"), "mCallbackManager", null);
        rszg.instance = null;
        BillingClient.resetStandIn();
        LoginManager.clearNextAccount();
        Auth.clearNextAccount();
        FirebaseInstanceId.reset();
        ShadowJNIProxy.reset();
    }

    private static void setStatic(Class<?> aClass, String aField, Object aValue) throws Exception {
        Field field = aClass.getDeclaredField(aField);
        field.setAccessible(true);
        field.set(null, aValue);
    }

    /** Android launches the game's launcher activity. */
    protected rszg launch() {
        controller = Robolectric.buildActivity(rszg.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        return activity;
    }

    protected void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The C++ side's login call with the storage permission already granted. */
    protected void startLogin() {
        grantStorage();
        SDKProxy.loginSDK();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    protected static void waitFor(String aWhat, BooleanSupplier aCondition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (aCondition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + aWhat, System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no loading overlay is up. */
    protected void settle() {
        waitFor("loading to end", () -> !loadingShown());
    }

    private boolean loadingShown() {
        for (View view : visibleViews()) {
            if (view instanceof android.widget.ProgressBar) {
                return true;
            }
        }
        return false;
    }

    /** The visible view with that id name, the one added last when several are. */
    protected View find(String aIdName) {
        View found = null;
        for (View view : visibleViews()) {
            if (aIdName.equals(idName(view))) {
                found = view;
            }
        }
        return found;
    }

    protected void tap(String aIdName) {
        View view = find(aIdName);
        assertTrue("no visible " + aIdName + " on " + describeScreen(), view != null);
        assertTrue(view.performClick());
        idle();
    }

    protected void type(String aIdName, String aText) {
        EditText field = (EditText) find(aIdName);
        assertTrue("no visible " + aIdName + " on " + describeScreen(), field != null);
        field.setText(aText);
    }

    /** Text of the status popup on screen, or null. */
    protected String popupText() {
        View view = find("popup_text");
        return view == null ? null : ((TextView) view).getText().toString();
    }

    protected String string(int aResId) {
        return activity.getString(aResId);
    }

    /** The sign-in screen that the stand-in started finishes with the user's answer. */
    protected void finishSignIn(int aResultCode) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertTrue("no sign-in screen was started", started != null);
        shadow.receiveResult(started.intent, aResultCode, started.intent);
        idle();
    }

    protected List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View aView, List<View> aViews) {
        if (aView.getVisibility() != View.VISIBLE) {
            return;
        }
        aViews.add(aView);
        if (aView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) aView;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), aViews);
            }
        }
    }

    protected static String idName(View aView) {
        if (aView.getId() == View.NO_ID || aView.getId() >>> 24 != 0x7f) {
            return null;
        }
        return aView.getResources().getResourceEntryName(aView.getId());
    }

    /** What a person sees: the named views on screen, with their texts. */
    protected String describeScreen() {
        return describeScreen(activity);
    }

    static String describeScreen(Activity aActivity) {
        List<View> views = new ArrayList<>();
        collect(aActivity.getWindow().getDecorView(), views);
        StringBuilder screen = new StringBuilder();
        for (View view : views) {
            String name = idName(view);
            if (name == null) {
                continue;
            }
            screen.append(screen.length() == 0 ? "" : ", ").append(name);
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                screen.append("=\"").append(((TextView) view).getText()).append('"');
            }
        }
        return screen.toString();
    }
}

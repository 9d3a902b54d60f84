/*
 * Exercises the login flow that SDKProxy.loginSDK opens. It covers the storage-permission request,
 * the choose screen, play-now, Garvitia login, account creation, forgotten password, and Facebook
 * and Google sign-in. Screens are driven by view id names through the GameTestSupport helpers.
 * Each outcome is read in three places: ShadowJNIProxy.calls() lists callbacks to the native side
 * such as "LoginSuccess(1,guest1)" or "CancelLogin(,)", StandInServer records requests and
 * accounts, and SharedPreferencesManager with its mirror file on external storage holds the saved
 * login. Tables of attempts pair form input with the expected popup text, so one loop walks every
 * validation rule in order.
 */
package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.garvitia.android.R;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.model.Account;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.telrovik.SDK.SDKProxy;
import com.telrovik.SDK.ShadowJNIProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.List;

import standin.StandInServer;

/** SDKProxy.loginSDK() and the login, create-account and forgot-password screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends GameTestSupport {

    @Test
    public void playNowAsksForStorageRegistersOnceAndIsReadBackAfterARestart() throws Exception {
        launch();
        SDKProxy.loginSDK();
        idle();
        // No login screen appears while the storage permission is still unanswered.
        assertNull(find("choose_login_channel_frame"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        tap("playnow_login_button");
        settle();
        // Play now first warns that the guest account is insecure, and nothing reaches the native
        // side until that popup is closed.
        assertEquals(string(R.string.account_insecure), popupText());
        assertEquals(List.of(), ShadowJNIProxy.calls());
        tap("x_button");
        // Closing the warning completes the login as user 1 named guest1 and closes the choose
        // screen.
        assertEquals(List.of("LoginSuccess(1,guest1)"), ShadowJNIProxy.calls());
        assertNull(find("choose_login_channel_frame"));
        SharedPreferencesManager stored = SharedPreferencesManager.getInstance(activity);
        assertTrue(stored.isLastUserPlayNow());
        assertEquals("1", stored.getLastPlayNowUserId());
        // The stored play-now token must equal the token the server issued to account 1.
        assertEquals(StandInServer.account("1").get("token"), stored.getLastPlayNowToken());
        Account last = stored.getLastAccount();
        assertEquals(stored.getLastPlayNowToken(), last.getToken());
        assertEquals(1, last.getIsPlayNow());
        // The preferences are also written to <package>/shared.preferences.garvitia on external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                activity.getPackageName() + "/shared.preferences.garvitia").isFile());
        // The device update is sent in the background, so the test polls for it; its "i" parameter
        // carries user id 1 and the if-sdk header includes the OS version name.
        waitFor("device update", () -> StandInServer.requests("user/update/device").size() == 1);
        assertEquals("1", StandInServer.requests("user/update/device").get(0).param("i"));
        assertTrue(StandInServer.requests("user/update/device").get(0).headers.get("if-sdk")
                .contains(";osVersionName=VANILLA_ICE_CREAM;"));

        // Destroying the activity and starting a new process leaves only what was saved, so the
        // second login has to come from stored data.
        controller.pause().stop().destroy();
        newProcess();
        launch();
        startLogin();
        tap("playnow_login_button");
        settle();
        tap("x_button");
        // The same id and name come back, and the server still counts a single auth and user/read
        // request, so no second guest is registered; a second device update follows.
        assertEquals(List.of("LoginSuccess(1,guest1)", "LoginSuccess(1,guest1)"), ShadowJNIProxy.calls());
        assertEquals(1, StandInServer.requests("auth").size());
        assertEquals(1, StandInServer.requests("user/read").size());
        waitFor("device update", () -> StandInServer.requests("user/update/device").size() == 2);
    }

    @Test
    public void garvitiaLoginIsPrefilledChecksEmptyFieldsAndShowsTheServersRefusal() {
        // Registering saves the username and password, so the reopened Garvitia screen shows both
        // filled in.
        registerThenReopenTheGarvitiaLogin("alice", "secret", "alice@example.com");
        assertEquals("alice", text("username_textfield"));
        assertEquals("secret", text("password_textfield"));

        // Each row is username, password and expected popup: missing password, missing username,
        // then a wrong password whose message comes from the server.
        String[][] tries = {{"alice", "", string(R.string.password_must_be_filled)},
                {"", "secret", string(R.string.username_must_be_filled)},
                {"alice", "wrong", "Wrong username or password"}};
        for (String[] attempt : tries) {
            type("username_textfield", attempt[0]);
            type("password_textfield", attempt[1]);
            assertEquals(attempt[2], popupAfter("login_button"));
            // A refused attempt leaves the Garvitia screen open for the next try.
            assertNotNull(find("garvitia_login_channel_frame"));
        }
        type("password_textfield", "secret");
        tap("login_button");
        settle();
        assertNull(popupText());
        assertNull(find("garvitia_login_channel_frame"));
        // Two successes: one from registering, one from this login.
        assertEquals(List.of("LoginSuccess(1,alice)", "LoginSuccess(1,alice)"), ShadowJNIProxy.calls());
        SharedPreferencesManager stored = SharedPreferencesManager.getInstance(activity);
        assertEquals(StandInServer.account("1").get("token"), stored.getLastToken());
        String mirror = Util.loadFromExternalStorage(activity, "shared.preferences.garvitia");
        // The external mirror may hold the username but must hold neither the password nor the
        // token.
        assertTrue(mirror, mirror.contains("alice"));
        assertFalse("password on shared storage", mirror.contains("secret"));
        assertFalse("token on shared storage", mirror.contains(stored.getLastToken()));
        waitFor("device update", () -> StandInServer.requests("user/update/device").size() == 2);
    }

    @Test
    public void deniedStoragePermissionCancelsTheLoginWithoutAskingAgain() {
        launch();
        SDKProxy.loginSDK();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // The same request object means the activity did not ask again after the denial; the
        // native side gets CancelLogin with empty fields.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("CancelLogin(,)"), ShadowJNIProxy.calls());
        assertNull(find("choose_login_channel_frame"));
    }

    @Test
    public void appendingToAStoredFileReadsBackBothParts() {
        launch();
        Util.saveToExternalStorage(activity, "notes", "one", false);
        Util.saveToExternalStorage(activity, "notes", "two", true);
        // The second save has its append flag set, so its text follows the first instead of
        // replacing it.
        assertEquals("onetwo", Util.loadFromExternalStorage(activity, "notes"));
    }

    @Test
    public void facebookAndGoogleSignInWhileACancelKeepsTheScreen() throws Exception {
        launch();
        startLogin();
        tap("facebook_login_button");
        // A cancelled Facebook or Google sign-in shows a popup and leaves the choose screen in
        // place.
        finishSignIn(Activity.RESULT_CANCELED);
        assertEquals("Facebook login was cancelled", popupText());
        tap("x_button");
        tap("google_login_button");
        finishSignIn(Activity.RESULT_CANCELED);
        assertEquals("Google sign in was cancelled or failed", popupText());
        tap("x_button");
        assertNotNull(find("choose_login_channel_frame"));

        // With a Facebook account set for the next sign-in, RESULT_OK creates server account 1
        // holding that Facebook id.
        LoginManager.setNextAccount("fb-7", "fb-token", new JSONObject().put("name", "Fay"));
        tap("facebook_login_button");
        finishSignIn(Activity.RESULT_OK);
        settle();
        assertNull(find("choose_login_channel_frame"));
        assertEquals("fb-7", StandInServer.account("1").get("facebookId"));

        // A second loginSDK reopens the choose screen for the Google path, whose account becomes
        // server account 2.
        SDKProxy.loginSDK();
        idle();
        Auth.setNextAccount(new GoogleSignInAccount("gg-9", "gg-token", "gil@example.com", "Gil"));
        tap("google_login_button");
        finishSignIn(Activity.RESULT_OK);
        // The Google login is reported later, so the test waits until both callbacks are in.
        waitFor("google login", () -> ShadowJNIProxy.calls().size() == 2);
        assertEquals("gg-9", StandInServer.account("2").get("googleId"));
        assertEquals(List.of("LoginSuccess(1,facebook1)", "LoginSuccess(2,google2)"), ShadowJNIProxy.calls());
    }

    @Test
    public void xOnTheLoginScreenCancelsTheLogin() {
        launch();
        startLogin();
        tap("garvitia_login_button");
        // The first x only steps back from the Garvitia screen to the choose screen without any
        // callback; the second x closes it and cancels the login.
        tap("x_button");
        assertNotNull(find("choose_login_channel_frame"));
        assertEquals(List.of(), ShadowJNIProxy.calls());
        tap("x_button");
        assertNull(find("choose_login_channel_frame"));
        assertEquals(List.of("CancelLogin(,)"), ShadowJNIProxy.calls());
    }

    @Test
    public void withoutAConnectionTheLoginFailsAndTheScreenStays() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free loopback port; closing the socket at once leaves a port
        // nothing listens on, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector network = ProxySelector.getDefault();
        // Every URI is routed through that port as an HTTP proxy, so any request the login makes
        // fails to connect.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(java.net.URI aUri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(java.net.URI aUri, java.net.SocketAddress aAddress, java.io.IOException aError) {
            }
        });
        try {
            launch();
            startLogin();
            tap("playnow_login_button");
            settle();
        } finally {
            // The default selector is put back before the assertions, so a failed check cannot
            // leave later tests without a network.
            ProxySelector.setDefault(network);
        }
        assertEquals(string(R.string.connection_failed), popupText());
        tap("x_button");
        assertNotNull(find("choose_login_channel_frame"));
        assertEquals(List.of(), ShadowJNIProxy.calls());
        // The server recorded no request at all, and nothing reached the native side.
        assertEquals(List.of(), StandInServer.requests());
    }

    @Test
    public void createAccountChecksEachFieldOpensTheEulaThenRegistersAndLogsIn() {
        launch();
        startLogin();
        tap("garvitia_login_button");
        tap("create_garvitia_button");
        // Each row fills one more field correctly than the last, so the messages fix the order of
        // checks: username, password, confirmation present, confirmation matching, email present,
        // email valid, EULA checked.
        String[][] tries = {{"", "", "", "", string(R.string.username_must_be_filled)},
                {"bob", "", "", "", string(R.string.password_must_be_filled)},
                {"bob", "pw", "", "", string(R.string.confirm_password_must_be_filled)},
                {"bob", "pw", "px", "", string(R.string.confirm_password_is_incorrect)},
                {"bob", "pw", "pw", "", string(R.string.email_must_be_filled)},
                {"bob", "pw", "pw", "bob@", string(R.string.email_is_invalid)},
                {"bob", "pw", "pw", "bob@example.com", string(R.string.eula_is_unchecked)}};
        for (String[] attempt : tries) {
            fillCreateForm(attempt[0], attempt[1], attempt[2], attempt[3]);
            assertEquals(attempt[4], popupAfter("submit_button"));
        }
        tap("eula_button");
        WebView page = (WebView) find("webview");
        // The EULA page is loaded from the server base address plus url/eula/ and the game id.
        assertEquals(StandInServer.start() + "url/eula/" + string(R.string.game_id), shadowOf(page).getLastLoadedUrl());
        tap("x_button");

        // Checking the EULA box meets the last condition, so this submit registers bob and logs in
        // as user 1.
        find("check_eula_button").performClick();
        tap("submit_button");
        settle();
        assertNull(popupText());
        assertNull(find("create_garvitia_frame"));
        assertEquals(List.of("LoginSuccess(1,bob)"), ShadowJNIProxy.calls());
        assertEquals("bob@example.com", StandInServer.account("1").get("email"));
        assertEquals("bob", SharedPreferencesManager.getInstance(activity).getLastUsername());
        waitFor("device update", () -> StandInServer.requests("user/update/device").size() == 1);
    }

    @Test
    public void forgotPasswordChecksTheEmailThenSendsTheMail() {
        registerThenReopenTheGarvitiaLogin("carol", "pw", "carol@example.com");
        tap("forgot_password_button");
        // Rows are the email typed and the expected popup; the server refuses an unknown address,
        // and only the registered one gets a reset mail.
        String[][] tries = {{"", string(R.string.email_must_be_filled)},
                {"carol", string(R.string.email_is_invalid)},
                {"nobody@example.com", "Email is not registered"},
                {"carol@example.com", string(R.string.forgot_password_has_been_sent)}};
        for (String[] attempt : tries) {
            type("email_textfield", attempt[0]);
            assertEquals(attempt[1], popupAfter("send_button"));
            assertNotNull(find("forgot_password_frame"));
        }
        assertEquals(List.of("carol@example.com"), StandInServer.resetMails());
    }

    /** The first login creates a Garvitia account (EULA checked); the next login opens the Garvitia screen. */
    private void registerThenReopenTheGarvitiaLogin(String aUsername, String aPassword, String aEmail) {
        launch();
        startLogin();
        tap("garvitia_login_button");
        tap("create_garvitia_button");
        fillCreateForm(aUsername, aPassword, aPassword, aEmail);
        find("check_eula_button").performClick();
        tap("submit_button");
        settle();
        // Registration alone must produce exactly one login callback, so callers can count from
        // there.
        assertEquals(List.of("LoginSuccess(1," + aUsername + ")"), ShadowJNIProxy.calls());
        // Calling loginSDK again reopens the choose screen, from which the Garvitia button is
        // tapped.
        SDKProxy.loginSDK();
        idle();
        tap("garvitia_login_button");
    }

    /** Taps the button, waits for the answer and closes the popup it brings; returns the popup's text. */
    private String popupAfter(String aButton) {
        tap(aButton);
        settle();
        String text = popupText();
        tap("x_button");
        return text;
    }

    private void fillCreateForm(String aUsername, String aPassword, String aConfirm, String aEmail) {
        type("username_textfield", aUsername);
        type("password_textfield", aPassword);
        type("password_confirm_textfield", aConfirm);
        type("email_textfield", aEmail);
    }

    private String text(String aIdName) {
        // Current text of the view with that id name; the view must be a TextView.
        return ((TextView) find(aIdName)).getText().toString();
    }
}

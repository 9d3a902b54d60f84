/*
 * Robolectric tests that drive the SDK's bind and profile screens from the floating action bubble
 * after a play-now or registered login. They check the popup texts, the requests StandInServer
 * records and the native calls ShadowJNIProxy captures. Helpers at the end chain the common steps.
 * playNow logs in with play-now and dismisses the popup. registerGarvitia creates an account
 * through the create-account form. bindGarvitia submits the bind form and returns the popup text.
 * openProfile waits until the account read fills the form. launch, tap, find, type, waitFor, idle
 * and popupText come from GameTestSupport.
 */
package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.garvitia.android.R;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.telrovik.SDK.SDKProxy;
import com.telrovik.SDK.ShadowJNIProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandInServer;

/** Binding the account and the profile, from the bubble's actions after a login. */
@RunWith(RobolectricTestRunner.class)
public class BindAndProfileTest extends GameTestSupport {

    /**
     * Binds the play-now account to a username and password, checks that a second bind is refused
     * without a request, and checks that the next login prefills the bound credentials.
     */
    @Test
    public void garvitiaBindKeepsTheCredentialsForTheNextLogin() {
        launch();
        playNow();
        assertEquals("Binding account successful!", bindGarvitia("ann", "pw1", "ann@example.com"));
        // The play-now account is id "1" on the server; the bind must have set its flag and stored
        // the credentials.
        Map<String, String> account = StandInServer.account("1");
        assertEquals("1", account.get("isBoundToGarvitia"));
        assertEquals("ann", account.get("username"));
        assertEquals("pw1", account.get("password"));
        // Closing the success popup must also close the bind form, leaving neither the form nor
        // the bind button on screen.
        tap("x_button");
        assertNull("view closed: " + describeScreen(), find("create_garvitia_frame"));
        assertNull(find("garvitia_bind_button"));

        // After the bind, the Garvitia button shows the already-bound popup, and the request count
        // stays at 1.
        openAction("action_bind");
        tap("garvitia_bind_button");
        assertEquals(string(R.string.account_has_been_bound), popupText());
        assertEquals(1, StandInServer.requests("bindGarvitia").size());
        tap("x_button");
        tap("x_button");

        // logInAgain reads the prefilled login fields, so "ann/pw1" shows the bind stored the new
        // credentials; the second native call must be LoginSuccess with the same id and username.
        assertEquals("ann/pw1", logInAgain());
        assertEquals("LoginSuccess(1,ann)", ShadowJNIProxy.calls().get(1));
    }

    /**
     * Binds Facebook and then Google to the play-now account, then checks that both buttons answer
     * with already-bound popups, with no new sign-in screen or request.
     */
    @Test
    public void socialBindsThenShowAlreadyBoundPopups() throws Exception {
        launch();
        playNow();
        openAction("action_bind");
        // Queues the Facebook account that the next sign-in reports.
        LoginManager.setNextAccount("fb1", "fbtoken", new JSONObject().put("name", "Fay"));
        tap("facebook_bind_button");
        finishSignIn(Activity.RESULT_OK);
        // The bind request finishes asynchronously, so the test polls until the popup appears.
        waitFor("Facebook bind", () -> popupText() != null);
        assertEquals(string(R.string.account_binding_successful), popupText());
        tap("x_button");
        assertNull("view closed: " + describeScreen(), find("facebook_bind_button"));

        openAction("action_bind");
        Auth.setNextAccount(new GoogleSignInAccount("gg1", "ggtoken", "gus@example.com", "Gus"));
        tap("google_bind_button");
        finishSignIn(Activity.RESULT_OK);
        waitFor("Google bind", () -> popupText() != null);
        assertEquals(string(R.string.account_binding_successful), popupText());
        tap("x_button");
        // Each provider's user id is stored on the account: fb1 from the Facebook login, gg1 from
        // the Google account.
        assertEquals("fb1", StandInServer.account("1").get("facebookId"));
        assertEquals("gg1", StandInServer.account("1").get("googleId"));

        openAction("action_bind");
        tap("facebook_bind_button");
        assertEquals(string(R.string.account_has_been_bound_to_facebook), popupText());
        tap("x_button");
        tap("google_bind_button");
        assertEquals(string(R.string.account_has_been_bound_to_google), popupText());
        tap("x_button");
        // Only the two real binds sent requests; the already-bound taps sent none.
        assertEquals(2, StandInServer.requests("user/bind").size());
        // No sign-in screen is pending, so the already-bound taps started none.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The bind's answer stored the token, so the secured account's profile opens; it has no
        // Garvitia password to change.
        tap("x_button");
        // Once the read completes, the profile form shows the play-now account's username guest1.
        openProfile("guest1");
        tap("password_button");
        assertEquals(string(R.string.only_platform_account_can_change_password), popupText());
    }

    /**
     * A refused Garvitia bind and a cancelled Facebook sign-in each show their message, keep the
     * bind view open and leave the user recorded as play-now.
     */
    @Test
    public void refusedOrCancelledBindShowsTheMessageAndKeepsTheView() {
        launch();
        // Registering first takes the username, so the later bind with the same name is refused by
        // the server.
        registerGarvitia("ann", "pw1", "ann@example.com");
        playNow();
        // The server's refusal message appears as the popup text.
        assertEquals("Username ann is already taken", bindGarvitia("ann", "pw2", "ann2@example.com"));
        tap("x_button");
        assertNotNull(find("create_garvitia_frame"));
        // The refused bind leaves the last user recorded as a play-now login.
        assertTrue(SharedPreferencesManager.getInstance(activity).isLastUserPlayNow());

        // Closing the Garvitia form returns to the bind view, where the Facebook button is still
        // shown.
        tap("x_button");
        tap("facebook_bind_button");
        // A cancelled sign-in gives FBUtils' cancel message as the popup, and no bind request is
        // made.
        finishSignIn(Activity.RESULT_CANCELED);
        assertEquals("Facebook login was cancelled", popupText());
        tap("x_button");
        assertNotNull(find("facebook_bind_button"));
        assertTrue(StandInServer.requests("user/bind").isEmpty());
    }

    /**
     * With nobody logged in, both bubble actions do nothing: no screen opens and no request is
     * sent.
     */
    @Test
    public void actionsDoNothingWithNobodyLoggedIn() {
        launch();
        openAction("action_bind");
        tap("action_profile");
        assertNull(describeScreen(), find("garvitia_bind_button"));
        assertNull(find("profile_button"));
        assertTrue(StandInServer.requests().isEmpty());
    }

    /**
     * Checks email validation before any request, checks that the form fields go out under the
     * request's short parameter names, and checks that the next profile open reads the saved
     * values back.
     */
    @Test
    public void profileReadsTheAccountAndSendsTheForm() {
        launch();
        registerGarvitia("ann", "pw1", "ann@example.com");
        openProfile("ann");
        assertEquals("ann@example.com", text("email_textfield"));
        // An empty email, and then one without "@", are each refused locally.
        type("email_textfield", "");
        tap("submit_button");
        assertEquals(string(R.string.email_must_be_filled), popupText());
        tap("x_button");
        type("email_textfield", "ann.example.com");
        tap("submit_button");
        assertEquals(string(R.string.email_is_invalid), popupText());
        tap("x_button");
        // Neither invalid email reached the server.
        assertTrue(StandInServer.requests("user/update_profile").isEmpty());

        type("fullname_textfield", "Ann Lee");
        type("email_textfield", "ann@example.org");
        type("city_textfield", "Bandung");
        type("mobile_phone_textfield", "0812");
        type("birthdate_picker", "1/2/1990");
        type("answer_textfield", "Rex");
        ((Spinner) find("secret_question_spinner")).setSelection(2);
        // Spinner index 2 is sent as q=3, so the question number sent is the index plus one.
        tap("submit_button");
        waitFor("update answer", () -> popupText() != null);
        assertEquals(string(R.string.update_profile_successful), popupText());
        StandInServer.Request sent = StandInServer.requests("user/update_profile").get(0);
        // gd is M although no gender was picked, so male is the form's default.
        String[][] params = {{"u", "ann"}, {"n", "Ann Lee"}, {"e", "ann@example.org"}, {"ct", "Bandung"},
                {"ph", "0812"}, {"bd", "1/2/1990"}, {"q", "3"}, {"qa", "Rex"}, {"gd", "M"}};
        for (String[] param : params) {
            // The first argument names the failing parameter in the assertion message.
            assertEquals(param[0], param[1], sent.param(param[0]));
        }
        tap("x_button");
        tap("x_button");

        // Reopening reads the account again, and the fields show the values just saved.
        openAction("action_profile");
        waitFor("account read", () -> "Ann Lee".equals(text("fullname_textfield")));
        assertEquals("ann@example.org", text("email_textfield"));
        assertEquals("Bandung", text("city_textfield"));
        assertEquals("0812", text("mobile_phone_textfield"));
        assertEquals("1/2/1990", text("birthdate_picker"));
        assertTrue(((RadioButton) find("male")).isChecked());
        // Picking female makes the next update send gd=F.
        find("female").performClick();
        tap("submit_button");
        waitFor("update answer", () -> popupText() != null);
        assertEquals("F", StandInServer.requests("user/update_profile").get(1).param("gd"));
    }

    /**
     * Runs each invalid combination of the password form, then a wrong current password refused by
     * the server, then a valid change, after which the next login prefills the new password.
     */
    @Test
    public void changePasswordChecksThenStoresTheNewPassword() {
        launch();
        registerGarvitia("ann", "pw1", "ann@example.com");
        openProfile("ann");
        tap("password_button");
        // The first four rows fail local checks in order (empty old, empty new, empty confirm,
        // mismatch); only the last two reach the server, hence two change_password requests.
        String[][] checks = {{"", "", "", string(R.string.old_password_must_be_filled)},
                {"pw1", "", "", string(R.string.new_password_must_be_filled)},
                {"pw1", "pw2", "", string(R.string.confirm_password_must_be_filled)},
                {"pw1", "pw2", "pw3", string(R.string.confirm_password_is_incorrect)},
                {"nope", "pw2", "pw2", "Current password is wrong"},
                {"pw1", "pw2", "pw2", string(R.string.change_password_is_successful)}};
        for (String[] check : checks) {
            type("old_password_textfield", check[0]);
            type("new_password_textfield", check[1]);
            type("password_confirm_textfield", check[2]);
            tap("submit_password_button");
            waitFor("answer", () -> popupText() != null);
            assertEquals(check[3], popupText());
            tap("x_button");
        }
        assertEquals(2, StandInServer.requests("user/change_password").size());
        tap("x_button");

        // The successful change stored pw2 as the password the login screen prefills.
        assertEquals("ann/pw2", logInAgain());
        assertEquals("LoginSuccess(1,ann)", ShadowJNIProxy.calls().get(1));
    }

    /**
     * The profile refuses an unsecured account: without a stored token it closes without reading,
     * and with a token the read's answer closes it as well.
     */
    @Test
    public void profileClosesWithoutTokenOrSecuredAccount() {
        launch();
        playNow();
        openAction("action_profile");
        // With no stored token, the popup appears at once and no read request is sent.
        assertEquals(string(R.string.account_insecure_before_update_profile), popupText());
        tap("x_button");
        assertNull("screen closed: " + describeScreen(), find("profile_button"));
        assertTrue(StandInServer.requests("user/read").isEmpty());

        // A stored token of an account the server answers as not secured (the app keeps a play-now
        // token apart, so it is stored here as the real server's answer could leave it).
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(activity);
        prefs.setLastToken(prefs.getLastPlayNowToken());
        openAction("action_profile");
        // This time the account is read first, and the popup follows from the read's answer.
        waitFor("account read", () -> popupText() != null);
        assertEquals(string(R.string.account_insecure_before_update_profile), popupText());
        assertEquals(1, StandInServer.requests("user/read").size());
        tap("x_button");
        assertNull("screen closed: " + describeScreen(), find("profile_button"));
    }

    /**
     * Logs in with play-now and dismisses the result popup, leaving that account logged in.
     */
    private void playNow() {
        startLogin();
        tap("playnow_login_button");
        waitFor("play-now login", () -> popupText() != null);
        tap("x_button");
    }

    /** Registers on the create-account screen; the account is logged in. */
    private void registerGarvitia(String aUsername, String aPassword, String aEmail) {
        startLogin();
        tap("garvitia_login_button");
        tap("create_garvitia_button");
        fillForm(aUsername, aPassword, aEmail);
        tap("submit_button");
        // Registration has succeeded once the native side receives its first call.
        waitFor("registration", () -> !ShadowJNIProxy.calls().isEmpty());
    }

    /** Binds through the bubble's Garvitia form (bind mode); the popup's text. */
    private String bindGarvitia(String aUsername, String aPassword, String aEmail) {
        openAction("action_bind");
        tap("garvitia_bind_button");
        fillForm(aUsername, aPassword, aEmail);
        tap("submit_button");
        waitFor("bind answer", () -> popupText() != null);
        return popupText();
    }

    private void fillForm(String aUsername, String aPassword, String aEmail) {
        type("username_textfield", aUsername);
        type("password_textfield", aPassword);
        // The confirm field gets the same password so the match check passes, and the EULA box is
        // ticked below because the form requires it.
        type("password_confirm_textfield", aPassword);
        type("email_textfield", aEmail);
        ((CheckBox) find("check_eula_button")).setChecked(true);
    }

    /** Opens the profile from the bubble and waits until the account read fills the form. */
    private void openProfile(String aUsername) {
        openAction("action_profile");
        waitFor("account read", () -> aUsername.equals(text("username_textfield")));
    }

    /** The second login, on the Garvitia login screen as it prefills; answers "username/password" shown. */
    private String logInAgain() {
        // Starts a new login through SDKProxy, the native side's entry point.
        SDKProxy.loginSDK();
        idle();
        tap("garvitia_login_button");
        // Read before tapping login, so it shows what the screen prefilled.
        String prefilled = text("username_textfield") + "/" + text("password_textfield");
        tap("login_button");
        // Two native calls: the first from the earlier login, the second from this one.
        waitFor("login", () -> ShadowJNIProxy.calls().size() == 2);
        return prefilled;
    }

    /**
     * find gives null for an id that is not on screen, so this throws for a missing view.
     */
    private String text(String aIdName) {
        return ((TextView) find(aIdName)).getText().toString();
    }

    /** Opens the bubble's actions with a tap (touch down and up) and taps one of them. */
    private void openAction(String aAction) {
        // initSDK is called so the bubble exists; idle runs pending main-looper tasks before the
        // bubble is looked up.
        SDKProxy.getInstance().initSDK();
        idle();
        View bubble = find("main_action");
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart count as a tap rather than a drag, so the
        // bubble opens its actions.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        tap(aAction);
    }
}

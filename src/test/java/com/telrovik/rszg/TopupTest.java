package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.model.Payment;
import com.telrovik.SDK.SDKProxy;
import com.telrovik.SDK.ShadowJNIProxy;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** SubmitUserInfo and pay from the C++ side, the SDK's top-up, billing and the transaction log. */
@RunWith(RobolectricTestRunner.class)
public class TopupTest extends GameTestSupport {

    private static final String ITEMS = "in_app_list_layout";

    @Test
    public void googlePlayTopUpIsCreditedConsumedAndLogged() throws JSONException {
        loginAndSubmit("CREATE_ROLE", "S1");
        // The payment further down still records S1, so the server_name sent with this
        // ROLE_NAME_CHANGE does not replace the one from CREATE_ROLE.
        submit("{\"type\":\"ROLE_NAME_CHANGE\",\"server_name\":\"S9\"}");
        submit("{\"type\":\"ROLE_LEVEL_CHANGE\",\"level\":\"3\"}");
        // The string level "3" ends up as the int 3 in the activity's private mLevel, read here by
        // reflection.
        assertEquals(3, (int) ReflectionHelpers.getField(activity, "mLevel"));

        pay("order-1");
        ViewGroup vendors = waitForList("vendor_list_layout");
        assertEquals(2, vendors.getChildCount());
        assertIcons(vendors);
        tapChild("vendor_list_layout", 0);
        ViewGroup items = waitForList(ITEMS);
        assertEquals(2, items.getChildCount());
        assertIcons(items);

        setPaid("GPA.1", "google_gems_100");
        tapChild(ITEMS, 0);
        waitFor("success popup", () -> string(R.string.topup_successful).equals(popupText()));
        assertEquals(1, StandInServer.payments().size());
        // The record pairs the game side (user 1, guest1, server S1) with the Google side (sku,
        // order GPA.1, token tok-GPA.1). The game's order-1 is not in it.
        assertEquals("1|S1|1|guest1|google|google_gems_100|GPA.1|tok-GPA.1",
                fields(StandInServer.payments().get(0), "i", "sv", "ci", "ig", "vd", "gs", "oi", "pt"));
        assertNull("consumed", unconsumed());

        tap("x_button");
        assertNull(find("choose_inapp_item_frame"));
        waitFor("transaction log", () -> !StandInServer.requests("transaction/log").isEmpty());
        // The log is awaited after x closes the picker. It carries the game's own data from pay
        // (order-1, the name 60 gems and the price 6), not the Google order id.
        assertEquals("1|google|60 gems|S1|guest1|order-1|6",
                fields(StandInServer.requests("transaction/log").get(0).params, "i", "gt", "cr", "sv", "ig", "oi", "ta"));

        // The next top-up shows the icons again, read from storage this time.
        pay("order-2");
        assertIcons(waitForList("vendor_list_layout"));
        tapChild("vendor_list_layout", 0);
        assertIcons(waitForList(ITEMS));
        // One request per icon URL over both top-ups is what shows that the second round
        // downloaded nothing.
        for (String icon : new String[] {"vendor_google", "vendor_bank", "google_gems_100", "google_gems_500"}) {
            assertEquals(icon, 1, StandInServer.requests("icons/" + icon + ".png").size());
        }
    }

    @Test
    public void oneVendorOpensItsItemsAtOnceAndOtherVendorsPayOnTheWeb() {
        // With the bank as the only vendor, pay goes straight to its items, which is why ITEMS is
        // tapped right after pay with no vendor tap.
        StandInServer.setVendors(List.<String[]>of(new String[] {"2", "Bank transfer", "bank"}));
        loginAndSubmit("LOGIN", "S2");
        pay("order-3");
        tapChild(ITEMS, 1);

        String url = shadowOf((WebView) find("webview")).getLastLoadedUrl();
        // The URL is built from the server root, the game id, values from the login and
        // SubmitUserInfo (guest1, S2) and the sku bank_gems_500 of item 1.
        assertEquals(StandInServer.start() + "url/payment/web/" + StringResourceReader.getGameId(activity)
                + "/1/1/guest1/S2/bank_gems_500", url);
        // Each x backs out one level: first from the web page to the items, then out of the items
        // and their whole frame.
        tap("x_button");
        assertNotNull("the web page closes back to the items", find(ITEMS));
        tap("x_button");
        assertNull(find("choose_inapp_item_frame"));

        List<Integer> results = new ArrayList<>();
        // Opening the picker through topup with a listener and closing it with x reports -2 to
        // that listener once, and sends no transaction log.
        Garvitia.getInstance(activity).topup(activity, "S2", "1", "guest1", (code, payment) -> results.add(code));
        waitForList(ITEMS);
        tap("x_button");
        assertEquals(List.of(-2), results);
        assertNull(find("choose_inapp_item_frame"));
        assertTrue(StandInServer.requests("transaction/log").isEmpty());
    }

    @Test
    public void noVendorShowsAnEmptyPickerThatXCloses() {
        StandInServer.setVendors(List.of());
        loginAndSubmit("LOGIN", "S2");
        pay("order-4");
        // Uses settle rather than waitForList, because waitForList waits for a first child that an
        // empty list never gets.
        settle();
        assertNull(popupText());
        assertEquals(0, ((ViewGroup) find("vendor_list_layout")).getChildCount());
        tap("x_button");
        assertNull(find("choose_payment_channel_frame"));
    }

    @Test
    public void iconFileNameIsTheLastPathSegmentWithoutItsExtension() {
        assertEquals("vendor_bank", Util.getFileNameFromUrl(StandInServer.start() + "icons/vendor_bank.png"));
        assertEquals("vendor_bank", Util.getFileNameFromUrl(StandInServer.start() + "icons/vendor_bank"));
    }

    @Test
    public void unpaidAndFailedPurchasesKeepTheScreenAndCreditNothing() {
        loginAndSubmit("CREATE_ROLE", "S1");
        openGoogleItems();
        tapChild(ITEMS, 0);
        settle();
        assertNull("unpaid (user cancelled) shows nothing", popupText());
        assertNotNull(find(ITEMS));

        Object[][] failures = {
                {BillingResponse.ITEM_UNAVAILABLE, "Item google_gems_100 is not available for purchase."},
                {BillingResponse.DEVELOPER_ERROR, "Developer error. Please contact customer service"},
                {BillingResponse.ITEM_ALREADY_OWNED, "Item google_gems_100 has been purchased before"},
                {BillingResponse.SERVICE_UNAVAILABLE, "Transaction failed"}};
        for (Object[] failure : failures) {
            // The error code is armed with no purchase, so the listener gets that code and a null
            // list, for this one tap only.
            BillingClient.setNextPurchase((Integer) failure[0], null);
            tapChild(ITEMS, 0);
            settle();
            assertEquals(failure[1], popupText());
            tap("x_button");
            assertNotNull(find(ITEMS));
        }
        assertTrue(StandInServer.requests("transaction/sdk").isEmpty());
        assertTrue(StandInServer.requests("transaction/log").isEmpty());
    }

    @Test
    public void unconsumedPaymentIsKeptAndReplayedFirst() throws JSONException {
        loginAndSubmit("CREATE_ROLE", "S1");
        openGoogleItems();
        setPaid("GPA.5", "google_gems_100");
        // The purchase succeeds but its consume answers ERROR, once. The server therefore gets the
        // payment while it stays stored as unconsumed.
        BillingClient.setNextConsumeResponse(BillingResponse.ERROR);
        tapChild(ITEMS, 0);
        waitFor("consume failure popup", () -> "Google Wallet consumption failed".equals(popupText()));
        assertEquals(1, StandInServer.payments().size());
        assertEquals("GPA.5", unconsumed().getOrderId());
        tap("x_button");
        tap("x_button");
        tap("x_button");
        assertNull(find("choose_payment_channel_frame"));

        // The next top-up, on another server, sends the stored payment as it was before buying;
        // the server refuses the order it already has.
        submit("{\"type\":\"LOGIN\",\"server_name\":\"S3\"}");
        openGoogleItems();
        setPaid("GPA.6", "google_gems_500");
        // When the refusal shows, transaction/sdk holds just two posts, both for GPA.5: the first
        // buy and the replay. GPA.6 has not been sent.
        tapChild(ITEMS, 1);
        waitFor("refusal popup", () -> popupText() != null);
        assertEquals("Order GPA.5 has already been processed", popupText());
        List<StandInServer.Request> sent = StandInServer.requests("transaction/sdk");
        assertEquals(2, sent.size());
        assertEquals("GPA.5|google_gems_100|S1", fields(sent.get(1).params, "oi", "gs", "sv"));
        assertEquals(1, StandInServer.payments().size());
        assertEquals("kept after the refusal", "GPA.5", unconsumed().getOrderId());
        assertNotNull(find(ITEMS));
        assertTrue(StandInServer.requests("transaction/log").isEmpty());
    }

    /** A play-now login as a user does it, then the C++ side's SubmitUserInfo. */
    private void loginAndSubmit(String aType, String aServer) {
        launch();
        startLogin();
        tap("playnow_login_button");
        waitFor("insecure-account popup", () -> popupText() != null);
        tap("x_button");
        List<String> calls = ShadowJNIProxy.calls();
        // LoginSuccess(1,guest1) must be the latest call to the native side, so user 1 is known
        // there before SubmitUserInfo.
        assertEquals("LoginSuccess(1,guest1)", calls.get(calls.size() - 1));
        submit("{\"type\":\"" + aType + "\",\"server_name\":\"" + aServer + "\"}");
    }

    /**
     * Calls the same static entry the native code calls. The tests build the JSON by
     * concatenation, so values must not hold quotes.
     */
    private static void submit(String aJson) {
        SDKProxy.SubmitUserInfo(aJson);
        idle();
    }

    private static void pay(String aOrderId) {
        SDKProxy.pay("{\"canalProductId\":\"6\",\"orderId\":\"" + aOrderId
                + "\",\"productName\":\"60 gems\",\"price\":\"6\"}");
        idle();
    }

    private void openGoogleItems() {
        pay("order-9");
        tapChild("vendor_list_layout", 0);
        waitForList(ITEMS);
    }

    private static void setPaid(String aOrderId, String aSku) throws JSONException {
        BillingClient.setNextPurchase(BillingResponse.OK, new Purchase("{\"orderId\":\"" + aOrderId + "\",\"productId\":\""
                + aSku + "\",\"purchaseToken\":\"tok-" + aOrderId + "\",\"purchaseTime\":1500000000000}", "sig"));
    }

    private ViewGroup waitForList(String aIdName) {
        // Returns only once the list exists and has at least one child, so it cannot be used for a
        // list that stays empty.
        waitFor(aIdName, () -> find(aIdName) != null && ((ViewGroup) find(aIdName)).getChildCount() > 0);
        return (ViewGroup) find(aIdName);
    }

    private void tapChild(String aList, int aIndex) {
        // performClick gives false when the child has no click listener, which fails the test
        // instead of tapping nothing.
        assertTrue(waitForList(aList).getChildAt(aIndex).performClick());
        idle();
    }

    private static void assertIcons(ViewGroup aList) {
        for (int i = 0; i < aList.getChildCount(); i++) {
            BitmapDrawable icon = (BitmapDrawable) ((ImageButton) aList.getChildAt(i)).getDrawable();
            assertNotNull("icon " + i, icon.getBitmap());
        }
    }

    private Payment unconsumed() {
        return SharedPreferencesManager.getInstance(activity).getUnconsumedPayment();
    }

    private static String fields(Map<String, String> aParams, String... aKeys) {
        // Values follow the key order given. A missing key appears as the text null, since
        // String.join writes null elements that way.
        List<String> values = new ArrayList<>();
        for (String key : aKeys) {
            values.add(aParams.get(key));
        }
        return String.join("|", values);
    }
}

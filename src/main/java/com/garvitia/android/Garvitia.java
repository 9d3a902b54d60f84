package com.garvitia.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.common.Util;
import com.garvitia.android.controller.ActionManager;
import com.garvitia.android.controller.ChooseBindAccountViewController;
import com.garvitia.android.controller.ChooseLoginChannelViewController;
import com.garvitia.android.controller.ChooseVendorViewController;
import com.garvitia.android.controller.NavigationController;
import com.garvitia.android.controller.ProfileViewController;
import com.garvitia.android.controller.WebViewViewController;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.LogManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;

import java.util.ArrayList;

/**
 * Class for interacting with Garvitia SDK.
 *     - Initialize object first based on running Activity where this code placed
 *     - Some usability might need to call together in original Activity life cycle
 *     - Check RC_ASK_PERMISSION, RC_GG_SIGN_IN, RC_GG_RESOLVE_ERROR, RC_FILECHOOSER constants for used request code
 *
 */
public class Garvitia {

    /**
     * Only the first call creates and initializes the instance, so the Activity passed on later
     * calls is ignored until onDestroy clears the singleton.
     */
    public static Garvitia getInstance(Activity aActivity) {
        if(mSingletonInstance == null) {
            mSingletonInstance = new Garvitia();
            mSingletonInstance.init(aActivity);
        }
        return mSingletonInstance;
    }

    //region private fields
    private String TAG = "Garvitia";
    private static Garvitia mSingletonInstance;
    private ActionManager mActionManager;
    private ArrayList<NavigationController> mNavigatorList;

    /**
     * Holds the listener from a login call that had to wait for storage permission, so login can
     * be retried with it once the permission result arrives.
     */
    private AuthenticationListener mTempAuthenticationListener;
    //endregion

    //region helper methods
    private Garvitia() {
    }

    /**
     * Initialization of shared Garvitia instance
     * @param aActivity Where inside code placed
     */
    private void init(Activity aActivity) {
        ILog.d(TAG, "Initialize Garvitia SDK. version: " + Constants.SDK_VERSION_CODE + ", name: " + Constants.SDK_VERSION_NAME);

        // Turns on Facebook SDK debug logging for every host app that uses this SDK.
        FacebookSdk.setIsDebugEnabled(true);

        mActionManager  = new ActionManager();
        mActionManager.init(aActivity);

        mNavigatorList = new ArrayList<>();
    }

    /**
     * Add Garvitia shared navigation controller
     * @param aNav New navigation controller
     */
    public void addNavigationController(NavigationController aNav) {
        // The list is treated as a stack: the last controller added is the one that receives back
        // presses.
        mNavigatorList.add(aNav);
    }

    /**
     * Remove Garvitia shared navigation controller
     * @param aNav Navigation controller to be removed
     */
    public void removeNavigationController(NavigationController aNav) {
        // Removal matches by equals, so a controller never added leaves the list unchanged.
        mNavigatorList.remove(aNav);
    }

    /**
     * User might be able to show floating FIRST Garvitia floating action button if it was hidden before because of an activity was changed
     * @param aActivity Where inside code placed
     */
    public void showFloatingAction(Activity aActivity) {
        // The previous manager is destroyed before it is replaced, so only one floating button
        // stays attached, and it belongs to the activity passed here.
        if(mActionManager != null){
            mActionManager.onDestroy();
        }
        mActionManager = new ActionManager();
        mActionManager.init(aActivity);
        mActionManager.show();

    }
    //endregion

    //region public
    /**
     * User might access Garvitia SDK login module
     * @param aActivity Where inside code placed
     * @param aListener Getting result code whether login authentication succeed or not
     */
    public void login(Activity aActivity, AuthenticationListener aListener) {

        // Login proceeds only with write access to external storage; otherwise the request is
        // deferred until the permission callback.
        if(Util.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            NavigationController nav = new NavigationController(aActivity);
            mNavigatorList.add(nav);

            ChooseLoginChannelViewController viewController = new ChooseLoginChannelViewController(aActivity);
            viewController.setAuthenticationListener(aListener);
            viewController.init();
            nav.pushViewController(viewController);
        } else {
            // The listener is kept so that onRequestPermissionsResult or onActivityResult can call
            // login again with it.
            mTempAuthenticationListener = aListener;

            Util.askingForStoragePermissions(aActivity, Constants.RC_ASK_PERMISSION);
        }
    }

    /**
     * User might be able to access Garvitia SDK account binding module
     * @param aActivity Where inside code placed
     */
    public void bindAccount(Activity aActivity) {
        SharedPreferencesManager shared = SharedPreferencesManager.getInstance(aActivity);

        // Without a logged-in user this does nothing and gives no callback.
        if(shared.isUserLoggedIn()) {
            NavigationController nav = new NavigationController(aActivity);
            mNavigatorList.add(nav);

            ChooseBindAccountViewController viewController = new ChooseBindAccountViewController(aActivity);
            viewController.init();
            nav.pushViewController(viewController);
        }
    }

    /**
     * User might be able to access Garvitia SDK customer service module
     * @param aActivity Where inside code placed
     */
    public void openCS(Activity aActivity) {
        // Each call adds a new controller and none is removed here, so the list grows until
        // callers use removeNavigationController.
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        WebViewViewController viewController = new WebViewViewController(aActivity);
        // The game id from string resources is appended directly to the base URL with no separator
        // added here.
        String url = RequestFactory.CUSTOMER_SERVICE_URL+StringResourceReader.getGameId(aActivity);
        viewController.setUrl(url);
        viewController.init();
        nav.pushViewController(viewController);
    }

    /**
     * 1) User might be able to show popup module for user feedback notification
     * 2) Can be used on constants of ECSuccess, ECCancel, ECError
     * @param aActivity Where inside code placed
     * @param aMessage Failure error message description
     * @param aCallback Status notification callback
     */
    public void showStatusPopup(Activity aActivity, String aMessage, PopupViewListener aCallback) {

        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        nav.showStatusPopup(aMessage, aCallback);
    }

    /**
     * User might be able to access Garvitia SDK event module
     * @param aActivity Where inside code placed
     */
    public void openEvent(Activity aActivity) {
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        WebViewViewController viewController = new WebViewViewController(aActivity);
        String url = RequestFactory.EVENT_URL+StringResourceReader.getGameId(aActivity);
        viewController.setUrl(url);
        viewController.init();
        nav.pushViewController(viewController);
    }

    /**
     * User might be able to access Garvitia SDK terms and condition module
     * @param aActivity Where inside code placed
     */
    public void openEula(Activity aActivity) {
        String url = RequestFactory.EULA_URL+StringResourceReader.getGameId(aActivity);

        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        WebViewViewController viewController = new WebViewViewController(aActivity);
        viewController.setUrl(url);
        viewController.init();
        nav.pushViewController(viewController);
    }

    /**
     * User might be able to access Garvitia SDK user profile module
     * @param aActivity Where inside code placed
     */
    public void openProfile(Activity aActivity) {
        SharedPreferencesManager shared = SharedPreferencesManager.getInstance(aActivity);

        // Does nothing unless a user is logged in.
        if(shared.isUserLoggedIn()) {
            NavigationController nav = new NavigationController(aActivity);
            mNavigatorList.add(nav);

            ProfileViewController viewController = new ProfileViewController(aActivity);
            viewController.init();
            nav.pushViewController(viewController);
        }
    }

    /**
     * User might be able to access Garvitia SDK top up service module
     * @param aActivity Where inside code placed
     * @param aServerId The Server ID of log in user
     * @param aCharacterId The Character id of log in user
     * @param aCharacterName In game name of log in used
     * @param aListener Getting module status callback
     */
    public void topup (Activity aActivity, String aServerId, String aCharacterId, String aCharacterName, TopupListener aListener) {
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        ChooseVendorViewController viewController = new ChooseVendorViewController(aActivity);
        viewController.setTopupListener(aListener);
        viewController.setServerId(aServerId);
        viewController.setCharacterId(aCharacterId);
        viewController.setCharacterName(aCharacterName);
        viewController.init();
        nav.pushViewController(viewController);
    }

    /**
     * Garvitia SDK adding transaction log information on server after business transaction succeed
     * @param aActivity Where inside code placed
     * @param aDatetime Server date time
     * @param aPaymentGateway User used gateway name
     * @param aCurrency User game currency name
     * @param aServerId Server id of used
     * @param aInGameName In game name of used
     * @param aOrderId Transaction ID of user transaction
     * @param aTotalAmount Total amount of the transaction
     */
    public void logTransaction (
            Activity aActivity,
            String aDatetime,
            String aPaymentGateway,
            String aCurrency,
            String aServerId,
            String aInGameName,
            String aOrderId,
            String aTotalAmount) {

        LogManager.getInstance().doLogTransaction(aActivity, aDatetime, aPaymentGateway, aCurrency, aServerId, aInGameName, aOrderId, aTotalAmount);
    }

    /**
     * Garvitia SDK add push notification open log information to the server
     * @param aActivity Current running activity
     * @param aBundle Saved instance State Bundle Object
     */
    public void logPushNotificationOpen (Activity aActivity, Bundle aBundle) {

        ILog.d(TAG, "logPushNotificationOpen. bundle: "+aBundle+", intent: "+aActivity.getIntent());

        String adsId = null;
        String imageUrl = null;
        String url = null;
        Intent intent = aActivity.getIntent();

        // Values from the bundle are read first so that any matching keys in the intent extras
        // below can overwrite them.
        if(aBundle != null) {
            for (String key: aBundle.keySet()) {
                ILog.d(TAG, "key="+key+", value="+aBundle.get(key));
            }
            adsId = aBundle.getString("ia");
            imageUrl = aBundle.getString("im");
            url = aBundle.getString("url");
        }

        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                for (String key: extras.keySet()) {
                    ILog.d(TAG, "extras: key="+key+", value="+extras.get(key));
                }
                // Each of these three values is replaced even when the key is missing, so extras
                // without a key reset that value to null.
                adsId = extras.getString("ia");
                imageUrl = extras.getString("im");
                url = extras.getString("url");
            }
        }

        // When the push data carries no ads id, the last stored one is used instead; the URL has
        // no such fallback.
        if(adsId == null || adsId.isEmpty()) {
            adsId = SharedPreferencesManager.getLastPushAdsId(aActivity.getApplicationContext());
        }

        if(imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = SharedPreferencesManager.getLastPushImageUrl(aActivity.getApplicationContext());
        }

        // The open is logged only when at least one of the ads id or the image URL is non-empty.
        if((adsId != null && !adsId.isEmpty()) || (imageUrl != null && !imageUrl.isEmpty())) {
            LogManager.getInstance().doLogPushNotificationOpen(aActivity, adsId, imageUrl);
        }

        if(url != null && !url.isEmpty()) {

            if(!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            aActivity.startActivity(browserIntent);
        }

    }
    //endregion

    //region activity life cycle
    /**
     * Garvitia SDK on back button pressed call for automatic call
     * @return whether the back press was handled by the topmost navigation controller or the action manager
     */
    public boolean onBackPressed() {
        boolean result = false;
        ILog.d(TAG, "onBackPressed");

        // Only the topmost navigation controller gets the back press; the action manager handles
        // it only when no controllers exist.
        if(mNavigatorList.size() > 0) {
            NavigationController top = mNavigatorList.get(mNavigatorList.size()-1);
            result = top.onBackPressed();
        } else {
            if(mActionManager != null) {
                result = mActionManager.onBackPressed();
            }
        }

        return result;
    }

    /**
     * Garvitia SDK on device did change orientation to landscape or potrait
     * @param aNewConfig Newest Configuration
     */
    public void onConfigurationChanged (Configuration aNewConfig) {

        for (NavigationController nav : mNavigatorList) {
            nav.onConfigurationChanged(aNewConfig);
        }

        // No null check here, so calling this after onDestroy throws a NullPointerException.
        mActionManager.onConfigurationChanged(aNewConfig);
    }

    /**
     * Garvitia SDK on Activity created and send successful notification open information
     * @param aActivity Current running activity
     * @param savedInstanceState Saved instance State Bundle Object
     */
    public void onCreate(Activity aActivity, Bundle savedInstanceState) {
        ILog.d(TAG, "onCreate");

        // Push open logging runs on the first onCreate only, not on a recreation (after a rotation,
        // say), which still carries the same intent.
        if (savedInstanceState == null) {
            logPushNotificationOpen(aActivity, savedInstanceState);
        }
    }

    /**
     * Garvitia SDK on start running main Activity
     * @param  aActivity Where inside code placed
     */
    public void onStart(Activity aActivity) {
        ILog.d(TAG, "onStart");

        AccountManager.getInstance().onStart(aActivity);
    }

    /**
     * Garvitia SDK on start stop running main Activity
     * @param  aActivity Where inside code placed
     */
    public void onStop(Activity aActivity) {
        ILog.d(TAG, "onStop");

        AccountManager.getInstance().onStop(aActivity);
    }

    /**
     * Garvitia SDK on finish running and main Activity is going to destroy in Android system.
     */
    public void onDestroy() {
        ILog.d(TAG, "onDestroy");
        // Clearing the singleton makes the next getInstance build a fresh instance with a new
        // activity. The navigator list is not cleared on this object.
        mSingletonInstance = null;

        if(mActionManager != null) {
            mActionManager.onDestroy();
        }
        mActionManager = null;
    }

    /**
     * Garvitia SDK on result activity callback from parent Activity
     * @param aActivity Where inside code placed
     * @param requestCode See more explanation on the top
     * @param resultCode Activity result code
     * @param data Optional data attached from another Activity
     */
    public void onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data) {

        // Every request code is passed to the account manager and to all controllers, not only the
        // codes that match.
        AccountManager.getInstance().onActivityResult(aActivity, requestCode, resultCode, data);

        for (NavigationController nav : mNavigatorList) {
            nav.onActivityResult(requestCode, resultCode, data);
        }

        // Login is retried here as well as in onRequestPermissionsResult, so a host that forwards
        // both callbacks runs login twice.
        if(requestCode == Constants.RC_ASK_PERMISSION) {
            resumeLogin(aActivity);
        }
    }

    /**
     * Forward the host Activity's permission result here so that a login deferred for storage
     * permission resumes. The permission is checked again, so the grant results are not read.
     */
    public void onRequestPermissionsResult(Activity aActivity, int requestCode, String[] permissions, int[] grantResults) {
        ILog.d(TAG, "onRequestPermissionsResult::requestCode: "+requestCode);
        if(requestCode == Constants.RC_ASK_PERMISSION) {
            resumeLogin(aActivity);
        }
    }

    /**
     * Login deferred for storage permission goes on once it is granted; a refusal ends it with
     * ECCancel instead of asking again.
     */
    private void resumeLogin(Activity aActivity) {
        if(Util.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            login(aActivity, mTempAuthenticationListener);
        } else if(mTempAuthenticationListener != null) {
            mTempAuthenticationListener.onAuthenticated(Constants.ECCancel, null);
        }
    }
    //endregion
}

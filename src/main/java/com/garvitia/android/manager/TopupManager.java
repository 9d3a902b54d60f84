/*
 * Runs an in-game top-up: it loads the vendor and in-app product lists from the server, attaches
 * each item's icon from local storage or a download, and carries a Google Play purchase through
 * server confirmation and consumption. The singleton owns the billing manager and registers itself
 * as that manager's listener, so purchase results arrive in onPurchasesUpdated and consumption
 * results in onConsumeFinished. topup either resumes an unconsumed payment saved in shared
 * preferences, reuses a purchase the billing manager already reported, or starts a new purchase
 * flow. These paths lead to processPayment, which saves the payment, posts it and, on server
 * success, consumes the purchase token. finishPayment returns paymentState to idle and notifies
 * the stored listener.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.listener.GoogleWalletTopupListener;
import com.garvitia.android.manager.listener.LoadInAppListener;
import com.garvitia.android.manager.listener.LoadVendorListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.manager.net.ResponseParser;
import com.garvitia.android.manager.net.response.BaseResponse;
import com.garvitia.android.manager.net.response.ErrorDataResponse;
import com.garvitia.android.manager.net.response.LoadInAppResponse;
import com.garvitia.android.manager.net.response.LoadVendorResponse;
import com.garvitia.android.manager.util.GoogleWalletManager;
import com.garvitia.android.model.InApp;
import com.garvitia.android.model.Payment;
import com.garvitia.android.model.Vendor;

import java.util.List;

/**
 * Topup manager object (singleton instance)
 * This object is responsible for managing top-up procedure
 */
public class TopupManager implements GoogleWalletManager.GoogleWalletManagerListener {
    /**
     * The only instance, created by the first getInstance call and kept for the life of the
     * process.
     */
    static private TopupManager mSingletonInstance;
    private final String TAG = "Indo.TM";
    /**
     * Created once in the constructor with this object as its listener; its callbacks drive the
     * purchase and consumption steps below.
     */
    private GoogleWalletManager mBillingManager;
    /**
     * Activity passed to the latest topup call, used by processPayment and the billing callbacks
     * for preferences, requests and strings.
     */
    private Activity mActivity;
    /**
     * Payment in progress; filled by topup or onPurchasesUpdated, posted by processPayment, and
     * handed to the listener by onConsumeFinished on success.
     */
    private Payment mPayment;
    /**
     * Number of icons ready in the current list load, counting cached and downloaded ones;
     * loadVendor and loadInApp share it and reset it before their loops.
     */
    private int mDownloadedImageCount = 0;
    /**
     * Purchases from the last OK onPurchasesUpdated; topup resumes the first entry, and the list
     * is set to null only after a successful consumption.
     */
    private List<Purchase> mPurchaseList;
    public static final int PAYMENT_STATE_IDLE = 0;
    public static final int PAYMENT_STATE_PROCESSING_TRANSACTION = 1;
    public static final int PAYMENT_STATE_REPROCESSING_TRANSACTION = 2;
    /**
     * topup starts work only in the idle state; finishPayment is what returns it to idle.
     */
    private int paymentState = PAYMENT_STATE_IDLE;
    /**
     * Listener of the current top-up; finishPayment nulls it after calling, so one stored listener
     * is notified at most once.
     */
    private GoogleWalletTopupListener mListener;

    /**
     * Default constructor
     */
    private TopupManager(final Activity aActivity) {
        // Passing this makes the billing manager report purchase and consumption results back to
        // this object.
        mBillingManager = GoogleWalletManager.getInstance(aActivity, this);
    }

    /**
     * Get singleton instance of this object
     * @param aContext Context
     * @return Singleton instance of this object
     */
    public static TopupManager getInstance(final Activity aContext) {
        // Only the first call constructs the instance; later calls return it and ignore their
        // argument, so the billing manager stays bound to the first activity.
        if (mSingletonInstance == null) {
            mSingletonInstance = new TopupManager(aContext);
        }
        return mSingletonInstance;
    }
    /**
     * Load list of vendor
     * @param aActivity Context
     * @param aListener Listener to notify caller when the request has completed
     */
    public void loadVendor(final Activity aActivity, final LoadVendorListener aListener) {
        // The last stored user id is sent with the request so the server can return that user's
        // vendors.
        String userId  = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

        // The request runs asynchronously; aListener is called from the callback, never before
        // this method returns.
        RequestFactory.getInstance(aActivity).postLoadVendorRequest(userId, new RequestFactory.MOkHttpListener() {
            /**
             * Callback when request has completed
             * @param aHttpCode HTTP Code
             * @param aResponse Response data
             */
            @Override
            public void OnOkComplete(int aHttpCode, byte[] aResponse) {
                ILog.d(TAG, "OnComplete - loadVendor");
                // A non-null message means the HTTP code or body failed validation; the listener
                // then gets ECError, that message and a null list.
                String errorMessage = Util.validateResponse(aActivity, aHttpCode, aResponse);
                if (errorMessage != null) {
                    aListener.onLoadVendorComplete(Constants.ECError, errorMessage, null);
                } else {
                    // A null parse result means the body could not be read as a
                    // LoadVendorResponse, reported as the generic connection_failed text.
                    LoadVendorResponse loadVendorResponse = ResponseParser.ToResponse(aResponse, LoadVendorResponse.class);

                    if (loadVendorResponse == null) {
                        ILog.d(TAG, "loadVendorResponse is null");
                        aListener.onLoadVendorComplete(Constants.ECError, aActivity.getString(R.string.connection_failed), null);
                    } else {
                        ILog.d(TAG, "loadVendorResponse::OnComplete - status: " + loadVendorResponse.getStatus() );

                        // Status 0 is a server-side rejection; the server's own error message is
                        // passed on when present, otherwise the generic text.
                        if (loadVendorResponse.getStatus() == 0) {
                            ErrorDataResponse err = loadVendorResponse.getErrorDataResponse();

                            if (err == null) {
                                aListener.onLoadVendorComplete(Constants.ECError, aActivity.getString(R.string.connection_failed), null);
                            } else {
                                aListener.onLoadVendorComplete(Constants.ECError, err.getMessage(), null);
                            }
                        } else {
                            final List<Vendor> vendorList = loadVendorResponse.getVendorList();

                            // A null list is a failure, but an empty list is not: the loop is
                            // skipped, the count 0 equals size 0, and success is reported at once
                            // with the empty list.
                            if (vendorList == null) {
                                aListener.onLoadVendorComplete(Constants.ECError, aActivity.getString(R.string.connection_failed), null);
                            } else {
                                // Download all vendor's icon image
                                ILog.d(TAG, "loadVendorResponse::OnComplete - downloading images...");
                                // Reset before counting so a previous load's count does not carry
                                // over into this one.
                                mDownloadedImageCount = 0;

                                // The icon's cache file name comes from its URL, so a vendor whose
                                // icon was saved before is served from storage without a request.
                                for (final Vendor vendor : vendorList) {
                                    final String imageFilename = Util.getFileNameFromUrl(vendor.getIconUrl());
                                    Bitmap savedImage = Util.loadImageFromStorage(aActivity, imageFilename);

                                    // A cached icon counts as ready immediately, without a
                                    // download.
                                    if (savedImage != null) {
                                        ILog.d(TAG, "Image exist on internal storage. Skip download.");
                                        vendor.setImgBitmap(savedImage);
                                        mDownloadedImageCount++;
                                    } else {
                                        ILog.d(TAG, "Image not exist on internal storage. proceed to download...");

                                        // Missing icons are fetched asynchronously; the callback
                                        // decodes the bytes, saves them under the same file name
                                        // for next time, and counts the icon as ready.
                                        RequestFactory.getInstance(aActivity).getImageRequest(vendor.getIconUrl(), new RequestFactory.MOkHttpListener() {
                                            @Override
                                            public void OnOkComplete(int aHttpCode, byte[] aResponse) {
                                                ILog.d(TAG, "loadVendorResponse::Download image " + vendor.getIconUrl() + " finished");

                                                // Decode the downloaded icon image
                                                ILog.d(TAG, "image.length: " + aResponse.length);
                                                Bitmap imgBitmap     = BitmapFactory.decodeByteArray(aResponse, 0, aResponse.length);

                                                // Save image to internal storage
                                                Util.saveToInternalStorage(aActivity, imageFilename, imgBitmap);

                                                // Set image bitmap for further usage when displayed in list
                                                vendor.setImgBitmap(imgBitmap);

                                                mDownloadedImageCount++;

                                                // Whichever download callback brings the count to
                                                // the list size reports success; e.g. 3 vendors with
                                                // 1 cached leave the count at 1 after the loop, and
                                                // the second download to finish raises it to 3 and
                                                // reports.
                                                if (mDownloadedImageCount == vendorList.size()) {
                                                    ILog.d(TAG, "loadVendorResponse::All image has been downloaded");
                                                    ILog.d(TAG, "loadVendorResponse::OnComplete - finishing");
                                                    aListener.onLoadVendorComplete(Constants.ECSuccess, null, vendorList);
                                                }
                                            }
                                        });
                                    }
                                }

                                // Covers the case where no download is needed: with 3 vendors all
                                // cached the count is already 3 here, so success is reported from
                                // this point instead of from a callback.
                                if (mDownloadedImageCount == vendorList.size()) {
                                    ILog.d(TAG, "loadVendorResponse::All image has been downloaded");
                                    ILog.d(TAG, "loadVendorResponse::OnComplete - finishing");
                                    aListener.onLoadVendorComplete(Constants.ECSuccess, null, vendorList);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Load list of available In-App
     * @param aActivity Context
     * @param aVendorId Vendor id
     * @param aListener Listener to notify caller when the request has completed
     */
    public void loadInApp(final Activity aActivity, final String aVendorId, final LoadInAppListener aListener) {
        // Same flow as loadVendor, but the request also carries the chosen vendor id and the
        // result is a list of in-app items.
        String userId  = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

        RequestFactory.getInstance(aActivity).postLoadInAppRequest(userId, aVendorId, new RequestFactory.MOkHttpListener() {
            /**
             * Callback when request has completed
             * @param aHttpCode HTTP Code
             * @param aResponse Response data
             */
            @Override
            public void OnOkComplete(int aHttpCode, byte[] aResponse) {
                ILog.d(TAG, "OnComplete - loadInApp");
                String errorMessage = Util.validateResponse(aActivity, aHttpCode, aResponse);
                if (errorMessage != null) {
                    aListener.onLoadInAppComplete(Constants.ECError, errorMessage, null);
                } else {
                    LoadInAppResponse loadInAppResponse = ResponseParser.ToResponse(aResponse, LoadInAppResponse.class);

                    if (loadInAppResponse == null) {
                        ILog.d(TAG, "loadInAppResponse is null");
                        aListener.onLoadInAppComplete(Constants.ECError, aActivity.getString(R.string.connection_failed), null);
                    } else {
                        ILog.d(TAG, "loadInAppResponse::OnComplete - status: " + loadInAppResponse.getStatus() );
                        // Status 0 is a server rejection, reported with the server's message or,
                        // without one, the generic connection_failed text.
                        if (loadInAppResponse.getStatus() == 0) {
                            ErrorDataResponse err = loadInAppResponse.getErrorDataResponse();

                            if (err == null) {
                                aListener.onLoadInAppComplete(Constants.ECError, aActivity.getString(R.string.connection_failed), null);
                            } else {
                                aListener.onLoadInAppComplete(Constants.ECError, err.getMessage(), null);
                            }
                        } else {
                            final List<InApp> inAppList = loadInAppResponse.getInAppList();

                            // As with vendors, only a null list fails; an empty list reports
                            // success right after the loop because 0 equals 0.
                            if (inAppList == null) {
                                aListener.onLoadInAppComplete(Constants.ECError, aActivity.getString(R.string.connection_failed), null);
                            } else {
                                // Download all in-app's icon image
                                ILog.d(TAG, "loadInAppResponse::OnComplete - downloading images...");
                                // Shares the counter with loadVendor and resets it the same way
                                // before counting cached and downloaded icons.
                                mDownloadedImageCount = 0;

                                for (final InApp inApp : inAppList) {
                                    final String imageFilename = Util.getFileNameFromUrl(inApp.getIconUrl());
                                    Bitmap savedImage = Util.loadImageFromStorage(aActivity, imageFilename);

                                    if (savedImage != null) {
                                        ILog.d(TAG, "Image exist on internal storage. Skip download.");
                                        inApp.setImgBitmap(savedImage);
                                        mDownloadedImageCount++;
                                    } else {
                                        ILog.d(TAG, "Image not exist on internal storage. proceed to download...");

                                        RequestFactory.getInstance(aActivity).getImageRequest(inApp.getIconUrl(), new RequestFactory.MOkHttpListener() {
                                            @Override
                                            public void OnOkComplete(int aHttpCode, byte[] aResponse) {
                                                ILog.d(TAG, "loadInAppResponse::Download image " + inApp.getIconUrl() + " finished");

                                                // Decode the downloaded icon image
                                                ILog.d(TAG, "image.length: " + aResponse.length);
                                                Bitmap imgBitmap     = BitmapFactory.decodeByteArray(aResponse, 0, aResponse.length);

                                                // Save image to internal storage
                                                Util.saveToInternalStorage(aActivity, imageFilename, imgBitmap);

                                                // Set image bitmap for further usage when displayed in list
                                                inApp.setImgBitmap(imgBitmap);

                                                mDownloadedImageCount++;

                                                // The download that completes the set reports the
                                                // list; e.g. 4 items with 2 cached need both
                                                // remaining downloads before the count reaches 4.
                                                if (mDownloadedImageCount == inAppList.size()) {
                                                    ILog.d(TAG, "loadInAppResponse::All image has been downloaded");
                                                    ILog.d(TAG, "loadInAppResponse::OnComplete - finishing");
                                                    aListener.onLoadInAppComplete(Constants.ECSuccess, null, inAppList);
                                                }
                                            }
                                        });
                                    }
                                }

                                // Reports success here when every icon came from storage, so the
                                // count equals the list size without any download.
                                if (mDownloadedImageCount == inAppList.size()) {
                                    ILog.d(TAG, "loadInAppResponse::All image has been downloaded");
                                    ILog.d(TAG, "loadInAppResponse::OnComplete - finishing");
                                    aListener.onLoadInAppComplete(Constants.ECSuccess, null, inAppList);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Perform top-up
     * @param aActivity Context
     * @param aSku Product's SKU code
     * @param aVendorId Vendor Id
     * @param aUserId User's id
     * @param aServerId Game's server id
     * @param aCharacterId Game's character id
     * @param aInGameName Game's name of the player
     * @param aListener Listener to notify caller when the request has completed or failed
     */
    public void topup(final Activity aActivity, final String aSku, final String aVendorId, final String aUserId, final String aServerId, final String aCharacterId, final String aInGameName, final GoogleWalletTopupListener aListener) {
        ILog.d(TAG, "Topup::SKU: " + aSku + ", paymentState: " + paymentState);
        // Stored before the state check, so a call made while a payment is in progress only
        // replaces the listener that payment will notify.
        mListener = aListener;
        // Any state other than idle means a payment is already running, and nothing else is
        // started.
        if (paymentState == PAYMENT_STATE_IDLE) {
            // An unconsumed payment saved by processPayment takes priority and is re-posted as
            // saved; the arguments of this call are not used for it.
            Payment pendingPayment = SharedPreferencesManager.getInstance(aActivity).getUnconsumedPayment();

            if (pendingPayment != null) {
                ILog.d(TAG, "Execute pending transaction: " + pendingPayment.getSku());
                // REPROCESSING marks a payment resumed without a new Play purchase flow.
                paymentState = PAYMENT_STATE_REPROCESSING_TRANSACTION;
                mActivity = aActivity;
                mPayment = pendingPayment;
                processPayment();
            } else {
                mActivity = aActivity;

                // No saved payment: a new one is built from the arguments, still lacking order id,
                // token and purchase date.
                mPayment = new Payment();
                mPayment.setVendorId(aVendorId);
                mPayment.setUserId(aUserId);
                mPayment.setServerId(aServerId);
                mPayment.setCharacterId(aCharacterId);
                mPayment.setInGameName(aInGameName);
                mPayment.setSku(aSku);

                // A purchase Play reported earlier but not yet consumed is reused instead of
                // buying again; its SKU replaces aSku, and its purchase time in milliseconds is
                // stored as a decimal string.
                if (mPurchaseList != null && mPurchaseList.size() > 0) {
                    Purchase pendingPurchase = mPurchaseList.get(0);

                    mPayment.setSku(pendingPurchase.getSku());
                    mPayment.setOrderId(pendingPurchase.getOrderId());
                    mPayment.setPurchaseToken(pendingPurchase.getPurchaseToken());
                    mPayment.setPurchaseDate("" + pendingPurchase.getPurchaseTime());

                    paymentState = PAYMENT_STATE_REPROCESSING_TRANSACTION;
                    processPayment();
                } else {
                    // The purchase result arrives later in onPurchasesUpdated, which fills in the
                    // purchase details and posts the payment.
                    paymentState = PAYMENT_STATE_PROCESSING_TRANSACTION;
                    mBillingManager.initiatePurchaseFlow(aSku);
                }
            }
        }
    }

    /**
     * Reset the payment state and notify the top-up listener
     * @param aReason Result code of the top-up
     * @param aErrorMessage Error message (optional, if there is any error happens)
     * @param aPayment Payment object
     */
    private void finishPayment(int aReason, String aErrorMessage, Payment aPayment) {
        // Reset before notifying so a listener that calls topup from its callback finds the idle
        // state and is not ignored.
        paymentState = PAYMENT_STATE_IDLE;
        if (mListener != null) {
            mListener.onTopupComplete(aReason, aErrorMessage, aPayment);
            mListener = null;
        }
    }

    /**
     * Send the payment to the server for processing
     */
    private void processPayment() {
        // Saved before posting so a failed request, or one lost when the app stops, can be resumed
        // by the next topup; only a successful consumption clears it.
        SharedPreferencesManager.getInstance(mActivity).setUnconsumedPayment(mPayment);

        // Posts every payment field; the purchase token and date are null when a saved payment was
        // recorded without them.
        RequestFactory.getInstance(mActivity).postPaymentRequest(mPayment.getUserId(), mPayment.getVendorId(), mPayment.getSku(), mPayment.getOrderId(), mPayment.getServerId(), mPayment.getCharacterId(),
                mPayment.getInGameName(), mPayment.getPurchaseToken(), mPayment.getPurchaseDate(), new RequestFactory.MOkHttpListener() {
                    /**
                     * Callback when request has completed
                     * @param aHttpCode HTTP Code
                     * @param aResponse Response data
                     */
                    @Override
                    public void OnOkComplete(int aHttpCode, byte[] aResponse) {
                        ILog.d(TAG, "OnComplete - processPayment");
                        // A failed HTTP check ends the top-up with ECError and no payment, and the
                        // saved unconsumed payment stays for a later retry.
                        String errorMessage = Util.validateResponse(mActivity, aHttpCode, aResponse);

                        if (errorMessage != null) {
                            finishPayment(Constants.ECError, errorMessage, null);
                        } else {
                            BaseResponse paymentResponse = ResponseParser.ToResponse(aResponse, BaseResponse.class);

                            if (paymentResponse == null) {
                                ILog.d(TAG, "paymentResponse is null");
                                finishPayment(Constants.ECError, mActivity.getString(R.string.connection_failed), null);
                            } else {
                                ILog.d(TAG, "paymentResponse::OnComplete - status: " + paymentResponse.getStatus() );

                                // Status 0 is a server rejection; as above, the server's message
                                // is used when given, otherwise the generic connection_failed
                                // text.
                                if (paymentResponse.getStatus() == 0) {
                                    ErrorDataResponse err = paymentResponse.getErrorDataResponse();

                                    if (err == null) {
                                        finishPayment(Constants.ECError, mActivity.getString(R.string.connection_failed), null);
                                    } else {
                                        finishPayment(Constants.ECError, err.getMessage(), null);
                                    }
                                } else {
                                    ILog.d(TAG, "paymentResponse::OnComplete - finishing");
                                    ILog.d(TAG, "paymentResponse::OnComplete - proceed to consume");
                                    // The listener is not notified here; consumption is async and
                                    // onConsumeFinished finishes the payment with its result.
                                    mBillingManager.consumeAsync(mPayment.getPurchaseToken());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * No action is taken when billing setup finishes; purchases start only from topup.
     */
    @Override
    public void onBillingClientSetupFinished() {

    }

    /**
     * Callback when complete consuming google wallet transaction
     * @param purchaseToken Purchase token
     * @param aBillingResultCode Billing result code
     */
    @Override
    public void onConsumeFinished(String purchaseToken, int aBillingResultCode) {
        ILog.d(TAG, "Consumption finished. Purchase token: " + purchaseToken + ", result: " + aBillingResultCode);
        // On success the saved payment and cached purchase list are cleared so the next topup
        // starts a new purchase, and the listener receives mPayment with an empty message.
        if (aBillingResultCode == BillingClient.BillingResponse.OK) {
            ILog.d(TAG, "Consumption successful. Provisioning.");
            SharedPreferencesManager.getInstance(mActivity).clearUnconsumedPayment();
            mPurchaseList = null;
            finishPayment(Constants.ECSuccess, "", mPayment);
        } else {
            ILog.d(TAG, "Consumption failed.");
            // On failure the saved payment and purchase list are kept, so the next topup re-posts
            // the payment and tries consumption again.
            finishPayment(Constants.ECConsumptionFail, "Google Wallet consumption failed", null);
        }

        ILog.d(TAG, "End consumption flow.");
    }

    /**
     * Callback when complete purchase item from Google Play Store
     * @param resultCode Purchasing result code
     * @param purchaseList List of google wallet's transaction
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchaseList) {
        ILog.d(TAG, "On purchases updated, aBillingResultCode: " + resultCode);
        // Only an OK result carries purchases; each other code ends the top-up with the matching
        // error.
        if (resultCode == BillingClient.BillingResponse.OK) {
            ILog.d(TAG, "Topup exist, purchaseList.size: " + purchaseList.size());
            // Kept so a later topup can resume the first purchase if this one is not consumed.
            mPurchaseList = purchaseList;
            for (Purchase purchase : purchaseList) {
                ILog.d(TAG, "Buying: " + purchase.getSku() + " with purchaseToken: " + purchase.getPurchaseToken() + " and /n original jsonData: " + purchase.getOriginalJson());

                // Idle means no top-up is waiting for this result; then only a saved unconsumed
                // payment is resumed, the loop stops at the first purchase, and the list stays
                // cached for the next topup.
                if (paymentState == PAYMENT_STATE_IDLE) {
                    Payment pendingPayment = SharedPreferencesManager.getInstance(mActivity).getUnconsumedPayment();

                    if (pendingPayment != null) {
                        ILog.d(TAG, "Execute pending transaction: " + pendingPayment.getSku());
                        paymentState = PAYMENT_STATE_REPROCESSING_TRANSACTION;
                        mPayment = pendingPayment;
                        processPayment();
                    }
                    break;
                }

                // While a top-up is running, each reported purchase writes its details into the
                // same mPayment and posts it, so a list of two purchases posts twice.
                mPayment.setOrderId(purchase.getOrderId());
                mPayment.setSku(purchase.getSku());
                mPayment.setPurchaseDate("" + purchase.getPurchaseTime());
                mPayment.setPurchaseToken(purchase.getPurchaseToken());

                processPayment();
            }
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            // A user cancel is its own result code with an empty message, separate from errors.
            finishPayment(Constants.ECCancel, "", null);
        } else if (resultCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
            // Uses the SKU of the payment built by topup, since the failed purchase itself is not
            // reported.
            finishPayment(Constants.ECError, "Item " + mPayment.getSku() + " is not available for purchase.", null);
        } else if (resultCode == BillingClient.BillingResponse.DEVELOPER_ERROR) {
            finishPayment(Constants.ECError, "Developer error. Please contact customer service", null);
        } else if (resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            finishPayment(Constants.ECError, "Item " + mPayment.getSku() + " has been purchased before", null);
        } else {
            // Any other billing code ends the top-up with a generic failure message.
            finishPayment(Constants.ECError, "Transaction failed", null);
        }
    }
}

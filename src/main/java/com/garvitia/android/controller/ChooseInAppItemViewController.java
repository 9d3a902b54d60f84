/*
 * Shows one vendor's in-app items as image buttons and starts a purchase when one is tapped. The
 * caller sets the vendor, server, character, in-game name and listener, then calls init; onPush
 * loads the items through TopupManager and builds one button per item. A tap on the vendor with
 * code google runs a direct topup and passes the Payment to the TopupListener. Any other vendor
 * opens a web payment page in a pushed WebViewViewController. The frame height is capped to the
 * screen after init, after the buttons are built and on each configuration change.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.TopupManager;
import com.garvitia.android.manager.listener.GoogleWalletTopupListener;
import com.garvitia.android.manager.listener.LoadInAppListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.model.InApp;
import com.garvitia.android.model.Payment;
import com.garvitia.android.model.Vendor;

import java.util.List;

public class ChooseInAppItemViewController extends ViewController {

	private final String TAG = "Indo.CPCVC";

	private boolean mIsBindAccountMode = false;
	/**
	 * When true, popping this screen also dismisses the whole navigation view and reports ECCancel
	 * to the listener. ChooseVendorViewController sets this when it skips its own picker.
	 */
	private boolean mIsExitOnClose = false;
	private TopupListener 	mListener;
	/**
	 * Must be set before onPush, which reads its id to load items, and before any tap, which reads
	 * its code.
	 */
	private Vendor			mVendor;
	private String	mServerId;
	private String	mCharacterId;
	private String	mInGameName;

	public ChooseInAppItemViewController(Activity aActivity) {
		super(aActivity);
	}

	public void setIsBindAccountMode(boolean aIsBindAccountMode) {
		this.mIsBindAccountMode = aIsBindAccountMode;
	}

	public void setTopupListener(TopupListener aListener) {
		this.mListener = aListener;
	}

	public void setVendor(Vendor aVendor) {
		this.mVendor = aVendor;
	}
	
	public void setServerId(String aServerId) {
		this.mServerId = aServerId;
	}
	
	public void setCharacterId(String aCharacterId) {
		this.mCharacterId = aCharacterId;
	}
	
	public void setInGameName(String aInGameName) {
		this.mInGameName = aInGameName;
	}
	
	public void setExitOnClose(boolean aIsExitOnClose) {
		this.mIsExitOnClose = aIsExitOnClose;
	}

	@Override
	public void init() {
		// init must run before onPush and resize, since both look up children of mView.
		mView = (FrameLayout) LayoutInflater.from(mActivity).inflate( R.layout.choose_inapp_item_layout, null);

		// setup button
		ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
		xButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mNavigation.popViewController();
			}
		});

		this.resize();
	}

	@Override
	public void onPush() {
		mNavigation.showLoading();
		// The loading indicator shown above is closed in this callback whether the load succeeds
		// or fails.
		TopupManager.getInstance(mActivity).loadInApp(mActivity, mVendor.getId(), new LoadInAppListener() {
			@Override
			public void onLoadInAppComplete(int aErrorCode, String aMessage, List<InApp> aInAppList) {
				mNavigation.closeLoading();
				if (aErrorCode == Constants.ECSuccess) {
					generateInAppImageView(aInAppList);
				} else {
					// A load failure ends the whole flow: closing the message popup dismisses the
					// view rather than only popping this screen.
					mNavigation.showStatusPopup(aMessage, new PopupViewListener() {
						@Override
						public void onCallback() {
							mNavigation.dismissView();
						}
					});
				}
			}
		});
	}

	@Override
	public void onPop() {
		// Without exit-on-close, popping reports nothing to the listener.
		if (this.mIsExitOnClose) {
			mNavigation.dismissView();
			if (this.mListener != null) {
				this.mListener.onTopupComplete(Constants.ECCancel, null);
			}
		}
	}

	private void generateInAppImageView(List<InApp> aInAppList) {
		LinearLayout itemListLayout = (LinearLayout)mView.findViewById(R.id.in_app_list_layout);
		// One button per item, in list order; an empty list adds no buttons.
		for (final InApp inApp : aInAppList) {
			ILog.d(TAG, "generating in app: " + inApp.getName());
			final Bitmap inAppBitmap = inApp.getImgBitmap();
			final ImageButton inAppButton = new ImageButton(this.mActivity);
			inAppButton.setImageBitmap(inAppBitmap);

			// The MATCH_PARENT sizes are replaced at once by the dimension resources, which
			// getDimension returns in pixels and which are rounded here.
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
			params.height = Math.round(this.mActivity.getResources().getDimension(R.dimen.topup_item_height));
			params.width = Math.round(this.mActivity.getResources().getDimension(R.dimen.topup_item_width));
			int margin = Math.round(this.mActivity.getResources().getDimension(R.dimen.topup_item_padding));
			params.setMargins(margin, margin, margin, margin);

			inAppButton.setLayoutParams(params);
			inAppButton.setBackgroundColor(Color.TRANSPARENT);
			inAppButton.setScaleType(ImageView.ScaleType.CENTER);
			inAppButton.setAdjustViewBounds(true);

			inAppButton.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// The vendor code decides the purchase path, so mVendor.getCode() must not be
					// null here.
					if (mVendor.getCode().equals("google")) {
						mNavigation.showLoading();
						// The user id is read from SharedPreferencesManager at tap time, not when
						// the screen was built.
						TopupManager.getInstance(mActivity).topup( mActivity, inApp.getCode(), mVendor.getCode(), SharedPreferencesManager.getInstance(mActivity).getLastUserId(), mServerId, mCharacterId, mInGameName,
								new GoogleWalletTopupListener() {
									@Override
									public void onTopupComplete(int aErrorCode, String aMessage, final Payment aPayment) {
										mNavigation.closeLoading();
										// The listener learns of the payment only after the user
										// closes the success popup, and that also dismisses the
										// whole view.
										if (aErrorCode == Constants.ECSuccess) {
											mNavigation.showStatusPopup( mActivity.getString( R.string.topup_successful), new PopupViewListener() {
												@Override
												public void onCallback() {
													mNavigation.dismissView();
													if (mListener != null) {
														mListener.onTopupComplete( Constants.ECSuccess, aPayment);
													}
												}
											});
										} else {
											// On failure with a null or empty message the loading
											// indicator closes, but no popup appears and the
											// listener is not called.
											if (aMessage != null  &&  (!aMessage.isEmpty())) {
												mNavigation.showStatusPopup( aMessage, null);
											}
										}
									}
								});
					} else {
						final WebViewViewController controller = new WebViewViewController(mActivity);
						controller.setNavigationController(mNavigation);

						// The web URL is built from the character, name, server and item code; the
						// vendor itself is not passed.
						String url = RequestFactory.getWebPaymentUrl(mActivity, mCharacterId, mInGameName, mServerId, inApp.getCode());  
						controller.setUrl(url);
						controller.init();

						mNavigation.pushViewController(controller);
					}
				}
			});

			itemListLayout.addView(inAppButton);
		}
		
		// Re-applies the height cap once the buttons exist.
		this.resize();
	}

	/**
	 * Sets the frame height to the smaller of its design height and the screen height minus twice
	 * fab_margin. For example, with a 600px design height and 48px margins, a 1080px-high screen
	 * gives 984 and the frame keeps 600, while a 720px-high screen gives 624 and the frame keeps
	 * 600. A 600px-high screen gives 504, so the frame is cut to 504.
	 */
	private void resize() {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();

		FrameLayout frame = (FrameLayout)this.mView.findViewById(R.id.choose_inapp_item_frame);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
		int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.choose_payment_channel_frame_height));
		int tHeight = metrics.heightPixels - 2 * Math.round(this.mActivity.getResources().getDimension(R.dimen.fab_margin));
		ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
		if (vHeight > tHeight) {
			params.height = tHeight;
		} else {
			params.height = vHeight;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged(aNewConfig);
		// A rotation changes heightPixels, so the cap has to be computed again.
		this.resize();
	}
}

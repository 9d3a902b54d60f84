/*
 * Loads the payment vendors and shows them as image buttons, or goes straight to the item screen
 * when exactly one vendor comes back. The caller sets the server, character, name and listener
 * before the screen is pushed. They are copied into each ChooseInAppItemViewController this screen
 * creates, so they must be set first. Every item screen is pushed on the same navigation
 * controller as this one.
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
import com.garvitia.android.manager.TopupManager;
import com.garvitia.android.manager.listener.LoadVendorListener;
import com.garvitia.android.model.Vendor;

import java.util.List;

public class ChooseVendorViewController extends ViewController {

	private final String TAG = "Indo.CPCVC";

	private boolean mIsBindAccountMode = false;
	private TopupListener 	mListener;
	private String	mServerId;
	private String	mCharacterId;
	/**
	 * Passed on to item screens as their in-game name.
	 */
	private String	mCharacterName;

	public ChooseVendorViewController(Activity aActivity) {
		super(aActivity);
	}

	public void setIsBindAccountMode(boolean aIsBindAccountMode) {
		this.mIsBindAccountMode = aIsBindAccountMode;
	}

	public TopupListener getTopupListener() {
		return this.mListener;
	}

	public void setTopupListener(TopupListener aListener) {
		this.mListener = aListener;
	}

	public void setServerId(String aServerId) {
		this.mServerId = aServerId;
	}

	public void setCharacterId(String aCharacterId) {
		this.mCharacterId = aCharacterId;
	}

	public void setCharacterName(String aCharacterName) {
		this.mCharacterName = aCharacterName;
	}

	@Override
	public void init() {
		// No resize happens here; the frame is sized only after the vendor buttons are built or on
		// a configuration change.
		mView = (FrameLayout) LayoutInflater.from( mActivity).inflate( R.layout.choose_vendor_layout, null);

		// setup button
		ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
		xButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mNavigation.popViewController();
			}
		});
	}

	@Override
	public void onPush() {
		// Closed in the callback on both success and failure.
		mNavigation.showLoading();
		TopupManager.getInstance(mActivity).loadVendor(mActivity, new LoadVendorListener() {
			@Override
			public void onLoadVendorComplete( int aErrorCode, String aMessage, List<Vendor> aVendorList) {
				mNavigation.closeLoading();
				if (aErrorCode == Constants.ECSuccess) {
					// A single vendor is opened directly; any other count, none included, shows
					// the vendor picker.
					if (aVendorList.size() != 1) {
						generateVendorImageView(aVendorList);
					} else {
						Vendor vendor = aVendorList.get(0);

						ChooseInAppItemViewController controller = new ChooseInAppItemViewController(mActivity);
						controller.setNavigationController(mNavigation);
						controller.setTopupListener(mListener);
						controller.setVendor(vendor);
						controller.setServerId(mServerId);
						controller.setCharacterId(mCharacterId);
						controller.setInGameName(mCharacterName);
						// Exit-on-close is needed because this screen built no buttons on the
						// direct path. Popping the item screen then dismisses the whole view and
						// reports ECCancel instead of showing an empty picker.
						controller.setExitOnClose(true);
						controller.init();

						mNavigation.pushViewController(controller);
					}
				} else {
					// A load failure closes the whole view once the popup is closed.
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

	private void generateVendorImageView(List<Vendor> aVendorList) {
		LinearLayout itemListLayout = (LinearLayout)mView.findViewById(R.id.vendor_list_layout);
		// One button per vendor, in list order; each click handler keeps its own vendor.
		for (final Vendor vendor : aVendorList) {
			ILog.d(TAG, "generating vendor: " + vendor.getName());
			final Bitmap vendorBitmap = vendor.getImgBitmap();
			final ImageButton vendorButton = new ImageButton(this.mActivity);
			vendorButton.setImageBitmap(vendorBitmap);

			// The MATCH_PARENT sizes are replaced by the pixel values of the dimension resources,
			// rounded to whole pixels.
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
			params.height = Math.round(this.mActivity.getResources().getDimension(R.dimen.topup_item_height));
			params.width = Math.round(this.mActivity.getResources().getDimension(R.dimen.topup_item_width));
			int margin = Math.round(this.mActivity.getResources().getDimension(R.dimen.topup_item_padding));
			params.setMargins(margin, margin, margin, margin);

			vendorButton.setLayoutParams(params);
			vendorButton.setBackgroundColor(Color.TRANSPARENT);
			vendorButton.setScaleType(ImageView.ScaleType.CENTER);
			vendorButton.setAdjustViewBounds(true);

			vendorButton.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// Unlike the single-vendor path, exit-on-close stays false. Popping this item
					// screen therefore reports nothing and does not dismiss the view.
					ChooseInAppItemViewController controller = new ChooseInAppItemViewController(mActivity);
					controller.setNavigationController(mNavigation);
					controller.setTopupListener(mListener);
					controller.setVendor(vendor);
					controller.setServerId(mServerId);
					controller.setCharacterId(mCharacterId);
					controller.setInGameName(mCharacterName);
					controller.init();

					mNavigation.pushViewController(controller);
				}
			});

			itemListLayout.addView(vendorButton);
		}

		// Applies the height cap now that the buttons exist.
		this.resize();
	}

	/**
	 * Caps the frame at the screen height minus twice fab_margin. For example, with 48px margins a
	 * 720px-high screen allows 624, so a 700px design height becomes 624, while a 500px one stays
	 * 500.
	 */
	private void resize() {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();

		FrameLayout frame = (FrameLayout)this.mView.findViewById(R.id.choose_payment_channel_frame);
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
		// Rotation changes heightPixels, so the cap is recomputed.
		this.resize();
	}
}

/*
 * Builds the bind-account screen from a layout in init() and wires its close button and three
 * account buttons. Each account button first checks the stored bound flags; if the account is
 * already bound it only shows a popup, otherwise it opens the Garvitia form or starts a Facebook
 * or Google bind request with this controller as its listener. That request's result comes back
 * through onRequestComplete(), which closes the loading view opened at the click. resize() fits
 * the frame to the screen height at init and again on every configuration change.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.listener.RequestListener;

/**
 * Lets the user pick an account type to bind: Garvitia, Facebook or Google. It receives the result
 * of the Facebook and Google bind requests.
 */
public class ChooseBindAccountViewController extends ViewController implements RequestListener 
{
	private final String TAG = "Indo.BAVC";
	
	public ChooseBindAccountViewController(Activity aActivity) 
	{
		super(aActivity);
	}

	@Override
	public void init() 
	{
		mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.choose_bind_account_layout, null);
		
		ImageButton xButton = (ImageButton) mView.findViewById(R.id.x_button);
		xButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View aV)
            {
            	if (mNavigation != null)
            	{
            		// Pops only this screen, going back to the previous controller.
            		mNavigation.popViewController();
            	}
            }
		});
		
		ImageButton garvitiaButton = (ImageButton) mView.findViewById(R.id.garvitia_bind_button);
		garvitiaButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View aV)
            {
            	if(!SharedPreferencesManager.getInstance(mActivity).isLastUserBoundWithGarvitia())
            	{
	            	// The Garvitia account form opens in bind mode. No request is made here, so
	            	// this controller gets no callback for it.
	            	CreateGarvitiaViewController vc = new CreateGarvitiaViewController(mActivity);
	        		vc.setIsBindAccountMode(true);
	        		vc.init();
	        		mNavigation.pushViewController(vc);
            	}
            	else
            	{
            		mNavigation.showStatusPopup(mActivity.getString(R.string.account_has_been_bound), null);
            	}
            }
		});
		
		ImageButton facebookButton = (ImageButton) mView.findViewById(R.id.facebook_bind_button);
		facebookButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View aV)
            {
            	if(!SharedPreferencesManager.getInstance(mActivity).isLastUserBoundWithFacebook())
            	{
            		//Okay, proceed
            		mNavigation.showLoading();
            		// The result arrives in onRequestComplete(), which closes this loading
            		// indicator.
            		AccountManager.getInstance().doBindWithFacebook(mActivity, ChooseBindAccountViewController.this);
            	}
            	else
            	{
            		//This account has been bound. Show a message and do nothing.
            		mNavigation.showStatusPopup(mActivity.getString(R.string.account_has_been_bound_to_facebook), null);
            	}
            }
		});
		
		ImageButton googleButton = (ImageButton) mView.findViewById(R.id.google_bind_button);
		googleButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View aV)
            {
            	if(!SharedPreferencesManager.getInstance(mActivity).isLastUserBoundWithGoogle())
            	{
            		//Okay, proceed
            		mNavigation.showLoading();
            		AccountManager.getInstance().doBindWithGoogle(mActivity, ChooseBindAccountViewController.this);
            	}
            	else
            	{
            		//This account has been bound. Show a message and do nothing.
            		mNavigation.showStatusPopup(mActivity.getString(R.string.account_has_been_bound_to_google), null);
            	}
            }
		});
		resize();
	}
	
	//Request listener
	@Override
	public void onRequestComplete(int aErrorCode, String aMessage) 
	{
		// Loading is closed first so the popup below is not shown under it.
		mNavigation.closeLoading();
		if(aErrorCode == Constants.ECSuccess)
		{
			mNavigation.showStatusPopup(mActivity.getString(R.string.account_binding_successful), new PopupViewListener(){
				
				@Override
				public void onCallback() {
					// On success the whole view is dismissed once the user acknowledges the popup,
					// not just this screen.
					mNavigation.dismissView();
				}
				
			});
		}
		else
		{
			// On failure the request's message is shown and the screen stays open for another try.
			mNavigation.showStatusPopup(aMessage, null);
		}
	}
	
	//Resize automatically
	private void resize()
	{
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		FrameLayout frame = (FrameLayout) mView.findViewById(R.id.choose_login_channel_frame);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frame.getLayoutParams();
		
		int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.choose_bind_account_frame_height));
		int tHeight = metrics.heightPixels - Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin)) * 2;
		ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
		if(vHeight > tHeight)
		{
			layoutParams.height = tHeight;
		}
		else
		{
			layoutParams.height = vHeight;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration aNewConfig)
	{
		super.onConfigurationChanged(aNewConfig);
		// Recomputed because the screen height changes with orientation.
		resize();
	}
}

/*
 * Shows a message in a popup frame with a close button, sized to fit the screen. setPopupMessage
 * must be called before init, because init copies the message into the text view once and later
 * changes are not shown. The callback is only stored here for others to read through getCallback;
 * the close button just asks the navigation controller to close the status popup.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvitia.android.R;
import com.garvitia.android.controller.listener.PopupViewListener;

public class StatusPopupViewController extends ViewController {

    private final String TAG = "Indo.SPVC";
    
    private String mPopupMessage;
    /**
     * Never invoked in this class; its owner reads it back with getCallback.
     */
    private PopupViewListener mCallback;

    public void setPopupMessage(String aPopupMessage) {
        mPopupMessage = aPopupMessage;
    }
    
    public void setCallback(PopupViewListener aCallback) {
        mCallback = aCallback;
    }
    
    public PopupViewListener getCallback() {
        return mCallback;
    }
    
    public StatusPopupViewController(Activity aActivity) {
        super(aActivity);
    }

    @Override
    public void init() {
        mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.popup_layout, null);
        TextView popupMessage = (TextView)mView.findViewById(R.id.popup_text);
        popupMessage.setText(mPopupMessage);
        
        ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigation.closeStatusPopup();
            }
        });
        
        resize();
    }
    
    /**
     * Applies the same cap as the profile screen: popup_preferred_frame_height, limited to the
     * screen height minus twice fab_margin.
     */
    private void resize() {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        FrameLayout frame = (FrameLayout)mView.findViewById(R.id.popup_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
        int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.popup_preferred_frame_height));
        int tHeight = metrics.heightPixels - (Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin)) * 2);

        if(vHeight > tHeight) {
            params.height = tHeight;
        }
        else {
            params.height = vHeight;            
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        
        // Computes the cap again, because the available height can change with the configuration.
        resize();
    }
}

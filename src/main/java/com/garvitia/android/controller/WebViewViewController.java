package com.garvitia.android.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;

/**
 * Shows a Garvitia web page (EULA, event, customer service, web payment). The url must be set
 * before init().
 */
public class WebViewViewController extends ViewController {

    /**
     * Read only by init, so setUrl must come first; a later setUrl does not reload the page.
     */
    private String mUrl;

    public WebViewViewController(Activity aActivity) {
        super(aActivity);
    }

    public void setUrl(String aUrl) {
        mUrl = aUrl;
    }

    @Override
    public void init() {
        mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.webview_layout, null);

        ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button leaves this screen by popping it off the navigation stack.
                mNavigation.popViewController();
            }
        });

        WebView webView = (WebView)mView.findViewById(R.id.webview);
        // Pages shown here run their scripts; with this off, script-driven pages would not work.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Loads mUrl as it stands at init time.
        webView.loadUrl(mUrl);
    }
}

package com.telrovik.rszg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telrovik.SDK.SDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SDKProxy.openWebsite() hands the URL to a browser through an ACTION_VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenWebsiteTest extends GameTestSupport {

    @Test
    public void openWebsiteOpensThePageInABrowserAddingHttpWhenMissing() {
        launch();
        SDKProxy.openWebsite("www.example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/news", view.getDataString());

        SDKProxy.openWebsite("https://www.example.com/");
        assertEquals("https://www.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

/*
 * Server response whose JSON "data" array becomes the in-app item list returned by getInAppList.
 */
package com.garvitia.android.manager.net.response;

import com.garvitia.android.model.InApp;

import java.util.List;

public class LoadInAppResponse extends BaseResponse {

    private List<InApp> data;

    public List<InApp> getInAppList() {
        return data;
    }
}

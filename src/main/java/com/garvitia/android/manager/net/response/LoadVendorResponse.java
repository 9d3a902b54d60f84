/*
 * Server response whose JSON "data" array becomes the payment vendor list returned by
 * getVendorList.
 */
package com.garvitia.android.manager.net.response;

import com.garvitia.android.model.Vendor;

import java.util.List;

public class LoadVendorResponse extends BaseResponse {

    private List<Vendor> data;

    public List<Vendor> getVendorList() {
        return data;
    }
}

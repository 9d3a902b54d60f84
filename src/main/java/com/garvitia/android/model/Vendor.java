/*
 * Vendor filled from JSON by field name; the transient imgBitmap is skipped by that mapping and
 * stays null until setImgBitmap is called, so callers must allow a missing image.
 */
package com.garvitia.android.model;

import android.graphics.Bitmap;

/**
 * Payment vendor (payment channel) of top-up
 */
public class Vendor {

    private String id;
    private String name;
    private String code;
    private String iconUrl;
    private transient Bitmap imgBitmap;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Bitmap getImgBitmap() {
        return imgBitmap;
    }

    public void setImgBitmap(Bitmap aImgBitmap) {
        imgBitmap = aImgBitmap;
    }
}

/*
 * Item filled from JSON by field name; imgBitmap is transient, so the JSON mapping skips it and it
 * stays null until setImgBitmap is called.
 */
package com.garvitia.android.model;

import android.graphics.Bitmap;

/**
 * In-app item of a payment vendor, identified by its SKU code
 */
public class InApp {

    private String code;
    private String name;
    private String iconUrl;
    private transient Bitmap imgBitmap;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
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

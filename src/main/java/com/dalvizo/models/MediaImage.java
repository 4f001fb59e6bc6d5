package com.dalvizo.models;

import android.graphics.Bitmap;

/**
 * A photo: smallUrl is its preview, bigUrl the full picture.
 */
public class MediaImage extends MediaObject {
    private String bigUrl;
    private String smallUrl;

    @Override
    protected String getPreviewUrl() {
        return smallUrl;
    }

    public String getBigUrl() {
        return bigUrl;
    }

    public void setBigUrl(String bigUrl) {
        this.bigUrl = bigUrl;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    /**
     * The loaded preview, or null until load() has fetched it.
     */
    public Bitmap getImage() {
        return image;
    }
}

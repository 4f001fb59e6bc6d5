package com.dalvizo.models;

/**
 * A video: its preview picture, its page and the id the player takes.
 */
public class MediaVideo extends MediaObject {
    private String preview;
    private String originalUrl;
    private String id;

    @Override
    protected String getPreviewUrl() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

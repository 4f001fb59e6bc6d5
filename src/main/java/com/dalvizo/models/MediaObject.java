package com.dalvizo.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvizo.CCApplication;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A media entry, "PHOTO" or "VIDEO", with a preview picture that load() fetches once and keeps.
 */
public abstract class MediaObject {
    private String type;
    protected Bitmap image;

    /**
     * The preview picture: a path under the base URL, or an absolute URL.
     */
    protected abstract String getPreviewUrl();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A kept preview is handed over at once; otherwise it is loaded on a new thread, which then
     * calls the listener.
     */
    public void load(final PhotoLoadListener listener) {
        if (image != null) {
            listener.success(image);
            return;
        }
        final String path = getPreviewUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = path.startsWith("http") ? path : CCApplication.getBaseURL() + path;
                    InputStream stream = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    if (bitmap == null) {
                        throw new IOException("not an image: " + url);
                    }
                    image = bitmap;
                    listener.success(bitmap);
                } catch (IOException e) {
                    listener.error(e);
                }
            }
        }).start();
    }
}

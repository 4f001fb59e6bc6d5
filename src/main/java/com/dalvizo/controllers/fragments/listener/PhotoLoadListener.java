/*
 * Callback pair reporting either a loaded bitmap or the failure exception.
 */
package com.dalvizo.controllers.fragments.listener;

import android.graphics.Bitmap;

public interface PhotoLoadListener {
    void success(Bitmap bitmap);
    void error(Exception error);
}

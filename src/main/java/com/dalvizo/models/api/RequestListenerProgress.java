/*
 * Adds upload progress, reported as a percentage, to the request callbacks.
 */
package com.dalvizo.models.api;

public interface RequestListenerProgress extends RequestListener{
    public void onProgress(long pct);
}

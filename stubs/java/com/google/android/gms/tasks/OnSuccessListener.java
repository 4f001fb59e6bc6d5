package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services tasks (not served by any registry).
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

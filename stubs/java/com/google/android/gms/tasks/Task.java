package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for Google Play services tasks (not served by any registry): an already finished
 * result, handed to a success listener on the activity's UI thread.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}

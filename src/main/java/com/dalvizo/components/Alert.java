/*
 * Shows the given text as a long Android toast in the given context.
 */
package com.dalvizo.components;

import android.content.Context;
import android.widget.Toast;

public class Alert {

    public void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}

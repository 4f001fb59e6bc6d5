/*
 * Integer codes for the result of a registration password check; getMessage maps a code to its
 * localized message.
 */
package com.dalvizo.models;

import android.content.Context;

import com.dalvizo.R;

public class RegistrationPasswordErrorType {
    public static final int CORRECT = 0;

    public static final int CONTAINS_6_SYMBOLS = 1;

    public static final int INCORRECT = 2;

    public static String getMessage(int type, Context context) {
        switch (type) {
            case CONTAINS_6_SYMBOLS:
                return context.getString(R.string.registration_new_chk_password_less_6_symbols);
            case INCORRECT:
                return context.getString(R.string.registration_new_chk_password_incorrect);
            // CORRECT and any unknown code both give an empty string.
            default:
                return "";
        }
    }
}

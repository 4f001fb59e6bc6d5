package com.dalvizo.components;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's string store over SharedPreferences. getInstance binds it to the application's
 * preferences; the static accessors read and write them.
 */
public class Preference {

    private static Preference instance;
    private static SharedPreferences preferences;

    public static Preference getInstance(Context context) {
        if (instance == null) {
            instance = new Preference();
        }
        if (context != null) {
            preferences = context.getApplicationContext().getSharedPreferences("preference", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getValue(String key) {
        return preferences.getString(key, null);
    }

    public static String getValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void setValue(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }
}

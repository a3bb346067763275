/*
 * Wraps the app's private preferences file in one lazily created instance, built on the
 * application context so it can outlive any activity. Strings are read and written through the
 * helpers, and getPref gives direct access for other value types.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, shared through getInstance().
 */
public class PreferencesManager {

    private static final String PREFS_NAME = "ringtones_prefs";

    private static PreferencesManager ourInstance;
    private SharedPreferences pref;

    public static PreferencesManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new PreferencesManager(context.getApplicationContext());
        }
        return ourInstance;
    }

    private PreferencesManager(Context context) {
        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public String getStringValue(String key, String defaultValue) {
        return pref.getString(key, defaultValue);
    }

    public void setStringValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        pref.edit().putString(key, value).apply();
    }
}

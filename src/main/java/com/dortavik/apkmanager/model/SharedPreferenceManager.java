package com.dortavik.apkmanager.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file of the application.
 */
public class SharedPreferenceManager {
    /** Set when the apps table may be stale; the next start of the list rescans every package. */
    public static final String SHOULD_REFRESH_APPS = "com.dortavik.apkmanager.modelSHOULD_REFRESH_APPS";
    private final SharedPreferences preferences;

    private SharedPreferenceManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** The framework keeps one preferences object per file, so every instance shares its values. */
    public static SharedPreferenceManager getInstance(Context context) {
        return new SharedPreferenceManager(context);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}

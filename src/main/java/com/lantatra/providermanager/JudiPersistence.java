package com.lantatra.providermanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the install id in the app's own SharedPreferences.
 */
public class JudiPersistence {
    private static final String PREFERENCES = "judi-preferences";
    private static final String KEY = "judi";

    private final SharedPreferences preferences;

    public JudiPersistence(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null while no id is stored.
     */
    public String getJudi() {
        return preferences.getString(KEY, null);
    }

    public void saveJudi(final String judi) {
        // commit writes before returning. A null judi removes the key, so getJudi returns null
        // again.
        preferences.edit().putString(KEY, judi).commit();
    }
}

// Stand-in for the Smartech SDK's com.pritanor.android.preference.SMTPreferenceHelper: the SDK's
// settings in the SharedPreferences file "smt_preferences" (or the name given). A test sets e.g.
// "app_id", "guids", "cid" (int) or "SMT_BASE_URL_ADD_TEST_DEVICE" with setString / setInt.
package com.pritanor.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class SMTPreferenceHelper {
    public static final Companion Companion = new Companion();

    private final SharedPreferences preferences;

    private SMTPreferenceHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static final class Companion {
        private Companion() {
        }

        public SMTPreferenceHelper getAppPreferenceInstance(Context context, String name) {
            return new SMTPreferenceHelper(context.getSharedPreferences(name != null ? name : "smt_preferences", Context.MODE_PRIVATE));
        }
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}

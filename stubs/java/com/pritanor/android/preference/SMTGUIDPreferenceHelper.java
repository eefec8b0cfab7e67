// Stand-in for the Smartech SDK's com.pritanor.android.preference.SMTGUIDPreferenceHelper: the device
// guid ("smt_guid") in the SharedPreferences file "smt_guid_preferences" (or the name given).
package com.pritanor.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class SMTGUIDPreferenceHelper {
    public static final Companion Companion = new Companion();

    private final SharedPreferences preferences;

    private SMTGUIDPreferenceHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static final class Companion {
        private Companion() {
        }

        public SMTGUIDPreferenceHelper getAppPreferenceInstance(Context context, String name) {
            return new SMTGUIDPreferenceHelper(context.getSharedPreferences(name != null ? name : "smt_guid_preferences", Context.MODE_PRIVATE));
        }
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}

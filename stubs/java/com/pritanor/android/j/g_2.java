// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.j.g_2, as a/a_2.java
// names it): the app's Smartech app id, the "app_id" of SMTPreferenceHelper.
package com.pritanor.android.j;

import android.content.Context;

import com.pritanor.android.preference.SMTPreferenceHelper;

public final class g_2 {
    private final Context context;

    g_2(Context context) {
        this.context = context;
    }

    public String b() {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).getString("app_id");
    }
}

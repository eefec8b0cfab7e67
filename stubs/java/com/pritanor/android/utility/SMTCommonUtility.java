// Stand-in for the Smartech SDK's com.pritanor.android.utility.SMTCommonUtility: the client id is the
// int "cid" of SMTPreferenceHelper (0 when unset).
package com.pritanor.android.utility;

import android.content.Context;

import com.pritanor.android.preference.SMTPreferenceHelper;

public final class SMTCommonUtility {
    public static final SMTCommonUtility INSTANCE = new SMTCommonUtility();

    private SMTCommonUtility() {
    }

    public int getClientId$smartech_prodRelease(Context context) {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).getInt("cid");
    }
}

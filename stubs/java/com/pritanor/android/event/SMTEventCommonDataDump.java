// Stand-in for the Smartech SDK's com.pritanor.android.event.SMTEventCommonDataDump: the common URL
// parameters (app id, device guid, OS) added to SDK requests.
package com.pritanor.android.event;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.pritanor.android.Smartech;
import com.pritanor.android.preference.SMTPreferenceHelper;

import java.lang.ref.WeakReference;

public final class SMTEventCommonDataDump {
    private final Context context;

    public SMTEventCommonDataDump(Context context) {
        this.context = context;
    }

    public String getURLParameters() {
        return new Uri.Builder()
                .appendQueryParameter("appId", SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).getString("app_id"))
                .appendQueryParameter("guid", Smartech.Companion.getInstance(new WeakReference<>(context)).getDeviceUniqueId())
                .appendQueryParameter("osName", "android")
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .build().getEncodedQuery();
    }
}

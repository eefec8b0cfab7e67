// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.j.a_2, as a/a_2.java
// names it): app information - app version (c), SDK version (f), app id (d).
package com.pritanor.android.j;

import android.content.Context;
import android.content.pm.PackageManager;

public final class a_2 {
    private final Context context;

    a_2(Context context) {
        this.context = context;
    }

    public String c() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String f() {
        return "stand-in";
    }

    public g_2 d() {
        return new g_2(context);
    }
}

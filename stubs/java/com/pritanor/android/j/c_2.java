// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.j.c_2, as a/a_2.java
// names it): device information - OS version (q), maker (e), model (f).
package com.pritanor.android.j;

import android.os.Build;

public final class c_2 {
    public String q() {
        return Build.VERSION.RELEASE;
    }

    public String e() {
        return Build.MANUFACTURER;
    }

    public String f() {
        return Build.MODEL;
    }
}

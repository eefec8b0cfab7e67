// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.e.d_2, as a/a_2.java
// names it): raises a system in-app event, queued in Smartech's system in-app event list.
package com.pritanor.android.e;

import com.pritanor.android.Smartech;

import java.util.HashMap;

public final class d_2 {
    public static final Companion f = new Companion();
    private static final d_2 INSTANCE = new d_2();

    public static final class Companion {
        private Companion() {
        }

        public d_2 b() {
            return INSTANCE;
        }
    }

    public void a(HashMap<String, Object> eventData) {
        Smartech.Companion.getInstance(null).getSystemInAppEventList$smartech_prodRelease().add(eventData);
    }
}

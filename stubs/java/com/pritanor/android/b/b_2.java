// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.b.b_2, as a/a_2.java
// names it): the in-app manager. It keeps the test in-app rules handed to it (a) and the test campaign
// id it was set to (c; "-1" when the device is not a test device).
package com.pritanor.android.b;

import android.content.Context;


import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class b_2 {
    public static final Companion b = new Companion();
    private static final b_2 INSTANCE = new b_2();

    public ArrayList<com.pritanor.android.f.b_2> testRules = new ArrayList<>();
    public String testCampaignId;

    public static final class Companion {
        private Companion() {
        }

        public b_2 b(WeakReference<Context> context) {
            return INSTANCE;
        }
    }

    public void a(ArrayList<com.pritanor.android.f.b_2> rules) {
        testRules = rules;
    }

    public void c(String campaignId) {
        testCampaignId = campaignId;
    }
}

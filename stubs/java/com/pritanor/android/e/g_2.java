// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.e.g_2, as a/a_2.java
// names it): parses the in-app rules of a test-device object, its array "inapps", e.g.
// {"guids":["<device guid>"],"inapps":[{"type":"21"}]}.
package com.pritanor.android.e;

import com.pritanor.android.f.b_2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public final class g_2 {
    public ArrayList<b_2> d(JSONObject testDevice) {
        ArrayList<b_2> rules = new ArrayList<>();
        JSONArray inapps = testDevice != null ? testDevice.optJSONArray("inapps") : null;
        for (int i = 0; inapps != null && i < inapps.length(); i++) {
            JSONObject rule = inapps.optJSONObject(i);
            if (rule != null) {
                rules.add(new b_2(rule));
            }
        }
        return rules;
    }
}

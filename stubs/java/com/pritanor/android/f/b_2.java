// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.f.b_2, as a/a_2.java names
// it): one in-app campaign rule of the test-device JSON. p().b().a() is the in-app type ("type").
package com.pritanor.android.f;

import org.json.JSONObject;

public final class b_2 {
    private final JSONObject rule;

    public b_2(JSONObject rule) {
        this.rule = rule;
    }

    public c_2 p() {
        return new c_2(rule);
    }
}

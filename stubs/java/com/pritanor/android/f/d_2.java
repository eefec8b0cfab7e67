// Stand-in for a Smartech SDK internal (com.pritanor.android.f.d_2): the in-app template; a() is its type.
package com.pritanor.android.f;

import org.json.JSONObject;

public final class d_2 {
    private final JSONObject rule;

    d_2(JSONObject rule) {
        this.rule = rule;
    }

    public String a() {
        return rule.optString("type");
    }
}

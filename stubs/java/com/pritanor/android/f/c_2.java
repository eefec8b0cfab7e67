// Stand-in for a Smartech SDK internal (com.pritanor.android.f.c_2): the payload part of an in-app rule.
package com.pritanor.android.f;

import org.json.JSONObject;

public final class c_2 {
    private final JSONObject rule;

    c_2(JSONObject rule) {
        this.rule = rule;
    }

    public d_2 b() {
        return new d_2(rule);
    }
}

/*
 * Reuses the parent's POST-and-close flow for a different page. It replaces the fixed address, the
 * title and the body, which carries the token, the app id and three intent extras.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;

import app.coupon.Session;

import id.co.fwd.max.R;

/**
 * The hospital page of the doctor finder (extras "data" = id_provider, "type_rs", "distance"),
 * posted to app_link_new + "alodokter/hospital.php". Its alert with code "0" (a booking made)
 * closes the screen.
 */
public class WebViewAdmedika_PINnew extends WebViewAdmedika_PIN {

    @Override
    protected String pageUrl() {
        return getString(R.string.app_link_new) + "alodokter/hospital.php";
    }

    @Override
    protected String postData() {
        // getExtras is used without a null check, so this screen must be started with extras. A
        // missing key is concatenated into the body as the text null.
        Bundle extras = getIntent().getExtras();
        return "token=" + Session.instance.getToken()
                + "&appid=" + getString(R.string.app_id)
                + "&data=" + extras.getString("data")
                + "&type_rs=" + extras.getString("type_rs")
                + "&distance=" + extras.getString("distance");
    }

    @Override
    protected String pageTitle() {
        return "Cari Rumah Sakit";
    }
}

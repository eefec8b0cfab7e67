package com.fennero.dev.fwd;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.coupon.Session;

import id.co.fwd.max.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hospital page of the doctor finder (extras "data" = id_provider, "type_rs", "distance"),
 * posted to app_link_new + "alodokter/hospital.php". Its alert with code "0" (a booking made)
 * closes the screen.
 */
public class WebViewAdmedika_PINnew extends AppCompatActivity {

    WebView webView;
    View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle extras = getIntent().getExtras();
        String postData = "token=" + Session.instance.getToken()
                + "&appid=" + getString(R.string.app_id)
                + "&data=" + extras.getString("data")
                + "&type_rs=" + extras.getString("type_rs")
                + "&distance=" + extras.getString("distance");

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(actionBarView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) actionBarView.findViewById(R.id.textView_action_bar);
        title.setText("Cari Rumah Sakit");

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                try {
                    if (new JSONObject(message).getString("code").equals("0")) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.confirm();
                return true;
            }
        });
        webView.postUrl(getString(R.string.app_link_new) + "alodokter/hospital.php", postData.getBytes());

        findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }
}

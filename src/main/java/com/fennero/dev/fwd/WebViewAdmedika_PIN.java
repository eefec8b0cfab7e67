/*
 * Opens a web page by POSTing form data to it, and closes itself when the page raises an alert
 * whose text is JSON with code "0". onCreate builds the toolbar, configures the WebView and sends
 * the POST. The page address, the posted body and the title come from three overridable methods,
 * so a subclass can reuse the whole flow for a different page.
 */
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
 * The create/manage PIN page (extra "urlexc", from the More screen). The page gets the member id
 * and session token by POST; its alert with code "0" closes the screen.
 */
public class WebViewAdmedika_PIN extends AppCompatActivity {

    WebView webView;
    View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(actionBarView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) actionBarView.findViewById(R.id.textView_action_bar);
        title.setText(pageTitle());

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage is turned on in addition to JavaScript, so pages that keep state in local
        // storage can work.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Every alert is handled here and no dialog ever appears. An alert of {"code":"0"}
        // finishes the activity, while {"code":"1"} or plain text such as "Saved" is just
        // dismissed, with non-JSON text only logged.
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
                // The alert has to be confirmed, or the page's script stays blocked waiting for
                // it.
                result.confirm();
                return true;
            }
        });
        // Runs from onCreate after the subclass instance is fully constructed, so subclass
        // overrides of pageUrl and postData take effect here.
        webView.postUrl(pageUrl(), postData().getBytes());

        findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back steps through the page history first and closes the screen only once there
                // is no page left to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    protected String pageUrl() {
        return getIntent().getStringExtra("urlexc");
    }

    /**
     * Produces a body such as token=T&MemberID=M&appid=A. Session must already hold a token and a
     * profile when this runs.
     */
    protected String postData() {
        return "token=" + Session.instance.getToken()
                + "&MemberID=" + Session.profile.getMemberId()
                + "&appid=" + getString(R.string.app_id);
    }

    protected String pageTitle() {
        return "PIN";
    }
}

/*
 * Shows a web page inside the app, taking its address from the launching intent's "data" extra,
 * under a custom toolbar with a fixed title. When that address contains "token=", the first load
 * sends two extra headers built from the session token and the app id string resource. Links the
 * page follows are loaded back into the same WebView. The hardware back key and the toolbar back
 * button both step back through page history before closing the activity.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.coupon.Session;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

public class OpenWebviewActivity extends AppCompatActivity{

    WebView webView;
    String url;
    View actionBarView;
    /**
     * Raw map of extra request headers; it stays null unless the start address contains "token=".
     */
    Map headers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle extras=getIntent().getExtras();

        if(extras!=null){
            url= extras.getString("data");
            // Only addresses carrying a token get the two headers, and the session token is read
            // at this moment, so Session.instance must already be set.
            if(url.contains("token=")){
                headers=new HashMap();
                headers.put("alacards-token", Session.instance.getToken());
                headers.put("alacards-appid",getString(R.string.app_id));
            }
        }
        /////////// Handling Custom Action Bar and Back button /////////////////////
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(actionBarView,new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,Toolbar.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleText=(TextView)actionBarView.findViewById(R.id.textView_action_bar);
        titleText.setText("FWD MAX");

        webView = (WebView)findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The headers go only with this first load, because later navigations pass through
        // UrlLoadingWebViewClient, which calls loadUrl without them.
        webView.loadUrl(url, headers);
        webView.setWebViewClient(new UrlLoadingWebViewClient());

        findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press acts once rather than again on key-up.
                // With no history left the activity finishes and false is returned, which leaves
                // the event to default handling.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch(keyCode){
                        case KeyEvent.KEYCODE_BACK:
                            if(webView.canGoBack()){
                                webView.goBack();
                                return true;
                            }else{
                                finish();
                            }
                    }
                }
                return false;
            }
        });

        // Same rule as the hardware back key: go back in page history when there is any, otherwise
        // close the screen.
        findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                }
            }
        });

    }

    /**
     * Keeps navigation inside this WebView by loading each requested address here and returning
     * true, so no other app is asked to open it.
     */
    private class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}

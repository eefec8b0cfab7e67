/*
 * Shows an HTML fragment taken from the intent extra "data" in a WebView, under a custom toolbar
 * with a fixed title and a back button that closes the screen. Before loading, the fragment is
 * wrapped in a full page with a viewport meta tag, a white background and 5% padding.
 */
package com.fennero.dev.versi3;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import id.co.fwd.max.R;

public class WebViewTNCActivity extends AppCompatActivity {
    WebView webView;
    String htmlContent;
    View customActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_tnc);
        try {
            // getStringExtra returns null when the extra is absent. The string concatenation below
            // then puts the text null into the page body.
            htmlContent = getIntent().getStringExtra("data");
        }catch (Exception e){

        }
        Toolbar toolbar = findViewById(R.id.main_toolbar);

        setSupportActionBar(toolbar);
        // The view is inflated with no parent, so its size comes from the Toolbar.LayoutParams
        // passed to addView.
        customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(customActionBar, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hides the default title so only the custom bar's text shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title_text = customActionBar.findViewById(R.id.textView_action_bar);
        title_text.setText("Syarat Dan Ketentuan");

        webView = findViewById(R.id.webView_redeem_information);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // Together with overview mode and a 100 percent initial scale, this makes the WebView
        // honour the page's viewport tag and fit the content to the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(100);
        webView.loadDataWithBaseURL(null, "<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'></head><body style='background-color:#ffffff; padding: 5%;'>" + htmlContent + "</body></html>", "text/html", "utf-8", null);
        // The shared action bar layout includes a refresh icon that this screen hides.
        findViewById(R.id.imageView_refresh).setVisibility(View.GONE);

        ImageView backButton = findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


}

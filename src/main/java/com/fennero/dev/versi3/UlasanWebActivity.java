/*
 * Loads a ratings page for one redemption in a WebView, under a custom toolbar whose back arrow
 * closes the screen. The two ids come from intent extras and go into the query string of a GET,
 * and the refresh button is hidden.
 */
package com.fennero.dev.versi3;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import id.co.fwd.max.R;

/**
 * Shows the reviews page of one offer, chosen by the "idredeem" (redemption id) and "idmerchant"
 * extras, from fwd_link + "rating.php".
 */
public class UlasanWebActivity extends AppCompatActivity {
    WebView webView;
    View customActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ulasan_web);
        // A missing extra comes back as null and is written into the URL as the text null.
        String idRedeem = getIntent().getStringExtra("idredeem");
        String idMerchant = getIntent().getStringExtra("idmerchant");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(customActionBar, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title_text = customActionBar.findViewById(R.id.textView_action_bar);
        title_text.setText("Ulasan");
        customActionBar.findViewById(R.id.imageView_refresh).setVisibility(View.GONE);

        webView = findViewById(R.id.webview_ulasan);
        webView.getSettings().setJavaScriptEnabled(true);
        // Link taps stay inside this WebView. The toolbar's back arrow closes the whole screen
        // rather than stepping back through pages.
        webView.setWebViewClient(new WebViewClient());
        // For ids 12 and 5 this loads fwd_link followed by
        // rating.php?redemption_id=12&merchant_id=5.
        webView.loadUrl(getString(R.string.fwd_link) + "rating.php?redemption_id=" + idRedeem + "&merchant_id=" + idMerchant);

        ImageView backButton = customActionBar.findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

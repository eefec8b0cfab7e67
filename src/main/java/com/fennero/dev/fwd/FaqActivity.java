/*
 * Shows one of two web pages in a WebView under the shared toolbar, chosen by the data extra: a
 * points guide or a help page. The toolbar back icon first walks back through the WebView history
 * and only then calls onBackPressed. onBackPressed opens MoreActivity without animation.
 */
package com.fennero.dev.fwd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennero.dev.versi3.MoreActivity;

import id.co.fwd.max.R;

public class FaqActivity extends AppCompatActivity {

    View actionBarView;

    WebView webView;


    @Override
    public void onBackPressed() {
        // NO_ANIMATION on the intent plus overridePendingTransition(0, 0) suppress the transition
        // animations. finish and then super.onBackPressed both end this activity.
        Intent intent = new Intent(getApplicationContext(), MoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        final Bundle intentData = getIntent().getExtras();

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_more, null);
        toolbar.addView(actionBarView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textView_action_bar = actionBarView.findViewById(R.id.textView_action_bar);
        // Placeholder title that is replaced below according to the data extra.
        textView_action_bar.setText("FAQ");
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");

        webView = findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Starts the page at 100 percent scale, and zoom is disabled so it stays there.
        webView.setInitialScale(100);
        webView.getSettings().setSupportZoom(false);
        // Requires extras with a data string, because a missing bundle or key makes this throw
        // NullPointerException. "F" selects getpoint.php and any other value selects faq.php, both
        // under the fwd_link_new base.
        if (intentData.getString("data").equals("F")) {
            textView_action_bar.setText("How to get points");
            webView.loadUrl(getString(R.string.fwd_link_new)+"getpoint.php");
        } else {
            textView_action_bar.setText("Help & Support");
            webView.loadUrl(getString(R.string.fwd_link_new)+"faq.php");
        }


        findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this screen the refresh icon closes the activity without opening
                // MoreActivity.
                finish();
            }
        });

        findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system back key skips this history check and goes straight to onBackPressed.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

    }

    public void onResume(){
        super.onResume();

    }
}

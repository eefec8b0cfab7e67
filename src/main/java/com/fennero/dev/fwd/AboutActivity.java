/*
 * Shows a fixed about page in a WebView under a toolbar that holds a custom title view. onCreate
 * installs the toolbar, adds the custom view and sets its text to "About", then configures the
 * WebView and loads the page.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import id.co.fwd.max.R;

public class AboutActivity extends androidx.appcompat.app.AppCompatActivity {

    WebView webView;
    View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // The inflated view is kept in actionBarView so that the title TextView can be found in it
        // below.
        toolbar.addView(actionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar_claimweb, null));

        ActionBar actionBar = getSupportActionBar();
        // Hides the toolbar's own title so only the custom view's text is shown.
        actionBar.setDisplayShowTitleEnabled(false);
        TextView txtActionBar = actionBarView.findViewById(R.id.textView_action_bar);
        txtActionBar.setText("About");

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        // Wide viewport with overview mode fits the page width to the screen, and zoom is turned
        // off below.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(100);
        webView.getSettings().setSupportZoom(false);

        webView.loadUrl("https://app-portal.example/web/about.php");

        findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite its refresh id, this image closes the screen.
                finish();
            }
        });

    }
}

package com.fennero.dev.fwd;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.coupon.Session;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import id.co.fwd.max.R;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimWebActivity extends AppCompatActivity {

    private View actionBarView;
    WebView webView;
    /**
     * url is the page to load, postData is the POST body, and code and offerId are forwarded to
     * SecondaryActivity after an alert.
     */
    String code, offerId, url, postData;
    /**
     * Headers sent with in-WebView navigations; it is created empty in onCreate and never filled
     * in this class.
     */
    Map extraHeaders;

    /**
     * Delegates to the back image's current listener, so system back takes the same path: a plain
     * finish by default, or the SecondaryActivity hand-off once an alert has rebound it.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.imageView_button_back).callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("data");
            code = extras.getString("code");
            offerId = extras.getString("idoffer");
            // If "Nodata" is present, whatever its value, the body is only "type=AND". Otherwise
            // it carries the session token, the merchant and method from WebViewFragment's static
            // fields, and the app id, joined as form fields.
            if (extras.get("Nodata") != null) {
                postData = "type=AND";
            } else {
                postData = "token=" + Session.instance.getToken()
                        + "&merchant_id=" + WebViewFragment.merchantId
                        + "&type=AND&method=" + WebViewFragment.method
                        + "&appid=" + getString(R.string.app_id);

            }
        } else {
            postData = "";
        }

        Toolbar topToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(topToolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        topToolbar.addView(actionBarView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) actionBarView.findViewById(R.id.textView_action_bar);
        toolbarTitle.setText("FWD MAX");

        View backButton = actionBarView.findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        extraHeaders = new HashMap<String, String>();

        // Only http and https URLs load in the WebView; anything else is passed to the system as a
        // view intent.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView = (WebView) findViewById(R.id.webview);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {

                    if (overrideUrl.startsWith("intent://")) {
                        try {
                            Context context = view.getContext();
                            Intent intent = Intent.parseUri(overrideUrl, Intent.URI_INTENT_SCHEME);

                            if (intent != null) {
                                view.stopLoading();

                                // Adding CATEGORY_BROWSABLE and clearing the component and
                                // selector means the target is matched by action and data among
                                // activities that accept browser links, not named directly by the
                                // link.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);

                                PackageManager packageManager = context.getPackageManager();
                                ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (info != null) {
                                    context.startActivity(intent);

                                } else {
                                    // When no activity matches, the link's "browser_fallback_url"
                                    // extra, if present, opens in an external viewer; otherwise
                                    // nothing happens.
                                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                    if (fallbackUrl != null) {
                                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                        context.startActivity(fallbackIntent);
                                    }

                                }

                                return true;
                            }
                        } catch (URISyntaxException e) {
                            //not an intent uri
                        }
                        return true;
                    }


                    // Web links load in this same WebView with extraHeaders. Other schemes go to
                    // any app that handles them, and a failed start is ignored.
                    if (overrideUrl.startsWith("http://") || overrideUrl.startsWith("https://")) {
                        view.loadUrl(overrideUrl, extraHeaders);
                        return true;
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(overrideUrl));
                            startActivity(intent);
                        } catch (Exception e) {
                            return true;
                        }
                        return true;
                    }
                }
            });

            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // Sends the first request as a POST, with postData's bytes in the platform default
            // charset as the form body.
            webView.postUrl(url, postData.getBytes());

            // The chrome client is set after postUrl; alerts and permission requests from the page
            // go through it.
            webView.setWebChromeClient(new WebChromeHandler());

            View refreshButton = findViewById(R.id.imageView_refresh);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this link.
            }
        }

        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");

    }

    public class WebChromeHandler extends WebChromeClient {
        /**
         * No alert dialog is shown. The back image is rebound to act on this message, and
         * result.confirm() lets the page continue at once. Each later alert replaces the listener,
         * so the last message wins.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {


            findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The alert text must be JSON with a string "code". "1" passes status "1",
                        // the claim code and a current "yyyy-MM-dd HH:mm:ss" timestamp; any other
                        // code passes status "0" and an empty code. Both pass offerId as "dataku".
                        JSONObject alertJson = new JSONObject(message);
                        Intent sekunder = new Intent(getApplicationContext(), SecondaryActivity.class);
                        String status = "0";
                        if (alertJson.getString("code").equals("1")) {
                            HashMap params = new HashMap();
                            Date date = Calendar.getInstance().getTime();
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String timeStamp = dateFormat.format(date);
                            sekunder.putExtra("time_stamp", timeStamp);
                            sekunder.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                            sekunder.putExtra("code", code);
                            sekunder.putExtra("dataku", offerId);
                            status = "1";
                        }else{
                            sekunder.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                            sekunder.putExtra("code", "");
                            sekunder.putExtra("dataku", offerId);
                            status = "0";
                        }
                        sekunder.putExtra("status", status);
                        startActivity(sekunder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });
            result.confirm();
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only the claim page's own origin gets the camera; other origins and resources are denied.
            Uri page = Uri.parse(url);
            Uri origin = request.getOrigin();
            if (page.getScheme().equalsIgnoreCase(origin.getScheme()) && page.getHost().equalsIgnoreCase(origin.getHost())
                    && page.getPort() == origin.getPort()
                    && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                // Only video capture is granted, even when the request also lists other resources.
                request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                request.deny();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // IntentIntegrator returns null for results that did not come from its scan, and those go
        // to the superclass.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // A cancelled scan has null contents and is dropped without calling the page.
            if (scanningResult.getContents() != null) {
                String scanContent = scanningResult.getContents();
                // quoted as a JS string literal and with '%' escaped, since javascript: URLs are percent-decoded
                String scanArgument = JSONObject.quote(scanContent).replace("%", "%25");
                webView.loadUrl("javascript:getScanner(" + scanArgument + ")");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}

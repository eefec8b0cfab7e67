/*
 * Shows a merchant page in a WebView by POSTing a form body to the URL from the launching intent,
 * then asks on leaving whether the voucher was used. Extras from the intent fill dataUrl,
 * couponCode and offerId, and the confirm dialog reuses them. Answering Yes builds a
 * FormPostRequest for SyncVoucher.php, whose response handler opens SecondaryActivity with the
 * coupon details and raises VoucherFragment.refreshPending. Link taps are routed by scheme: intent
 * URIs go to a matching app or to their fallback, web links load in place, and anything else goes
 * to an external viewer.
 */
package com.fennero.dev.fwd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.coupon.FormPostRequest;
import app.coupon.Session;

import app.fragments.VoucherFragment;

import id.co.fwd.max.R;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimWebMerchActivity extends AppCompatActivity {

    View actionBarView;
    WebView webView;
    /**
     * Target URL read from the data extra and POSTed to once in onCreate.
     */
    String dataUrl;
    String couponCode;
    String offerId;
    /**
     * Form-encoded body sent with the first page load; it is an empty string when the intent has
     * no extras or carries the Nodata extra.
     */
    String postData;

    /**
     * Both the toolbar back icon and the system back key call this, so leaving the page always
     * goes through this dialog. Yes reports the coupon as used and No just closes the screen.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Have you used voucher successfully ?");
        // Because the dialog is cancelable, back or a tap outside dismisses it and leaves the user
        // on the page with nothing reported.
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Map<String, String> postData;
                postData = new HashMap<String, String>();
                Date today = new Date();
                // Local device time on a 24-hour clock with seconds precision, sent as the moment
                // the coupon was used.
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = dt.format(today);
                postData.put("MerchantID","10042");
                postData.put("CouponNumber", couponCode);
                // CouponStatus 1 together with TimeStampUsed marks this coupon number as used for
                // the merchant.
                postData.put("CouponStatus", "1");
                postData.put("TimeStampUsed",date);
                // The endpoint is the app_link string resource with SyncVoucher.php appended.
                String updateReviewCouponUrl = getApplicationContext().getString(R.string.app_link) + "SyncVoucher.php";
                FormPostRequest request = new FormPostRequest(updateReviewCouponUrl, postData, getApplicationContext()) {

                    @Override
                    public void onError(String message) {
                        // The dialog is already cancelled at this point, so after this toast the
                        // user stays on the page and can press back to answer again.
                        Toast.makeText(getApplicationContext(), "Request time out, please try again", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public String onResponse(String response) {
                        try {
                            // getString throws JSONException if ResponseCode is missing, which
                            // lands in the catch below and leaves this activity open.
                            final JSONObject respObj = new JSONObject(response);
                            Intent directIntent = new Intent(getApplicationContext(), SecondaryActivity.class);
                            // Both branches put the same extras, so any ResponseCode value leads
                            // to the same review screen with status 1.
                            if (respObj.getString("ResponseCode").equals("0") == true){
                                directIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                                directIntent.putExtra("code",couponCode);
                                directIntent.putExtra("dataku",offerId);
                                directIntent.putExtra("status","1");
                                Map<String, String> postData;
                                postData = new HashMap<String, String>();
                                SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = dt1.format(new Date());
                                // time_stamp is taken afresh here, so it can differ slightly from
                                // the TimeStampUsed value sent in the request.
                                directIntent.putExtra("time_stamp",date);
                            } else {
                                directIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                                directIntent.putExtra("code",couponCode);
                                directIntent.putExtra("dataku",offerId);
                                directIntent.putExtra("status","1");
                                Map<String, String> postData;
                                postData = new HashMap<String, String>();
                                SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = dt1.format(new Date());
                                directIntent.putExtra("time_stamp",date);
                            }
                            VoucherFragment.refreshPending = true;
                            startActivity(directIntent);
                            // Finishing removes this WebView screen, so back from the review
                            // screen does not return to it.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces the default back behaviour, so the activity never finishes directly on back, only
     * through the dialog.
     */
    @Override
    public void onBackPressed() {
        showConfirmDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle intentData = getIntent().getExtras();
        if (intentData != null) {
            dataUrl = intentData.getString("data");
            couponCode = intentData.getString("code");
            offerId = intentData.getString("idoffer");
            // get is used rather than getString so the extra can be of any type; only its presence
            // matters, and a null value counts as absent.
            Object noData = intentData.get("Nodata");
            if (noData == null) {
                // The body joins the session token, the static merchantId and method from
                // WebViewFragment, and the app_id resource, e.g.
                // token=T&merchant_id=M&type=AND&method=X&appid=A. The values are concatenated
                // without URL encoding.
                postData = "token=" + Session.instance.getToken() + "&merchant_id=" + WebViewFragment.merchantId + "&type=AND&method=" + WebViewFragment.method + "&appid=" + getString(R.string.app_id);
            } else {
                postData = "";
            }
        } else {
            postData = "";
        }

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // The custom action bar view is placed inside the toolbar at full width, and the default
        // title is hidden so only this view's text shows.
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(actionBarView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textView_action_bar = actionBarView.findViewById(R.id.textView_action_bar);
        textView_action_bar.setText("Orbit Plus");

        webView = findViewById(R.id.webview);
        // JavaScript and DOM storage are enabled for the merchant page. Wide viewport with
        // overview mode fits the page to the screen width, and pinch zoom works while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        // Parses an intent: URI into an Intent. A malformed URI throws
                        // URISyntaxException, which is swallowed, so the link is simply not
                        // followed.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            view.stopLoading();

                            // Adding CATEGORY_BROWSABLE and clearing the component and selector
                            // means only activities that accept browsable implicit intents can
                            // match, never a specific component named in the link.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);

                            PackageManager packageManager = context.getPackageManager();
                            // MATCH_DEFAULT_ONLY limits resolution to activities that would answer
                            // startActivity, and null means no installed app handles the intent.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                // browser_fallback_url is the extra an intent: URI can carry for
                                // the case where no app matches; without it the tap does nothing.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                    context.startActivity(webIntent);
                                }
                            }
                            return true;
                        }
                    } catch (URISyntaxException e) {

                    }
                }else if(url.startsWith("http://") || /*or https*/url.startsWith("https://")){
                    // Loads the link in this same WebView as a GET, so the form body from onCreate
                    // is not sent again.
                    view.loadUrl(url);
                }
                else{
                    try{
                        // Other schemes, such as tel: or mailto:, go to whatever app handles
                        // ACTION_VIEW. If no app does, startActivity throws
                        // ActivityNotFoundException and the link is ignored.
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(externalIntent);
                    }catch(Exception e) {
                        return true;
                    }
                }
                return true;
            }
            }
        );
        // Page scripts cannot open new windows on their own.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The first load is a POST whose body is postData encoded in the platform default charset.
        // With an empty body the URL is still POSTed.
        webView.postUrl(dataUrl,postData.getBytes());

        findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");
        actionBarView.findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
    }
}

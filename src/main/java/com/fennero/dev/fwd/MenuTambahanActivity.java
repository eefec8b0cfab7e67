/*
 * Hosts a WebView whose URL and title come from the launching intent's "data" and "title" extras.
 * When the URL carries a token and its host passes isAlacardsHost, the query parameters are moved
 * into request headers and the query is cut off before loading. An "e-Friend" title adds three
 * URL-encoded session headers. The title also picks the layout, decides whether the bottom
 * navigation appears, and changes back-key handling. The attached clients hide the page while it
 * loads, hand non-web links to other apps, prompt for geolocation, close the screen on a JSON
 * alert, and pass downloads to DownloadManager.
 */
package com.fennero.dev.fwd;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.coupon.Session;

import id.co.fwd.max.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuTambahanActivity extends AppCompatActivity {

  private static final String logTag = MainActivity.class.getSimpleName();

  WebView webView;

  /**
   * Passed only to the first loadUrl call. WebView applies extra headers to that request only, so
   * later navigations inside the page do not carry them.
   */
  Map extraHeaders = new HashMap();

  View actionBarView;

  /**
   * title defaults to "" so the many trim and equals calls below work even when the "title" extra
   * is absent.
   */
  String url, title = "";

  private Uri fileUri = null;
  /**
   * Consumed by onActivityResult for request code 1.
   */
  private ValueCallback<Uri[]> filePathCallback;
  private String pendingFileUrl;


  public void reloadPage() {
    webView.reload();
  }

  /**
   * Compares the lowercased host using Locale.ROOT, so the check ignores case and device locale.
   * It accepts each listed domain exactly or any subdomain of it. The leading dot in the suffix
   * check means a host that only ends with the same letters, with no dot before them, is rejected.
   * A URL with no parsable host returns false.
   */
  private static boolean isAlacardsHost(String url) {
    String host = Uri.parse(url).getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    return host.equals("alacards.id") || host.endsWith(".alacards.id")
            || host.equals("fwdmax.fwd.co.id") || host.endsWith(".fwdmax.fwd.co.id");
  }


  private ProgressBar progressBar;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Passes result code 2 from request 11 on to this activity's own caller, then falls through to
    // the other checks.
    if (requestCode == 11 && resultCode == 2){
      setResult(2);
    }

    // The picked file's URI comes from the result intent's data. The pending file URL is used only
    // when the result succeeds with no intent. A cancelled pick sends null to the callback. The
    // callback is cleared so it is answered exactly once, and the early return skips super.
    if (requestCode == 1 && filePathCallback != null) {
      String fileUrl = pendingFileUrl;

      Uri[] results = null;
      if (resultCode == RESULT_OK) {
        if (intent == null) {
          if (fileUrl != null) {
            results = new Uri[]{Uri.parse(fileUrl)};
          }
        } else {
          String dataString = intent.getDataString();
          if (dataString != null) {
            results = new Uri[]{Uri.parse(dataString)};
          }
        }
      }
      filePathCallback.onReceiveValue(results);
      filePathCallback = null;
      return;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {


    super.onCreate(savedInstanceState);

    if (getIntent() != null) {

      // The "data" extra is required, because url.contains below dereferences it without a null
      // check.
      url = getIntent().getStringExtra("data");

      if (getIntent().getStringExtra("title") != null) {
        title = getIntent().getStringExtra("title");
      }

      if (url.contains("token=") && isAlacardsHost(url)) {


        String queryString = url.substring(url.indexOf("?") + 1);

        Map<String, String> params = new HashMap<String, String>();
        for (String param : queryString.split("&")) {
          String pair[] = param.split("=");
          String key = pair[0];
          String value = pair.length > 1 ? pair[1] : "";
          params.put(key, value);
        }

        // A fresh map replaces the default one, so only the headers added from here on are sent.
        extraHeaders = new HashMap();
        extraHeaders.put("alacards-token", params.get("token"));
        extraHeaders.put("alacards-appid", params.get("appid"));

        if (url.contains("url=")) {
          extraHeaders.put("alacards-url", params.get("url"));
        }

        // Drops the query including the '?', so the token travels only in headers.
        url = url.substring(0, url.indexOf("?"));

      }
    }

    // Matches after trimming and ignoring case, so " E-FRIEND " also counts. Session.profile and
    // Session.instance must be non-null. These headers are added on top of any token headers set
    // above.
    if (title.trim().equalsIgnoreCase("e-Friend")) {

      try {
        String clientCode = URLEncoder.encode(Session.profile.getMerchantId(), "UTF-8");
        String sessionToken = URLEncoder.encode(Session.instance.getToken(), "UTF-8");
        String memberType = URLEncoder.encode(Session.profile.getMemberType(), "UTF-8");
        extraHeaders.put("alacards-clientcode", clientCode);
        extraHeaders.put("alacards-sessiontoken", sessionToken);
        extraHeaders.put("alacards-membertype", memberType);

      } catch (UnsupportedEncodingException e) {
        // Encoding Error
      }

    }


    // Only eservices and e-Friend get the layout with a progress bar. Both layouts must provide
    // main_toolbar, webview, imageView_button_back and imageView_refresh, since those are looked
    // up unconditionally below.
    if (title.trim().equalsIgnoreCase("eservices") || title.trim().equalsIgnoreCase("e-Friend")) {
      setContentView(R.layout.activity_webview_eservices);
      progressBar = (ProgressBar) findViewById(R.id.progress);
    } else {
      setContentView(R.layout.activity_webview);
    }


    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);

    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
    // Zero insets let the inflated custom bar span the toolbar's full width.
    toolbar.setContentInsetsAbsolute(0, 0);

    toolbar.addView(actionBarView, new Toolbar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

    // Shown until the first onPageFinished dismisses it; cancelable lets the user close it early.
    final ProgressDialog dialog = new ProgressDialog(MenuTambahanActivity.this);

    dialog.setMessage("Please wait ...");
    dialog.setCancelable(true);
    dialog.show();


    getSupportActionBar().setDisplayShowTitleEnabled(false);


    TextView textViewTitle = ((TextView) actionBarView.findViewById(R.id.textView_action_bar));
    textViewTitle.setText(title);

    float toolBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

    String checkedTab = "";

    // Only the exact title "Buy Insurance" preselects tab "1" in the bottom navigation.
    if (title.equals("Buy Insurance")) {
      checkedTab = "1";
    }

    webView = (WebView) findViewById(R.id.webview);

    WebSettings webSettings = webView.getSettings();
    // Starts cookie syncing and lets this WebView accept third-party cookies, which pages that set
    // cookies from other origins depend on.
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().startSync();
    CookieManager cm =  CookieManager.getInstance();
    cm.setAcceptThirdPartyCookies(webView, true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);


    if (title.equals("Buy Insurance")) {
    }

    webView.loadUrl(url, extraHeaders);


    WebSettings webSetting = webView.getSettings();
    webSetting.setJavaScriptEnabled(true);
    webSetting.setDomStorageEnabled(true);
    webSetting.setLoadWithOverviewMode(true);
    webSetting.setUseWideViewPort(true);
    webSetting.setSavePassword(true);
    webSetting.setAllowFileAccess(true);
    webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSetting.setBuiltInZoomControls(true);
    webSetting.setDisplayZoomControls(false);
    webSetting.setSupportZoom(true);
    webSetting.setDefaultTextEncodingName("utf-8");


    webSetting.setPluginState(WebSettings.PluginState.ON);
    webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setGeolocationEnabled(true);

    // onPageStarted hides the WebView and onPageFinished shows it again, so the view is GONE
    // during every navigation, not just the first.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.setVisibility(View.VISIBLE);
        dialog.dismiss();
        if (!title.trim().equals("e-Friend")){
          if (title.trim().equalsIgnoreCase("eservices")) {
          }
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        webView.setVisibility(View.GONE);
        super.onPageStarted(view, url, favicon);
      }


      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (title.equals("Buy Insurance")) {
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean handled = true;

        try {
          // Only the "http:" and "https:" prefixes are loaded in the WebView, and the check is
          // case-sensitive. Any other scheme is sent to an ACTION_VIEW intent, and returning true
          // stops the WebView from loading it. If no app can handle it, handled stays true and the
          // link is silently dropped.
          if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
          }
          handled = false;
        } catch (Exception e) {
        }


        return handled;
      }

    });


    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuTambahanActivity.this);
        builder.setTitle("Locations");
        builder.setMessage("Would like to use your Current Location").setCancelable(true).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            callback.invoke(origin, true, false);
          }
        }).setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            callback.invoke(origin, false, false);
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        String code = null;

        try {
          // The page signals the app through alert(): a JSON message whose "code" is "0" closes
          // the screen. Any other text, including non-JSON, is only logged. confirm plus returning
          // true means no native alert dialog is ever shown.
          JSONObject json = new JSONObject(message);
          code = json.getString("code");
          if (code.equals("0")) {

            finish();

          }


        } catch (JSONException e) {
          e.printStackTrace();
        }
        result.confirm();
        return true;


      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (!title.trim().equals("e-Friend")) {
          if (title.trim().equalsIgnoreCase("eservices")) {
          }
        }
        super.onProgressChanged(view, newProgress);
      }
    });

    // The shared bottom navigation is attached only for titles other than eservices and e-Friend,
    // matching the layout choice above.
    if (!title.trim().equalsIgnoreCase("eservices") && !title.trim().equalsIgnoreCase("e-Friend")) {
      HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", checkedTab);
    }


    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        DateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
        String name = "";

        try {
          // guessFileName derives the name from the URL, Content-Disposition and MIME type. If
          // setting the destination throws, the file is saved as "FWD_" followed by a ddMMyyHHmmss
          // timestamp in the public Downloads folder.
          name = URLUtil.guessFileName(url, contentDisposition, mimetype);

          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        } catch (Exception ex) {
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "FWD_" + dateFormat.format(new Date()));
        }


        request.setMimeType(mimetype);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // DownloadManager runs the download outside this activity, with a notification shown when
        // it completes.
        dm.enqueue(request);
        Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                Toast.LENGTH_LONG).show();

      }

    });

    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    WebSettings webViewSettings = webView.getSettings();
    webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

    // Resizing the window for the keyboard keeps focused form fields in the page visible.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


    webView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

              // Unlike the checks above, this comparison is exact and untrimmed. An e-Friend page
              // always closes on hardware back; other pages step back through WebView history
              // first. Returning true for the back ACTION_DOWN stops the activity from also
              // handling it.
              if (title.equals("e-Friend")) {
                finish();
              } else if (webView.canGoBack()) {
                webView.goBack();
              } else {
                finish();
              }


              return true;
          }
        }
        return false;
      }
    });

    // The toolbar back button always tries WebView history first, even for e-Friend.
    findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
      }
    });

    findViewById(R.id.imageView_refresh).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        reloadPage();
      }
    });


  }

  @Override
  public void onResume() {
    super.onResume();
  }


}

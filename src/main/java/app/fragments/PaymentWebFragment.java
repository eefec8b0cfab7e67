/*
 * Hosts a payment page in a WebView. newInstance stores the URL, merchant id and result code in
 * static fields, and onCreateView posts a form with the session token to that URL. The page then
 * talks back through JavaScript alerts and a bridge object named Android, and both only take
 * effect while the current page shares scheme, host and port with the payment URL. A JSON alert
 * with code "0" clears the merchant's cached update stamps and closes the host. The back button
 * and the bridge's Close either just finish the host or also reset the session and restart
 * MainActivity in a new task.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.PrefsHelper;
import app.coupon.PrefsHelper.PrefSection;
import app.coupon.Session;
import com.facebook.login.LoginManager;

import com.fennero.dev.fwd.MainActivity;

import id.co.fwd.max.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWebFragment extends Fragment {

    WebView webView;
    ImageView backButton;

    /**
     * Static, so every instance reads the values from the most recent newInstance call, including
     * an instance the system recreates through the empty constructor.
     */
    static String paymentUrl;
    static String resultCode;
    static String merchantId;

    /**
     * Written on the UI thread by the page callbacks and read by bridge methods, which the WebView
     * calls on its own background thread, hence volatile.
     */
    private volatile String currentPageUrl;

    /**
     * Compares only scheme and host, both case-insensitive, plus port, and ignores path and query.
     * Uri.getPort gives -1 when no port is written, so a page with an explicit port 443 does not
     * match a payment URL that has no port. Null on either side gives false.
     */
    private static boolean isPaymentOrigin(String url) {
        if (url == null || paymentUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri payment = Uri.parse(paymentUrl);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(payment.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(payment.getHost())
                && page.getPort() == payment.getPort();
    }

    /**
     * Finishes the host, clears the session, sets SignInFragment.logoutFlag and
     * MainActivity.serverLogoutPending, then starts MainActivity with NEW_TASK and CLEAR_TASK so
     * the old back stack is dropped.
     */
    private void returnToMain() {

        // finish() only schedules the close, so the steps below still run with this fragment's
        // context.
        getActivity().finish();
        PrefsHelper.resetSession(getContext());

        Intent mainIntent = new Intent(getContext(), MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SignInFragment.logoutFlag="1";
        MainActivity.serverLogoutPending = true;
        startActivity(mainIntent);
    }

    /**
     * No arguments bundle is set; the three values go into the shared static fields instead.
     */
    public static PaymentWebFragment newInstance(String url, String newMerchantId, String resCode) {
        PaymentWebFragment fragment = new PaymentWebFragment();
        paymentUrl = url;
        resultCode = resCode;
        merchantId = newMerchantId;
        return fragment;
    }

    public PaymentWebFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so form fields in the
        // page can stay visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_signup_next, container, false);
        webView = (WebView) rootView.findViewById(R.id.wvDesc);

        backButton = (ImageView) rootView.findViewById(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();

                // resultCode must parse as an integer, or Integer.valueOf throws
                // NumberFormatException. Above 0 the session is reset and MainActivity restarted;
                // 0 or less only closes the host.
                if (Integer.valueOf(resultCode) > 0) {

                    PrefsHelper.resetSession(getContext());

                    Intent mainIntent = new Intent(getContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SignInFragment.logoutFlag="1";
                    MainActivity.serverLogoutPending = true;
                    startActivity(mainIntent);
                }
            }
        });

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        Double scale = new Double(screenWidth) / new Double(360);

        // Form body for the POST: session token, merchant id, the fixed type AND, resultCode as
        // method and the app_id string resource.
        String postData = "token=" + Session.instance.getToken() + "&merchant_id=" + merchantId + "&type=AND&method="+ resultCode + "&appid=" + getString(R.string.app_id);

        final JsAlertChromeClient jsChrome = new JsAlertChromeClient();

        // Exposes WebAppBridge to page scripts as window.Android, and each of its annotated
        // methods checks the current page's origin before acting.
        webView.addJavascriptInterface(new WebAppBridge(), "Android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Scripts cannot open new windows on their own, without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // Starts at 100 percent, and with zoom support off the user cannot change it.
        webView.setInitialScale(100);
        webView.postUrl(paymentUrl, postData.getBytes());

        webView.setWebChromeClient(jsChrome);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Both page callbacks record the URL, so the bridge checks the origin of the page
                // being loaded or shown.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //web links other than maps stay inside the webview
                if (!url.startsWith("https://maps.google.com") && (url.startsWith("http:") ||
                        url.startsWith("https:"))) {
                    return false; //act like normal webview
                }
                //otherwise allow the OS to handle it, such as maps or other schemes
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link; the page stays as it is.
                }
                return true;
            }
        });

        return rootView;
    }

    /**
     * Uses page alerts as a message channel whose text must be a JSON object with a string code.
     * Malformed JSON or a missing code throws JSONException, which is only printed.
     * result.confirm() runs in every case, and returning true means no default dialog is shown, so
     * the page's alert() returns at once.
     */
    public final class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url,
                                 String message, JsResult result) {

            try {
                JSONObject response = new JSONObject(message);
                // Example: the alert text {"code":"0"} from the payment origin clears the stamps
                // of the five sections for merchantId and closes the host. {"code":"1"}, or the
                // same text from another origin, does nothing.
                if (isPaymentOrigin(url) && response.getString("code").equals("0")) {
                    String[] prefs = new String[]{
                            PrefSection.CARD.toString(),
                            PrefSection.HISTORYTRANS.toString(),
                            PrefSection.OFFERS.toString(),
                            PrefSection.VOUCHERS.toString(),
                            PrefSection.MESSAGES.toString()
                    };
                    PrefsHelper.removeUpdateStamps(getContext(), merchantId, prefs);
                    PaymentWebFragment.this.getActivity().finish();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            result.confirm();
            return true;
        }
    }

    /**
     * Its methods are called from page script on a WebView background thread. Each one returns
     * without acting when currentPageUrl is not on the payment origin.
     */
    class WebAppBridge {
        @JavascriptInterface
        public void SendWA(String phone_number) {
            if (!isPaymentOrigin(currentPageUrl)) {
                return;
            }
            // getPackageInfo throws NameNotFoundException when the package is not installed,
            // leaving installedWA false so that a toast is shown instead.
            boolean installedWA = false;
            try
            {
                getContext().getPackageManager().getPackageInfo("com.whatsapp", 0);
                installedWA = true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            if(installedWA)
            {
                // smsto: with ACTION_SENDTO, narrowed by setPackage to that one package, so no
                // chooser appears.
                Uri uri = Uri.parse("smsto:"+phone_number);
                Intent waIntent = new Intent(Intent.ACTION_SENDTO, uri);
                waIntent.setPackage("com.whatsapp");
                getContext().startActivity(waIntent);
            } else
                Toast.makeText(
                        getContext(),
                        "Mohon install aplikasi whatsapp",
                        Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void Call(String phone_number) {
            if (!isPaymentOrigin(currentPageUrl)) {
                return;
            }
            // ACTION_DIAL only fills the number into the dialer; it needs no call permission, and
            // the user places the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:"+phone_number));
            startActivity(callIntent);
        }

        @JavascriptInterface
        public void KirimEmail(String myEmail, String body) {
            if (!isPaymentOrigin(currentPageUrl)) {
                return;
            }
            // The first argument becomes the sole recipient and the second the subject, while the
            // body text is left empty.
            String[] recipients = new String[]{myEmail, };
            Intent email = new Intent(Intent.ACTION_SEND);
            // prompts email clients only
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, recipients);
            email.putExtra(Intent.EXTRA_SUBJECT, body);
            email.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(email, "Send via :"));
        }

        @JavascriptInterface
        public void Close() {
            if (!isPaymentOrigin(currentPageUrl)) {
                return;
            }
            // resultCode "0" closes the host (NewSignUpActivity), back to MainActivity's home; any
            // other value logs out and restarts.
            if (resultCode.equals("0")) {
                getActivity().finish();
            } else {
                // Logs out of Facebook only when a Facebook access token is present.
                if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }

                returnToMain();
            }

        }
    }


}

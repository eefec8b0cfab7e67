/*
 * Shows a merchant web page in a WebView, opened by a form POST of the session token, merchant id
 * and method, and lets that page drive the app. A JS alert whose JSON message has code "0" clears
 * cached section stamps, refreshes the member profile and swaps in HomeFragment. The "Android"
 * bridge offers dialing, chat, email and closing. Closing, like the back image, either returns to
 * HomeFragment or, depending on method, clears the session and restarts MainActivity as a fresh
 * task.
 */
package com.fennero.dev.fwd;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.pritanor.android.Smartech;

import app.coupon.AnalyticsLogger;
import app.coupon.FormPostRequest;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import app.fragments.SignInFragment;

import id.co.fwd.max.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment{

    /**
     * These fields are static, so all instances share one set. newInstance and onCreate overwrite
     * them, and the bridge, chrome client and back handler read whatever was written last.
     */
    static String url, method, merchantId;
    public static String DATA_URL_KEY = "com.fennero.dev.fwd.data_url";
    public static String DATA_MERCHANT_ID_KEY = "com.fennero.dev.fwd.data_merchant_id";
    WebView webView;
    ImageView backImage;

    private void fetchCardList(){
        Map<String, String> postParams = new HashMap<>();
        // merchantid is the app_id string when the host MainActivity's pushType is null, otherwise
        // its pushMerchantId. The host activity must therefore be a MainActivity.
        postParams.put("merchantid", ((MainActivity) getActivity()).pushType == null ? getString(R.string.app_id) : ((MainActivity) getActivity()).pushMerchantId);
        postParams.put("token", Session.instance.getToken());
        postParams.put("appid", getString(R.string.app_id));

        String postURL = getString(R.string.app_link) + "cardlistpermerchant.php";

        FormPostRequest postRequest = new FormPostRequest(postURL, postParams, getContext()) {
            @Override
            public void onError(String error) {
                // A failure only shows the sign-in error toast; no retry and no state change
                // follow.
                Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
                return;
            }

            @Override
            public String onResponse(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Only the first card is used. A missing "cards" key or an empty array throws
                    // JSONException, which is caught below, and then no analytics user or profile
                    // update happens.
                    JSONObject card = obj.getJSONArray("cards").getJSONObject(0);

                    String tipeMember = card.getString("member_type");
                    String memberId = card.getString("memberid");

                    AnalyticsLogger.setUser(memberId, card.getString("memberfullname"), tipeMember, getContext());

                    // The inner try stops an exception from the Smartech calls from escaping. The
                    // analytics user set just above stays in place, and the exception is only
                    // printed.
                    try{
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("TIPE_MEMBER", tipeMember);
                        map.put("TIPE_HP", "android");
                        map.put("VERSI_APLIKASI", "3.80");

                        Smartech.getInstance(new WeakReference<>(getContext())).updateUserProfile(map);

                        Smartech.getInstance(new WeakReference<>(getContext())).setUserIdentity(memberId);
                        Smartech.getInstance(new WeakReference<>(getContext())).login(memberId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Finishes the host, clears stored session data, then starts MainActivity with CLEAR_TASK and
     * NEW_TASK so it becomes the only activity. The static logout flags are set before
     * startActivity, so they already hold their values when the new MainActivity starts.
     */
    private void returnToMainActivity(){
        getActivity().finish();
        PrefsHelper.resetSession(getContext());

        Intent i = new Intent(getContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        SignInFragment.logoutFlag = "1";
        MainActivity.serverLogoutPending = true;

        startActivity(i);
    }

    /**
     * Writes the static fields immediately, as well as the argument bundle that onCreate reads.
     * method must be an integer string because the back handler parses it.
     */
    public static WebViewFragment newInstance(String url, String merchantId, String method) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = url;
        fragment.method = method;
        fragment.merchantId = merchantId;
        // Kept with the fragment too, so a recreated fragment reads its own page again.
        Bundle args = new Bundle();
        args.putString(DATA_URL_KEY, url);
        args.putString(DATA_MERCHANT_ID_KEY, merchantId);
        args.putString("method", method);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //Called when the fragment is attached to the activity. You can have a reference to the main activity here.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // SOFT_INPUT_ADJUST_RESIZE makes the window shrink when the keyboard opens, keeping page
        // form fields visible. onCreateView sets it again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance. Without them getArguments returns null and
        // this line throws.
        url = getArguments().getString(DATA_URL_KEY);
        merchantId = getArguments().getString(DATA_MERCHANT_ID_KEY);
        method = getArguments().getString("method");
    }

    //Called to have the fragment instantiate its user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_signup_next, container, false);

        webView = (WebView) rootView.findViewById(R.id.wvDesc);
        backImage = (ImageView) rootView.findViewById(R.id.img_back);
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The host is finished in every case. Only a method that parses above zero also
                // clears the session and restarts MainActivity. For example, "0" just closes, "2"
                // logs out, and a null or non-numeric method throws NumberFormatException.
                getActivity().finish();

                if(Integer.valueOf(method)>0){
                    PrefsHelper.resetSession(getContext());
                    Intent i = new Intent(getContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    SignInFragment.logoutFlag = "1";
                    MainActivity.serverLogoutPending = true;

                    startActivity(i);
                }
            }
        });

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();

        Double scale = (Double.valueOf(new Double(screenWidth)/new Double(360)));

        // Form body sent with postUrl, for example
        // token=T&merchant_id=M&type=AND&method=1&appid=A. The values are appended exactly as they
        // stand.
        String postData =
                "token=" + Session.instance.getToken()+
                "&merchant_id="+merchantId+"&type=AND&method="+method+
                "&appid="+getString(R.string.app_id);

        final JsAlertChromeClient webChromeClient = new JsAlertChromeClient();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Registered before the first load, so the opening page can already call
        // window.Android.Call, SendWA, KirimEmail and Close.
        webView.addJavascriptInterface(new WebViewFragment.JsBridge(), "Android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Page scripts cannot open new windows on their own.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // postUrl(url, params)
        webView.setInitialScale(100);
        webView.postUrl(url, postData.getBytes());

        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });


        // Links on the maps host, and links with any scheme other than http or https, go to an
        // outside app through a browsable VIEW intent, and returning true keeps the WebView from
        // loading them. Other http and https links return false and load inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("https://maps.google.com") || (!url.startsWith("http:") && !url.startsWith("https:"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector leaves the intent to resolve only through
                    // browsable intent filters, so a page cannot aim it at a specific app
                    // component.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this link; the page stays as it is.
                    }
                    return true;
                }
                return false;
            }});

        return rootView;

    }

    // Chrome client that reacts to JS alerts; code "0" refreshes the merchant data
    public final class JsAlertChromeClient extends WebChromeClient {
        /**
         * The alert message must be a JSON object with a "code" string; anything else is caught
         * and printed. For example, {"code":"0"} clears the section stamps, refreshes the profile
         * and shows HomeFragment, while {"code":"1"} does nothing. The alert is always confirmed
         * and true is returned, so no native dialog appears.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            try {
                JSONObject obj = new JSONObject(message);
                String returnCode = obj.getString("code");
                if (returnCode.equals("0")) {

                    // Drops the stored update stamps of the card, history, offers, vouchers and
                    // messages sections for this merchantId.
                    PrefsHelper.removeUpdateStamps(
                            getContext(),
                            merchantId,
                            new String[] {
                                    PrefsHelper.PrefSection.CARD.toString(),
                                    PrefsHelper.PrefSection.HISTORYTRANS.toString(),
                                    PrefsHelper.PrefSection.OFFERS.toString(),
                                    PrefsHelper.PrefSection.VOUCHERS.toString(),
                                    PrefsHelper.PrefSection.MESSAGES.toString()});

                    fetchCardList();
                    // fetchCardList runs first, then a HomeFragment for the same merchantId
                    // replaces this fragment through MainActivity.showFragment.
                    Fragment newFragment = HomeFragment.newInstance(merchantId);

                    ((MainActivity)getActivity()).showFragment(newFragment, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.confirm();
            return true;
        }
    }


    // JavaScript Interface class
    class JsBridge {

        /**
         * JsBridge methods are reachable from page script as window.Android, and WebView calls
         * them on a background thread rather than the UI thread. Call opens the dialer with the
         * number filled in but does not place the call.
         */
        @JavascriptInterface
        public void Call(String phone_number) {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            Uri uri = Uri.parse("tel:"+phone_number);
            phoneIntent.setData(uri);
            startActivity(phoneIntent);
        }

        @JavascriptInterface
        public void SendWA(String phone_number) {

            // getPackageInfo throws NameNotFoundException when the package com.whatsapp is absent.
            // In that case the user sees a toast instead of an intent.
            boolean installed;

            try
            {
                PackageManager pm = getContext().getPackageManager();
                PackageInfo info = pm.getPackageInfo("com.whatsapp", 0);
                installed =  true;
            }
            catch (PackageManager.NameNotFoundException e1)
            {
                e1.printStackTrace();
                installed =  false;
            }

            if (installed) {

                Uri uri =  Uri.parse("smsto:" + phone_number);
                // An ACTION_SENDTO intent with an smsto: URI and the package pinned opens that app
                // for the given number.
                Intent intent =  new Intent(Intent.ACTION_SENDTO, uri);
                intent.setPackage("com.whatsapp");
                getContext().startActivity(intent);
            } else {
                Toast.makeText(getContext(), "Mohon install aplikasi whatsapp", Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void KirimEmail(String kepada, String subject) {

            // kepada becomes the single recipient and subject the subject. The body is empty, and
            // the user picks the mail app from a chooser titled "Send via :".
            Intent email = new Intent(Intent.ACTION_SEND);

            // need this to prompts email client only
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { kepada });
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(email, "Send via :"));

        }

        @JavascriptInterface
        public void Close() {


            // Compares method as a string, so only exactly "0" returns to HomeFragment. Any other
            // value, even "00", which the back handler parses as zero, ends the Facebook SDK login
            // when a token exists and then logs out through returnToMainActivity.
            if(method.equals("0")){
            Fragment newFragment = HomeFragment.newInstance(merchantId);

            ((MainActivity)getActivity()).showFragment(newFragment, false);
            }
            else {

                if(com.facebook.AccessToken.getCurrentAccessToken() != null)
                    com.facebook.login.LoginManager.getInstance().logOut();

                returnToMainActivity();
            }

        }
    }

}

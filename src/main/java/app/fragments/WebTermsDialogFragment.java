/*
 * Shows a non-cancelable dialog that loads a fixed HTTPS terms page into a JavaScript-enabled
 * WebView, and the page answers through Android.termandcondi(status). Status 1 stores acceptance
 * with PrefsHelper.saveTnc and dismisses the dialog; any other status finishes the host activity
 * instead. When the page fails to load or meets a certificate error, the WebViewClient swaps in
 * inline HTML whose Close button calls the bridge with 0, so a failed load leads to the host
 * closing.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import app.coupon.PrefsHelper;

import id.co.fwd.max.R;

public class WebTermsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        View termsView = View.inflate(getContext(), R.layout.term_and_condition_dialog, null);
        WebView tncView = termsView.findViewById(R.id.webView_term_and_condition);
        tncView.setWebChromeClient(new WebChromeClient());
        // Registered before the first load so that both the remote page and the inline error pages
        // can call it.
        tncView.addJavascriptInterface(new WebTermsJsBridge(), "Android");
        tncView.getSettings().setJavaScriptEnabled(true);
        tncView.getSettings().setBuiltInZoomControls(false);
        tncView.getSettings().setUseWideViewPort(true);
        tncView.getSettings().setLoadWithOverviewMode(true);
        tncView.setInitialScale(100);
        tncView.getSettings().setSupportZoom(false);
        // Both handlers replace the content with a local error page instead of leaving the failed
        // page visible.
        tncView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failure description is inserted into the markup as given. The Close button
                // calls termandcondi(0), which takes the bridge's finish branch.
                String errorLoad="<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'><meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'><style>.mybutton {background-color:#916840;color:#ffffff;font-weight:bold;padding: 10px 16px}</style>" +
                        "</head><body><div align=\"center\" style='height:100%;'>This is the description for the load fail : "+description+"<br/><br/> <input type='button' class='mybutton' value='Close' onclick='Android.termandcondi(0);'/></div>" +
                        "</body>";
                // about:blank is loaded first to clear the failed page, then the inline markup is
                // drawn with a null base URL.
                view.loadUrl("about:blank");
                view.loadDataWithBaseURL(null, errorLoad, "text/html", "UTF-8", null);
                view.invalidate();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                // A certificate error shows a fixed insecure-connection message with the same
                // Close button.
                String errorLoad="<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'><meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'><style>.mybutton {background-color:#916840;color:#ffffff;font-weight:bold;padding: 10px 16px}</style>" +
                        "</head><body><div align=\"center\" style='height:100%;'>Broken Connection - Your connection is insecure. please try again later !<br/><br/><input type='button' class='mybutton' value='Close' onclick='Android.termandcondi(0);'/></div>" +
                        "</body>";
                view.loadUrl("about:blank");
                view.loadDataWithBaseURL(null, errorLoad, "text/html", "UTF-8", null);
                view.invalidate();
            }
        });
        String url = "https://app.insurer.example/alacardsterm.html";
        tncView.loadUrl(url);
        tncView.reload();

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(termsView)
                .setCancelable(false)
                .create();
        return dialog;
    }

    public class WebTermsJsBridge{
        @JavascriptInterface
        public void termandcondi(int status){
            // Only 1 counts as acceptance; 0 from the error pages, or any other value, closes the
            // host without saving.
            if(status==1) {
                PrefsHelper.saveTnc(getContext(), 1);
                dismiss();
            }
            else{
                getActivity().finish();
            }
        }
    }
}

/*
 * Shows a non-cancelable dialog with a terms page loaded into a JavaScript-enabled WebView, and
 * lets that page report the user's choice by calling Android.termandcondi(status). The bridge
 * stores the status through PrefsHelper.saveTncDiabetes and dismisses the dialog. It then sends
 * the user to the companion app when it is installed, or to its store details page when it is not.
 * Statuses 2 and 1 also pass the member's name, client id and member type as extras, and every
 * status ends by finishing the host activity.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import app.coupon.Session;
import app.coupon.PrefsHelper;

import id.co.fwd.max.R;

public class TermsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Turning off cancel on both the fragment and the built dialog means back presses and
        // outside taps do not close it; the bridge dismisses it instead.
        setCancelable(false);
        View termsView = View.inflate(getContext(), R.layout.term_and_condition_dialog, null);
        WebView tncView = termsView.findViewById(R.id.webView_term_and_condition);
        // Registered before loadUrl because a newly added interface only becomes visible to
        // scripts on the next page load; the page reaches it as window.Android.
        tncView.addJavascriptInterface(new TermsJsBridge(), "Android");
        tncView.getSettings().setJavaScriptEnabled(true);
        tncView.getSettings().setBuiltInZoomControls(false);
        tncView.getSettings().setUseWideViewPort(true);
        tncView.getSettings().setLoadWithOverviewMode(true);
        tncView.setInitialScale(100);
        tncView.getSettings().setSupportZoom(false);
        // The page address is the base string resource followed by a fixed relative path.
        tncView.loadUrl(getString(R.string.fwd_link) + "tmdiabetes/alacardsterm.html");
        tncView.reload();

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(termsView)
                .setCancelable(false)
                .create();
        return dialog;
    }

    // Opens the companion app, or its store page when it is not installed
    public class TermsJsBridge{
        @JavascriptInterface
        public void termandcondi(int status){
            // Taken before dismiss(): the main thread may detach this fragment while the bridge runs.
            final Activity activity = getActivity();
            Intent intent;
            if(status==2) {
                PrefsHelper.saveTncDiabetes(getContext(), 2);
                dismiss();
                // getLaunchIntentForPackage returns null when no launchable package with that name
                // is installed, which selects the store fallback below.
                intent = activity.getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
                if (intent!=null) {
                    intent.putExtra("Nama", Session.profile.getName());
                    intent.putExtra("ClientID", Session.profile.getClientId());
                    intent.putExtra("MemberType", Session.profile.getMemberType());
                    // NEW_TASK starts the other app in its own task rather than on top of this
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The market: scheme opens the package's details page in an installed store
                    // app.
                    intent.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
                }
                activity.startActivity(intent);
            }
            else if (status==1) {
                // Same flow as status 2, storing 1 instead.
                PrefsHelper.saveTncDiabetes(getContext(), 1);

                intent = activity.getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");

                dismiss();
                if (intent!=null) {
                    intent.putExtra("Nama", Session.profile.getName());
                    intent.putExtra("ClientID", Session.profile.getClientId());
                    intent.putExtra("MemberType", Session.profile.getMemberType());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
                }
                activity.startActivity(intent);
                activity.finish();

            }
            else if (status== -2) {
                // For -2 the companion app is launched without the profile extras.
                PrefsHelper.saveTncDiabetes(getContext(), -2);
                intent = activity.getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
                dismiss();
                if (intent!=null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
                }
                activity.startActivity(intent);

            }
            else{
                // Catches 0 and every other unmatched status, storing 0 and launching without
                // extras.
                PrefsHelper.saveTncDiabetes(getContext(), 0);
                dismiss();
                intent = activity.getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
                if (intent!=null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
                }
                activity.startActivity(intent);
                activity.finish();
            }
            // Reached after every branch, so the host activity closes once the choice is handled.
            activity.finish();
        }
    }
}

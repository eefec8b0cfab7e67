/*
 * Confirms and performs the redemption of one offer. onCreate reads the offer id and extra
 * parameters from the arguments and loads the matching rows from UserDatabase into Redemption
 * objects. Every later step uses only the first of them. onCreateView shows that offer's terms in
 * a WebView, colours the buttons with the profile's card colour and wires the back, cancel and OK
 * controls. Tapping OK runs redeem behind a non-cancelable progress dialog. Success logs
 * analytics, clears stored update stamps, raises HomeFragment.openClaimOnResume and shows a bottom
 * success dialog. A server message shows a bottom failure dialog, and an error shows an alert
 * whose button retries the redemption once. The back controls in the dialogs and the header pop
 * the topmost back stack entry.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.coupon.AnalyticsLogger;
import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.redemption.Redemption;
import app.redemption.UserDatabase;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.versi3.VoucherActivity;

import id.co.fwd.max.R;

import java.util.ArrayList;

/**
 * A single onClick dispatches by view id for both the cancel and OK buttons, which register this
 * fragment as their listener.
 */
public class RedeemConfirmFragment extends Fragment implements View.OnClickListener{

    Button redeemCancelButton;
    Button redeemOkButton;

    /**
     * Filled in onCreate. Every use reads element 0, so the query must return at least one row, or
     * onCreateView throws IndexOutOfBoundsException.
     */
    ArrayList offers;
    private String offerId;
    TextView actionBarTitle;
    /**
     * Re-read from the activity inside each back handler just before popping.
     */
    FragmentManager fragmentManager;
    private UserDatabase dbHelper;
    /**
     * Held in a field because the success dialog's button listeners dismiss it. Each successful
     * redemption replaces it with a new dialog.
     */
    Dialog offerDialog;

    /**
     * The extra parameters string is stored with putSerializable and read back with a cast in
     * onCreate. The offer id goes under its own key.
     */
    public static RedeemConfirmFragment newInstance(String id, String extraParams){
        RedeemConfirmFragment fragment = new RedeemConfirmFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.fennero.dev.fwd.dataOffer", extraParams);
        args.putString("com.fennero.dev.fwd.offer_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a bottom sheet-style failure dialog: no title bar, full width, height wrapped to
     * content, pinned to the bottom, and closable with back or an outside tap.
     */
    private void showFailedDialog(String error) {
        Dialog failedDialog = new Dialog(getContext());
        failedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        failedDialog.setContentView(R.layout.redeemed_offer_failed);
        failedDialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window's current attributes are copied first so that only width, height and gravity
        // change.
        lp.copyFrom(failedDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        TextView subTitle = (TextView) failedDialog.findViewById(R.id.sub_title);
        subTitle.setText(error);

        Button backButton = (Button) failedDialog.findViewById(R.id.button_back_offers);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop the topmost back stack entry, inclusive
                fragmentManager = getActivity().getSupportFragmentManager();
                // The last index (count minus 1) is the topmost entry. Popping by its id with
                // INCLUSIVE removes that entry itself. An empty back stack would make
                // getBackStackEntryAt(-1) throw, so this screen must be reached through a back
                // stack transaction.
                int entryCount = fragmentManager.getBackStackEntryCount();
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - 1);
                fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                failedDialog.dismiss();

            }
        });

        failedDialog.show();
        // The adjusted parameters are applied once show() has created the dialog's window.
        failedDialog.getWindow().setAttributes(lp);

    }

    private void showSuccessDialog(String description) {
        offerDialog = new Dialog(getContext());
        offerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        offerDialog.setContentView(R.layout.redeemed_offer_dialog);
        // Not cancelable, so the user has to leave through one of its two buttons.
        offerDialog.setCancelable(false);

        TextView description_dialog = (TextView) offerDialog.findViewById(R.id.description_dialog);
        description_dialog.setText(description);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(offerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        Button back_offers = (Button) offerDialog.findViewById(R.id.button_back_offers);
        Button button_open_evoucher = (Button) offerDialog.findViewById(R.id.button_open_evoucher);

        back_offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop the topmost back stack entry, inclusive
                fragmentManager = getActivity().getSupportFragmentManager();
                int entryCount = fragmentManager.getBackStackEntryCount();
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - 1);
                fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                offerDialog.dismiss();

            }
        });

        button_open_evoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving. The host activity is finished after
                // starting VoucherActivity, so going back does not return to this confirmation.
                offerDialog.dismiss();
                Intent intent = new Intent(getContext(), VoucherActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        offerDialog.show();
        offerDialog.getWindow().setAttributes(lp);
    }

    /**
     * Public no-argument constructor for framework re-creation. Data arrives only through
     * newInstance arguments.
     */
    public RedeemConfirmFragment(){

    }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.button_redeem_cancel:
                // Cancel pops only the topmost transaction. The pop is asynchronous.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.button_redeem_ok:
                // A fresh dialog is made per tap. It is made non-cancelable so the screen stays
                // blocked while the request is in flight.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.proceed_offer));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                ((Redemption)offers.get(0)).redeem(new Redemption.RedeemCallback() {
                    @Override
                    public void onSuccess(String message) {
                        // Logs the first offer's redemption id, description, an empty third field,
                        // the points with the suffix " Poin" (500 points gives "500 Poin") and
                        // "Success".
                        AnalyticsLogger.logRedeem(((Redemption)offers.get(0)).getRedemptionId(),((Redemption)offers.get(0)).getDescription(),"",((Redemption)offers.get(0)).getPoint()+ " Poin" ,"Success",getContext());

                        // Removes the current member's stored update stamps for the vouchers,
                        // transaction history and card sections. It also sets the static
                        // HomeFragment.openClaimOnResume flag.
                        String[] childStamps = {PrefsHelper.PrefSection.VOUCHERS.toString(),PrefsHelper.PrefSection.HISTORYTRANS.toString(),PrefsHelper.PrefSection.CARD.toString() };
                        HomeFragment.openClaimOnResume = true;
                        PrefsHelper.removeUpdateStamps(getContext(), Session.profile.getMemberId(), childStamps);
                        // The progress dialog is closed before the success dialog appears, so the
                        // two do not stack.
                        progressDialog.dismiss();
                        showSuccessDialog(message);
                    }

                    @Override
                    public void onMessage(String message) {

                        if(message.equals("Balance Not Enough")){
                        }
                        // Every message, including "Balance Not Enough", ends up in the failure
                        // dialog with the message as its subtitle.
                        showFailedDialog(message);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String message) {
                        // The alert's button sends one more redeem with its own callbacks. That
                        // retry's success path clears the same stamps and shows the success
                        // dialog, but does not log analytics.
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Redemption)offers.get(0)).redeem(new Redemption.RedeemCallback() {
                                            @Override
                                            public void onSuccess(String message) {
                                                String[] childStamps = {PrefsHelper.PrefSection.VOUCHERS.toString(),PrefsHelper.PrefSection.HISTORYTRANS.toString(),PrefsHelper.PrefSection.CARD.toString() };
                                                HomeFragment.openClaimOnResume = true;
                                                PrefsHelper.removeUpdateStamps(getContext(), Session.profile.getMemberId(), childStamps);
                                                showSuccessDialog(message);
                                            }

                                            @Override
                                            public void onMessage(String message) {
                                                progressDialog.dismiss();
                                                // On an exact match with this text, the retry ends
                                                // silently after closing the spinner, with no
                                                // failure dialog.
                                                if(message.equals("Invalid token, please logout and login again"))
                                                    return;
                                                showFailedDialog(message);
                                            }

                                            @Override
                                            public void onError(String message) {
                                                // A second error shows a generic toast rather than
                                                // the server text, and no further retry is offered.
                                                Toast.makeText(getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();

                                            }
                                        },getContext());
                                    }
                                }).create();
                        // Closed before the alert is shown. The retry's onMessage dismisses the
                        // same dialog again.
                        progressDialog.dismiss();
                        alertDialog.show();
                    }
                },getContext());

                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments must be present; newInstance always sets them.
        Bundle args = getArguments();
        offerId = args.getString("com.fennero.dev.fwd.offer_id");
        dbHelper = new UserDatabase(getContext());
        offers = new ArrayList();
        // Each returned row becomes one Redemption. The column indexes 0 to 15 depend on the
        // column order of queryRedemptionById's result.
        Cursor cursor = dbHelper.queryRedemptionById(offerId);
        System.out.println(cursor.getCount());
        if(cursor.moveToFirst()){
            do{
                Redemption offer = new Redemption();
                offer.setOfferCategoryId(cursor.getString(0));
                offer.setMerchantName(cursor.getString(1));
                offer.setMerchantId(cursor.getString(2));
                offer.setWlChecked(cursor.getString(3));
                offer.setOfferRating(cursor.getString(4));
                offer.setDistance(cursor.getString(5));
                offer.setRedeemMessage(cursor.getString(6));
                offer.setDescription(cursor.getString(7));
                offer.setPoint(cursor.getInt(8));
                offer.setTypeImage(cursor.getString(9));
                offer.setRedemptionInfo(cursor.getString(10));
                offer.setTermCondition(cursor.getString(11));
                offer.setNeedCallScript(cursor.getString(12));
                offer.setRedemptionId(cursor.getString(13));
                offer.setRedeemType(cursor.getString(14));
                offer.setPointMessage(cursor.getString(15));
                // The same extra parameters string is attached to every row built from this
                // fragment's arguments.
                offer.setExtraParams((String) args.getSerializable("com.fennero.dev.fwd.dataOffer"));
                offers.add(offer);
            } while(cursor.moveToNext());
        }
        // The cursor and database are closed once the rows are copied, so later steps work only on
        // the in-memory list.
        cursor.close();
        dbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_confirmation_redeem, container, false);
        WebView termCondition = (WebView)v.findViewById(R.id.webView_term_condition);
        redeemCancelButton = (Button)v.findViewById(R.id.button_redeem_cancel);
        redeemOkButton = (Button)v.findViewById(R.id.button_redeem_ok);
        actionBarTitle = (TextView) v.findViewById(R.id.textView_action_bar);
        // The header title is cleared for this screen.
        actionBarTitle.setText("");
        ImageView backImage = (ImageView)v.findViewById(R.id.imageView_button_back);


        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop the topmost back stack entry, inclusive
                fragmentManager = getActivity().getSupportFragmentManager();
                int entryCount = fragmentManager.getBackStackEntryCount();
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - 1);
                fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
        });

        // Color.parseColor needs a format such as "#RRGGBB" and throws IllegalArgumentException
        // for an unparsable card colour.
        redeemCancelButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
        redeemOkButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

        // JavaScript is on and zoom is off. The wide viewport with overview mode at an initial
        // scale of 100 makes the terms page fit the screen width.
        termCondition.getSettings().setJavaScriptEnabled(true);
        termCondition.getSettings().setBuiltInZoomControls(false);
        termCondition.getSettings().setSupportZoom(false);
        termCondition.getSettings().setUseWideViewPort(true);
        termCondition.getSettings().setLoadWithOverviewMode(true);
        termCondition.setInitialScale(100);
        // Wraps the first offer's terms HTML, inserted as is, in a page that declares two asset
        // fonts and styles the body text, background and padding.
        String data = "<html><head><style type=\"text/css\">" +
                "@font-face {" +
                "font-family: MyFont;" +
                "src: url(\"file:///android_asset/font/circularstd_book.otf\")" +
                "}" +
                "body {" +
                "font-family: MyFont;" +
                "font-size: medium;" +
                "}" +
                "</style>" +
                "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style>" +
                "</head>" +
                "<body >"
                + ((Redemption)offers.get(0)).getTermCondition() +
                "</body></html>";
        termCondition.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        termCondition.setWebViewClient(new WebViewClient(){
            // Fill in the token and app id placeholders and open the link externally
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link){
                // Every occurrence of the <token> and <appid> placeholders in a tapped link is
                // replaced with the session token and the app_id string. A link ending in
                // ?t=<token>, for example, gets the current token. The result is opened with
                // ACTION_VIEW, and returning true keeps the WebView itself from navigating.
                String url = link;
                url = url.replace("<token>", Session.instance.getToken());
                url = url.replace("<appid>", getString(R.string.app_id));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
        });
        // Both buttons route to this fragment's onClick, which tells them apart by id.
        redeemCancelButton.setOnClickListener(this);
        redeemOkButton.setOnClickListener(this);
        return v;
    }
}

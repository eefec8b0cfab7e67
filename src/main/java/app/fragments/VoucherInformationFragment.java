/*
 * Shows one stored voucher, looked up by the id passed to newInstance, on a detail screen with its
 * image, expiry, redemption info and terms, and lets the user act on it. onCreate reads the
 * voucher rows from UserDatabase into voucherList before any view exists, and onCreateView then
 * fills the layout from the first row. The two collapsible sections share one pattern: a header or
 * arrow tap rotates the arrow, and that rotation decides whether the section expands or collapses.
 * The use button sends the first voucher to a claim screen chosen by its claim type, either a
 * fragment placed in DetailPromVouchActivity or a separate web activity.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.ClaimWebActivity;
import com.fennero.dev.fwd.ClaimWebMerchActivity;
import com.fennero.dev.versi3.DetailPromVouchActivity;
import com.fennero.dev.versi3.UlasanWebActivity;

import app.coupon.Session;
import app.coupon.ScrollUtils;
import app.coupon.ViewAnimations;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import id.co.fwd.max.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherInformationFragment extends Fragment implements View.OnClickListener {
    /**
     * Expand layouts and arrow buttons come in pairs, one pair for terms and one for redemption
     * info; each arrow's rotation is the only record of whether its section is open.
     */
    private View tncExpandLayout;
    private ImageButton tncToggleButton;
    private View redeemExpandLayout;
    private ImageButton redeemToggleButton;
    LinearLayout tncButton;
    LinearLayout redeemButton;
    LinearLayout ulasanButton;
    private WebView termsWebView;
    private WebView redeemWebView;
    private NestedScrollView termsScrollView;
    private NestedScrollView redeemScrollView;
    boolean active = true;
    Button useButton;
    private UserDatabase voucherDbHelper;
    String voucherId;
    String useButtonFlag;
    /**
     * Filled in onCreate from the database cursor; every later read uses index 0, so an id with no
     * matching row leaves the list empty and the first get(0) in onCreateView throws
     * IndexOutOfBoundsException.
     */
    ArrayList<Voucher> voucherList;

    /**
     * Arguments go into the Bundle rather than fields so they survive the fragment being
     * recreated; onCreate reads them back under the same two keys.
     */
    public static VoucherInformationFragment newInstance(String dataVoucherIdString, String dataUseButtonFlagString) {
        VoucherInformationFragment myFragment = new VoucherInformationFragment();

        Bundle args = new Bundle();
        args.putString("voucherId", dataVoucherIdString);
        args.putString("useButtonFlag", dataUseButtonFlagString);
        myFragment.setArguments(args);

        return myFragment;
    }

    // toggle button expand collapse description
    private void toggleTncExpand(View view) {
        // The arrow's rotation before this tap decides the direction, so the arrow and the section
        // stay in step as long as nothing else rotates the arrow.
        boolean show = animateRotation(view);
        if (show) {
            ViewAnimations.expand(tncExpandLayout, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished() {
                    // Runs only once the expand animation ends, when the section has its full
                    // height, so the scroll reaches the real bottom of the opened text.
                    ScrollUtils.scrollToBottom(termsScrollView, tncExpandLayout);
                }
            });
        } else {
            ViewAnimations.collapse(tncExpandLayout);
        }
    }

    private void toggleRedeemExpand(View view) {
        // Same flow as toggleTncExpand, applied to the redemption section and its own scroll view.
        boolean show = animateRotation(view);
        if (show) {
            ViewAnimations.expand(redeemExpandLayout, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished() {
                    ScrollUtils.scrollToBottom(redeemScrollView, redeemExpandLayout);
                }
            });
        } else {
            ViewAnimations.collapse(redeemExpandLayout);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* Rotate arrow button when expand collapse */
    public boolean animateRotation(View view) {
        // Returns true when the section should open. At rotation 0 the arrow turns to 180 and the
        // result is true; at 180 it turns back to 0 and the result is false. Any rotation other
        // than exactly 0, such as one caught mid-animation, counts as open and starts a collapse.
        boolean expanding = true;
        float rotation = view.getRotation();
        ViewPropertyAnimator viewPropertyAnimator = view.animate().setDuration(200);
        if (rotation == 0.0F) {
            viewPropertyAnimator.rotation(180.0F);
        } else {
            expanding = false;
            viewPropertyAnimator.rotation(0.0F);
        }
        return expanding;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the use button is handled here; it is the one view that registers this fragment as
        // its listener.
        if (viewId == R.id.button_voucher_use) {
            Fragment fragment = null;

            // Dispatch on the first voucher's claim type. Outlet, online, more and cashier types
            // build a fragment; the two web types start an activity and return at once; any other
            // value does nothing.
            if (voucherList.get(0).getClaimType().equals("claim_outlet")) {
                fragment = ClaimOutletFragment.newInstance(voucherList.get(0), "VoucherInformationHisFragment");
            } else if (voucherList.get(0).getClaimType().equals("claim_online")) {
                fragment = VoucherDetailFragment2.newInstance(voucherList.get(0), "VoucherInformationHisFragment");
            } else if (voucherList.get(0).getClaimType().equals("claim_more")) {
                fragment = ClaimOnlineFragment.newInstance(voucherList.get(0), "VoucherInformationHisFragment");
            } else if (voucherList.get(0).getClaimType().equals("claim_web")) {
                Intent intent = new Intent(getContext(), ClaimWebActivity.class);
                // The web page gets the claim URL with the voucher code appended directly, with no
                // separator, plus the code status, code and offer id as separate extras.
                intent.putExtra("data", voucherList.get(0).getClaimUrl() + voucherList.get(0).getCode()); // kirim ke claimwebactivity
                intent.putExtra("code status", voucherList.get(0).getCodeStatus()); // kirim ke claimwebactivity
                intent.putExtra("code", voucherList.get(0).getCode()); // kirim ke claimwebactivity
                intent.putExtra("idoffer", voucherList.get(0).getOfferId()); // kirim ke claimwebactivity
                getContext().startActivity(intent);
                return;
            } else if (voucherList.get(0).getClaimType().equals("claim_webmerch")) {
                // Same extras as the claim_web branch, sent to ClaimWebMerchActivity instead.
                Intent intent = new Intent(getContext(), ClaimWebMerchActivity.class);
                intent.putExtra("data", voucherList.get(0).getClaimUrl() + voucherList.get(0).getCode());
                intent.putExtra("code status", voucherList.get(0).getCodeStatus());
                intent.putExtra("code", voucherList.get(0).getCode());
                intent.putExtra("idoffer", voucherList.get(0).getOfferId());
                getContext().startActivity(intent);
                return;
            } else if (voucherList.get(0).getClaimType().equals("claim_cashier")) {
                fragment = VoucherDetailFragment.newInstance(voucherList.get(0), "VoucherInformationHisFragment");
            } else {
                return;
            }

            // The cast assumes the host is DetailPromVouchActivity; any other host throws
            // ClassCastException. The true argument is passed through to replaceFragment
            // unchanged.
            DetailPromVouchActivity act = (DetailPromVouchActivity) getActivity();
            act.replaceFragment(fragment, true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() is only non-null when the fragment was built through newInstance, so
        // creating it any other way fails here.
        voucherId = getArguments().getString("voucherId");
        useButtonFlag = getArguments().getString("useButtonFlag");
        // Get db connection
        voucherDbHelper = new UserDatabase(getContext());

        voucherList = new ArrayList<>();
        // The query result is read by column position, so columns 0 to 12 must come back in
        // exactly the order the setters below expect; column 9 is read as an int, the rest as
        // strings.
        Cursor c = voucherDbHelper.queryVoucherById(voucherId);

        System.out.println(c.getCount());
        // moveToFirst returns false on an empty result, which leaves voucherList empty rather than
        // adding a blank voucher.
        if (c.moveToFirst()) {
            // create a Voucher object from each cursor row
            do {
                Voucher prom = new Voucher();

                prom.setId(c.getString(0));
                prom.setClaimOnlineText(c.getString(1));
                prom.setMerchantId(c.getString(2));
                prom.setDescription(c.getString(3));
                prom.setTypeImage(c.getString(4));
                prom.setTermCondition(c.getString(5));
                prom.setExpiry(c.getString(6));
                prom.setClaimType(c.getString(7));
                prom.setCouponCode(c.getString(8));
                prom.setStatus(c.getInt(9));
                prom.setRedemptionId(c.getString(10));
                prom.setClaimWebUrl(c.getString(11));
                prom.setRedemptionInfo(c.getString(12));

                voucherList.add(prom);
            } while (c.moveToNext());
        }
        super.onCreate(savedInstanceState);
    }

    // terms and condition layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup, listener and content step happens here, so the voucher data must
        // already be loaded by onCreate.
        View rootView = inflater.inflate(R.layout.fragment_voucher_information_his, container, false);

        tncButton = (LinearLayout) rootView.findViewById(R.id.btn_tnc);
        redeemButton = (LinearLayout) rootView.findViewById(R.id.btn_tnc2);
        ulasanButton = (LinearLayout) rootView.findViewById(R.id.btn_ulasan);
        tncToggleButton = (ImageButton) rootView.findViewById(R.id.bt_toggle_text);
        redeemToggleButton = (ImageButton) rootView.findViewById(R.id.bt_toggle_text2);
        tncExpandLayout = rootView.findViewById(R.id.lyt_expand_text);
        redeemExpandLayout = rootView.findViewById(R.id.lyt_expand_text2);
        // Both expandable sections start hidden; with the arrows at rotation 0 the first tap on
        // either one expands it.
        redeemExpandLayout.setVisibility(View.GONE);
        ImageView shareImg = (ImageView) rootView.findViewById(R.id.share);
        rootView.findViewById(R.id.ic_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back closes the whole host activity rather than popping this fragment.
                getActivity().finish();
            }
        });
        shareImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares plain text made of the subject string and the body and app strings joined
                // by a space, through a system chooser.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.SUBJECT", getString(R.string.subject_share));
                shareIntent.putExtra("android.intent.extra.TEXT", VoucherInformationFragment.this.getString(R.string.body_share) + " " + VoucherInformationFragment.this.getString(R.string.app_share));
                VoucherInformationFragment.this.startActivity(Intent.createChooser(shareIntent, VoucherInformationFragment.this.getString(R.string.title_chooser)));
            }
        });

        tncExpandLayout.setVisibility(View.GONE);

        ulasanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UlasanWebActivity.class);
                // The review screen gets the voucher's offer id under the key idredeem, together
                // with its merchant id.
                intent.putExtra("idredeem", voucherList.get(0).getOfferId());
                intent.putExtra("idmerchant", voucherList.get(0).getMerchantId());
                startActivity(intent);
            }
        });

        // The header row and the arrow both call the same toggle with the arrow view, so either
        // tap rotates the arrow and keeps the state in one place.
        tncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTncExpand(tncToggleButton);
            }
        });

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRedeemExpand(redeemToggleButton);
            }
        });

        //tnc
        tncToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTncExpand(tncToggleButton);
            }
        });

        //redeem
        redeemToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRedeemExpand(redeemToggleButton);
            }
        });

        // set voucher description
        DateFormat inProcess = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        ImageView voucherImage = (ImageView) rootView.findViewById(R.id.imageView_voucher);
        TextView title = (TextView) rootView.findViewById(R.id.textView_description_voucher);
        TextView expired = (TextView) rootView.findViewById(R.id.textView_expired_voucher);

        title.setText(voucherList.get(0).getDescription());

        DateFormat output = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormatter = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date date = inProcess.parse((voucherList.get(0)).getExpiredDate());
            String outputText = outputFormatter.format(date);
            expired.setText(getString(R.string.expired) + " " + outputText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Glide loads the voucher image asynchronously, keyed to this fragment's context.
        Glide.with(getContext()).load(voucherList.get(0).getImageUrl())
                .skipMemoryCache(false)
                .into(voucherImage);

        termsWebView = (WebView) rootView.findViewById(R.id.webView_voucher_term_condtion);
        termsScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view);
        redeemScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view2);
        redeemWebView = (WebView) rootView.findViewById(R.id.webView_redeem_information);
        // The redemption view loads static HTML with a fixed 100 percent scale and no zoom
        // controls, so text wraps to the screen width.
        WebSettings redeemSettings = redeemWebView.getSettings();
        redeemSettings.setJavaScriptEnabled(true);
        redeemSettings.setBuiltInZoomControls(false);
        redeemSettings.setSupportZoom(false);
        redeemSettings.setUseWideViewPort(true);
        redeemSettings.setLoadWithOverviewMode(true);
        redeemWebView.setInitialScale(100);
        // The voucher's redemption HTML is placed inside the body as is, with no escaping, wrapped
        // in a page that uses the bundled font, white background, grey text and 5 percent padding.
        redeemWebView.loadDataWithBaseURL(null, "<html><head>" +
                        "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                        "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style></head>" +
                        "<body>" +
                        voucherList.get(0).getRedeemInformation() +
                        "</body>" +
                        "</html>",
                "text/html", "utf-8",
                null);

        useButton = (Button) rootView.findViewById(R.id.button_voucher_use);

        // This one merchant id swaps only the button label; the click dispatch stays the same.
        if (Session.profile.getMerchantId().equals("10046")) {
            useButton.setText("USE PAYMENT CODE");
        }

        // The button takes the profile's card color; Color.parseColor throws
        // IllegalArgumentException if that string is not a valid color.
        useButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
        useButton.setOnClickListener(this);

        // The button is visible only when the flag is exactly "1"; any other value hides it.
        if(!useButtonFlag.equals("1")) {
            useButton.setVisibility(View.GONE);
        }

        // Only the terms view gets this chrome client and the link handler below; the redemption
        // view keeps the default behaviour for alerts and links.
        JsAlertChromeClient webChromeClient = new JsAlertChromeClient();

        //set data to this webview using html markup
        WebSettings webSettings = termsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        termsWebView.setInitialScale(100);
        // Built the same way as the redemption page but with the voucher's terms HTML in the body.
        termsWebView.loadDataWithBaseURL(null, "<html><head>" +
                        "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                        "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style></head>" +
                        "<body>" +
                        voucherList.get(0).getTermsCondition() +
                        "</body>" +
                        "</html>",
                "text/html", "utf-8",
                null);
        termsWebView.setWebChromeClient(webChromeClient);

        // set webview to open link in activity not in browser
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both the raw and the percent-encoded forms of the token and app id placeholders
                // are replaced, so a link works whether or not the HTML encoded its angle
                // brackets.
                String dataUrl = url.replace("<token>", Session.instance.getToken()).replace("<appid>", getString(R.string.app_id))
                        .replace("%3Ctoken%3E", Session.instance.getToken()).replace("%3Cappid%3E", getString(R.string.app_id));

                // Every link in the terms HTML opens ClaimWebActivity with the rewritten URL,
                // never the terms view itself.
                Intent intent = new Intent(getContext(), ClaimWebActivity.class);
                intent.putExtra("data", dataUrl.toString()); // kirim ke claimwebactivity
                getContext().startActivity(intent);

                return true;  //Indicates WebView to NOT load the url;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        active = false;
        super.onDestroy();
    }

    /**
     * Receives window.alert calls from the terms page and reads the alert text as JSON instead of
     * showing a dialog.
     */
    public final class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // message data didapat dari javascript window.alert
            try {
                JSONObject jsonAlert = new JSONObject(message);
                // An object with code "0" shows its msg as a long toast. With code "1" the entries
                // of the data array are read as key=value pairs, but nothing is shown. Any other
                // code is ignored.
                if (jsonAlert.getString("code").equals("0")) {
                    Toast.makeText(getContext(), jsonAlert.getString("msg"), Toast.LENGTH_LONG).show();
                } else if (jsonAlert.getString("code").equals("1")) {
                    String key = "";
                    String value = "";
                    String params = "";

                    JSONArray objArr = jsonAlert.getJSONArray("data");
                    for (int i = 0; i < objArr.length(); i++) {
                        Iterator<String> keys = objArr.getJSONObject(i).keys();

                        while (keys.hasNext()) {
                            key = keys.next();
                            value = objArr.getJSONObject(i).getString(key);

                            params += key + "=" + value;
                            if (i < objArr.length() - 1) params += "&";
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Confirming the result and returning true tells the WebView the alert is handled, so
            // it shows no dialog of its own and page script continues.
            result.confirm();
            return true;
        }
    }

}

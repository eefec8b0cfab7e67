/*
 * Shows one offer loaded from UserDatabase by the id passed to newInstance, and wires its wishlist
 * heart, share, directions, terms and redeem actions. onCreate copies the matching rows into
 * redeemOffers and every later step reads only the first, so with no row the view shows a toast
 * and closes the activity after three seconds. Redeeming either opens RedeemConfirmFragment
 * directly or runs myclick() in the offer's HTML through alert(), whose JSON reply
 * JsAlertChromeClient turns into key=value parameters for that fragment. A wishlist tap posts the
 * opposite flag to the server and, on code 0, flips the flag in memory and in the database.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.coupon.AnalyticsLogger;
import app.coupon.PrefsHelper;
import app.coupon.ScrollUtils;
import app.coupon.Session;
import app.coupon.ViewAnimations;
import app.redemption.Redemption;
import app.redemption.UserDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.MenuTambahanActivity;
import com.fennero.dev.versi3.ArahkanActivity;
import com.fennero.dev.versi3.DetailPromVouchActivity;
import com.fennero.dev.versi3.UlasanWebActivity;

import id.co.fwd.max.R;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of a redeemable offer and handles wishlist, sharing and redeeming.
 */
public class RedeemFragment extends Fragment implements View.OnClickListener {
    /**
     * Created in onCreate and reused by the wishlist callback to write back the toggled flag.
     */
    private UserDatabase dbHelper;
    Redemption offer;
    private NestedScrollView scrollView, scrollView2;
    private ImageButton toggleButton, toggleButton2;
    private View expandText,expandText2;
    /**
     * Filled once in onCreate from the cursor; every reader uses element 0 and ignores any further
     * rows.
     */
    ArrayList redeemOffers;
    private String offerId;
    WebView infoWebView, ulasanWebView;
    Button redeemButton;
    RatingBar feedbackRating;
    String description;
    LinearLayout tncButton, arahkanButton,ulasanLayout,ulasanLayout2;
    ImageView loveIcon;
    String appLink = "";
    String offerType;
    public RedeemFragment() {
    }

    /**
     * Only the id is stored; onCreate looks up every other field by it, so the offer must already
     * be in the local database.
     */
    public static RedeemFragment newInstance(String offerId) {
        RedeemFragment fragment = new RedeemFragment();
        Bundle args = new Bundle();
        args.putString("com.fennero.dev.fwd.offer_id", offerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Direction follows animateArrow: true means the arrow turned from 0 to 180, so the block
     * expands and, once done, the scroll view moves to show it; otherwise it collapses.
     */
    private void toggleExpandText(final View btnToggle) {
        boolean show = animateArrow(btnToggle);
        if (show) {
            ViewAnimations.expand(expandText, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished() {
                    ScrollUtils.scrollToBottom(scrollView, expandText);
                }
            });
        } else {
            ViewAnimations.collapse(expandText);
        }
    }
    /**
     * Same as toggleExpandText for the second block, arrow and scroll view; each pair keeps its
     * own state in its arrow's rotation.
     */
    private void toggleExpandText2(final View btnToggle) {
        boolean show = animateArrow(btnToggle);
        if (show) {
            ViewAnimations.expand(expandText2, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished() {
                    ScrollUtils.scrollToBottom(scrollView2, expandText2);
                }
            });
        } else {
            ViewAnimations.collapse(expandText2);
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

    /**
     * Only an exact rotation of 0 counts as closed. A tap during the 200 ms turn, say at 90 while
     * opening, reads as open, turns the arrow back to 0 and returns false, so the caller
     * collapses.
     */
    public boolean animateArrow(View btnToggle) {
        ViewPropertyAnimator animator = btnToggle.animate().setDuration(200);
        float rotation = btnToggle.getRotation();
        if (rotation == 0) {
            animator.rotation(180);
            return true;
        } else {
            animator.rotation(0);
            return false;
        }
    }

    /**
     * Only the redeem button is registered with this listener; any other id falls through to
     * default.
     */
    @Override
    public void onClick(View v) {
        Fragment frag = null;
        switch (v.getId()) {
            case R.id.button_redeem:
                // Spaces are removed before comparing, so " 0" also means no script. With "0" the
                // confirmation opens with empty extra parameters; any other value makes the info
                // page run myclick() and pass its result to alert(), which JsAlertChromeClient
                // answers. The host must be a DetailPromVouchActivity for the cast to succeed.
                String cekScript = ((Redemption) redeemOffers.get(0)).getNeedCallScript().replace(" ","");
                if(cekScript.equals("0")){
                    frag = RedeemConfirmFragment.newInstance(((Redemption) redeemOffers.get(0)).getRedemptionId().toString(), "");
                    ((DetailPromVouchActivity) getActivity()).replaceFragment(frag, true);
                }
                else{
                    infoWebView.loadUrl("javascript:alert(myclick())");
                }

                break;



            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLink = getString(R.string.fwd_link)+"rating.php?";
        if (getArguments() != null) {
            offer = (Redemption) getArguments().getSerializable("com.fennero.dev.fwd.offer_object");
            offerId = getArguments().getString("com.fennero.dev.fwd.offer_id");
        }
        dbHelper = new UserDatabase(getContext());
        redeemOffers = new ArrayList();
        // Each row is copied by column position, so changing the query's column order changes
        // every field below; column 16 is not read.
        Cursor cursor1 = dbHelper.queryRedemptionById(offerId);
        if (cursor1.moveToFirst()) {
            do {
                Redemption outlet = new Redemption();

                outlet.setOfferCategoryId(cursor1.getString(0));
                outlet.setMerchantName(cursor1.getString(1));
                outlet.setMerchantId(cursor1.getString(2));
                outlet.setWlChecked(cursor1.getString(3));
                outlet.setOfferRating(cursor1.getString(4));
                outlet.setDistance(cursor1.getString(5));
                outlet.setRedeemMessage(cursor1.getString(6));
                outlet.setDescription(cursor1.getString(7));
                outlet.setPoint(cursor1.getInt(8));
                outlet.setTypeImage(cursor1.getString(9));
                outlet.setRedemptionInfo(cursor1.getString(10));
                outlet.setTermCondition(cursor1.getString(11));
                outlet.setNeedCallScript(cursor1.getString(12));
                outlet.setRedemptionId(cursor1.getString(13));
                outlet.setRedeemType(cursor1.getString(14));
                outlet.setPointMessage(cursor1.getString(15));

                outlet.setOfferEnddate(cursor1.getString(17));
                outlet.setHaveOutlet(cursor1.getString(18));

                redeemOffers.add(outlet);
            } while (cursor1.moveToNext());
        }
        cursor1.close();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View redeem_offer_view = inflater.inflate(R.layout.fragment_redeem_new, container, false);
        tncButton = (LinearLayout) redeem_offer_view.findViewById(R.id.btn_tnc);
        arahkanButton = (LinearLayout) redeem_offer_view.findViewById(R.id.btn_arahkan);
        try {
            // A have-outlet value of "0", in any case, hides the directions button; any other
            // value shows it. An empty list or a null value throws here, is caught, and leaves the
            // layout's own visibility.
            offerType = ((Redemption) redeemOffers.get(0)).getHaveOutlet();
            if (offerType.equalsIgnoreCase("0")) {
                arahkanButton.setVisibility(View.GONE);
            } else
                arahkanButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        ImageView backButton = (ImageView) redeem_offer_view.findViewById(R.id.back);
        ImageView shareButton = (ImageView) redeem_offer_view.findViewById(R.id.share);
        loveIcon = (ImageView) redeem_offer_view.findViewById(R.id.love);
        // df reads the stored end date as year-month-day and sdf prints it as day, short month
        // name and year in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                    getActivity().finish();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
        // Everything in this branch reads element 0, so the setup runs only when at least one row
        // was found.
        if (redeemOffers.size() > 0) {
            try {
                //Setting the date to the given date
                Date date = df.parse(((Redemption) redeemOffers.get(0)).getOfferEnddate());
                TextView dateExpire = (TextView) redeem_offer_view.findViewById(R.id.txt_expire);
                dateExpire.setText("Batas Redeem sampai: " + sdf.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //ambil info love
            if (((Redemption) redeemOffers.get(0)).getWlChecked().equals("1")) {
                // Wishlist flag "1" shows the filled heart here and "0" the outline below; any
                // other value keeps the layout's drawable.
                loveIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loves_red));
            } else if (((Redemption) redeemOffers.get(0)).getWlChecked().equals("0")) {
                loveIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_loves2));
            }
            ulasanLayout = (LinearLayout) redeem_offer_view.findViewById(R.id.linear_ulasan);
            ulasanLayout2 = (LinearLayout) redeem_offer_view.findViewById(R.id.linear_ulasan2);


            loveIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsLogger.logSelectContent("Promo", "Love", getContext());
                    // The dialog is not cancelable and both listeners dismiss it, so it blocks
                    // repeat taps until the request ends.
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("Processing ...");
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);

                    String url = getResources().getString(R.string.app_link) + "wishlist.php";

                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            // The icon flips on any successful HTTP reply, by checking whether it
                            // currently shares its constant state with the outline drawable.
                            if (loveIcon.getDrawable().getConstantState().equals(loveIcon.getContext().getDrawable(R.drawable.ic_loves2).getConstantState())) {
                                loveIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loves_red));
                            }
                            else
                                loveIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loves2));
                            // On code 0 the offer in hand and its stored row keep the new state,
                            // which the next tap, the heart and the wishlist filter read.
                            try {
                                if (new JSONObject(response).getString("code").equals("0")) {
                                    Redemption wished = (Redemption) redeemOffers.get(0);
                                    // The flag flips from its in-memory value, "1" to "0" or back,
                                    // and updateWishlist writes it so onCreate reads the same
                                    // value next time. A reply that is not JSON or lacks code
                                    // leaves both unchanged.
                                    wished.setWlChecked(wished.getWlChecked().equals("1") ? "0" : "1");
                                    dbHelper.updateWishlist(wished);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On any failure the dialog closes and neither the icon nor the stored
                            // flag changes.
                            progressDialog.dismiss();
                            String json = null;

                            if (error != null) {
                                NetworkResponse response = error.networkResponse;
                                if (response != null) {
                                    String stt = String.valueOf(response.statusCode);
                                    try {
                                        json = new String(
                                                error.networkResponse.data,
                                                "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                }
                            }

                        }
                    }) {

                        @Override
                        public String getBodyContentType() {
                            // Volley encodes getParams() as a form body, which matches this
                            // content type.
                            return "application/x-www-form-urlencoded";
                        }

                        // Runs when Volley builds the body, before the reply, so checked is the
                        // opposite of the current flag: "1" sends 0 and "0" sends 1; any other
                        // flag leaves checked out.
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new LinkedHashMap<String, String>();
                            params.put("token", Session.instance.getToken());
                            params.put("appid", getString(R.string.app_id));
                            if (((Redemption) redeemOffers.get(0)).getWlChecked().equals("1")) {
                                params.put("checked", "0");
                            } else if (((Redemption) redeemOffers.get(0)).getWlChecked().equals("0")) {
                                params.put("checked", "1");
                            }
                            params.put("merchant_id", "10042");
                            params.put("redemption_id", ((Redemption) redeemOffers.get(0)).getRedemptionId());

                            return params;
                        }

                    };
                    RequestQueue requestQueue = Volley.newRequestQueue(getContext());

                    strReq.setShouldCache(false);
                    // 15 s socket timeout with zero retries, so each tap sends the request once;
                    // the backoff multiplier only scales the timeout between retries and so has no
                    // effect here.
                    int socketTimeout = 15000;
                    DefaultRetryPolicy policy = new DefaultRetryPolicy(
                            socketTimeout,
                            0,
                            10000.0F);
                    strReq.setRetryPolicy(policy);
                    requestQueue.add(strReq);
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsLogger.logSelectContent("Promo", "Share App", getContext());
                    // A stored code equal to the text "null", in any case, counts as absent;
                    // otherwise it becomes a q query parameter, e.g. code AB12 appends ?q=AB12 to
                    // the shared app link.
                    String shareCode = PrefsHelper.getShareCode(getContext());
                    if (shareCode.equalsIgnoreCase("null")) {
                        shareCode = "";
                    } else {
                        shareCode = "?q=" + shareCode;
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.body_share) + " " + getString(R.string.app_share) + shareCode);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.title_chooser)));
                }
            });

            arahkanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the redemption id as id and the fragment's own offer id as idoffer.
                    Intent intent = new Intent(getContext(), ArahkanActivity.class);
                    intent.putExtra("id", ((Redemption) redeemOffers.get(0)).getRedemptionId());
                    intent.putExtra("idoffer", offerId);
                    startActivity(intent);
                }
            });
            tncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens UlasanWebActivity with the redemption and merchant ids of the first
                    // row.
                    Intent intent = new Intent(getContext(), UlasanWebActivity.class);
                    intent.putExtra("idredeem",((Redemption) redeemOffers.get(0)).getRedemptionId());
                    intent.putExtra("idmerchant",((Redemption) redeemOffers.get(0)).getMerchantId());
                    startActivity(intent);
                }
            });

            try {
                description = ((Redemption) redeemOffers.get(0)).getDescription();
                TextView textView_description = (TextView) redeem_offer_view.findViewById(R.id.textView_redeem_description);
                textView_description.setText(description);
            } catch (Exception e) {
            }

            ImageView imageView_voucher = (ImageView) redeem_offer_view.findViewById(R.id.imageView_voucher);
            Glide.with(getContext()).load(((Redemption) redeemOffers.get(0)).getTypeImage()).skipMemoryCache(false).into(imageView_voucher);
            infoWebView = (WebView) redeem_offer_view.findViewById(R.id.webView_redeem_information);
            redeemButton = (Button) redeem_offer_view.findViewById(R.id.button_redeem);
            feedbackRating = (RatingBar) redeem_offer_view.findViewById(R.id.ratingBar_feedback);
            // The stored rating must be numeric text such as "4.5"; anything Float.parseFloat
            // rejects throws out of onCreateView.
            feedbackRating.setRating(Float.parseFloat(((Redemption) redeemOffers.get(0)).getOfferRating()));
            // The session profile's card color must be a string Color.parseColor accepts, such as
            // #RRGGBB.
            redeemButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
            TextView textView_point = (TextView) redeem_offer_view.findViewById(R.id.textView_point_offer);

            DecimalFormat decimalFormat = new DecimalFormat("#,###");
            // Zero points shows Free. Otherwise non-digits are removed from the number's text and
            // the rest grouped in thousands, e.g. 12500 gives 12,500 Poin with the default
            // locale's separator; a minus sign is removed too, so -300 shows 300 Poin.
            String point = (((Redemption) redeemOffers.get(0)).getPoint() == 0)? "Free": decimalFormat.format(Integer.valueOf(String.valueOf(((Redemption) redeemOffers.get(0)).getPoint()).replaceAll("\\D+", "")))+" Poin";
            textView_point.setText(point);

            // This instance receives the alert() raised by the redeem button's javascript: URL.
            JsAlertChromeClient jsAlert = new JsAlertChromeClient();
            //NestedScrollView
            scrollView = (NestedScrollView) redeem_offer_view.findViewById(R.id.nested_scroll_view);
            scrollView2 = (NestedScrollView) redeem_offer_view.findViewById(R.id.nested_scroll_view2);

            WebSettings webSettings = infoWebView.getSettings();
            // JavaScript must be on for the redeem button's javascript: URL and the page's
            // myclick() to run.
            webSettings.setJavaScriptEnabled(true);

            infoWebView.setBackgroundColor(Color.TRANSPARENT);
            infoWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            infoWebView.getSettings().setBuiltInZoomControls(false);
            infoWebView.getSettings().setSupportZoom(false);
            infoWebView.getSettings().setUseWideViewPort(true);
            infoWebView.getSettings().setLoadWithOverviewMode(true);

            infoWebView.setInitialScale(100);
            // The offer's redemption info is placed into the body as raw HTML, wrapped in styles
            // for font, colors and padding.
            String htmlWrapper = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/font/circularstd_book.otf\")}body {font-family: MyFont;font-size: medium;}</style>" +
                    "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                    "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style>" +
                    "</head><body >" + ((Redemption)redeemOffers.get(0)).getRedemptionInfo() + "</body></html>";
            infoWebView.loadDataWithBaseURL(null, htmlWrapper, "text/html", "utf-8", null);
            infoWebView.setWebChromeClient(jsAlert);
            // Every link followed in the info page opens in MenuTambahanActivity instead. The
            // <token> and <appid> placeholders, raw or percent-encoded, are first filled with the
            // session token and app id; returning true keeps the WebView on the offer page.
            infoWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String url1 = url.replace("<token>", Session.instance.getToken()).replace("<appid>", getString(R.string.app_id));
                    String url2 = url1.replace("%3Ctoken%3E", Session.instance.getToken()).replace("%3Cappid%3E", getString(R.string.app_id));
                    Intent intent = new Intent(getContext(), MenuTambahanActivity.class);
                    intent.putExtra("data", url2.toString());
                    getContext().startActivity(intent);
                    return true;
                }
            });

            // toggle text
            toggleButton = (ImageButton) redeem_offer_view.findViewById(R.id.bt_toggle_text);
            toggleButton2 = (ImageButton) redeem_offer_view.findViewById(R.id.bt_toggle_text2);

            // Both blocks start hidden, so the first tap expands them when the arrow starts at
            // rotation 0.
            expandText = redeem_offer_view.findViewById(R.id.lyt_expand_text);
            expandText.setVisibility(View.GONE);

            expandText2 = redeem_offer_view.findViewById(R.id.lyt_expand_text2);
            expandText2.setVisibility(View.GONE);

            // The header row and the arrow toggle the same block; its open state lives only in the
            // arrow's rotation, so either control stays in step with the other.
            ulasanLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpandText(toggleButton);
                }
            });
            ulasanLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpandText2(toggleButton2);
                }
            });
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpandText(toggleButton);
                }
            });
            toggleButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpandText2(toggleButton2);
                }
            });

            // Handled by the fragment's own onClick, which routes on the button id.
            redeemButton.setOnClickListener(this);

            ulasanWebView = (WebView) redeem_offer_view.findViewById(R.id.webview_ulasan);
            ulasanWebView.getSettings().setJavaScriptEnabled(true);
            ulasanWebView.getSettings().setBuiltInZoomControls(false);
            ulasanWebView.getSettings().setSupportZoom(false);
            ulasanWebView.getSettings().setUseWideViewPort(true);
            ulasanWebView.getSettings().setLoadWithOverviewMode(true);
            infoWebView.setInitialScale(100);
            String htmlWrapper2 = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/font/circularstd_book.otf\")}body {font-family: MyFont;font-size: medium;}</style>" +
                    "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                    "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style>" +
                    "</head><body >" + ((Redemption)redeemOffers.get(0)).getTermCondition() + "</body></html>";
            // Terms and conditions load into the second web view inside the same styled wrapper.
            ulasanWebView.loadDataWithBaseURL(null, htmlWrapper2, "text/html", "utf-8", null);
        } else {
            Toast.makeText(getContext(), "Offer belum tersinkron. Silahkan refresh offer!", Toast.LENGTH_LONG).show();
            // After the toast the activity closes in 3000 ms; the catch covers the fragment no
            // longer being attached, when getActivity() returns null.
            new Handler().postDelayed((new Runnable() {
                public void run() {
                    try {
                        getActivity().finish();
                    } catch (Exception e) {
                    }
                }
            }), 3000L);
        }
        return redeem_offer_view;
    }


    /**
     * Reads the JSON passed to alert() by the redeem page and either shows its message
     * or continues to the redeem confirmation with the returned data.
     */
    public final class JsAlertChromeClient extends WebChromeClient {

        /**
         * The alert text must be JSON: code "0" toasts msg, code "1" builds parameters from data
         * and opens the confirmation, and any other code or unparsable text only closes the alert.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            JSONObject jsonObject = null;
            String postData = "";
            try {
                jsonObject = new JSONObject(message);
                if (jsonObject.getString("code").equals("0")) {
                    Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.getString("code").equals("1")) {
                    // Every key of every object in data becomes key=value joined with &, values
                    // not URL-encoded: [{"a":"1","b":"2"},{"c":"3"}] gives a=1&b=2&c=3.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Iterator<String> iterator = jsonArray.getJSONObject(i).keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            postData = postData + key + "=" + jsonArray.getJSONObject(i).getString(key);
                            int j = i;
                            ++j;
                            // An & follows unless this is the last key of the last object; with
                            // i=0 of two objects j is 1, which is below 2, so an & is added.
                            if (j < jsonArray.length() || iterator.hasNext()) {
                                postData = postData + "&";
                            }
                        }
                    }
                    ((Redemption) redeemOffers.get(0)).setExtraParams(postData);
                    Fragment frag = RedeemConfirmFragment.newInstance(((Redemption) redeemOffers.get(0)).getRedemptionId(), postData);
                    ((DetailPromVouchActivity) getActivity()).replaceFragment(frag, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
            // confirm() ends the page's pending alert so its script resumes, and returning true
            // stops the WebView from showing its own dialog.
            result.confirm();
            return true;
        }
    }
}

/*
 * Shows a feedback form for one redemption and posts the user's rating and notes to the server.
 * onCreate reads the vouchers stored locally under the redemption id into redemptions.
 * onCreateView, which must run after it, shows the first voucher's description and image and wires
 * up the rating bar and the submit button. The rating bar listener keeps the latest rating in a
 * field that getParams reads, along with the typed notes, when the request body is built. The
 * server's answer picks a bottom-anchored success or failure dialog, and the success button, like
 * the failure dialog's back button, finishes the host activity.
 */
package app.offer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.ThirdActivity;

import app.coupon.Session;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import id.co.fwd.max.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemFeedbackFragment extends Fragment {
    /**
     * Read from this fragment's own arguments in onCreate.
     */
    String redemptionId;
    TextView descriptionView;
    ImageView offerImage;
    ImageView wishlistIcon;
    EditText notesInput;
    TextView pointView;
    TextView boothView;
    Button submitButton;
    RatingBar ratingBar;
    LinearLayout imageContainer;
    /**
     * Filled in onCreate. Only index 0 is used, by the description, the image load and the
     * redemption_id parameter, so it must hold at least one voucher before onCreateView runs or
     * get(0) throws.
     */
    ArrayList redemptions;
    private UserDatabase database;
    /**
     * Set only by the rating bar listener. It holds the untouched bar's "0.0" until the user moves
     * the bar, and getParams sends it as it is.
     */
    private String rating = "0.0";

    /**
     * The redemption id travels in the arguments, so a recreated fragment reads its own again.
     */
    public static RedeemFeedbackFragment newInstance(String redemptionId) {
        RedeemFeedbackFragment fragment = new RedeemFeedbackFragment();
        Bundle args = new Bundle();
        args.putString("redemptionId", redemptionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a cancelable dialog from the failed-claim layout, full width, wrapping its content
     * and pinned to the bottom. Back to offers finishes the whole host activity, while try again
     * only dismisses the dialog so the form stays for another submit.
     */
    private void showFailedDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redeemed_offer_failed_claim);
        dialog.setCancelable(true);
        // The params start as a copy of the dialog window's own attributes, so only width, height
        // and gravity differ from the defaults.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        Button btnCheckOffers = dialog.findViewById(R.id.button_back_offers);
        Button btnTryAgain = dialog.findViewById(R.id.button_try);
        TextView textTitle = dialog.findViewById(R.id.txtTitle);
        TextView textDesc = dialog.findViewById(R.id.textDesc);
        textDesc.setTextColor(Color.WHITE);
        // The title is set in code; the description keeps the layout's text and only its colour
        // changes to white.
        textTitle.setText("Ulasan Gagal Terkirim");

        btnCheckOffers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                dialog.dismiss();
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The adjusted size and gravity are applied once the dialog is showing.
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Reuses the failed-offer layout, relabelled as a success: a new title, and an OK button with
     * white text on the corporate colour that finishes the host activity.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redeemed_offer_failed);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        Button btnCheckOffers = dialog.findViewById(R.id.button_back_offers);
        TextView textTitle = dialog.findViewById(R.id.tittle);
        TextView textDesc = dialog.findViewById(R.id.sub_title);
        textDesc.setTextColor(Color.WHITE);
        textTitle.setText("Ulasan Berhasil Terkirim");
        btnCheckOffers.setText("OK");
        btnCheckOffers.setTextColor(Color.WHITE);
        btnCheckOffers.setBackgroundResource(R.color.color_corporate);

        btnCheckOffers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle comes from newInstance; a fragment created without those arguments has none,
        // and this line throws.
        redemptionId = getArguments().getString("redemptionId");
        database = new UserDatabase(getContext());
        redemptions = new ArrayList();
        // Each matching row becomes a Voucher. Fields are read by column position, so this mapping
        // depends on the column order the query returns.
        Cursor cursor = database.queryVoucherByRedemptionId(redemptionId);
        System.out.println(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                Voucher voucher = new Voucher();
                voucher.setId(cursor.getString(0));
                voucher.setTitle(cursor.getString(1));
                voucher.setStartDate(cursor.getString(2));
                voucher.setEndDate(cursor.getString(3));
                voucher.setImageUrl(cursor.getString(4));
                voucher.setRedemptionId(cursor.getString(10));
                voucher.setDescription(cursor.getString(3));
                voucher.setUsedDate(cursor.getString(7));
                voucher.setTaskId(cursor.getString(8));
                // Status is the only column read as an int.
                voucher.setStatus(cursor.getInt(9));
                voucher.setClaimType(cursor.getString(10));
                voucher.setBoothName(cursor.getString(11));
                redemptions.add(voucher);
            } while (cursor.moveToNext());
        }

    }

    /**
     * Needs onCreate to have filled redemptions, and needs a host that is ThirdActivity, because
     * the cast used to set the action bar title fails otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_ulasan, container, false);

        descriptionView = myView.findViewById(R.id.textView_description_offer);
        pointView = myView.findViewById(R.id.textView_point_offer);
        boothView = myView.findViewById(R.id.txt_booth);

        ((ThirdActivity) getActivity()).setActionBarTitle("Feedback");

        offerImage = myView.findViewById(R.id.imageView_offer);
        notesInput = myView.findViewById(R.id.editteks_note);

        LinearLayout container_offer = (LinearLayout) myView.findViewById(R.id.container_list_offer);
        imageContainer = (LinearLayout) myView.findViewById(R.id.linearLayout_gambar_offer);
        wishlistIcon = myView.findViewById(R.id.ic_wishlist);
        submitButton = myView.findViewById(R.id.submit_);
        ratingBar = myView.findViewById(R.id.input_feedback);

        descriptionView.setText(((Voucher) redemptions.get(0)).getDescription());

        DecimalFormat format = new DecimalFormat("#,###");

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // getRating() returns the bar's float value, so three and a half stars store "3.5"
                // and four stars store "4.0".
                rating = String.valueOf(ratingBar.getRating());
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back presses and outside touches can't close this spinner, so it stays up until
                // one of the response listeners dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());

                progressDialog.setMessage("Processing ...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                // The endpoint is rating.php appended to the app_link string resource.
                String url = getResources().getString(R.string.app_link)+"rating.php";
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // It is dismissed first inside the try, so a reply that is not
                                    // valid JSON still clears the spinner, though no dialog
                                    // follows.
                                    progressDialog.dismiss();
                                    JSONObject json = new JSONObject(response);
                                    // Only the string code "0" counts as success, and any other
                                    // value shows the failure dialog. A reply without a code key
                                    // throws JSONException and ends in the catch.
                                    if (json.getString("code").equals("0")) {
                                        String desc = json.getString("desc");
                                        showSuccessDialog();
                                    } else {
                                        showFailedDialog();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // HTTP and network errors only clear the spinner and show no
                                // dialog, which leaves the form in place for another tap.
                                progressDialog.dismiss();
                                // networkResponse is absent when no HTTP reply arrived, such as
                                // after a timeout, hence the null check before reading the status
                                // and body.
                                if (error != null && error.networkResponse != null) {
                                    String errorCode = String.valueOf(error.networkResponse.statusCode);
                                    String body;
                                    try {
                                        body = new String(error.networkResponse.data, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                }
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        // Declares the form encoding that Volley uses for the map returned by
                        // getParams.
                        return "application/x-www-form-urlencoded";
                    }

                    @Override
                    protected Map getParams() {
                        Map params = new LinkedHashMap();
                        params.put("token", Session.instance.getToken());
                        params.put("appid", getString(R.string.app_id));
                        params.put("merchant_id", "10042");
                        params.put("rating", rating);
                        params.put("notes", notesInput.getText().toString());
                        params.put("redemption_id", ((Voucher) redemptions.get(0)).getRedemptionId());
                        return params;
                    }
                };
                // Each tap creates a new request queue.
                RequestQueue queue = Volley.newRequestQueue(getContext());
                request.setShouldCache(false);
                int socketTimeout = 15000;
                // A 15000 ms timeout with 0 retries means a request unanswered after 15 seconds
                // fails once and reaches the error listener; the 10000 backoff multiplier has no
                // effect without retries.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 10000.0F);
                request.setRetryPolicy(policy);
                queue.add(request);
            }
        });


        // Disk and memory caching are both off, so the offer image is fetched from its URL each
        // time the view is created.
        Glide.with(getContext()).load(((Voucher) redemptions.get(0)).getImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(offerImage);

        return myView;
    }
}

/*
 * Screen for rating the app and writing feedback. The rating bar listener keeps ratingValue
 * current, and the submit click hands it, together with the typed text, to FeedbackSender. While
 * the send runs, a ProgressDialog is shown, and each of the three callbacks closes it. A
 * successful send opens a bottom-anchored message dialog whose OK button moves on to MoreActivity.
 * The fragment casts its host to ThirdActivity to set the action bar title, so it only works
 * inside that activity.
 */
package app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.FeedbackSender;
import app.coupon.Session;

import com.fennero.dev.fwd.ThirdActivity;
import com.fennero.dev.versi3.MoreActivity;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackFragment extends Fragment {
    LinearLayout offerImageContainer;
    TextView pointView;
    TextView boothView;
    TextView descriptionView;
    ImageView offerImage;
    ImageView wishlistIcon;
    Button submitButton;
    EditText feedbackInput;
    RatingBar feedbackRatingBar;
    RatingBar ratingBar;

    /**
     * Set by the rating bar listener. It holds the untouched bar's "0.0" until the user moves the
     * bar.
     */
    private String ratingValue = "0.0";

    /**
     * Public no-argument constructor, needed because the framework recreates fragments through it.
     */
    public FeedbackFragment() {

    }

    /**
     * The bundle is empty, but attaching it means getArguments() returns a non-null Bundle rather
     * than null.
     */
    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the views, sets the host's title, wires the rating listener and the submit action, and
     * returns the inflated layout.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        descriptionView = (TextView) view.findViewById(R.id.textView_description_offer);

        pointView = (TextView) view.findViewById(R.id.textView_point_offer);
        boothView = (TextView) view.findViewById(R.id.txt_booth);
        offerImage = (ImageView) view.findViewById(R.id.imageView_offer);
        ((ThirdActivity)getActivity()).setActionBarTitle("Give Feedback");
        LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.container_list_offer);

        offerImageContainer = (LinearLayout) view.findViewById(R.id.linearLayout_gambar_offer);
        feedbackInput = (EditText) view.findViewById(R.id.edt_isi);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar_feedback);

        wishlistIcon = view.findViewById(R.id.ic_wishlist);


        // Same id as ratingBar above, so both fields refer to the one RatingBar in the layout.
        feedbackRatingBar = (RatingBar) view.findViewById(R.id.ratingBar_feedback);
        feedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Reads the bar's current rating, which equals the rating argument here.
                // String.valueOf of a float gives text such as "3.5" or "4.0", and that text is
                // what is sent as the rating.
                ratingValue = String.valueOf(ratingBar.getRating());
            }
        });

        submitButton = (Button) view.findViewById(R.id.btnfeedback);
        submitButton.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view) {
                                                // The dialog is local and captured by the callbacks,
                                                // so each click gets its own progress dialog, which
                                                // only that click's callbacks dismiss.
                                                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                                                progressDialog.setMessage(getString(R.string.proceed_feedback));
                                                progressDialog.show();

                                                getString(R.string.app_link);
                                                Map<String, String> params = new HashMap<String, String>();
                                                params.put("token", Session.instance.getToken());
                                                params.put("rating", ratingValue);
                                                params.put("feedback", feedbackInput.getText().toString());
                                                params.put("type", "feedback");
                                                params.put("appid",getContext().getString(R.string.app_id));

                                                // The rating and text are read at the moment of the
                                                // click; edits made while the request runs are not
                                                // included.
                                                FeedbackSender.sendFeedback(new FeedbackSender.FeedbackCallback() {
                                                    @Override
                                                    public void onFeedbackSent(String msg) {
                                                        // On success, the server message is shown in the
                                                        // result dialog before the progress dialog is
                                                        // closed.
                                                        showMessageDialog(msg);
                                                        progressDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onMessage(String message) {
                                                        // onMessage and onError are handled the same way:
                                                        // the text appears in a long Toast and the progress
                                                        // dialog is closed.
                                                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                                        progressDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onError(String message) {
                                                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                                        progressDialog.dismiss();
                                                    }
                                                }, ratingValue, feedbackInput.getText().toString(), getContext());
                                            }
                                        }
        );



        return view;
    }


    /**
     * Builds a custom dialog from the redeemed_offer_failed layout, with a fixed title, the server
     * message as subtitle, and an OK button in the corporate colour.
     */
    private void showMessageDialog(String msg){
        final Dialog dialog = new Dialog(getContext());

        //Set view-nya
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redeemed_offer_failed);
        dialog.setCancelable(true);
        // The window's current attributes are copied, then changed to full width, content height
        // and bottom gravity, so the dialog sits along the bottom edge of the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        final TextView titleView = (TextView) dialog.findViewById(R.id.tittle);
        final TextView subtitleView = (TextView) dialog.findViewById(R.id.sub_title);


        titleView.setText("FWD MAX");
        subtitleView.setText(msg);

        Button okButton = (Button) dialog.findViewById(R.id.button_back_offers);
        okButton.setText("OK");
        okButton.setTextColor(Color.WHITE);
        okButton.setBackgroundColor(getResources().getColor(R.color.color_corporate));
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // OK starts MoreActivity and then dismisses the dialog; the host activity is not
                // finished here.
                Intent intent = new Intent(getContext(), MoreActivity.class);
                startActivity(intent);
                dialog.dismiss();

            }
        });
        dialog.show();
        // The prepared params are applied after show(), once the dialog's window is on screen, so
        // the width, height and gravity above take effect.
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

/*
 * Sends a payment for the signed-in member to the current merchant after the user enters an amount
 * and a PIN. A tap on submit shows a blocking progress dialog, builds a form with the session
 * token, merchant and member ids, amount, PIN and app id, and adds two signatures hashed from the
 * day's date, the member id and stored keys. The form is posted to the redeem endpoint, and the
 * JSON reply decides the result. On a code of "0" it sets HomeFragment's static flag, clears
 * stored update stamps for three sections and shows RedeemedOfferDialog, and otherwise it shows
 * the server's desc text.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.FormPostRequest;
import app.coupon.HashUtils;
import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.RedeemedOfferDialog;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends Fragment {
    EditText amountInput, pinInput;
    Button submitButton;
    LoginPrefs pinStore;
    public static PaymentFragment newInstance(){return new PaymentFragment();
    }

    public PaymentFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * The host activity must be a SecondaryActivity, since the cast fails for any other host.
     */
    @Override
    public void onResume() {
        ((SecondaryActivity)getActivity()).setActionBarTitle("Payment");
        ((SecondaryActivity)getActivity()).setRefreshButtonHidden(false);
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinStore = new LoginPrefs(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_payment, container, false);

        amountInput = view.findViewById(R.id.editText_nominal);
        pinInput = view.findViewById(R.id.editText_pin);

        submitButton=view.findViewById(R.id.button_submit_payments);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is turned off so the user cannot close the dialog and submit a second
                // payment while one is in flight.
                final ProgressDialog progress = new ProgressDialog(getContext());
                progress.setMessage("Payment transactions are in progress ...");
                progress.show();
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                String amount = amountInput.getText().toString();
                String pin = pinInput.getText().toString();

                // There is no check of the amount or PIN before sending, so both go to the server
                // exactly as typed, even when empty.
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("token",  Session.instance.getToken());
                postData.put("merchant_id", Session.profile.getMerchantId());
                postData.put("member_id", Session.profile.getMemberId());
                postData.put("iPayment",amountInput.getText().toString());
                postData.put("iPIN",pinInput.getText().toString());
                postData.put("token", Session.instance.getToken());
                postData.put("redemption_id",  "1");
                postData.put("", "3.80");
                postData.put("appid",  getContext().getString(R.string.app_id));
                Date now = new Date();
                // The "ddMMyy" pattern always yields six characters, and the substrings below take
                // positions 0-1 as the day, 2-3 as the month and 4-5 as the two-digit year.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
                String formattedDate = dateFormat.format(now);
                String day = formattedDate.substring(0, 2);
                String month = formattedDate.substring(2, 4);
                String year = formattedDate.substring(4, 6);

                // The literal "1" in both signatures is the same value sent as redemption_id, and
                // the token and member id are the same ones sent in the form, so the server can
                // rebuild both hashes from the fields it receives.
                postData.put("sign2", HashUtils.sha256(  day + Session.profile.getMemberId() + "1" + month + getContext().getString(R.string.FWD_KEY_sha256) + year + Session.instance.getToken()));
                // The md5 signature uses the whole six-character date string, whereas sign2 puts
                // its day, month and year parts at separate places in the input.
                postData.put("sign", HashUtils.md5(Session.profile.getMemberId() + "1"  + getString(R.string.FWD_KEY) + formattedDate));
                String url = getContext().getResources().getString(R.string.app_link)+"redeem.php";

                // The anonymous subclass supplies the reply handlers: onError for a failed request
                // and onResponse for the server's text.
                FormPostRequest httpService = new FormPostRequest(url , postData, getContext()) {  @Override
                    public void onError(String response) {
                        progress.dismiss();
                        Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public String onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            progress.dismiss();
                            String code = jsonObject.getString("code");
                            // Only the string "0" is treated as a successful payment, and any
                            // other code shows the desc field as a toast.
                            if (code.equals("0")) {
                                progress.dismiss();
                                String msg = jsonObject.getString("desc");
                                // The VOUCHERS, HISTORYTRANS and CARD section names are passed
                                // with the merchant id to PrefsHelper.removeUpdateStamps, so the
                                // stamps kept for those sections are removed after a payment.
                                String prefSections[] ={PrefsHelper.PrefSection.VOUCHERS.toString(), PrefsHelper.PrefSection.HISTORYTRANS.toString(), PrefsHelper.PrefSection.CARD.toString()};
                                HomeFragment.showOfferOnResume = true;
                                PrefsHelper.removeUpdateStamps(getContext(),Session.profile.getMerchantId(), prefSections);
                                progress.dismiss();
                                // The dialog is shown through the activity's fragment manager, so
                                // the fragment must still be attached when the reply arrives.
                                RedeemedOfferDialog.newInstance().show(getActivity().getSupportFragmentManager(), "");

                            } else {
                                progress.dismiss();
                                String msg = jsonObject.getString("desc");
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progress.dismiss();
                            Toast.makeText(getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
                        }

                        return null;
                    }
                };
            }
        });
        return view;
    }

}

/*
 * Screen for changing the member's PIN, plus a link that posts to the reset_pin_sms endpoint. Both
 * actions post a form through FormPostRequest carrying the member id and token from Session, the
 * app id and a fixed app version. Each keeps a non-cancelable ProgressDialog up until its response
 * or error arrives. The change action checks length and confirmation locally before building any
 * request. The host must be SecondaryActivity, which receives the title and refresh-button state
 * each time the fragment resumes.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.FormPostRequest;
import app.coupon.Session;

import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinChangeFragment extends Fragment  {

    Button submitButton;
    TextView resetPinView;
    EditText oldPinInput;
    EditText newPinInput;
    EditText retypePinInput;


    /**
     * Public no-argument constructor required for framework recreation.
     */
    public PinChangeFragment() {

    }

    /**
     * No arguments bundle is set, so getArguments() stays null; the screen takes its data from
     * Session and the inputs.
     */
    public static PinChangeFragment newInstance() {
        PinChangeFragment fragment = new PinChangeFragment();
       return fragment;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        oldPinInput = view.findViewById(R.id.editText_oldpin);
        newPinInput = view.findViewById(R.id.editText_pin);
        retypePinInput = view.findViewById(R.id.editText_retypepin);
        resetPinView = view.findViewById(R.id.reset_pin);
        submitButton = view.findViewById(R.id.button_submit_payments);

        // The underline flag is ORed into the existing paint flags so any flags already set are
        // kept.
        resetPinView.setPaintFlags(resetPinView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        resetPinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // With setCancelable(false) and setCanceledOnTouchOutside(false), the user cannot
                // close the dialog, so only the request callbacks dismiss it.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Please wait ...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                Map<String, String> postParam= new HashMap<String, String>();
                postParam.put("MemberID", Session.profile.getMemberId());
                postParam.put("token", Session.instance.getToken());
                postParam.put("appid", getString(R.string.app_id));
                // The same literal app version is sent by the change request below and as
                // appVersion in VerifyFragment.
                postParam.put("app_ver", "3.80");

                String url = getString(R.string.app_link) + "fwd/excelso/reset_pin_sms.php";

                FormPostRequest request = new FormPostRequest(url, postParam, getContext()) {
                    @Override
                    public void onError(String message) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public String onResponse(String response) {
                        // The progress dialog closes first. If the body is not JSON or lacks msg,
                        // the JSONException is swallowed, and the dialog closing is the only
                        // visible result.
                        progressDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            Toast.makeText(getContext(), json.getString("msg"), Toast.LENGTH_LONG).show();


                        } catch (JSONException e) {

                        }
                        return null;
                    }
                };
            }
        });



        submitButton.setOnClickListener(new View.OnClickListener() {
            // Flag kept on the listener object, not in the fragment, and reset to false at the
            // start of every click.
            Boolean hasErrorValidation;
            @Override
            public void onClick(View view) {

                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Please wait ...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                hasErrorValidation = false;
                String errorFeedback = "";

                // The length check returns on its own, so a wrong-length PIN gets only this
                // message even if the confirmation also differs. For example, "12345" has length 5
                // and stops here.
                if(newPinInput.getText().length() != 6) {
                    Toast.makeText(getContext(), "Jumlah PIN harus 6 angka", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    return;
                }

                // Compares the new PIN with its retyped copy as strings. A mismatch appends the
                // resource text to errorFeedback, which is shown once all checks have run.
                if (!(newPinInput.getText().toString().equals(retypePinInput.getText().toString()))) {
                    errorFeedback += getString(R.string.warning_confirm_pass_mismatch);
                    hasErrorValidation = true;
                }

                if(hasErrorValidation) {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), errorFeedback, Toast.LENGTH_LONG).show();
                    return;
                }

                Map<String, String> postParam= new HashMap<String, String>();
                postParam.put("MemberID", Session.profile.getMemberId());
                // The old PIN is not checked locally; only the server's response says whether it
                // was accepted.
                postParam.put("OldPin", oldPinInput.getText().toString());
                postParam.put("NewPin", newPinInput.getText().toString());
                postParam.put("token", Session.instance.getToken());
                postParam.put("appid", getString(R.string.app_id));
                postParam.put("app_ver", "3.80");

                String url = getString(R.string.app_link) + "fwd/excelso/reset_pin.php";

                FormPostRequest request = new FormPostRequest(url, postParam, getContext()) {
                    @Override
                    public void onError(String message) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public String onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            String message = "";
                            Intent intent = new Intent(getContext(), SecondaryActivity.class);

                            // The code is compared as a string. "0" shows a fixed success text,
                            // and any other code shows the server's msg. The screen stays open in
                            // both cases.
                            if(json.getString("code").equals("0")){
                                message = "Pin successfully change";
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

                            }else {
                                message = json.getString("msg");
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {

                        }
                        return null;
                    }
                };
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();


    }

    /**
     * The casts throw ClassCastException unless the host is SecondaryActivity. On every resume
     * they set the title and call setRefreshButtonHidden(false).
     */
    @Override
    public void onResume() {
        ((SecondaryActivity)getActivity()).setActionBarTitle("Manage PIN");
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

    }

}

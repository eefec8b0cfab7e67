/*
 * Lets the user choose a six-character PIN, enter it twice and send it to the server. A tap on
 * submit shows a blocking progress dialog, then checks the length and that both fields match; each
 * failed check closes the dialog and shows a toast. When both checks pass, a form POST with the
 * member id, new PIN, session token and app id goes to the set_pin endpoint, and its JSON reply
 * decides the outcome. On a code of "0" the PIN status is saved in LoginPrefs, a static flag on
 * HomeFragment is set and the host activity is finished.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.FormPostRequest;
import app.coupon.LoginPrefs;
import app.coupon.Session;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePinFragment extends Fragment {
    EditText pinField, repinField;
    Button submitButton;
    /**
     * Created in onCreate and used later by the server reply handler to record that a PIN now
     * exists.
     */
    LoginPrefs pinStore;

    public static CreatePinFragment newInstance(){return new CreatePinFragment();
    }

    public CreatePinFragment() {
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
        ((SecondaryActivity)getActivity()).setActionBarTitle("Create PIN");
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
        View view = inflater.inflate(R.layout.fragment_create_pin, container, false);
        pinField = view.findViewById(R.id.editText_pin);
        repinField = view.findViewById(R.id.editText_repin);

        submitButton=view.findViewById(R.id.button_submit_payments);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling is turned off so the user cannot dismiss the dialog and tap submit
                // again while a check or request is running.
                final ProgressDialog progress = new ProgressDialog(getContext());
                progress.setMessage("Please wait ...");
                progress.show();
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                // The length is counted in characters, so "12345" (5) is rejected here, while
                // "123456" moves on to the match check.
                if (pinField.getText().length()!=6){
                    progress.dismiss();
                    Toast.makeText(getContext(), "Jumlah PIN harus 6 angka" , Toast.LENGTH_LONG).show();
                }else{
                    // For example, "123456" with a repeat of "123455" falls through to the
                    // mismatch toast in the else branch.
                    if (repinField.getText().toString().equals(pinField.getText().toString())) {
                        if ((pinField.getText().length() == 6 && repinField.getText().toString().equals(pinField.getText().toString()))) {
                            String pin = pinField.getText().toString();
                            // The form fields are taken from the shared Session state, so
                            // Session.profile and Session.instance must be set before this screen
                            // is used.
                            Map<String, String> postData = new HashMap<String, String>();
                            postData.put("MemberID",  Session.profile.getMemberId());
                            postData.put("NewPIN", pin);
                            postData.put("token", Session.instance.getToken());
                            postData.put("appid",  getString(R.string.app_id));
                            postData.put("", "3.80");
                            String url = getString(R.string.app_link) + "fwd/excelso/set_pin.php";
                            // The anonymous subclass supplies the handlers for the reply: onError
                            // for a failed request and onResponse for the server's text.
                            FormPostRequest httpService = new FormPostRequest(url, postData, getContext()) {
                                @Override
                                public void onError(String response) {
                                    progress.dismiss();
                                   Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public String onResponse(String response) {
                                    try {
                                        // The dialog is closed before parsing, so it is gone even
                                        // when the reply is not valid JSON and the catch below is
                                        // reached.
                                        progress.dismiss();
                                        JSONObject jsonObject = new JSONObject(response);
                                        Intent intent = new Intent(getContext(), SecondaryActivity.class);
                                        String code = jsonObject.getString("code");
                                        // Only the string "0" counts as success, and any other
                                        // code shows the server's msg field instead.
                                        if (code.equals("0")) {
                                            pinStore.setStatusPin("1");
                                            // The static flag is set before finishing so
                                            // HomeFragment can see it when it comes back to the
                                            // front.
                                            HomeFragment.showOfferOnResume = true;
                                            Toast.makeText(getContext(), "Success, PIN created", Toast.LENGTH_LONG).show();
                                            getActivity().finish();
                                        } else {
                                            Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                    }
                                    return null;
                                }
                            };
                        }
                    }else{
                        progress.dismiss();
                        Toast.makeText(getContext(), "Pin tidak cocok", Toast.LENGTH_LONG).show();
                    }
                }
            }});
        return view;
    }

}

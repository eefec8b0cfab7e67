/*
 * Runs email sign-up. validateForm checks the three fields and collects warnings, then hashes the
 * password and calls signUp, which posts the email, hashed password and device details with a
 * SHA-256 signature to fb_signup.php. A success reply opens VerifyFragment with the email, hashed
 * password, verify message and token. onCreateView must run before any submit, since it fills the
 * device and version fields that signUp sends. The progress dialog opened in validateForm is
 * closed on every response path.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.FormPostRequest;
import app.coupon.HashUtils;
import app.coupon.PrefsHelper;

import com.fennero.dev.fwd.MainActivity;

import id.co.fwd.max.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment2 extends Fragment implements View.OnClickListener {

    EditText emailInput, passwordInput, confirmPasswordInput;
    Button signUpButton;
    String  appVersion, email, hashedPassword, token, deviceImei, deviceModel, deviceBrand, verifyMessage, pushId;

    ProgressDialog progressDialog;
    SignInFragment signInFragment;
    com.facebook.CallbackManager callbackManager;


    /**
     * All warnings are joined into one toast. When an earlier field already failed, an empty
     * password or confirm field gets a combined wording after a space. Example: empty email,
     * password "abc", confirm "abd" gives the empty-email text followed directly by the length
     * warning; the mismatch is not reported because an error already exists.
     */
    private void validateForm() {
        String error = "";
        Boolean hasError = false;

        if ("".equals(emailInput.getText().toString())) {
            error += getString(R.string.warning_email_empty);
            hasError = true;
        }

        if ("".equals(passwordInput.getText().toString())) {
            if (hasError) {
                error += " " + getString(R.string.warning_email_pass_empty);
            } else {
                error += getString(R.string.warning_pass_empty);
                hasError = true;
            }
        }

        if ("".equals(confirmPasswordInput.getText().toString())) {
            if (hasError) {
                error += " " + getString(R.string.warning_confirm_email_pass_empty);
            } else {
                error += getString(R.string.warning_confirm_pass_empty);
                hasError = true;
            }
        }

        // Appended with no separator whenever the password is under six characters, including when
        // it is empty.
        if (passwordInput.getText().length() < 6) {
            error += getString(R.string.warning_length_pass);
            hasError = true;
        }

        // A mismatch is reported only when nothing else failed.
        if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            if (!hasError) {
                error += getString(R.string.warning_confirm_pass_mismatch);
                hasError = true;
            }
        }

        if (hasError) {
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        } else {
            email = emailInput.getText().toString();
            // Only the HashUtils.md5 result is kept; signUp and VerifyFragment receive this value,
            // not the typed text.
            hashedPassword = HashUtils.md5(passwordInput.getText().toString());
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_up_account), true);
            signUp("EM");
        }
    }

    /**
     * "EM" is the only loginType passed in this class; it also adds the username and password
     * fields.
     */
    private void signUp(final String loginType) {
        String appLink = getString(R.string.app_link);
        String url = appLink + "fb_signup.php";


        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", getString(R.string.app_id));
        params.put("app_ver", appVersion);
        params.put("app_name", getString(R.string.app_name));
        params.put("device_imei", deviceImei);
        params.put("device_brand", deviceBrand);
        params.put("device_model", deviceModel);
        params.put("pushid", pushId);
        params.put("email", email);
        params.put("login_type", loginType);

        // The date is formatted as ddMMyy and cut into day (0..2), month (2..4) and year (4..6).
        // The signature input joins day, email, month, the key resource, year and app version in
        // that order, so the value changes from day to day.
        String timeStamp = new SimpleDateFormat("ddMMyy").format(new Date());
        String dd = timeStamp.substring(0, 2);
        String yy = timeStamp.substring(4, 6);
        String mm = timeStamp.substring(2, 4);

        String sign2String = dd + email + mm + getString(R.string.FWD_KEY_sha256) + yy + appVersion;

        String sign2 = HashUtils.sha256(sign2String);
        params.put("sign2", sign2);

        if (loginType.equalsIgnoreCase("EM")) {
            params.put("username", email);
            params.put("password", hashedPassword);
        }
        new FormPostRequest(url, params, getContext()) {

            @Override
            public String onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // Dismissed before the code is checked, so the dialog closes on success and
                    // failure alike.
                    progressDialog.dismiss();

                    // Success must carry token and verify_msg; if either is missing, a
                    // JSONException sends control to the generic error below.
                    if (result.getString("code").equalsIgnoreCase("0")) {
                        token = result.getString("token");
                        verifyMessage = result.getString("verify_msg");

                        VerifyFragment instance = VerifyFragment.newInstance(email, hashedPassword, verifyMessage, token);
                        ((MainActivity) getActivity()).showFragment(instance, true);
                    } else {
                        Toast.makeText(getContext(), result.getString("desc"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
                }
                return null;
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                // The error text from the request is shown as it is.
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }
        };
    }

    public static SignUpFragment2 newInstance() {
        SignUpFragment2 fragment = new SignUpFragment2();
        return fragment;
    }

    public SignUpFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = com.facebook.CallbackManager.Factory.create();
        signInFragment = new SignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        emailInput = (EditText) view.findViewById(R.id.editText_email);
        passwordInput = (EditText) view.findViewById(R.id.editText_password);
        // On any focus change, gained or lost, a password of exactly five characters gets an
        // inline error; other lengths set nothing.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (passwordInput.getText().length() == 5){
                    passwordInput.setError("Message error");
                }
            }
        });
        confirmPasswordInput = (EditText) view.findViewById(R.id.editText_confpassword);
        signUpButton = (Button) view.findViewById(R.id.button_signup);

        signUpButton.setOnClickListener(this);

        TelephonyManager telephonyManager = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE));
        // The IMEI is sent as an empty string. Brand and model come from Build, and the push id
        // comes from PrefsHelper.
        deviceImei = "";

        deviceBrand = Build.BRAND;
        deviceModel = Build.MODEL;
        pushId = PrefsHelper.getPushId(getContext());
        appVersion = "3.80";

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the sign-up button is routed to validateForm; other ids do nothing.
        switch (view.getId()) {
            case R.id.button_signup:
                validateForm();
                break;
            default:
                break;
        }
    }
}

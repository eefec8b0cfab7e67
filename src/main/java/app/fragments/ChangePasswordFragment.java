/*
 * Collects an OTP and a new password typed twice for the account email given to newInstance,
 * checks the fields locally, and posts them as a form to the changepassword_v2.php endpoint.
 * onCreateView wires the views and captures the device identifiers that submitPasswordChange later
 * sends. validateForm runs when the change button is tapped and opens the progress dialog and
 * calls submitPasswordChange only when every check passed. The response callback dismisses that
 * dialog, shows the server's desc text, and on code "0" returns to the sign-in screen, which the
 * back image also does.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.FormPostRequest;
import app.coupon.HashUtils;

import com.fennero.dev.fwd.MainActivity;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

  EditText otpInput;
  EditText passwordInput;
  EditText confirmPasswordInput;

  Button changeButton;
  ProgressDialog progressDialog;

  String imei;
  String brand;
  String model;
  String appVersion;

  String encryptedPassword;

  ImageView backImage;

  private String email;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The email arrives under the key "param1" that newInstance writes; when the fragment has no
    // arguments it stays null.
    if (getArguments() != null) {
      email = getArguments().getString("param1");
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_change_pass, container, false);
    otpInput = v.findViewById(R.id.editText_OTP);
    passwordInput = v.findViewById(R.id.editText_password);
    confirmPasswordInput = v.findViewById(R.id.editText_confpassword);
    backImage = v.findViewById(R.id.img_back);
    backImage.setOnClickListener(this);
    changeButton = v.findViewById(R.id.button_change);
    changeButton.setOnClickListener(this);
    // getDeviceId can throw, for example without phone-state permission, so any exception is
    // caught and an empty string is stored so device_imei still gets a value.
    TelephonyManager telephonyManager =
        (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    try {
      imei = telephonyManager.getDeviceId();
    } catch (Exception ex) {
      imei = "";
    }
    brand = Build.BRAND;
    model = Build.MODEL;
    appVersion = "3.80";
    return v;
  }

  public static ChangePasswordFragment newInstance(String email) {
    ChangePasswordFragment fragment = new ChangePasswordFragment();
    Bundle args = new Bundle();
    args.putString("param1", email);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_change:
        validateForm();
        break;

      case R.id.img_back:
        SignInFragment fragment = SignInFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(fragment, false);
        break;

      default:
        break;
    }
  }

  private void validateForm() {
    // errorReason accumulates every warning and hasError records whether an earlier check failed,
    // which later checks use to pick their wording.
    Boolean hasError = false;
    String errorReason = "";

    if ("".equals(otpInput.getText().toString())) {
      errorReason += getString(R.string.warning_OTP_empty);
      hasError = true;
    }

    if ("".equals(passwordInput.getText().toString())) {
      // When an earlier field was already empty, a different combined warning is appended after a
      // space; for example, empty OTP and empty password give warning_OTP_empty + " " +
      // warning_email_pass_empty.
      if (hasError) {
        errorReason += (" " + getString(R.string.warning_email_pass_empty));
      } else {
        errorReason += getString(R.string.warning_pass_empty);
        hasError = true;
      }
    }

    if ("".equals(confirmPasswordInput.getText().toString())) {
      if (hasError) {
        errorReason += (" " + getString(R.string.warning_confirm_email_pass_empty));
      } else {
        errorReason += getString(R.string.warning_confirm_pass_empty);
        hasError = true;
      }
    }

    // This check runs even when the password is empty, so an empty password appends both an empty
    // warning and this length warning.
    if (passwordInput.getText().length() < 6) {
      errorReason += getString(R.string.warning_length_pass);
      hasError = true;
    }

    if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
      // The mismatch warning is added only when nothing else failed; "abcdef" against "abcdeg"
      // with the OTP filled shows only this message.
      if (!hasError) {
        errorReason += getString(R.string.warning_confirm_pass_mismatch);
        hasError = true;
      }
    }

    if (hasError) {
      Toast.makeText(getContext(), errorReason, Toast.LENGTH_LONG).show();
    } else {
      String text = getString(R.string.change_password);
      // The dialog is stored in the field because the request callbacks dismiss it, so
      // submitPasswordChange must only run after this assignment.
      progressDialog = ProgressDialog.show(getContext(), "", text, true);
      submitPasswordChange();
    }
  }

  private void submitPasswordChange() {
    String url = getString(R.string.app_link) + "changepassword_v2.php";
    Map<String, String> params = new HashMap<String, String>();
    params.put("appid", getString(R.string.app_id));
    params.put("app_ver", "3.80");
    params.put("appver", "3.80");
    params.put("app_type", "AND");
    params.put("app_name", getString(R.string.app_name));
    params.put("device_imei", imei);
    params.put("device_brand", brand);
    params.put("device_model", model);
    params.put("email", email);
    // The password is sent untrimmed and passed through HashUtils.md5, while the OTP is trimmed;
    // the hash is also kept in encryptedPassword.
    encryptedPassword = HashUtils.md5(passwordInput.getText().toString());
    params.put("otp", otpInput.getText().toString().trim());
    params.put("newpass", encryptedPassword);

    // The request object is not stored anywhere; only its overridden callbacks matter to this
    // fragment.
    new FormPostRequest(url, params, getContext()) {
      @Override
      public String onResponse(String response) {
        try {
          JSONObject json = new JSONObject(response);
          progressDialog.dismiss();
          Toast.makeText(
                  ChangePasswordFragment.this.getContext(), json.getString("desc"), Toast.LENGTH_LONG)
              .show();
          // Only code "0" counts as success; any other code leaves the user on the form with the
          // server's desc text shown.
          if (json.getString("code").equalsIgnoreCase("0")) {
            SignInFragment fragment = SignInFragment.newInstance();
            ((MainActivity) ChangePasswordFragment.this.getActivity()).showFragment(fragment, true);
          }
        } catch (JSONException e) {
          // A response that is not JSON, or lacks desc or code, lands here, and the dialog is
          // dismissed on this path too.
          progressDialog.dismiss();
          Toast.makeText(
                  ChangePasswordFragment.this.getContext(), "Error:" + e.toString(), Toast.LENGTH_LONG)
              .show();
        }
        return null;
      }

      @Override
      public void onError(String message) {
        progressDialog.dismiss();
        Toast.makeText(ChangePasswordFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
      }
    };
  }
}

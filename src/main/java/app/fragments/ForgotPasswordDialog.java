/*
 * Asks for an email, sends a password-reset request for it, and on success moves to the
 * change-password screen for that email. Submit disables itself before resetPassword posts the
 * form. Every failure path and onResume enable it again, so while the dialog is open only one
 * request runs at a time.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.coupon.FormPostRequest;

import com.fennero.dev.fwd.MainActivity;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordDialog extends DialogFragment {

    EditText emailInput;
    Button cancelButton;
    Button submitButton;
    SignInFragment signInFragment;

    /**
     * Posts the email and app identifiers as form fields to forgotpassword_v2.php under the
     * configured base link. Creating the FormPostRequest is the only call here; its two overrides
     * handle the reply.
     */
    private void resetPassword() {

        Map<String, String> params = new HashMap<>();
        params.put("email", emailInput.getText().toString());
        params.put("appid", getString(R.string.app_id));
        params.put("app_ver", "3.80");
        params.put("appver", "3.80");
        params.put("app_type", "AND");

        String appLink = getString(R.string.app_link);
        String url = appLink + "forgotpassword_v2.php";

        new FormPostRequest(url, params, getContext()) {

            @Override
            public String onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // code is compared as a string. "0" means success, "99" carries a server
                    // message to show, and any other value gets the generic error text.
                    if (json.get("code").equals("0")) {
                        Toast.makeText(getContext(), "" + json.getString("desc"), Toast.LENGTH_LONG).show();
                        // The same email is handed to ChangePasswordFragment; the host must be a
                        // MainActivity for this cast.
                        ChangePasswordFragment instance = ChangePasswordFragment.newInstance(emailInput.getText().toString());
                        ((MainActivity) getActivity()).showFragment(instance, true);
                    } else if (json.get("code").equals("99")) {
                        submitButton.setEnabled(true);
                        Toast.makeText(getContext(), "" + json.getString("desc"), Toast.LENGTH_LONG).show();
                    } else {
                        submitButton.setEnabled(true);
                        Toast.makeText(getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();

                    }

                    // Reached for every parsed code, so the dialog closes on success and on
                    // server-side failure. Only a JSON parse error leaves it open, with Submit
                    // enabled again.
                    dismiss();

                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                }
                return null;
            }

            @Override
            public void onError(String error) {
                submitButton.setEnabled(true);
                Toast.makeText(getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
            }
        };
    }

    public static ForgotPasswordDialog newInstance() {
        ForgotPasswordDialog fragment = new ForgotPasswordDialog();

        return fragment;
    }

    public ForgotPasswordDialog() {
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
    public void onResume() {
        // Re-enabled on every resume, so the button is never left disabled when the dialog comes
        // back.
        submitButton.setEnabled(true);
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        signInFragment = new SignInFragment();
        View dialogView = inflater.inflate(R.layout.forgot_password_layout_new, null);
        emailInput = (EditText) dialogView.findViewById(R.id.txtForgotEmail);
        cancelButton = (Button) dialogView.findViewById(R.id.button_cancel);
        submitButton = (Button) dialogView.findViewById(R.id.button_submit);
        // The inflated layout goes into a plain AlertDialog, and that dialog is what this
        // DialogFragment shows.
        final Dialog forgetPasswordDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetPasswordDialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty email does nothing; any other text is sent without a format check.
                if (!emailInput.getText().toString().equals("")){
                    submitButton.setEnabled(false);
                    resetPassword();
                }
            }
        });
        submitButton = (Button) dialogView.findViewById(R.id.button_submit);
        return forgetPasswordDialog;
    }
}

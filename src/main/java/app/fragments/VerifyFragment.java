/*
 * Second step of a login made with an email and password: the user types a four-character OTP,
 * which the server checks. On success, the login is validated again to obtain a user id and token.
 * The login details and the first-step message arrive through newInstance into static fields. A
 * confirmed validation stores the session in Session and PrefsHelper. It then loads the merchant's
 * card list, which decides whether MainActivity shows an add-card web page or the home screen. A
 * resend link asks for a new OTP and stays disabled for sixty seconds while ResendTimer counts
 * down.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.coupon.FormPostRequest;
import app.coupon.HashUtils;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.WebViewFragment;

import id.co.fwd.max.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so the values set by newInstance are shared by every instance of this class and are
     * not part of any arguments bundle.
     */
    static String messageText;

    static String email;
    static String password;
    /**
     * Starts as the token passed to newInstance and is replaced by the token returned from
     * validation; loadCardList sends whichever is current.
     */
    static String token;

    /**
     * Counts down the wait before another resend. timerRunning is true from a successful resend
     * until onFinish, which blocks a second start while the countdown runs.
     */
    private CountDownTimer resendTimer;
    private boolean timerRunning = false;

    public VerifyFragment() {
        super();
    }

    Button nextButton;
    ImageView cancelButton;
    TextView messageView;
    TextView resendView;
    TextView timerView;

    /**
     * 60000 ms in total with a 1000 ms tick, so the timer label changes once per second.
     */
    private final long timeoutMillis = 60000;
    private final long tickMillis = 1000;
    EditText otpInput;

    int verifyStatus;
    String userId;
    String deviceImei;
    String deviceBrand;
    String deviceModel;
    String pushId;
    String appVersion;
    String otpCode;
    /**
     * Set from validateUser's response and read by showVerifyMessage to choose between a Toast and
     * loading the card list.
     */
    boolean isVerified;

    /**
     * Returns a fragment without arguments. The four values go into static fields, so a later call
     * overwrites them for any existing instance too.
     */
    public static VerifyFragment newInstance(String emailText, String passwordText, String message, String tokenText)
    {
        VerifyFragment fragment = new VerifyFragment();
        email = emailText;
        password = passwordText;
        messageText = message;
        token = tokenText;

        return fragment;
    }
    /**
     * Binds the views, routes all three clicks to onClick, creates the resend timer, shows the
     * message from the first step and collects the device values that validateUser sends.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_email_verify_1, container, false);
        messageView = view.findViewById(R.id.textView_please_verify_label);
        nextButton = view.findViewById(R.id.btn_next_verify);
        cancelButton = view.findViewById(R.id.btn_cancel_verify);
        resendView = view.findViewById(R.id.resend_email);
        timerView = view.findViewById(R.id.timer);

        // The timer is created here but only started after a successful resend response.
        resendTimer = new ResendTimer(timeoutMillis, tickMillis);

        // Appends the timeout in seconds to the layout's own timer text: 60000 / 1000 gives "60".
        this.timerView.setText(this.timerView.getText() + String.valueOf(timeoutMillis / 1000));
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        resendView.setOnClickListener(this);

        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        messageView.setText(messageText);
        // The IMEI sent to the server is an empty string; only brand and model come from Build.
        deviceImei = "";
        deviceBrand = Build.BRAND;
        deviceModel = Build.MODEL;
        pushId = PrefsHelper.getPushId(getContext());
        // The same value is sent as app_ver and is the last part of the sign2 input in
        // validateUser.
        appVersion = "3.80";
        otpInput = view.findViewById(R.id.otp1);
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Pops the top entry of the activity's fragment back stack; with an empty back stack,
     * popBackStack does nothing.
     */
    private void goBack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View v)
    {
        // One listener serves all three clickable views, and the view id picks the action.
        switch (v.getId())
        {
            case R.id.resend_email:
                resendOtp();
                break;
            case R.id.btn_next_verify:
                otpCode = otpInput.getText().toString();
                // Only an input of exactly four characters is sent. Any other length does nothing
                // and shows no message, although otpCode is stored either way.
                if(otpInput.getText().length() == 4){
                    verifyOtp();
                }


                break;
            case R.id.btn_cancel_verify:
                goBack();
                break;

        }
    }

    /**
     * Shows the message while the user is not verified,
     * otherwise loads the card list
     */
    private void showVerifyMessage(String msg) {
        if(!isVerified) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();

        }
        else {

            // When verified, msg is ignored and the card list loads; the verify_flag 1 branch
            // passes an empty string here.
            loadCardList();
        }
    }



    /**
     * Asks the server for the member's cards under this app's merchant id, using the current
     * token, and opens the matching first screen.
     */
    private void loadCardList() {

        Map<String, String> postParam= new HashMap<String, String>();
        // The app id is sent both as merchantid and as appid.
        postParam.put("merchantid", getString(R.string.app_id));
        postParam.put("token", token);
        postParam.put("appid", getString(R.string.app_id));

        String url = getString(R.string.app_link) + "cardlistpermerchant.php";

        FormPostRequest request = new FormPostRequest(url, postParam, getContext()) {
            @Override
            public void onError(String s) {}

            @Override
            public String onResponse(String response) {
                if (!isAdded()) return null; // the member left this screen meanwhile
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    Fragment frag;
                    MainActivity act;

                    // An empty cards array opens the merchant's addcard_url in a WebViewFragment,
                    // and one or more cards open HomeFragment. A missing cards, merchant or
                    // addcard_url field ends in the catch block, and no screen is shown.
                    JSONArray cards = json.getJSONArray("cards");
                    if(cards == null || cards.length() <= 0) {
                        JSONObject merchant = json.getJSONObject("merchant");
                        String addCardUrl = merchant.getString("addcard_url").toString();
                        frag = WebViewFragment.newInstance(addCardUrl, getString(R.string.app_id), "1");
                        act = (MainActivity)getActivity();
                    }
                    else {
                        frag = HomeFragment.newInstance(getString(R.string.app_id));
                        act = (MainActivity)getActivity();
                    }
                    // Both branches need MainActivity as host; otherwise the cast throws
                    // ClassCastException.
                    act.showFragment(frag, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Send otp code provided to the server for verification
     */
    private void verifyOtp() {

        // The current token and the typed code are sent. Transport failures reach the empty
        // onError, so they show nothing.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("appid", getString(R.string.app_id));
        params.put("otp", otpCode);

        String url = getString(R.string.app_link) + "check_otp.php";

        FormPostRequest request = new FormPostRequest(url, params, getContext()) {
            @Override
            public void onError(String s) {}

            @Override
            public String onResponse(String response) {
                if (!isAdded()) return null; // the member left this screen meanwhile
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    String code = json.getString("code");
                    // The code is compared as a string, ignoring case. "0" moves on to
                    // validateUser, and any other value shows the server's desc text.
                    if(code.equalsIgnoreCase("0")) {
                        // verify OTP successfully
                        validateUser();
                    } else {
                        // otp submitted wrong
                        Toast.makeText(getContext(), json.getString("desc"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Send resend otp code request to the server
     */
    private void resendOtp() {

        // Only token and app id are sent; the response code and desc decide what the user sees.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("appid", getString(R.string.app_id));

        String url = getString(R.string.app_link) + "resend_otp.php";

        FormPostRequest request = new FormPostRequest(url, params, getContext()) {
            @Override
            public void onError(String s) {}

            @Override
            public String onResponse(String response) {
                if (!isAdded()) return null; // the member left this screen meanwhile
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    Toast toast;
                    String code = json.getString("code");
                    if(code.equalsIgnoreCase("0")) {
                        // The countdown starts and the link is disabled only on code "0" with no
                        // countdown running. Every code, whether "0", "2" or any other, ends in a
                        // Toast of the server's desc.
                        if(timerRunning==false)
                        {
                            resendTimer.start();
                            timerRunning = true;
                            resendView.setEnabled(false);
                        }

                        toast = Toast.makeText(getContext(), json.getString("desc"), Toast.LENGTH_LONG);
                    } else if(code.equalsIgnoreCase("2")) {
                        toast = Toast.makeText(getContext(), json.getString("desc"), Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(getContext(), json.getString("desc"), Toast.LENGTH_LONG);
                    }
                    toast.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    class ResendTimer extends CountDownTimer
    {

        public ResendTimer(long startTime, long interval)
        {
            super(startTime, interval);
        }

        @Override
        public void onFinish()
        {
            // Resets the label to a fixed "60", which matches timeoutMillis / 1000 only while the
            // timeout stays 60000. It then re-enables the resend link and clears timerRunning so
            // the next successful resend can start the timer again.
            timerView.setText("60");
            resendView.setEnabled(true);
            timerRunning = false;
        }


        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 42500 ms left is shown as 42.
            long secondsLeft = millisUntilFinished/1000;
            timerView.setText(secondsLeft+"");
        }

    }

    /**
     * Validates the user's login with the server
     */
    private void validateUser() {
        // Repeats the login with email, password and device data, signed with two hashes that
        // depend on the current date.
        Map<String, String> params = new HashMap<>();
        params.put("media_source",PrefsHelper.getMediaSource(getContext()));

        params.put("appid", getString(R.string.app_id));
        params.put("app_ver", appVersion);
        params.put("app_name", getString(R.string.app_name));
        params.put("device_imei", deviceImei);
        params.put("device_brand", deviceBrand);
        params.put("device_model", deviceModel);
        params.put("pushid", pushId);
        params.put("login_type", "EM");
        params.put("email", email);
        params.put("username", email);
        params.put("password", password);
        // Uses the device clock and default time zone, so the signatures change at local midnight.
        // The result is six digits, two each for day, month and two-digit year.
        String timestamp = new SimpleDateFormat("ddMMyy").format(
                new Date()
        );
        // substring(0,2), (2,4) and (4,6) take the day, month and year pairs apart, in that order.
        String dd = timestamp.substring(0,2);
        String mm = timestamp.substring(2,4);
        String yy = timestamp.substring(4,6);
        // sign2 is SHA-256 over day, email, month, the sha256 key resource, year and appVersion,
        // in that order. sign is MD5 over email, the key resource and the full six-digit date.
        params.put("sign2", HashUtils.sha256(dd + email + mm + getString(R.string.FWD_KEY_sha256) + yy + appVersion)
        );
        params.put("sign", HashUtils.md5(email + getString(R.string.FWD_KEY) + timestamp));

        String url = getString(R.string.app_link) + "fb_validateuser.php";
        // The login type is saved before the request is sent, whatever the response turns out to
        // be.
        PrefsHelper.saveLoginType(getContext(), "EM");
        FormPostRequest request = new FormPostRequest(url, params, getContext())
        {
            @Override
            public void onError(String s)
            {
            }

            @Override
            public String onResponse(String response)
            {
                if (!isAdded()) return null; // the member left this screen meanwhile
                try
                {
                    String verifyMessage = "";
                    JSONObject object = new JSONObject(response);

                    // verify_flag 0 keeps the user unverified and toasts verify_msg. 1 stores the
                    // returned user id and token in Session and preferences, clears the media
                    // source, then loads the card list through showVerifyMessage. A missing flag
                    // throws into the catch block.
                    if (object.getInt("verify_flag") == 0)
                    {
                        isVerified = false;
                        verifyStatus = 1;
                        verifyMessage = object.getString("verify_msg");
                        showVerifyMessage(verifyMessage);
                    }
                    else if (object.getInt("verify_flag") == 1)
                    {
                        isVerified = true;
                        verifyStatus = 0;
                        userId = object.getString("user_id");
                        // Replaces the static token, so loadCardList and later requests from this
                        // class use the new one.
                        token = object.getString("token");
                        Session session = Session.getInstance(userId, token, pushId);

                        session.setId(userId);
                        session.setToken(token);
                        session.setKey(pushId);
                        PrefsHelper.saveUserId(getContext(), userId);
                        PrefsHelper.saveToken(getContext(), token);
                        PrefsHelper.saveMediaSource(getContext(), "");

                        showVerifyMessage(verifyMessage);
                    }
                    // Checked after the flag branches on its own, so code 2 marks the user
                    // unverified and toasts verify_msg even after verify_flag 1 has already
                    // started loading the card list.
                    if (object.getInt("code") == 2)
                    {
                        isVerified = false;
                        verifyStatus = 1;
                        showVerifyMessage(object.getString("verify_msg"));
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }
}

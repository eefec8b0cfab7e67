/*
 * Runs the sign-up screen and the Facebook and Google sign-in paths that share it. Email sign-up
 * posts to fb_signup.php and opens VerifyFragment when the reply succeeds. Social sign-in collects
 * profile data and posts it to fb_validateuser.php. A verified reply fills the shared Session and
 * stored prefs, then handleLoginMessage either fetches the card list directly or first asks,
 * through showAccountSwitchDialog, before switching away from the remembered account.
 * fetchCardList then opens the home screen or a card-adding web page. The fields are state shared
 * across asynchronous callbacks, so email, socialToken and the device values must be set before
 * validateUser or registerAccount runs, and onCreate must build both sign-in clients before any
 * button click uses them.
 */
package app.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.WebViewFragment;
import com.pritanor.android.smartechpush.SmartPush;

import app.coupon.FormPostRequest;
import app.coupon.HashUtils;
import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import id.co.fwd.max.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for its four buttons and receives Google API connection failures. It must be
 * hosted by MainActivity, since every navigation casts getActivity() to that class.
 */
public class SignUpFragment extends Fragment implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built in onCreate with the Google sign-in API and connected or disconnected by the lifecycle
     * methods below. loginWithGoogle and the switch dialog also reset its default account.
     */
    public GoogleApiClient googleApiClient;
    ProgressDialog progressDialog;
    /**
     * Static, so each new instance's onCreate replaces it with options that request an ID token
     * for default_web_client_id plus the email.
     */
    public static GoogleSignInOptions googleSignInOptions;
    private GraphRequest profileRequest;
    /**
     * Created on each successful Facebook login, so that a later token change runs the profile
     * request again after a short delay.
     */
    private AccessTokenTracker profileTracker;
    public Button googleSignInButton;

    /**
     * Request values shared between the sign-in callbacks and the network methods. They are filled
     * from the form, the Facebook profile or the Google account before validateUser or
     * registerAccount reads them.
     */
    String userName;
    String email;
    /**
     * MD5 of the typed password, computed once in validateAndSignUp. It is sent by registerAccount
     * and passed on to VerifyFragment.
     */
    String hashedPassword;
    String pushId;
    /**
     * Set to an empty string in both onCreate and onCreateView, whatever the permission check
     * finds.
     */
    String imei;
    String deviceBrand;
    String deviceModel;
    /**
     * Fixed to "3.80" in onCreate and onCreateView. It is sent as app_ver and also ends the sign2
     * signature input.
     */
    String appVersion;
    /**
     * Read from the "logout" argument. A value of "1" makes onCreate clear the stored token
     * instead of resuming a saved session.
     */
    String logoutFlag;
    String socialId;
    String socialToken;
    String firstName;
    String lastName;
    int loginStatus;
    /**
     * Display label, "Facebook" or "Google", saved into lastLogin when fetchCardList navigates. It
     * differs from the "EM", "FB" and "GM" codes passed as the loginType parameter, which shadows
     * this field inside validateUser and registerAccount.
     */
    String loginType;
    String verifyMessage;
    String authToken;
    String userId;
    /**
     * Chooses the branch in handleLoginMessage: false shows the message as an error, while true
     * continues to the account check and the card list.
     */
    boolean isVerified;

    LinearLayout facebookTag;
    LinearLayout googleTag;
    public Button signUpButton;
    EditText emailField;
    EditText passwordField;
    EditText confirmPasswordField;

    LoginButton facebookLoginButton;
    Button fakeFacebookButton;

    /**
     * Remembers the last signed-in account email and login label, so that a different account can
     * be flagged. It is created in onCreate, before any callback can use it.
     */
    LoginPrefs lastLogin;

    private AccessToken currentAccessToken;
    /**
     * Created in onCreate. onActivityResult forwards every non-Google result to it so that the
     * Facebook button callback fires.
     */
    CallbackManager callbackManager;
    ImageView backImage;
    /**
     * Requests the merchant's cards with the session token, then navigates. A reply carrying
     * "code" is treated as a sign-in failure, a non-empty cards array opens HomeFragment, and an
     * empty one opens the merchant's addcard_url in WebViewFragment.
     */
    private void fetchCardList() {
        /********************************************** BUILD REQUEST **********************************************/
        Map<String, String> params = new HashMap<>();

        String merchantId;

        // When MainActivity's pushType is null, the app_id resource serves as the merchant id.
        // Otherwise MainActivity's pushMerchantId is used.
        if (((MainActivity) getActivity()).pushType == null)
            merchantId = getString(R.string.app_id);
        else
            merchantId = ((MainActivity) getActivity()).pushMerchantId;

        params.put("merchantid", merchantId);
        // Reads the token from Session.instance. Both paths that reach this method first call
        // Session.getInstance and set its token.
        params.put("token", Session.instance.getToken());
        params.put("appid", getString(R.string.app_id));
        String url = getString(R.string.app_link) + "cardlistpermerchant.php";

        // The callbacks read this fragment's fields and getActivity(). onResponse returns null on
        // every path.
        FormPostRequest form = new FormPostRequest(url, params, getContext()) {
            @Override
            public void onError(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // A "code" key here means failure. The saved token is wiped and isVerified is
                    // forced false first, so handleLoginMessage takes its error branch and shows
                    // desc as a toast.
                    if (!result.isNull("code")) {
                        isVerified = false;
                        loginStatus = 1;
                        PrefsHelper.saveToken(getContext(), "");
                        handleLoginMessage(result.getString("desc"));
                    } else {
                        // A missing "cards" key throws JSONException and ends handling in the
                        // outer catch.
                        if (result.getJSONArray("cards") != null && result.getJSONArray("cards").length() > 0) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            try {
                                JSONObject card = result.getJSONArray("cards").getJSONObject(0);
                                String memberType = card.getString("member_type");
                                String memberId = card.getString("memberid");
                            } catch (Exception e){

                            }
                            // The login label is stored before navigating, so that a later account
                            // switch prompt can name it.
                            lastLogin.setLoginType(loginType);
                            ((MainActivity) getActivity()).showFragment(HomeFragment.newInstance(merchantId), false);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            lastLogin.setLoginType(loginType);
                            ((MainActivity) getActivity()).showFragment(WebViewFragment.newInstance(result.getJSONObject("merchant").getString("addcard_url").toString(), getString(R.string.app_id), "1"), false);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Checks the fields in a fixed order and builds one combined message. Only when nothing failed
     * does it store the email and hashed password, show the progress dialog and start registration
     * with code "EM".
     */
    private void validateAndSignUp() {
        Boolean hasError = false;
        String message = "";

        if ("".equals(emailField.getText().toString())) {
            message += getString(R.string.warning_email_empty);
            hasError = true;
        }
        // The wording depends on earlier failures. When the email is also empty, the joint
        // warning_email_pass_empty text is appended after a space instead of warning_pass_empty.
        if ("".equals(passwordField.getText().toString())) {
            if (hasError) {
                message += " " + getString(R.string.warning_email_pass_empty);
            } else {
                message += getString(R.string.warning_pass_empty);
                hasError = true;
            }
        }
        if ("".equals(confirmPasswordField.getText().toString())) {
            if (hasError) {
                message += " " + getString(R.string.warning_confirm_email_pass_empty);
            } else {
                message += getString(R.string.warning_confirm_pass_empty);
                hasError = true;
            }
        }
        // An empty password also fails this length check. With all three fields empty, the message
        // is warning_email_empty, then warning_email_pass_empty, then
        // warning_confirm_email_pass_empty, then " and " plus warning_length_pass.
        if (passwordField.getText().length() < 6) {
            if (hasError) {
                message += " and " + getString(R.string.warning_length_pass);
            } else {
                message += getString(R.string.warning_length_pass);
                hasError = true;
            }
        }
        // The mismatch warning is added only when no other check failed. Password "abcdef" with
        // confirmation "abcdeg" yields just the mismatch warning, while "abc" with "abd" yields
        // only the length warning.
        if (!(passwordField.getText().toString().equals(confirmPasswordField.getText().toString()))) {
            if (!hasError) {
                message += getString(R.string.warning_confirm_pass_mismatch);
                hasError = true;
            }
        }
        if (hasError) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        } else {
            /********************************************** CONVERT STRINGS **********************************************/
            email = emailField.getText().toString();
            // Kept in a field because registerAccount sends it and its success handler passes it
            // to VerifyFragment.
            hashedPassword = HashUtils.md5(passwordField.getText().toString());
            /********************************************** DISPLAY DIALOG **********************************************/
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_up_account), true);
            registerAccount("EM");
        }
    }

    /**
     * Registers the Facebook callback each time the login button is clicked. The callback only
     * fires after onActivityResult forwards the result to callbackManager.
     */
    private void loginWithFacebook() {
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getContext(), getString(R.string.cancel_sign_in), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getContext(), "" + exception.toString(), Toast.LENGTH_LONG).show();
            }

            // Starts a token tracker, so that a later token change requests the profile again,
            // then requests the profile at once with the current token.
            public void handleLoginResult(com.facebook.login.LoginResult loginResult) {
                profileTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                        onFacebookTokenReady(newAccessToken);
                    }
                };
                // Reads the library's current token rather than the one in loginResult, so it
                // relies on the login already being stored as current.
                currentAccessToken = AccessToken.getCurrentAccessToken();
                requestFacebookProfile(currentAccessToken);
            }
        });
    }

    /**
     * When connected, clears the client's default account so that the next sign-in starts without
     * the previously chosen account. The request code 9001 must match the constant checked in
     * onActivityResult.
     */
    private void loginWithGoogle() {
        if (this.googleApiClient.isConnected()) {
            this.googleApiClient.clearDefaultAccountAndReconnect();
        } else {
            this.googleApiClient.disconnect();
        }
        final int RC_SIGN_IN = 9001;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Final step after a validation or card-list reply. When not verified, it closes the progress
     * dialog and shows the message. When verified, it compares the current email with the
     * remembered account.
     */
    private void handleLoginMessage(String message) {
        if(!isVerified) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
        else if (lastLogin.getAccount().equals("")){
            fetchCardList();
            lastLogin.setAccount(email);

        }
        else if (lastLogin.getAccount() != null){
            // The same account continues directly. A different account must be confirmed through
            // the switch dialog, and the progress dialog stays open until the user answers.
            if (email.equals(lastLogin.getAccount())) {
                lastLogin.setAccount(email);
                fetchCardList();
            }
            else {
                showAccountSwitchDialog(email);
            }
        }
    }

    /**
     * Posts the collected identity to fb_validateuser.php with two date-based signatures. It maps
     * the reply onto isVerified, the Session and the stored prefs, then hands off to
     * handleLoginMessage. The parameter is the code "EM", "FB" or "GM".
     */
    private void validateUser(String loginType) {
        try {
            // Push token registration errors are swallowed, so they never stop the login.
            SmartPush.getInstance(new WeakReference<Context>(getContext())).setDevicePushToken(PrefsHelper.getPushId(getContext()));
        } catch (Exception e) {
                /* ignore */
        }
        // An empty email stops here with the email-not-found message. For "FB", the Facebook
        // library session is also logged out.
        if ("".equals(email)) {
            isVerified = false;
            handleLoginMessage(getString(R.string.warning_email_not_found));
            if (loginType.equals("FB")) {
                LoginManager.getInstance().logOut();
            }
        } else {
            // Skipped when the fragment is no longer attached, since getString and getContext need
            // a host.
            if (isAdded()) {
                /********************************************** CONVERT STRINGS **********************************************/
                pushId = PrefsHelper.getPushId(getContext());
                /********************************************** BUILD REQUEST **********************************************/
                Map<String, String> params = new HashMap<>();
                params.put("media_source", PrefsHelper.getMediaSource(getContext()));
                params.put("appid", getString(R.string.app_id));
                params.put("app_ver", appVersion);
                params.put("app_name", getString(R.string.app_name));
                params.put("device_imei", imei);
                params.put("device_brand", deviceBrand);
                params.put("device_model", deviceModel);
                params.put("pushid", pushId);
                params.put("login_type", loginType);
                params.put("email", this.email);
                // Uses the device's local date in ddMMyy form, so both signatures change each day.
                String todayDate = new SimpleDateFormat("ddMMyy").format(new Date());
                // sign is the MD5 of email, the FWD_KEY string resource and todayDate, joined with
                // no separators.
                params.put("sign", HashUtils.md5(this.email + getString(R.string.FWD_KEY) + todayDate));
                String dateSignature2 =
                        todayDate.substring(0, 2) +
                                this.email +
                                todayDate.substring(2, 4) +
                                getString(R.string.FWD_KEY_sha256) +
                                todayDate.substring(4, 6) +
                                appVersion;
                params.put("sign2", HashUtils.sha256(dateSignature2));
                // Email login sends the form's username and a freshly hashed password. Facebook
                // adds its user id, and any other code sends only the social token.
                if (loginType.equalsIgnoreCase("EM")) {
                    params.put("username", emailField.getText().toString());
                    params.put(
                            "password",
                            HashUtils.md5(passwordField.getText().toString())
                    );
                } else if (loginType.equalsIgnoreCase("FB")) {
                    params.put("fbid", socialId);
                    params.put("token_fb_gm", socialToken);
                } else {
                    params.put("token_fb_gm", socialToken);
                }

                // The code is saved so that a later logout in onCreate can end a Facebook session.
                PrefsHelper.saveLoginType(getContext(), loginType);
                String url = getString(R.string.app_link) + "fb_validateuser.php";
                /********************************************** PERFORM REQUEST **********************************************/
                FormPostRequest form = new FormPostRequest(url, params, getContext()) {
                    @Override
                    public void onError(String message) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public String onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // a response without "desc" ends the handling here
                            result.getString("desc").equals("Email not found");
                            // Two reply shapes are handled, one keyed by "code" and one keyed by
                            // "success". A reply with neither key runs no branch.
                            if (!result.isNull("code")) {
                                // Code "0" with verify_flag 1 is the only success of this shape.
                                // The user id and token go into Session and prefs, then
                                // handleLoginMessage("") continues to the account check.
                                if (result.getString("code").equals("0") && result.getInt("verify_flag") == 1) {

                                    isVerified = true;
                                    loginStatus = 0;
                                    userId = result.getString("user_id");
                                    authToken = result.getString("token");
                                    Session userSession = Session.getInstance(userId, authToken, pushId);

                                    userSession.setId(userId);
                                    userSession.setToken(authToken);
                                    userSession.setKey(pushId);
                                    PrefsHelper.saveUserId(getContext(), userId);
                                    PrefsHelper.saveToken(getContext(), authToken);
                                    handleLoginMessage("");
                                } else if (result.getString("code").equals("0") && result.getInt("verify_flag") == 0) {
                                    isVerified = false;
                                    loginStatus = 1;
                                    verifyMessage = result.getString("verify_msg");
                                    handleLoginMessage(verifyMessage);
                                } else {
                                    isVerified = false;
                                    loginStatus = 1;
                                    verifyMessage = result.getString("desc");
                                    handleLoginMessage(verifyMessage);
                                }
                            } else {
                                if (!result.isNull("success")) {
                                    // force 1 on a failed reply selects the first fixed message
                                    // with loginStatus 1. Any other failed reply selects the
                                    // second fixed message with loginStatus 0, so the force test
                                    // must come first.
                                    if (!result.getBoolean("success") && result.getInt("force") == 1) {
                                        isVerified = false;
                                        loginStatus = 1;
                                        verifyMessage = "Mohon update aplikasi anda";
                                        handleLoginMessage(verifyMessage);
                                    } else if (!result.getBoolean("success")) {
                                        isVerified = false;
                                        loginStatus = 0;
                                        verifyMessage = "Username atau password tidak valid";
                                        handleLoginMessage(verifyMessage);
                                    } else if (result.getBoolean("success") && result.getInt("verify_flag") == 0) {
                                        isVerified = false;
                                        loginStatus = 1;
                                        verifyMessage = result.getString("verify_msg");
                                        handleLoginMessage(verifyMessage);
                                    } else {
                                        // Repeats the success steps of the code branch, then
                                        // clears the stored media source so that later requests
                                        // send it empty.
                                        if (result.getBoolean("success") && result.getInt("verify_flag") == 1) {
                                            isVerified = true;
                                            loginStatus = 0;
                                            userId = result.getString("user_id");
                                            authToken = result.getString("token");
                                            Session userSession = Session.getInstance(userId, authToken, pushId);

                                            userSession.setId(userId);
                                            userSession.setToken(authToken);
                                            userSession.setKey(pushId);
                                            PrefsHelper.saveUserId(getContext(), userId);
                                            PrefsHelper.saveToken(getContext(), authToken);
                                            handleLoginMessage("");
                                            PrefsHelper.saveMediaSource(getContext(), "");
                                        }

                                    }

                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply, or one missing a required key, closes the dialog
                            // and shows the generic sign-in error.
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
                        }
                        return null;
                    }
                };
            }
        }
    }

    /**
     * Posts a new account to fb_signup.php with the same device fields and signatures as
     * validateUser. On code "0" it opens VerifyFragment with the email, hashed password,
     * verify_msg and token; otherwise it shows desc.
     */
    private void registerAccount(String loginType) {

        try {
            SmartPush.getInstance(new WeakReference<Context>(getContext())).setDevicePushToken(PrefsHelper.getPushId(getContext()));
        } catch (Exception e) {
                /* ignore */
        }
        String url = getString(R.string.app_link) + "fb_signup.php";
        Map<String, String> params = new HashMap<>();
        params.put("media_source", PrefsHelper.getMediaSource(getContext()));
        params.put("appid", getString(R.string.app_id));
        params.put("app_ver", appVersion);
        params.put("app_name", getString(R.string.app_name));
        params.put("device_imei", imei);
        params.put("device_brand", deviceBrand);
        params.put("device_model", deviceModel);
        params.put("pushid", pushId);
        params.put("email", email);
        params.put("login_type", loginType);
        // Only the "EM" code sends credentials, with the email itself used as the username.
        if (loginType.equalsIgnoreCase("EM")){
            params.put("username", email);
            params.put("password", hashedPassword);
        }
        String todayDate = new SimpleDateFormat("ddMMyy").format(new Date());
        String dateSignature2 =
                todayDate.substring(0, 2) +
                        email +
                        todayDate.substring(2, 4) +
                        getString(R.string.FWD_KEY_sha256) +
                        todayDate.substring(4, 6) +
                        appVersion;
        params.put("sign2", HashUtils.sha256(dateSignature2));
        params.put("sign", HashUtils.md5(this.email + getString(R.string.FWD_KEY) + todayDate));
        // Puts the same email again under the same key, so the map still holds a single email
        // entry.
        params.put("email", this.email);
        /********************************************** PERFORM REQUEST **********************************************/
        FormPostRequest form = new FormPostRequest(url, params, getContext()) {
            @Override
            public void onError(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // The dialog is closed before the code is read, so both outcomes leave it
                    // dismissed.
                    progressDialog.dismiss();
                    if(result.getString("code").equalsIgnoreCase("0")){
                        authToken = result.getString("token");
                        verifyMessage = result.getString("verify_msg");
                        VerifyFragment fragmentEmailVerify = VerifyFragment.newInstance(email, hashedPassword, verifyMessage, authToken);
                        ((MainActivity) getActivity()).showFragment(fragmentEmailVerify, true);
                    }
                    else{
                        Toast.makeText(getContext(),result.getString("desc"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Stores the access token string and asks the Graph API asynchronously for the profile. The
     * callback copies the fields and starts validateUser with code "FB".
     */
    private void requestFacebookProfile(AccessToken accessToken) {
        socialToken = accessToken.getToken().toString();
        profileRequest = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            socialId = object.getString("id");
                            userName = object.getString("name");
                            if (object.isNull("email")){
                                // When no email comes back, the Facebook id stands in for it and
                                // is what gets sent as the email.
                                email = socialId;
                            }
                            else email = object.getString("email");
                            firstName = object.getString("first_name");
                            lastName = object.getString("last_name");
                            // The label is assigned after validateUser starts. fetchCardList reads
                            // it when saving the last login.
                            validateUser("FB");
                            loginType = "Facebook";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
        );
        Bundle parameters = new Bundle();
        // birthday is requested, but the callback never reads it.
        parameters.putString("fields", "id,name,email,first_name,last_name,birthday");
        profileRequest.setParameters(parameters);
        profileRequest.executeAsync();
    }

    /**
     * A failed or cancelled result produces no action and no message. On success, the progress
     * dialog is shown and the account's name, email, id and ID token feed validateUser with code
     * "GM". The loginType argument is not read.
     */
    private void handleGoogleSignIn(GoogleSignInResult result, String loginType) {

        if (result.isSuccess()) {
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_in_account), true);
            GoogleSignInAccount account = result.getSignInAccount();

            userName = account.getDisplayName();
            email = account.getEmail();
            socialId = account.getId();
            // The ID token is present because onCreate's options call requestIdToken. It is sent
            // as token_fb_gm.
            socialToken = account.getIdToken();
            validateUser("GM");

            this.loginType = "Google";
        }

    }

    /**
     * Creates the fragment without arguments, so onCreate keeps logoutFlag at "0".
     */
    public static SignUpFragment newInstance () {
        SignUpFragment fragment = new SignUpFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * A null token is ignored. Otherwise the profile request is posted 10 ms later on a Handler
     * bound to the current thread's looper.
     */
    private void onFacebookTokenReady(final AccessToken accessToken){
        if (accessToken == null)
            return;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFacebookProfile(accessToken);
            }
        }, 10);
    }

    /**
     * Inflates the layout, wires the four buttons to onClick and the back image to AuthFragment,
     * and fills the device fields again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        facebookTag = (LinearLayout) rootView.findViewById(R.id.tandaFB);

        googleTag = (LinearLayout) rootView.findViewById(R.id.tandaGplus);

        signUpButton = (Button) rootView.findViewById(R.id.button_signup);

        backImage  = (ImageView) rootView.findViewById(R.id.img_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthFragment authFragment = AuthFragment.newInstance();
                ((MainActivity) getActivity()).showFragment(authFragment, false);
            }
        });


        emailField = (EditText) rootView.findViewById(R.id.editText_email);
        passwordField = (EditText) rootView.findViewById(R.id.editText_password);

        // Runs whenever focus enters or leaves the password field, and sets an inline error only
        // when it holds exactly five characters.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (passwordField.getText().length() == 5){
                    passwordField.setError( "Message error" );
                }
            }
        });

        confirmPasswordField = (EditText) rootView.findViewById(R.id.editText_confpassword);

        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.button_signin_facebook);
        fakeFacebookButton  = (Button) rootView.findViewById(R.id.button_signin_facebook_fake);
        googleSignInButton = (Button) rootView.findViewById(R.id.button_signin_google);

        // Asks only for public_profile and email, and forces web login instead of the installed
        // app.
        facebookLoginButton.setPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);

        googleSignInButton.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);
        // The fake button forwards its click to the real one through performClick, so both routes
        // reach loginWithFacebook.
        fakeFacebookButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);

        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) (getContext().getSystemService(Context.TELEPHONY_SERVICE));
        imei = "";
        deviceBrand = Build.BRAND;
        deviceModel = Build.MODEL;
        // Read here so that registerAccount has it. validateUser reads it again on its own.
        pushId = PrefsHelper.getPushId(getContext());

        appVersion = "3.80";
        return rootView;
    }




    /**
     * Routes results by request code. 9001 is the Google intent from loginWithGoogle; anything
     * else goes to the Facebook CallbackManager, which needs it to finish the login callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final int RC_SIGN_IN = 9001;
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignIn(result, " manual login");

        }
        else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Dispatches by view id, and ignores ids not listed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_signin_facebook:
                loginWithFacebook();
                break;
            case R.id.button_signin_facebook_fake:
                facebookLoginButton.performClick();
                break;
            case R.id.button_signin_google:
                loginWithGoogle();
                break;
            case R.id.button_signup:
                validateAndSignUp();
                break;
        }
    }

    /**
     * Sets up state in a fixed order. lastLogin and the device fields come first, then either a
     * logout or, when a token is stored, an automatic sign-in through fetchCardList, and finally
     * the Facebook and Google clients.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

        // Pans the window for the keyboard, so the focused field stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.lastLogin = new LoginPrefs(getContext());
        TelephonyManager telephonyManager = (TelephonyManager) (getContext().getSystemService(Context.TELEPHONY_SERVICE));

        if (ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            imei = "";
        }
        imei = "";


        deviceBrand = Build.BRAND;
        deviceModel = Build.MODEL;
        appVersion = "3.80";
        logoutFlag = "0";

        ((MainActivity) getActivity()).showLoading(true, true, "");

        if(getArguments() !=null)
            logoutFlag = getArguments().getString("logout");


        // Logout "1" clears the saved token and, for login type "FB", ends the Facebook session.
        // Login type "GM" takes no extra action here.
        if (logoutFlag.equals("1")) {
            PrefsHelper.saveToken(getContext(), "");
            if (PrefsHelper.getLoginType(getContext()).equals("FB")) {
                LoginManager.getInstance().logOut();
            } else if (PrefsHelper.getLoginType(getContext()).equals("GM")) {
            }
        } else if (!PrefsHelper.getToken(getContext()).equals("")) {
            /*********************************************** DISPLAY DIALOG ***********************************************/
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_in_account), true);
            // A stored token means an earlier login. The session is rebuilt from prefs and the
            // card list is fetched without asking for credentials again.
            authToken = PrefsHelper.getToken(getContext());
            userId = PrefsHelper.getUserId(getContext());
            pushId = PrefsHelper.getPushId(getContext());
            Session userSession = Session.getInstance(userId, authToken, pushId);

            userSession.setId(userId);
            userSession.setToken(authToken);
            userSession.setKey(pushId);
            fetchCardList();
        }

        // The callback manager and Google client are built after the possible fetchCardList call,
        // which uses neither.
        callbackManager = CallbackManager.Factory.create();
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties the client to the host activity and reports failures to
        // onConnectionFailed. onStart then stops that automatic management and connects manually.
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .enableAutoManage(getActivity() /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();


    }


    /**
     * From here on the connection is managed manually: auto-management is turned off, then the
     * client connects.
     */
    public void onStart(){
        super.onStart();
        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.connect();
    }

    /**
     * Repeats the onStart steps, so the client is asked to connect again when the fragment stops.
     */
    @Override
    public void onStop(){
        super.onStop();
        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.connect();
    }

    /**
     * Disconnects the client when the fragment pauses.
     */
    @Override
    public void onPause(){
        super.onPause();
        googleApiClient.disconnect();
    }

    @Override
    public void onResume(){
        super.onResume();
        // connect is called only when the client already reports being connected.
        if(googleApiClient.isConnected())
            googleApiClient.connect();
    }

    /**
     * Connection failures are not acted on.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }



    /**
     * Asks whether to continue with an account other than the one in lastLogin. The dialog can't
     * be dismissed by back or outside taps, so one of the two buttons must be chosen. The account
     * argument is not read; the message and the positive button use lastLogin and the email field.
     */
    public  void  showAccountSwitchDialog(String account){
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage("You previously login with  " + lastLogin.getLoginType() +" " + lastLogin.getAccount() +" Continue login with a different account? ");
    builder.setCancelable(false);

    // Positive choice: fetch the card list and make the current email the remembered account.
    builder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            fetchCardList();
            lastLogin.setAccount(email);
        }
    });
    // Negative choice: when a progress dialog exists, close it and clear the Google default
    // account so that the next Google sign-in starts fresh. The session and token saved by
    // validateUser stay as they are.
    builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            if (progressDialog != null) {
                progressDialog.dismiss();
                if (googleApiClient.isConnected()) {
                    googleApiClient.clearDefaultAccountAndReconnect();
                } else {
                    googleApiClient.disconnect();
                }
            }
        }
    });

    AlertDialog switchDialog = builder.create();
    switchDialog.show();
}

    public void onDestroyView(){
        super.onDestroyView();
    }

}

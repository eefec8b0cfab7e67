/*
 * Drives sign-in by email, Facebook or Google: each path collects an email, plus a hashed password
 * or a provider token, into shared fields and then calls validateUser. validateUser posts a signed
 * form and parses one of two response shapes. A verified account is stored in Session and
 * preferences. handleLoginResult then either fetches the card list or first asks before replacing
 * the remembered account, and requestCardList routes to the home screen or to an add-card web
 * page. Before the view exists, onCreate also handles a logout argument or an automatic sign-in
 * from a saved token, and the Google client is connected and released across the lifecycle
 * callbacks.
 */
package app.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.coupon.AnalyticsLogger;
import app.coupon.FormPostRequest;
import app.coupon.HashUtils;
import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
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
import com.pritanor.android.Smartech;
import com.pritanor.android.smartechpush.SmartPush;

import id.co.fwd.max.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for every button in its layout and the Google client's
 * connection-failure listener, so all UI events arrive in onClick and are dispatched by view id.
 */
public class SignInFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    ImageView backImage;
    EditText emailInput;
    EditText passwordInput;

    Button emailSignInButton;
    Button fakeFacebookButton;
    public Button googleSignInButton;
    TextView signUpText;
    TextView forgotPasswordText;
    LoginButton facebookLoginButton;

    /**
     * Holds the most recent Graph "me" request built by requestFacebookProfile.
     */
    private GraphRequest graphRequest;
    /**
     * Created only after a Facebook login succeeds; on a token change it re-requests the profile
     * through requestProfileDelayed.
     */
    private AccessTokenTracker profileTracker;
    private AccessToken currentAccessToken;
    /**
     * Stays null if the builder in onCreate throws, which is why every lifecycle use of it sits
     * inside a try/catch.
     */
    public GoogleApiClient googleApiClient;
    CallbackManager callbackManager;
    /**
     * Static, so the options built in the latest onCreate are visible to other classes without an
     * instance.
     */
    public static GoogleSignInOptions signInOptions;

    /**
     * Remembers the previous account, provider name and status; onCreateView reads it to mark the
     * last provider, and handleLoginResult reads it to detect a switch of account.
     */
    LoginPrefs lastLogin;

    /**
     * Shared by the email, Google and auto-login paths; whichever network callback finishes
     * dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Request code that lets onActivityResult tell the Google result apart from results meant for
     * the Facebook callbackManager.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Static and reset to "0" on every onCreate, then overwritten by the "logout" argument when
     * arguments exist.
     */
    public static String logoutFlag;

    /**
     * Written by whichever sign-in path ran last and read later by validateUser and its callbacks,
     * so the values of an earlier attempt are replaced rather than merged.
     */
    String email, socialId, accessTokenString, fullName, firstName,lastName;
    Typeface typeface;
    public static SignInFragment newInstance() {
        SignInFragment signInFragment = new SignInFragment();
        return signInFragment;
    }
    /**
     * Filled in onCreate and sent unchanged with every validation request.
     */
    String deviceImei,deviceBrand,deviceModel,pushId,appVersion;
    boolean loggedIn;
    String userId,authToken;
    String hashedPassword,verifyMessage;
    String goneFlag;
    int loginStatus;
    String loginProvider;
    LinearLayout facebookIndicator, googleIndicator;



    /**
     * Clearing the default account when already connected makes Google show the account chooser
     * again instead of reusing the last account. The intent result comes back in onActivityResult
     * under RC_SIGN_IN.
     */
    private void startGoogleSignIn(){
        if(googleApiClient.isConnected()) {
            googleApiClient.clearDefaultAccountAndReconnect();
        }else{
            googleApiClient.connect();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The callback is registered on each tap that reaches onClick for the real LoginButton.
     * Results reach it only because onActivityResult forwards non-Google request codes to
     * callbackManager.
     */
    private void startFacebookLogin(){
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback() {
            public void onLoginSuccess(LoginResult loginResult) {

                // The tracker re-requests the profile whenever the current token changes, such as
                // after a refresh, with a short delay.
                profileTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                        requestProfileDelayed(newAccessToken);
                    }
                };

                // The profile request uses the token the SDK now holds as current, not the one
                // carried in loginResult.
                currentAccessToken = AccessToken.getCurrentAccessToken();
                requestFacebookProfile(currentAccessToken);

            }

            @Override
            public void onCancel() {
                Toast.makeText(getContext(), getString(R.string.cancel_sign_in),Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(Object o) {
                // The callback is raw, so the result arrives as Object and is cast before being
                // handed to onLoginSuccess.
                onLoginSuccess((LoginResult) o);
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(getContext(), ""+ e.toString(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Validates both inputs before any network work. Both fields empty gives the email warning, a
     * space, then the combined warning. Only the password empty gives the password warning. Only
     * the email empty gives the email warning.
     */
    private void onEmailSignIn(){
        String error = "";
        Boolean hasError = false;
        if("".equals(emailInput.getText().toString())){
            error = error + getString(R.string.warning_email_empty);
            hasError = true;
        }

        if("".equals(passwordInput.getText().toString())){
            if(hasError){
                error = error + " " + getString(R.string.warning_email_pass_empty);
            }else{
                error = error + getString(R.string.warning_pass_empty);
                hasError = true;
            }
        }

        if(hasError){
            Toast.makeText(getContext(),error, Toast.LENGTH_LONG).show();
        }else{
            // The dialog is opened before validateUser so that every success, error and
            // JSON-failure branch has something to dismiss.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_in_account), true);
            email = emailInput.getText().toString();
            validateUser("EM");
            // Assigned after validateUser returns; it is read only in requestCardList's callback,
            // which records it in lastLogin only when it is non-null.
            loginProvider = "Email";
        }


    }



    /**
     * Builds the validation form from the shared fields. loginType is "EM", "FB" or "GM" and
     * selects which credential fields are added. The email must already be set by the calling
     * path.
     */
    private void validateUser(final String loginType) {

        try{
            // Registers the saved push token first; any failure here is ignored so that sign-in
            // continues.
            SmartPush.getInstance(new WeakReference<>(getContext()))
                    .setDevicePushToken(PrefsHelper.getPushId(getContext()));
        }catch (Exception e){

        }


        boolean canValidate = false;

        // An empty email stops the request and shows the not-found warning; for Facebook the SDK
        // session is also logged out so the next tap starts fresh.
        if ("".equals(email)) {
            loggedIn = false;
            handleLoginResult(getString(R.string.warning_email_not_found));
            if(loginType.equals("FB")){
                LoginManager.getInstance().logOut();
            }
        }else {
            // getString and getContext need an attached fragment. When it is detached, nothing is
            // sent and no message is shown.
            if(isAdded()){
                canValidate = true;
                pushId = PrefsHelper.getPushId(getContext());
            }
        }

        if (canValidate) {

            Map params = new HashMap();
            params.put("media_source",PrefsHelper.getMediaSource(getContext()));

            params.put("appid", getString(R.string.app_id));
            params.put("app_ver", appVersion);
            params.put("app_name", getString(R.string.app_name));


            params.put("device_imei", deviceImei);
            params.put("device_brand", deviceBrand);
            params.put("device_model", deviceModel);


            params.put("pushid", pushId);

            params.put("login_type", loginType);

            // Request signatures mix the ddMMyy date parts with the email, key and app version
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
            Date date = new Date();
            String todayDate = dateFormat.format(date);
            String sign2Input = "";

            String day,month,year;

            // The ddMMyy value is always six characters: characters 0–2 are the day, 2–4 the month
            // and 4–6 the two-digit year, so DDMMYY splits into DD, MM and YY.
            day = todayDate.substring(0,2);
            month = todayDate.substring(2,4);
            year = todayDate.substring(4,6);


            // sign2 interleaves the date parts with the email, the sha256 key resource and
            // appVersion. sign hashes the email, the md5 key resource and the whole date string.
            // Both therefore change daily and depend on the email.
            sign2Input = day + email + month + getString(R.string.FWD_KEY_sha256) + year + appVersion;

            params.put("sign2", HashUtils.sha256(sign2Input));
            params.put("sign", HashUtils.md5(email + getString(R.string.FWD_KEY) + todayDate));

            params.put("email", email);

            // The email path sends the raw typed username and an md5 of the password, and keeps
            // that hash in hashedPassword for VerifyFragment. The social paths send the provider
            // token instead, and only Facebook adds its user id.
            if (loginType.equalsIgnoreCase("EM")) {
                hashedPassword = HashUtils.md5(passwordInput.getText().toString());
                params.put("username", emailInput.getText().toString());
                params.put("password", HashUtils.md5(passwordInput.getText().toString()));
            } else if (loginType.equalsIgnoreCase("FB")) {
                params.put("token_fb_gm", accessTokenString);
                params.put("fbid", socialId);
            } else if (loginType.equalsIgnoreCase("GM")) {
                params.put("token_fb_gm", accessTokenString);
            }

            // Saved before the response arrives, so a later logout in onCreate knows whether to
            // log out of Facebook even if this attempt fails.
            PrefsHelper.saveLoginType(getContext(),loginType);

            String url = getString(R.string.app_link) + "fb_validateuser.php";

            // Two callbacks handle the outcome of the post; both dismiss the progress dialog on
            // failure before showing the generic sign-in error.
            FormPostRequest localPostRequest = new FormPostRequest(url, params,getContext()) {
                @Override
                public void onError(String result) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }


                    Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
                }

                @Override
                public String onResponse(String result) {
                    try {

                        // Two response shapes are handled: one keyed by "code", one keyed by
                        // "success". Both use "verify_flag" to separate verified accounts from
                        // accounts still awaiting verification.
                        JSONObject response = new JSONObject(result);
                        String message = response.getString("desc");

                        if (!response.isNull("code")) {

                            // Code "0" with verify_flag 1 is a verified sign-in. The user id and
                            // token go into Session and preferences before handleLoginResult
                            // continues to the card list.
                            if(response.getString("code").equals("0") && response.getInt("verify_flag") == 1){
                                loggedIn = true;
                                loginStatus = 0;
                                userId = response.getString("user_id");
                                authToken = response.getString("token");

                                Session session = Session.getInstance(userId, authToken, pushId);
                                session.setId(userId);
                                session.setToken(authToken);
                                session.setKey(pushId);
                                PrefsHelper.saveUserId(getContext(), userId);
                                PrefsHelper.saveToken(getContext(), authToken);
                                handleLoginResult("");
                            }else if(response.getString("code").equals("0") && response.getInt("verify_flag") == 0){

                                loggedIn = false;
                                loginStatus = 1;
                                progressDialog.dismiss();
                                authToken = response.getString("token");
                                verifyMessage = response.getString("verify_msg");
                                VerifyFragment verifyFragment = VerifyFragment.newInstance(email,hashedPassword,verifyMessage,authToken);
                                ((MainActivity) getActivity()).showFragment(verifyFragment, true);
                            }else{
                                loggedIn = false;
                                loginStatus = 1;
                                handleLoginResult(response.getString("desc"));
                            }

                        } else {
                            if(!response.isNull("success")){
                                // "force" is read only when "success" is false, so a successful
                                // response does not need that key. If the key is absent on a
                                // failure, JSONException reaches the catch below.
                                if (!response.getBoolean("success") && response.getInt("force") == 1){
                                     loggedIn = false;
                                     loginStatus = 1;
                                     message = "Mohon update aplikasi anda";
                                     handleLoginResult(message);
                                }else {
                                    if (!response.getBoolean("success")){
                                        loggedIn = false;
                                        loginStatus = 0;
                                        message = "Username atau password tidak valid";
                                        handleLoginResult(message);
                                    }else if(response.getBoolean("success") && response.getInt("verify_flag") == 0){

                                        loggedIn = false;
                                        loginStatus = 1;
                                        progressDialog.dismiss();
                                        authToken = response.getString("token");
                                        verifyMessage = response.getString("verify_msg");
                                        VerifyFragment verifyFragment = VerifyFragment.newInstance(email,hashedPassword,verifyMessage,authToken);
                                        ((MainActivity) getActivity()).showFragment(verifyFragment, true);
                                    }else if(response.getBoolean("success") && response.getInt("verify_flag") == 1){
                                        loggedIn = true;
                                        loginStatus = 0;
                                        userId = response.getString("user_id");
                                        authToken = response.getString("token");

                                        Session session = Session.getInstance(userId, authToken, pushId);
                                        session.setId(userId);
                                        session.setToken(authToken);
                                        session.setKey(pushId);
                                        PrefsHelper.saveUserId(getContext(), userId);
                                        PrefsHelper.saveToken(getContext(), authToken);
                                        PrefsHelper.saveMediaSource(getContext(), "");
                                        handleLoginResult("");
                                        HomeFragment.showOfferOnResume = true;
                                    }
                                }

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
                    }

                    return null;
                }
            };

        }

    }

    /**
     * On failure it dismisses the dialog and shows the message. On success it continues to
     * requestCardList only when no account is remembered or the same email signs in again; a
     * different email first asks through showSwitchAccountDialog.
     */
    private void handleLoginResult(String message) {

        if (loggedIn) {
            if(lastLogin.getAccount().equals("")){


                requestCardList();
                // The new email is remembered only after the card request has been started.
                lastLogin.setAccount(email);
            }else if(lastLogin.getAccount() != null){
                if(email.equals(lastLogin.getAccount())){
                    lastLogin.setAccount(email);
                    requestCardList();
                }else{
                    showSwitchAccountDialog(email);
                }
            }

        } else {

            progressDialog.dismiss();
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Reads the token from Session.instance, so the session must already be populated; every
     * caller in this class sets it just before calling. The merchant id comes from MainActivity
     * when a push opened the app, otherwise from the app id.
     */
    private void requestCardList()  {

        Map params = new HashMap();

        String merchantId;

        if(((MainActivity)getActivity()).pushType == null){
            merchantId = getString(R.string.app_id);
        }else{
            merchantId = ((MainActivity)getActivity()).pushMerchantId;
        }

        params.put("merchantid", merchantId);
        params.put("token", Session.instance.getToken());
        params.put("appid", getString(R.string.app_id));

        String url = getString(R.string.app_link) + "cardlistpermerchant.php";

        FormPostRequest localPostRequest = new FormPostRequest(url, params,getContext()) {
            @Override
            public void onError(String result) {

                progressDialog.dismiss();

                Toast.makeText(getContext(), getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String result) {
                JSONObject response = null;

                try {
                    response = new JSONObject(result);

                    // A "code" field here means the token was refused. Clearing the saved token
                    // keeps onCreate from retrying the automatic sign-in with it next time.
                    if (!response.isNull("code")) {
                        loggedIn = false;
                        loginStatus = 1;
                        PrefsHelper.saveToken(getContext(),"");
                        handleLoginResult(response.getString("desc"));

                    } else {

                        // At least one card leads to the home screen for this merchant; otherwise
                        // the else branch opens the merchant's add-card URL.
                        if(response.getJSONArray("cards") != null && response.getJSONArray("cards").length() > 0){

                            if(progressDialog != null){
                                progressDialog.dismiss();
                            }

                            if(loginProvider != null){
                                lastLogin.setLoginType(loginProvider);
                            }

                            // Only the first card identifies the member to the analytics logger
                            // and to the push profile SDK. Any failure is swallowed so that
                            // navigation still happens.
                            try{
                                final JSONArray cards = response.getJSONArray("cards");
                                final String memberType = cards.getJSONObject(0).getString("member_type");
                                final String memberId = cards.getJSONObject(0).getString("memberid");
                                final String memberFullName = cards.getJSONObject(0).getString("memberfullname");
                                try{
                                    AnalyticsLogger.setUser(memberId, memberFullName, memberType, getContext());

                                    HashMap<String, Object> userMap = new HashMap<String, Object>();
                                    userMap.put("TIPE_MEMBER", memberType);
                                    userMap.put("TIPE_HP", "android");
                                    // Matches the appVersion set in onCreate; both are literal
                                    // strings and are kept in step by hand.
                                    userMap.put("VERSI_APLIKASI", "3.80");
                                    Smartech.getInstance(new WeakReference<>(getContext())).updateUserProfile(userMap);
                                    Smartech.getInstance(new WeakReference<>(getContext())).setUserIdentity(memberId);
                                    Smartech.getInstance(new WeakReference<>(getContext())).login(memberId);

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }catch (Exception e){

                            }

                            // Status is set to "login" on both the home and add-card routes.
                            lastLogin.setStatus("login");
                            Fragment homeFragment = HomeFragment.newInstance(merchantId);
                            ((MainActivity) getActivity()).showFragment(homeFragment, false);
                        }else{
                            if(progressDialog != null){
                                progressDialog.dismiss();
                            }
                            if(loginProvider != null){
                                lastLogin.setLoginType(loginProvider);
                            }
                            lastLogin.setStatus("login");
                            Fragment addcardFragment = WebViewFragment.newInstance(response.getJSONObject("merchant").getString("addcard_url").toString(),getString(R.string.app_id),"1");
                            ((MainActivity) getActivity()).showFragment(addcardFragment, false);
                        }


                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }


                return null;
            }
        };


    }

    /**
     * Defers the profile request by 10 ms on a Handler bound to the calling thread. A null token,
     * as after a logout, is ignored.
     */
    private void requestProfileDelayed(final AccessToken currentAccessToken) {
        if (currentAccessToken != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestFacebookProfile(currentAccessToken);
                }
            }, 10);
        }
    }

    /**
     * The message is built from lastLogin's stored provider and account, so it names the previous
     * account, not the new one.
     */
    public void showSwitchAccountDialog(String account){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage("You previously login with  " + lastLogin.getLoginType() + " " + lastLogin.getAccount() + " Continue login with a different account? ");

        builder.setCancelable(false);
        // "Ya" accepts the switch: it fetches the cards and then overwrites the remembered account
        // with the new email.
        builder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                requestCardList();
                lastLogin.setAccount(email);
            }
        });


        // "Tidak" refuses the switch. The session already stored in Session and preferences by
        // validateUser is not rolled back here.
        builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

                if(progressDialog != null){
                    progressDialog.dismiss();
                    // Resets the Google default account so the next Google attempt shows the
                    // chooser; this runs only while a progress dialog exists.
                    if(googleApiClient.isConnected()) {
                        googleApiClient.clearDefaultAccountAndReconnect();
                    }else{
                        googleApiClient.connect();
                    }

                }

            }


        });
        AlertDialog switchDialog = builder.create();
        switchDialog.show();


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Releases the activity's auto-manage registration made in onCreate and disconnects. Errors,
     * such as a null client, are ignored.
     */
    @Override
    public void onPause() {
        super.onPause();

        try{
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }catch (Exception e){

        }

    }

    /**
     * Reconnects on every start; errors such as a null client are ignored.
     */
    @Override
    public void onStart() {
        super.onStart();

        try{
            googleApiClient.connect();
        }catch (Exception e){

        }

    }

    @Override
    public void onStop() {
        super.onStop();

        try{
            if(googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }catch (Exception e){

        }

    }

    /**
     * Stores the token string, then asks the Graph "me" endpoint for the listed fields. The
     * callback fills the shared profile fields and starts validation.
     */
    private void requestFacebookProfile(AccessToken currentAccessToken) {
        accessTokenString = currentAccessToken.getToken().toString();

        graphRequest = GraphRequest.newMeRequest(
                currentAccessToken
                , new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object
                            , GraphResponse response) {
                        try {

                            socialId = object.getString("id");
                            fullName = object.getString("name");

                            // Without an email permission or address, the Facebook id stands in as
                            // the email, so validation never sees an empty email from this path.
                            if(object.isNull("email")){
                                email = socialId;
                            }else{
                                email = object.getString("email");
                            }

                            firstName = object.getString("first_name");
                            lastName = object.getString("last_name");

                            // Any missing field, such as first_name, throws before this call, and
                            // the login stops silently apart from the printed trace.
                            validateUser("FB");
                            loginProvider = "Facebook";


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,first_name,last_name");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();


    }

    /**
     * Connection failures reported through auto-manage are accepted without any action.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Dispatches by view id. The fake Facebook button forwards to the real LoginButton through
     * performClick, which reaches this method again under button_signin_facebook.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_signin_google) {


            // If the Google client is missing or not usable, the tap is dropped without a message.
            try{
                startGoogleSignIn();
            }catch (Exception e){
                return;
            }

        }  else if(v.getId() == R.id.button_signin_facebook_fake){
            facebookLoginButton.performClick();
        } else if (v.getId() == R.id.img_back) {

            Fragment fragment = AuthFragment.newInstance();
            ((MainActivity) getActivity()).showFragment(fragment, false);
        } else if (v.getId() == R.id.button_signin_email) {

            onEmailSignIn();

        } else if (v.getId() == R.id.button_signin_facebook) {
            startFacebookLogin();
        } else if (v.getId() == R.id.textView_forgot_password) {
            ForgotPasswordDialog forgotPasswordDialog = ForgotPasswordDialog.newInstance();
            forgotPasswordDialog.show(getActivity().getSupportFragmentManager(), "");
        }else if (v.getId() == R.id.textview_signup) {
            Fragment fragment = SignUpFragment2.newInstance();
            ((MainActivity) getActivity()).showFragment(fragment, true);
        }

    }

    /**
     * RC_SIGN_IN results are parsed as Google sign-in; every other request code goes to
     * callbackManager, which drives the Facebook callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignIn(googleSignInResult, " manual login");
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Only a successful result is acted on; a cancelled or failed Google sign-in leaves the screen
     * unchanged and shows nothing. signInType is not read.
     */
    private void handleGoogleSignIn(GoogleSignInResult result, String signInType) {

        if (result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_in_account), true);
            fullName = account.getDisplayName();
            email = account.getEmail();
            socialId = account.getId();
            // The ID token is present because the options built in onCreate request it for the web
            // client id.
            accessTokenString = account.getIdToken();
            validateUser("GM");
            loginProvider = "Google";

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Runs the logout or automatic sign-in decision before building the Facebook and Google
     * clients, so those clients exist even when this screen immediately navigates away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Must be created here because onCreateView reads lastLogin to mark the last provider.
        lastLogin = new LoginPrefs(getContext());

        TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);


        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            deviceImei = "";
        } else {
            deviceImei = "";
        }

        deviceBrand = Build.BRAND; //deviceBrand

        deviceModel = Build.MODEL; //deviceModel

        appVersion = "3.80";

        logoutFlag = "0";

        MainActivity.currentPage.equals("0");

        ((MainActivity)getActivity()).showLoading(true, true, "");

        // Arguments override the default flag; "gone" is stored but not read in this class.
        if(getArguments() != null){
            logoutFlag = getArguments().getString("logout");
            goneFlag = getArguments().getString("gone");
        }

        // Logout clears the saved token and the Facebook session if the last login used Facebook,
        // then returns to AuthFragment.
        if(logoutFlag.equals("1")){
            PrefsHelper.saveToken(getContext(),"");

            if(PrefsHelper.getLoginType(getContext()).equals("FB")){
                LoginManager.getInstance().logOut();
            }else if(PrefsHelper.getLoginType(getContext()).equals("GM")){

            }



            AuthFragment fragment = AuthFragment.newInstance();
            ((MainActivity) getActivity()).showFragment(fragment, false);

        }else {


            // A saved non-empty token triggers an automatic sign-in: the Session is rebuilt from
            // preferences and the card list is fetched with the same routing as a fresh login.
            if(!PrefsHelper.getToken(getContext()).equals("")){
                progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.signing_in_account), true);
                authToken = PrefsHelper.getToken(getContext());

                userId = PrefsHelper.getUserId(getContext());

                pushId = PrefsHelper.getPushId(getContext());

                Session session = Session.getInstance(userId, authToken, pushId);
                session.setId(userId);
                session.setToken(authToken);
                session.setKey(pushId);


                requestCardList();
            }




        }

        // Created before any Facebook callback is registered; onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();




        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)

                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties connection handling to the activity; onPause and onDestroy call
        // stopAutoManage to release it.
        try {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)

                    .build();
        } catch (Exception e) {

        }


    }

    /**
     * Inflates the layout, applies the asset typeface, marks the previously used provider, and
     * points every clickable view at this fragment's onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        typeface = Typeface.createFromAsset(getContext().getAssets(),"CircularStd-Book.otf");

        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);


        facebookIndicator = (LinearLayout) rootView.findViewById(R.id.tandaFB);
        googleIndicator = (LinearLayout) rootView.findViewById(R.id.tandaGplus);
        emailInput = (EditText) rootView.findViewById(R.id.editText_email);
        passwordInput = (EditText) rootView.findViewById(R.id.editText_password);
        backImage = (ImageView) rootView.findViewById(R.id.img_back);

        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.button_signin_facebook);
        fakeFacebookButton = (Button) rootView.findViewById(R.id.button_signin_facebook_fake);
        googleSignInButton = (Button) rootView.findViewById(R.id.button_signin_google);
        emailSignInButton = (Button) rootView.findViewById(R.id.button_signin_email);
        signUpText = (TextView) rootView.findViewById(R.id.textview_signup);
        forgotPasswordText = (TextView) rootView.findViewById(R.id.textView_forgot_password);

        emailInput.setTypeface(typeface);
        passwordInput.setTypeface(typeface);
        signUpText.setTypeface(typeface);
        forgotPasswordText.setTypeface(typeface);
        emailSignInButton.setTypeface(typeface);

        TextView txtemail = rootView.findViewById(R.id.txtemail);
        txtemail.setTypeface(typeface);

        TextView txtpassword = rootView.findViewById(R.id.txtpassword);
        txtpassword.setTypeface(typeface);


        // Google or Facebook is shown by colouring its indicator strip; an Email login prefills
        // the remembered address instead.
        if(lastLogin.getLoginType().equals("Google")) {
            googleIndicator.setBackgroundColor(Color.parseColor("#66CC00"));
        }else if(lastLogin.getLoginType().equals("Facebook")) {
            facebookIndicator.setBackgroundColor(Color.parseColor("#66CC00"));
        }else if(lastLogin.getLoginType().equals("Email")){
            emailInput.setText(lastLogin.getAccount());
        }

        // Requests the email permission that requestFacebookProfile relies on, and forces the web
        // login dialog.
        facebookLoginButton.setPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);



        facebookLoginButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        fakeFacebookButton.setOnClickListener(this);
        googleSignInButton.setOnClickListener(this);

        emailSignInButton.setOnClickListener(this);
        signUpText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);

        return rootView;
    }

    /**
     * Same release as onPause, repeated in case the fragment is destroyed without a preceding
     * pause releasing it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }catch (Exception e){

        }


    }

}

package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.WebViewFragment;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        // Clears both test accounts so a Facebook or Google sign-in with none set comes back
        // cancelled, and no account from an earlier test carries over.
        LoginManager.setTestAccount(null);
        Auth.setTestAccount(null);
    }

    /** The auth screen's "Masuk", then the sign-in screen. */
    static SignInFragment openSignIn(MainActivity activity) {
        // Taps the auth screen's sign-in entry, then waits for the sign-in screen to replace it.
        AppHarness.tap(AppHarness.waitForFragment(activity, AuthFragment.class).getView().findViewById(R.id.button3));
        return AppHarness.waitForFragment(activity, SignInFragment.class);
    }

    /**
     * Fills both fields and taps email sign-in; empty strings go straight to the screen's own
     * validation.
     */
    static void type(SignInFragment signIn, String email, String password) {
        ((EditText) signIn.getView().findViewById(R.id.editText_email)).setText(email);
        ((EditText) signIn.getView().findViewById(R.id.editText_password)).setText(password);
        AppHarness.tap(signIn.getView().findViewById(R.id.button_signin_email));
    }

    static MainActivity start() {
        // Stores the terms flag as 1 before launch, so the tests can go on to wait for the auth
        // screen.
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
        return AppHarness.launch().get();
    }

    @Test
    public void emailSignInReachesHome() throws Exception {
        MainActivity activity = AppHarness.signIn("budi@example.com", "rahasia1");
        assertEquals("501", PrefsHelper.getUserId(activity));
        // The token kept by Session is the one persisted in preferences.
        assertEquals(Session.instance.getToken(), PrefsHelper.getToken(activity));
        assertEquals("EM", PrefsHelper.getLoginType(activity));
        LoginPrefs last = new LoginPrefs(activity);
        assertEquals("login", last.getStatus());
        assertEquals("Email", last.getLoginType());
        assertEquals("budi@example.com", last.getAccount());

        // The rule the server checks: sign = md5(email + FWD_KEY + ddMMyy),
        // sign2 = sha256(dd + email + MM + FWD_KEY_sha256 + yy + "3.80"), with the device date.
        Map<String, String> sent = StandInServer.LAST.get("/api/fb_validateuser.php");
        // The ddMMyy string is split as day (0-2), month (2-4) and year (4 on) to build sign2.
        String d = new SimpleDateFormat("ddMMyy").format(new Date());
        assertEquals(md5("budi@example.com" + "standin-key" + d), sent.get("sign"));
        assertEquals(sha256(d.substring(0, 2) + "budi@example.com" + d.substring(2, 4) + "standin-key-256"
                + d.substring(4) + "3.80"), sent.get("sign2"));
        // The password is sent as its MD5 hex digest, never as typed.
        assertEquals(md5("rahasia1"), sent.get("password"));
    }

    @Test
    public void signInAnswersByCodeAndVerifyFlag() {
        MainActivity activity = start();
        SignInFragment signIn = openSignIn(activity);
        type(signIn, "", "");
        // With both fields empty the two warnings are joined by a space into one toast.
        assertEquals(activity.getString(R.string.warning_email_empty) + " " + activity.getString(R.string.warning_email_pass_empty),
                ShadowToast.getTextOfLatestToast());
        type(signIn, "siti@example.com", "");
        assertEquals(activity.getString(R.string.warning_pass_empty), ShadowToast.getTextOfLatestToast());
        // While validation fails nothing is posted to the server.
        assertEquals(null, StandInServer.LAST.get("/api/fb_validateuser.php"));

        // code other than "0": the server's desc
        type(signIn, "siti@example.com", "salah123");
        // A nonzero code shows the server's desc as a toast and leaves the user on the sign-in
        // screen.
        AppHarness.waitFor("wrong-password toast", () -> "Username atau password tidak valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppHarness.find(activity, SignInFragment.class).isResumed());
        // A failed sign-in stores no token, leaving an empty string.
        assertEquals("", PrefsHelper.getToken(activity));
    }

    @Test
    public void facebookSignIn() throws Exception {
        MainActivity activity = start();
        SignInFragment signIn = openSignIn(activity);
        // No Facebook account is set yet, so this sign-in is cancelled.
        AppHarness.tap(signIn.getView().findViewById(R.id.button_signin_facebook_fake));
        AppHarness.idle();
        assertEquals(activity.getString(R.string.cancel_sign_in), ShadowToast.getTextOfLatestToast());

        // With an account set, its token and id are posted with login type FB.
        LoginManager.setTestAccount(new AccessToken("fb-token-502", new JSONObject()
                .put("id", "fb502").put("name", "Siti Rahma").put("email", "siti@example.com")
                .put("first_name", "Siti").put("last_name", "Rahma")));
        AppHarness.tap(signIn.getView().findViewById(R.id.button_signin_facebook_fake));
        AppHarness.waitForFragment(activity, HomeFragment.class);
        Map<String, String> sent = StandInServer.LAST.get("/api/fb_validateuser.php");
        assertEquals("FB", sent.get("login_type"));
        assertEquals("fb-token-502", sent.get("token_fb_gm"));
        assertEquals("fb502", sent.get("fbid"));
        assertEquals("502", PrefsHelper.getUserId(activity));
        assertEquals("Facebook", new LoginPrefs(activity).getLoginType());
    }

    @Test
    public void googleSignIn() {
        MainActivity activity = start();
        SignInFragment signIn = openSignIn(activity);
        View google = signIn.getView().findViewById(R.id.button_signin_google);

        AppHarness.tap(google);
        // Google sign-in starts an activity for result; the test answers it itself.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result posts nothing and keeps the sign-in screen resumed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        AppHarness.idle();
        assertEquals(null, StandInServer.LAST.get("/api/fb_validateuser.php"));
        assertTrue(signIn.isResumed());

        // andi has no card: the add-card page of the app's merchant
        Auth.setTestAccount(new GoogleSignInAccount("g503", "google-id-token-503", "andi@example.com", "Andi"));
        AppHarness.tap(google);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // The new user's sign-in ends on a web page instead of home.
        assertNotNull(AppHarness.waitForFragment(activity, WebViewFragment.class));
        Map<String, String> sent = StandInServer.LAST.get("/api/fb_validateuser.php");
        assertEquals("GM", sent.get("login_type"));
        assertEquals("google-id-token-503", sent.get("token_fb_gm"));
        assertEquals("503", PrefsHelper.getUserId(activity));
        assertEquals("Google", new LoginPrefs(activity).getLoginType());
    }

    @Test
    public void storedTokenSignsInOnNextStart() {
        AppHarness.signIn("siti@example.com", "rahasia2");
        // A fresh launch signs in with the stored token, without the sign-in screen.
        MainActivity next = AppHarness.launch().get();
        assertNotNull(AppHarness.waitForFragment(next, HomeFragment.class));
        assertEquals("502", PrefsHelper.getUserId(next));

        // a token the server no longer knows: its message, and the stored token is dropped
        StandInServer.reset();
        MainActivity third = AppHarness.launch().get();
        // The server's invalid-session text is shown as a toast.
        AppHarness.waitFor("invalid-token toast", () -> StandInServer.INVALID.equals(ShadowToast.getTextOfLatestToast()));
        // The rejected token is cleared and home is never shown.
        assertEquals("", PrefsHelper.getToken(third));
        assertTrue(AppHarness.find(third, HomeFragment.class) == null);
    }

    @Test
    public void switchAccountQuestion() {
        MainActivity activity = start();
        // Preferences record a different account that signed in by email last.
        new LoginPrefs(activity).setAccount("budi@example.com");
        new LoginPrefs(activity).setLoginType("Email");
        SignInFragment signIn = openSignIn(activity);
        type(signIn, "siti@example.com", "rahasia2");
        AppHarness.waitFor("switch question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question names the stored login type and account.
        assertTrue(AppHarness.texts(question.getWindow().getDecorView()).get(0).contains("Email budi@example.com"));
        // Declining keeps the sign-in screen and leaves the stored account unchanged.
        AppHarness.tap(question.getButton(DialogInterface.BUTTON_NEGATIVE));
        AppHarness.idle();
        assertTrue(signIn.isResumed());
        assertEquals("budi@example.com", new LoginPrefs(activity).getAccount());

        type(signIn, "siti@example.com", "rahasia2");
        // Waits for a new dialog instance, because the declined one may still be the latest
        // dialog.
        AppHarness.waitFor("switch question again", () -> ShadowDialog.getLatestDialog() != question
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Accepting signs in and replaces the stored account.
        AppHarness.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.waitForFragment(activity, HomeFragment.class);
        assertEquals("siti@example.com", new LoginPrefs(activity).getAccount());
        assertEquals("502", PrefsHelper.getUserId(activity));
    }

    /**
     * The permission request cancelled (empty results): MainActivity goes on to the auth screen
     * without the phone-state permission, and both sign-up and sign-in still work there.
     */
    @Test
    public void cancelledPermissionRequestStillSignsIn() {
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
        // Grants every permission in AppHarness.PERMISSIONS except the phone-state one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Arrays.stream(AppHarness.PERMISSIONS)
                .filter(p -> !p.endsWith("READ_PHONE_STATE")).toArray(String[]::new));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty arrays are what a cancelled request delivers; the request code is passed as it
        // stands.
        activity.onRequestPermissionsResult(48, new String[0], new int[0]);
        // Opens sign-up, then backs out of it to show that screen also still works.
        AppHarness.tap(AppHarness.waitForFragment(activity, AuthFragment.class).getView().findViewById(R.id.button4));
        AppHarness.tap(AppHarness.waitForFragment(activity, SignUpFragment.class).getView().findViewById(R.id.img_back));
        type(openSignIn(activity), "budi@example.com", "rahasia1");
        assertNotNull(AppHarness.waitForFragment(activity, HomeFragment.class));
        // Without the phone-state permission the device_imei field is sent empty.
        assertEquals("", StandInServer.LAST.get("/api/fb_validateuser.php").get("device_imei"));
    }

    static String md5(String s) throws Exception {
        return hex("MD5", s);
    }

    static String sha256(String s) throws Exception {
        return hex("SHA-256", s);
    }

    static String hex(String algorithm, String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // Hashes the input's UTF-8 bytes; "%02x" keeps leading zeros and prints a negative byte as
        // its unsigned value, so MD5 gives 32 lowercase hex digits and SHA-256 gives 64.
        for (byte x : java.security.MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}

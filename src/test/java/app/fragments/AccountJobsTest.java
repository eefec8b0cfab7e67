/*
 * Robolectric tests that drive the account screens end to end against StandInServer: sign-up from
 * two entry points, OTP check and resend, Google sign-in, forgotten-password reset, logout, server
 * failures and back-button handling. Each test starts MainActivity through SignInJobsTest or
 * AppHarness, taps real views, and then checks the toasts, the fragment shown, the stored prefs
 * and the last request body that StandInServer recorded per script path. Codes mailed by the
 * server are read back from StandInServer.LOG. The static helpers fill, toast, mailed, forgot,
 * failsWithMessage, logOutFromMore, post, content and withText are shared by the tests, and some
 * are package-visible for other test classes.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.WebViewFragment;
import com.fennero.dev.versi3.MoreActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs before every test. Auth.setTestAccount is static state, so it is cleared here and a
     * Google account set by one test cannot make a later test's sign-in succeed.
     */
    @Before
    public void setUp() {
        AppHarness.server();
        Auth.setTestAccount(null);
    }

    /**
     * Fills a sign-up or change-password form and taps the given button. A null email leaves the
     * email field untouched, which is how the change-password form is filled. The password and
     * confirmation are always set.
     */
    static void fill(View form, int button, String email, String password, String confirm) {
        if (email != null) {
            ((EditText) form.findViewById(R.id.editText_email)).setText(email);
        }
        ((EditText) form.findViewById(R.id.editText_password)).setText(password);
        ((EditText) form.findViewById(R.id.editText_confpassword)).setText(confirm);
        // The tap is the last step, so the validation reads the three values typed just above.
        AppHarness.tap(form.findViewById(button));
    }

    /**
     * Blocks until the most recent toast has exactly this text. It is used for messages that
     * arrive after a server reply, where an immediate assertEquals could run before the toast
     * appears.
     */
    static void toast(String text) {
        AppHarness.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The last code the stand-in mailed to the address ("MAIL <email> OTP|RESET <code>"). */
    static String mailed(String email, String kind) {
        // Scans the whole log under LOG's monitor and keeps overwriting code, so the newest
        // matching mail wins and the result is null when none matches. The code is the text after
        // the last space: "MAIL <email> OTP 4821" gives "4821". The trailing space in the prefix
        // stops an "OTP" prefix from matching a longer kind.
        String code = null;
        synchronized (StandInServer.LOG) {
            for (String line : StandInServer.LOG) {
                if (line.startsWith("MAIL " + email + " " + kind + " ")) {
                    code = line.substring(line.lastIndexOf(' ') + 1);
                }
            }
        }
        return code;
    }

    /**
     * The auth-screen sign-up: local validation, a server refusal, a successful sign-up that mails
     * an OTP, and then a sign-in with the still-unverified account that routes back to
     * verification.
     */
    @Test
    public void signUpFromAuthScreenThenUnverifiedSignInAsksForOtp() {
        MainActivity activity = SignInJobsTest.start();
        AppHarness.tap(activity.findViewById(R.id.button4));
        SignUpFragment signUp = AppHarness.waitForFragment(activity, SignUpFragment.class);
        fill(signUp.getView(), R.id.button_signup, "rina@example.com", "abc", "abc");
        // Length and mismatch checks run on the tap with no request, so the latest toast can be
        // asserted at once without waiting.
        assertEquals(activity.getString(R.string.warning_length_pass), ShadowToast.getTextOfLatestToast());
        fill(signUp.getView(), R.id.button_signup, "rina@example.com", "rahasia9", "rahasia8");
        assertEquals(activity.getString(R.string.warning_confirm_pass_mismatch), ShadowToast.getTextOfLatestToast());
        fill(signUp.getView(), R.id.button_signup, "budi@example.com", "rahasia9", "rahasia9");
        // This address already exists on StandInServer, so the refusal comes from the server reply
        // and toast() has to wait for it.
        toast("Email sudah terdaftar");

        fill(signUp.getView(), R.id.button_signup, "rina@example.com", "rahasia9", "rahasia9");
        VerifyFragment verify = AppHarness.waitForFragment(activity, VerifyFragment.class);
        assertEquals("Kode verifikasi telah dikirim ke rina@example.com",
                ((TextView) verify.getView().findViewById(R.id.textView_please_verify_label)).getText().toString());
        assertNotNull(mailed("rina@example.com", "OTP"));
        // LAST maps each script path to the fields of its most recent request. This sign-up screen
        // must send non-empty sign and sign2 values, in contrast to SignUpFragment2 in the next
        // sign-up test.
        Map<String, String> sent = StandInServer.LAST.get("/api/fb_signup.php");
        assertFalse(sent.get("sign").isEmpty());
        assertFalse(sent.get("sign2").isEmpty());

        // cancel, back to the auth screen, then sign in with the account not yet verified
        AppHarness.tap(verify.getView().findViewById(R.id.btn_cancel_verify));
        AppHarness.tap(AppHarness.waitForFragment(activity, SignUpFragment.class).getView().findViewById(R.id.img_back));
        SignInFragment signIn = SignInJobsTest.openSignIn(activity);
        // Clearing the log means that the mailed() check below can only find a code sent by this
        // sign-in, not the one from the sign-up.
        StandInServer.LOG.clear();
        SignInJobsTest.type(signIn, "rina@example.com", "rahasia9");
        verify = AppHarness.waitForFragment(activity, VerifyFragment.class);
        assertEquals("Masukkan kode verifikasi yang dikirim ke rina@example.com",
                ((TextView) verify.getView().findViewById(R.id.textView_please_verify_label)).getText().toString());
        assertNotNull(mailed("rina@example.com", "OTP"));
    }

    /**
     * Google sign-in from the sign-up screen lands on HomeFragment and stores the user id and
     * login type.
     */
    @Test
    public void signUpScreenSignsInWithGoogle() {
        MainActivity activity = SignInJobsTest.start();
        AppHarness.tap(activity.findViewById(R.id.button4));
        SignUpFragment signUp = AppHarness.waitForFragment(activity, SignUpFragment.class);
        Auth.setTestAccount(new GoogleSignInAccount("g502", "google-id-token-502", "siti@example.com", "Siti Rahma"));
        AppHarness.tap(signUp.getView().findViewById(R.id.button_signin_google));
        // Robolectric only records the sign-in intent, so the test answers it with RESULT_OK and
        // an empty Intent. The sign-in then uses the account set through Auth.setTestAccount just
        // before the tap.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        AppHarness.waitForFragment(activity, HomeFragment.class);
        assertEquals("GM", StandInServer.LAST.get("/api/fb_validateuser.php").get("login_type"));
        assertEquals("502", PrefsHelper.getUserId(activity));
        assertEquals("Google", new LoginPrefs(activity).getLoginType());
    }

    /**
     * Sign-up through the link on the sign-in screen, followed by a wrong code, a resend with its
     * cooldown, and finally the correct code.
     */
    @Test
    public void signUpFromSignInLinkThenOtpCheckAndResend() {
        MainActivity activity = SignInJobsTest.start();
        AppHarness.tap(SignInJobsTest.openSignIn(activity).getView().findViewById(R.id.textview_signup));
        SignUpFragment2 signUp = AppHarness.waitForFragment(activity, SignUpFragment2.class);
        fill(signUp.getView(), R.id.button_signup, "dewi@example.com", "rahasia7", "rahasia7");
        VerifyFragment verify = AppHarness.waitForFragment(activity, VerifyFragment.class);
        // Unlike the auth-screen sign-up, this path sends no sign field at all.
        assertFalse(StandInServer.LAST.get("/api/fb_signup.php").containsKey("sign"));
        View screen = verify.getView();
        EditText otp = screen.findViewById(R.id.otp1);

        // A two-character code is rejected before any request, so after idling the check_otp
        // script must have no recorded request.
        otp.setText("12");
        AppHarness.tap(screen.findViewById(R.id.btn_next_verify));
        AppHarness.idle();
        assertEquals(null, StandInServer.LAST.get("/api/check_otp.php"));
        // Picks a code that is certain to differ from the mailed one: "1111" when the mail held
        // "0000", otherwise "0000".
        otp.setText(mailed("dewi@example.com", "OTP").equals("0000") ? "1111" : "0000");
        AppHarness.tap(screen.findViewById(R.id.btn_next_verify));
        toast("Kode verifikasi salah");

        AppHarness.tap(screen.findViewById(R.id.resend_email));
        toast("Kode verifikasi telah dikirim ulang ke dewi@example.com");
        // Two OTP mails are expected: the one from sign-up and the one from the resend.
        assertEquals(2, StandInServer.LOG.stream().filter(l -> l.startsWith("MAIL dewi@example.com OTP")).count());
        assertFalse(screen.findViewById(R.id.resend_email).isEnabled());
        assertEquals("60", ((TextView) screen.findViewById(R.id.timer)).getText().toString());
        // Advancing the main looper 61 seconds runs the 60-second countdown shown above to its
        // end, which must re-enable the resend link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen.findViewById(R.id.resend_email).isEnabled());

        // mailed() returns the newest code, which here is the resent one.
        otp.setText(mailed("dewi@example.com", "OTP"));
        AppHarness.tap(screen.findViewById(R.id.btn_next_verify));
        // dewi has no card yet: signed in, she gets the add-card page
        assertNotNull(AppHarness.waitForFragment(activity, WebViewFragment.class));
        assertFalse(PrefsHelper.getToken(activity).isEmpty());
        assertEquals("dewi@example.com", StandInServer.LAST.get("/api/fb_validateuser.php").get("email"));
    }

    /**
     * The reset flow: an empty email, an unknown email, a first request backed out of, then a
     * second request whose mailed code changes the password, which is then used to sign in.
     */
    @Test
    public void forgotPasswordThenResetWithCode() {
        // As on Android 10 and later, getDeviceId refuses an ordinary app (the screen then sends "").
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        MainActivity activity = SignInJobsTest.start();
        SignInFragment signIn = SignInJobsTest.openSignIn(activity);
        // With an empty email, no forgotpassword_v2 request is recorded at all; see forgot() for
        // how the dialog is closed in this case.
        forgot(activity, signIn, "");
        assertEquals(null, StandInServer.LAST.get("/api/forgotpassword_v2.php"));
        forgot(activity, signIn, "nobody@example.com");
        toast("Email tidak terdaftar");

        // This first reset request is abandoned through img_back, so the code used later comes
        // from the second request; mailed() returns the newest RESET line.
        forgot(activity, signIn, "siti@example.com");
        toast("Kode reset password telah dikirim ke siti@example.com");
        View form = AppHarness.waitForFragment(activity, ChangePasswordFragment.class).getView();
        AppHarness.tap(form.findViewById(R.id.img_back));
        signIn = AppHarness.waitForFragment(activity, SignInFragment.class);

        forgot(activity, signIn, "siti@example.com");
        form = AppHarness.waitForFragment(activity, ChangePasswordFragment.class).getView();
        ((EditText) form.findViewById(R.id.editText_OTP)).setText("000000".equals(mailed("siti@example.com", "RESET")) ? "111111" : "000000");
        // The mismatch is caught locally, so the toast is asserted directly. The wrong code in
        // editText_OTP is only rejected by the server on the next submit.
        fill(form, R.id.button_change, null, "baru1234", "baru1235");
        assertEquals(activity.getString(R.string.warning_confirm_pass_mismatch), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.button_change, null, "baru1234", "baru1234");
        toast("Kode OTP salah");
        ((EditText) form.findViewById(R.id.editText_OTP)).setText(mailed("siti@example.com", "RESET"));
        fill(form, R.id.button_change, null, "baru1234", "baru1234");
        toast("Password berhasil diubah, silakan login");

        // After a successful change, the app returns to SignInFragment, where the new password has
        // to work.
        signIn = AppHarness.waitForFragment(activity, SignInFragment.class);
        SignInJobsTest.type(signIn, "siti@example.com", "baru1234");
        assertNotNull(AppHarness.waitForFragment(activity, HomeFragment.class));
        assertEquals("502", PrefsHelper.getUserId(activity));
    }

    /** A script failing on the server (HTTP 500): the screen's progress closes and the member is told. */
    @Test
    public void serverErrorsOnAccountScreensAreShown() {
        // Each failing script is checked on its own screen: the password change, the sign-up
        // reached from the sign-in link, and the auth-screen sign-up on a freshly started
        // MainActivity.
        MainActivity activity = SignInJobsTest.start();
        forgot(activity, SignInJobsTest.openSignIn(activity), "siti@example.com");
        View form = AppHarness.waitForFragment(activity, ChangePasswordFragment.class).getView();
        ((EditText) form.findViewById(R.id.editText_OTP)).setText(mailed("siti@example.com", "RESET"));
        failsWithMessage("changepassword_v2.php", form, R.id.button_change, null);

        AppHarness.tap(form.findViewById(R.id.img_back));
        AppHarness.tap(AppHarness.waitForFragment(activity, SignInFragment.class).getView().findViewById(R.id.textview_signup));
        failsWithMessage("fb_signup.php", AppHarness.waitForFragment(activity, SignUpFragment2.class).getView(), R.id.button_signup, "rina@example.com");

        // A new MainActivity is started so that the auth screen with button4 is shown again for
        // the third check.
        MainActivity next = SignInJobsTest.start();
        AppHarness.tap(next.findViewById(R.id.button4));
        failsWithMessage("fb_signup.php", AppHarness.waitForFragment(next, SignUpFragment.class).getView(), R.id.button_signup, "rina@example.com");
    }

    /**
     * Adds the script path to StandInServer.FAIL, records the toast count, and submits the form
     * with matching passwords. It then waits for the progress dialog to close and for a newer
     * toast, which must be proceed_error. The entry stays in FAIL after this method returns.
     */
    static void failsWithMessage(String script, View form, int button, String email) {
        StandInServer.FAIL.add("/api/" + script);
        int shown = ShadowToast.shownToastCount();
        fill(form, button, email, "baru1234", "baru1234");
        // The progress dialog is captured right after the tap, while it is still the latest
        // dialog, so the wait can observe it closing.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHarness.waitFor(script + " failure shown", () -> !progress.isShowing() && ShadowToast.shownToastCount() > shown);
        assertEquals(form.getContext().getString(R.string.proceed_error), ShadowToast.getTextOfLatestToast());
    }

    /** Cancel while the code is being checked (a slow reply): the reply then finds the sign-up screen and is dropped. */
    @Test
    public void otpReplyAfterCancelIsDropped() throws Exception {
        // The sign-up goes through SignUpFragment2 so that cancelling verification returns to that
        // screen, which is asserted at the end.
        MainActivity activity = SignInJobsTest.start();
        AppHarness.tap(SignInJobsTest.openSignIn(activity).getView().findViewById(R.id.textview_signup));
        fill(AppHarness.waitForFragment(activity, SignUpFragment2.class).getView(), R.id.button_signup, "dewi@example.com", "rahasia7", "rahasia7");
        View screen = AppHarness.waitForFragment(activity, VerifyFragment.class).getView();
        ((EditText) screen.findViewById(R.id.otp1)).setText(mailed("dewi@example.com", "OTP"));
        // The lock is a private static field of StandInServer, so it is reached through
        // ReflectionHelpers and held only while the two taps run.
        synchronized (ReflectionHelpers.getStaticField(StandInServer.class, "lock")) { // the server answers once both taps are done
            AppHarness.tap(screen.findViewById(R.id.btn_next_verify));
            AppHarness.tap(screen.findViewById(R.id.btn_cancel_verify));
        }
        // Polls every 20 ms while the main looper has nothing queued. The 15000 ms deadline ends
        // the loop even if no reply is ever posted.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // until the reply is handed to the main thread
        }
        AppHarness.idle();
        // The late reply must leave the sign-up screen resumed and must not go on to the
        // validate-user request that a successful check leads to.
        assertTrue(AppHarness.find(activity, SignUpFragment2.class).isResumed());
        assertEquals(null, StandInServer.LAST.get("/api/fb_validateuser.php"));
    }

    /**
     * Opens the forgot-password dialog from the sign-in screen, submits the email, and returns
     * once the dialog fragment is gone.
     */
    static void forgot(MainActivity activity, SignInFragment signIn, String email) {
        AppHarness.tap(signIn.getView().findViewById(R.id.textView_forgot_password));
        ForgotPasswordDialog dialog = AppHarness.waitForFragment(activity, ForgotPasswordDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.txtForgotEmail)).setText(email);
        AppHarness.tap(dialog.getDialog().findViewById(R.id.button_submit));
        // An empty email is rejected without closing the dialog, so the helper dismisses it
        // itself; otherwise the wait below would never end.
        if (email.isEmpty()) {
            AppHarness.idle();
            dialog.dismiss();
        }
        AppHarness.waitFor("dialog closed", () -> AppHarness.find(activity, ForgotPasswordDialog.class) == null);
    }

    /** Home's bottom bar "More", then its "Log out": MainActivity starts again as MoreActivity asks. */
    static MainActivity logOutFromMore(MainActivity home) {
        // Robolectric records started activities instead of launching them, so the test builds
        // MoreActivity and then the next MainActivity from the intents each one started.
        AppHarness.tap(home.findViewById(R.id.bot_more));
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AppHarness.tap(more.findViewById(R.id.button_logout));
        assertTrue(more.isFinishing());
        MainActivity next = Robolectric.buildActivity(MainActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
        AppHarness.idle();
        return next;
    }

    /**
     * Logout must send the current token to logout.php, reset the stored status and token, and
     * leave that token rejected by the server afterwards.
     */
    @Test
    public void logoutFromMoreRevokesTheToken() throws Exception {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        String token = PrefsHelper.getToken(home);
        MainActivity next = logOutFromMore(home);
        // The wait needs both the logout request and an AuthFragment with no SignInFragment above
        // it.
        AppHarness.waitFor("logout", () -> StandInServer.LAST.containsKey("/api/logout.php")
                && AppHarness.find(next, AuthFragment.class) != null && AppHarness.find(next, SignInFragment.class) == null);
        assertEquals(token, StandInServer.LAST.get("/api/logout.php").get("token"));
        assertEquals("logout", new LoginPrefs(next).getStatus());
        assertEquals("", PrefsHelper.getToken(next));
        // A later request that reuses the old token has to be answered with StandInServer.INVALID,
        // which shows the token was revoked on the server side and not only forgotten locally.
        assertTrue(post("cardlistpermerchant.php", "merchantid=10042&appid=10042&token=" + token).contains(StandInServer.INVALID));
    }

    @Test
    public void invalidTokenLeadsToSignInWithItsMessage() {
        // StandInServer is reset after sign-in, and the logout that follows is expected to bring
        // the invalid_token toast. The app must still clear the token and keep the account name
        // for the next sign-in.
        MainActivity home = AppHarness.signIn("siti@example.com", "rahasia2");
        StandInServer.reset();
        MainActivity next = logOutFromMore(home);
        toast(next.getString(R.string.invalid_token));
        AppHarness.waitFor("auth screen", () -> AppHarness.find(next, AuthFragment.class) != null);
        LoginPrefs last = new LoginPrefs(next);
        assertEquals("logout", last.getStatus());
        assertEquals("3", last.getStatusPin());
        assertEquals("", PrefsHelper.getToken(next));
        assertEquals("siti@example.com", last.getAccount());
    }

    /**
     * Sends body to the app's server script outside the app. Calling setDoOutput and writing to
     * the output stream makes HttpURLConnection send a POST. The reply is read fully as UTF-8, and
     * both streams are closed by try-with-resources.
     */
    static String post(String script, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.app_link) + script).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lists the simple class names of the added fragments that sit in the konten_fragment
     * container, after idling so pending transactions are applied. Fragments in other containers
     * are left out.
     */
    static List<String> content(MainActivity activity) {
        AppHarness.idle();
        List<String> out = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && f.getId() == R.id.konten_fragment) {
                out.add(f.getClass().getSimpleName());
            }
        }
        return out;
    }

    /**
     * Back on the sign-in stack pops a single entry each time. Back on the auth screen exits the
     * app, which the test catches.
     */
    @Test
    public void backOnTheSignInStackAndLeavingTheApp() {
        MainActivity activity = SignInJobsTest.start();
        SignInJobsTest.openSignIn(activity);
        activity.onBackPressed();
        assertEquals(List.of("AuthFragment"), content(activity));

        // sign-in, its back image, sign-in again: back pops only the last entry
        AppHarness.tap(SignInJobsTest.openSignIn(activity).getView().findViewById(R.id.img_back));
        SignInJobsTest.openSignIn(activity);
        activity.onBackPressed();
        assertEquals(List.of("AuthFragment"), content(activity));

        // back on the auth screen goes to the launcher and ends the process
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            fail("no System.exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Besides exiting, the activity must finish and start a launcher (CATEGORY_HOME) intent.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null
     * when none does.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Back inside the home web pane steps back through the page history first. When there is no
     * page left, back finishes the activity without starting the launcher.
     */
    @Test
    public void backOnTheHomeWebPane() {
        MainActivity activity = AppHarness.signIn("budi@example.com", "rahasia1");
        View item = withText(activity.getWindow().getDecorView(), "e-Friend");
        // The matched label itself has no click listener, so the search climbs parents up to the
        // view that handles the tap.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        AppHarness.tap(item);
        AppHarness.idle();
        View pane = activity.getSupportFragmentManager().findFragmentById(R.id.kontenwebview_fragment).getView();
        assertTrue(pane.isShown());
        WebView web = pane.findViewById(R.id.wvDesc);
        assertTrue(web.getUrl().contains("p=efriend"));

        // a page the member went on to: back goes back in the pane
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory(web.getUrl() + "&page=2");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(pane.isShown());
        assertFalse(activity.isFinishing());

        // no page to go back to: the activity's own back handling, never the launcher
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
            activity.onBackPressed();
            AppHarness.idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Drives the app's web pages (add card, PIN, activation and payment) through their WebViews. The
 * WebPages.Posting shadow records each post, so tests read the posted URL and form body. WebPages
 * helpers fetch page HTML from the server and feed a JavaScript alert back into a WebView as if
 * the page had raised it. After each alert the tests check which fragment or activity remains or
 * finishes, then ask the server's scripts through script() whether the change was stored. follow,
 * base and activationWeb are shared steps.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.fragments.PaymentWebFragment;
import app.fragments.SignInFragment;

import com.fennero.dev.versi3.MoreActivity;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import id.co.fwd.max.R;
import testutil.AppHarness;
import testutil.WebPages;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Posting.class)
public class WebPageJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /** J39: a member without cards gets the add-card page; its alert code 0 adds the card and opens home. */
    @Test
    public void addCardPageReportsDoneThenHome() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // button3 leads to e-mail sign-in; this member has no card, so sign-in ends on the
        // add-card WebViewFragment and not on home.
        AppHarness.tap(activity.findViewById(R.id.button3));
        SignInFragment signIn = AppHarness.waitForFragment(activity, SignInFragment.class);
        ((EditText) signIn.getView().findViewById(R.id.editText_email)).setText("andi@example.com");
        ((EditText) signIn.getView().findViewById(R.id.editText_password)).setText("rahasia3");
        AppHarness.tap(signIn.getView().findViewById(R.id.button_signin_email));
        WebViewFragment page = AppHarness.waitForFragment(activity, WebViewFragment.class);

        WebView web = page.getView().findViewById(R.id.wvDesc);
        assertEquals(base(activity) + "/fwd/addcard.php?merchantid=10042", WebPages.posted(web).postedUrl);
        // The token is random word characters, so the body is matched as a pattern; this path
        // posts method=1, and the activation page below posts method=0.
        assertTrue(WebPages.posted(web).postedBody.matches("token=\\w+&merchant_id=10042&type=AND&method=1&appid=10042"));

        // A code other than "0" is confirmed and changes nothing.
        assertTrue(WebPages.alert(web, WebPages.posted(web).postedUrl, "{\"code\":\"1\"}"));
        // assertSame shows that the same fragment is still attached, not a replacement.
        assertSame(page, AppHarness.find(activity, WebViewFragment.class));

        String html = WebPages.open(web);
        assertTrue(html.contains("sudah aktif"));
        // A path that no page serves answers 404, not a page that reports done.
        assertEquals(404, ((HttpURLConnection) new URL(base(activity) + "/fwd/addcard2.php").openConnection()).getResponseCode());
        // alertOf pulls out the alert that the served page's HTML would raise, so the done code
        // comes from the page itself and not from the test.
        assertTrue(WebPages.alert(web, WebPages.posted(web).postedUrl, WebPages.alertOf(html)));
        assertNotNull(AppHarness.waitForFragment(activity, HomeFragment.class));
        // Home has replaced the page, so its fragment is detached, and cardlist.php now lists a
        // card for merchant 10042.
        assertFalse(page.isAdded());
        assertTrue(script(activity, "cardlist.php").contains("\"merchantid\":\"10042\""));
    }

    /** J41 PIN web page: More's PIN row posts the member to the create page; the page's done alert closes it. */
    @Test
    public void pinPageCreatesPin() {
        MainActivity activity = AppHarness.signIn("budi@example.com", "rahasia1");
        AppHarness.tap(activity.findViewById(R.id.bot_more));
        // follow checks the started class, then builds that activity from its intent.
        Activity more = follow(activity, MoreActivity.class);
        AppHarness.tap(more.findViewById(R.id.button_opsiPIN));
        WebViewAdmedika_PIN pin = follow(more, WebViewAdmedika_PIN.class);

        WebView web = pin.findViewById(R.id.webview);
        String url = WebPages.posted(web).postedUrl;
        // The PIN page is built from fwd_link_new, not from app_link.
        assertEquals(activity.getString(R.string.fwd_link_new) + "exc_create_pin.php", url);
        String form = WebPages.posted(web).postedBody;
        // The body is passed as the failure message, so a mismatch shows what was actually posted.
        assertTrue(form, form.matches("token=\\w+&MemberID=FWD0000501&appid=10042"));
        // The page's own form: a repeated PIN that differs is refused by the page.
        assertTrue(WebPages.open(url, form + "&pin=112233&repin=112234").contains("PIN tidak sama"));
        // The posted form is reused with matching pin fields so the page answers done; that
        // answer's alert is then fed back to the WebView.
        String done = WebPages.open(url, form + "&pin=112233&repin=112233");
        WebPages.alert(web, url, WebPages.alertOf(done));
        // The finish can come from queued work, so it is waited for and not asserted at once.
        AppHarness.waitFor("PIN page closes", pin::isFinishing);
        assertTrue(script(activity, "fwd/excelso/check_pin.php").contains("\"code\":\"1\""));
    }

    /** J40 payment page: More's Activate row opens the member's activation page; its done alert activates and closes. */
    @Test
    public void activationPagePaysAndCloses() throws Exception {
        MainActivity activity = AppHarness.signIn("siti@example.com", "rahasia2");
        AppHarness.tap(activity.findViewById(R.id.bot_more));
        Activity more = follow(activity, MoreActivity.class);
        AppHarness.tap(more.findViewById(R.id.button_activate));
        NewSignUpActivity signUp = follow(more, NewSignUpActivity.class);
        PaymentWebFragment page = AppHarness.waitForFragment(signUp, PaymentWebFragment.class);

        WebView web = page.getView().findViewById(R.id.wvDesc);
        String url = WebPages.posted(web).postedUrl;
        assertEquals(base(activity) + "/fwd/addcard.php?merchantid=10042", url);
        assertTrue(WebPages.posted(web).postedBody.matches("token=\\w+&merchant_id=10042&type=AND&method=0&appid=10042"));
        // An alert from another origin is ignored.
        WebPages.alert(web, "http://other.example/fwd/addcard.php", "{\"code\":\"0\"}");
        assertFalse(signUp.isFinishing());

        // An alert from the posted URL is accepted: signUp finishes, and the merchant's card list
        // shows CanUpgrade "0".
        WebPages.alert(web, url, WebPages.alertOf(WebPages.open(web)));
        assertTrue(signUp.isFinishing());
        assertTrue(script(activity, "cardlistpermerchant.php").contains("\"CanUpgrade\":\"0\""));
    }

    /** The page's Close() (its answer to an expired session) closes NewSignUpActivity, back to home. */
    @Test
    public void paymentPageCloseLeavesForHome() throws Exception {
        MainActivity activity = AppHarness.signIn("siti@example.com", "rahasia2");
        NewSignUpActivity signUp = Robolectric.buildActivity(NewSignUpActivity.class).setup().get();
        WebView web = AppHarness.waitForFragment(signUp, PaymentWebFragment.class).getView().findViewById(R.id.wvDesc);
        // onPageStarted is called with the posted URL first, so the bridge sees the page it
        // loaded; setAccessible lets reflection call Close whatever the bridge class's access is.
        shadowOf(web).getWebViewClient().onPageStarted(web, WebPages.posted(web).postedUrl, null);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method close = bridge.getClass().getMethod("Close");
        close.setAccessible(true);
        close.invoke(bridge);
        assertTrue(signUp.isFinishing());
    }

    /**
     * The activation page (SecondaryActivity "ACTIVATE") comes back as it was when the screen is
     * recreated, though another page was made since; its back button then only closes it.
     */
    @Test
    public void activationPageComesBackOnRecreation() {
        MainActivity activity = AppHarness.signIn("siti@example.com", "rahasia2");
        ActivityController<SecondaryActivity> screen = Robolectric.buildActivity(SecondaryActivity.class,
                new Intent(activity, SecondaryActivity.class).putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ACTIVATE")).setup();
        // The posted URL is kept so it can be compared after recreation.
        String page = WebPages.posted(activationWeb(screen.get())).postedUrl;
        // Building another WebViewFragment in between checks that the recreated screen restores
        // its own page and does not pick up the newer page's arguments.
        WebViewFragment.newInstance(base(activity) + "/fwd/addcard.php?merchantid=10046", "10046", "1");
        screen.recreate();
        assertEquals(page, WebPages.posted(activationWeb(screen.get())).postedUrl);
        // The restored page's back image finishes the screen and starts no other activity.
        AppHarness.tap(AppHarness.find(screen.get(), WebViewFragment.class).getView().findViewById(R.id.img_back));
        assertTrue(screen.get().isFinishing());
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }

    /** A link that no installed app opens leaves the activation and payment pages as they are. */
    @Test
    public void linkNoAppOpensStaysOnThePage() {
        MainActivity activity = AppHarness.signIn("siti@example.com", "rahasia2");
        SecondaryActivity activation = Robolectric.buildActivity(SecondaryActivity.class,
                new Intent(activity, SecondaryActivity.class).putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ACTIVATE")).setup().get();
        NewSignUpActivity signUp = Robolectric.buildActivity(NewSignUpActivity.class).setup().get();
        WebView pay = AppHarness.waitForFragment(signUp, PaymentWebFragment.class).getView().findViewById(R.id.wvDesc);
        // checkActivities(true) makes a start with no matching activity fail, so the whatsapp link
        // has no app to open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (WebView web : new WebView[] {activationWeb(activation), pay}) {
            // Both pages' clients must report the link as handled, and neither screen may finish.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?phone=62811"));
        }
        assertFalse(activation.isFinishing() || signUp.isFinishing());
    }

    static WebView activationWeb(SecondaryActivity screen) {
        return AppHarness.waitForFragment(screen, WebViewFragment.class).getView().findViewById(R.id.wvDesc);
    }

    static String base(Activity activity) {
        return activity.getString(R.string.app_link).replace("/api/", "");
    }

    /** The server's answer to one of its scripts for the signed-in member. */
    static String script(Activity activity, String name) {
        // Posts the session token, member FWD0000501 and merchant 10042 to app_link plus the
        // script name and returns the response body.
        return WebPages.open(activity.getString(R.string.app_link) + name, "token=" + Session.instance.getToken() + "&MemberID=FWD0000501&merchantid=10042");
    }

    /** The activity the app started from the given one, built from the intent it started. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, next).setup().get();
        // Idling lets fragments and loads begun in onCreate settle before the caller looks.
        AppHarness.idle();
        return started;
    }
}

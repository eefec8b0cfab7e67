/*
 * Checks screens reached from menus: eServices' browser and web-pane buttons, the diabetes entry's
 * terms dialog and partner-app launch, feedback sent from More, and the error report posted when a
 * server call fails. Each test signs in through AppHarness. It follows started intents into new
 * activities with the AppointmentJobsTest helpers or Robolectric.buildActivity. What the app
 * posted is then read back from the server's JSON state, mainly its feedback array. Analytics
 * records are cleared first, so assertions see only the current test's events.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.fennero.dev.fwd.AppointmentActivityNew;
import com.fennero.dev.fwd.AppointmentJobsTest;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.SecondaryActivity;
import com.fennero.dev.fwd.ThirdActivity;
import com.fennero.dev.versi3.MoreActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;
import testutil.WebPages;

/** J45 eServices, J46 diabetes menu, J47 feedback, error reports and analytics. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * The eventNames and eventParams lists are index-aligned: a name's index in one finds its
     * parameters in the other.
     */
    private FirebaseAnalytics analytics;

    @Before
    public void setUp() {
        AppHarness.server();
        // The instance is per application, so events from an earlier test remain. Both lists are
        // cleared together to keep their indexes aligned.
        analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        analytics.eventNames.clear();
        analytics.eventParams.clear();
    }

    /**
     * Newest post, the last element of the server's feedback array. getJSONObject throws while the
     * array is empty.
     */
    static JSONObject lastFeedback() throws Exception {
        JSONArray all = StandInServer.state().getJSONArray("feedback");
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void eServicesFromTheMenuOpenTheLinkOrTheWebPane() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // Tapping the menu row starts SecondaryActivity, which next builds from the started
        // intent.
        AppointmentJobsTest.tapMenu(home, "eServices");
        SecondaryActivity screen = AppointmentJobsTest.next(home, SecondaryActivity.class);
        EServicesFragment eServices = AppHarness.waitForFragment(screen, EServicesFragment.class);
        // btn_browser hands the eServices link to any viewer with ACTION_VIEW.
        AppHarness.tap(eServices.getView().findViewById(R.id.btn_browser));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(screen.getString(R.string.eServiceLink), browser.getDataString());
        // The home below it has the e-Friend web pane open over its content.
        AppointmentJobsTest.tapMenu(home, "e-Friend");
        AppHarness.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.kontenwebview_fragment).getVisibility());

        // btn_webview finishes the eServices screen, and home swaps the web pane back for its
        // content.
        AppHarness.tap(eServices.getView().findViewById(R.id.btn_webview));
        AppHarness.idle();
        // Back in the app, the web pane is put away and the home content shows again.
        assertTrue(screen.isFinishing());
        assertEquals(View.GONE, home.findViewById(R.id.kontenwebview_fragment).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.konten_fragment).getVisibility());
        // A visible container is not enough; the fragment inside it must also report itself
        // visible.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.konten_fragment).isVisible());
    }

    @Test
    public void diabetesMenuAsksTermsThenOpensThePartnerApp() throws Exception {
        AppHarness.signIn("siti@example.com", "rahasia2");
        // The home grid item "600" (none in the seed menus) opens SecondaryActivity with the DIABETES key (MenuItem2).
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SecondaryActivity.class)
                .putExtra(SecondaryActivity.DATA_EXTRA_KEY, "DIABETES").putExtra("name", "Menu Diabetes");
        // First visit with no agreement stored: the terms dialog opens over the screen.
        SecondaryActivity declined = Robolectric.buildActivity(SecondaryActivity.class, open).setup().get();
        WebView web = AppHarness.waitForFragment(declined, TermsDialogFragment.class).getDialog().findViewById(R.id.webView_term_and_condition);
        // The terms page sits under the app's fwd_link base.
        String page = declined.getString(R.string.fwd_link) + "tmdiabetes/alacardsterm.html";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The page's own agree action calls termandcondi(2); the test calls the bridge with those
        // same values.
        assertTrue(WebPages.open(page, null).contains("Android.termandcondi(2)"));
        // The page's "decline": saved as 0, so the next visit asks again.
        ((TermsDialogFragment.TermsJsBridge) shadowOf(web).getJavascriptInterface("Android")).termandcondi(0);
        AppHarness.idle();
        // Stored 0 counts as not agreed, so the dialog shows again on the next visit.
        assertEquals(0, PrefsHelper.getTncDiabetes(declined));
        assertTrue(declined.isFinishing());

        // Same intent again; with 0 stored, the dialog appears a second time.
        SecondaryActivity screen = Robolectric.buildActivity(SecondaryActivity.class, open).setup().get();
        web = AppHarness.waitForFragment(screen, TermsDialogFragment.class).getDialog().findViewById(R.id.webView_term_and_condition);

        // The page's "agree and share": saved, the partner app is not installed, so its store page opens.
        ((TermsDialogFragment.TermsJsBridge) shadowOf(web).getJavascriptInterface("Android")).termandcondi(2);
        AppHarness.idle();
        assertEquals(2, PrefsHelper.getTncDiabetes(screen));
        // No activity resolves the partner's launcher intent, so the market page for its package
        // is started instead.
        assertEquals("market://details?id=com.temandiabetes.android", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());

        // Agreed once: the next visit opens the installed partner app at once, with the member's data.
        ResolveInfo partner = new ResolveInfo();
        // A launcher activity is registered for the partner package, so the package manager
        // resolves it from here on.
        partner.activityInfo = new ActivityInfo();
        partner.activityInfo.packageName = "com.temandiabetes.android";
        partner.activityInfo.name = "com.temandiabetes.android.Main";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.temandiabetes.android"), partner);
        // Third visit with 2 stored: no dialog, and the partner app is started during setup.
        SecondaryActivity again = Robolectric.buildActivity(SecondaryActivity.class, open).setup().get();
        Intent launched = shadowOf(again).getNextStartedActivity();
        assertEquals("com.temandiabetes.android", launched.getComponent().getPackageName());
        // Name and member type are copied from the session profile that sign-in filled.
        assertEquals(Session.profile.getName(), launched.getStringExtra("Nama"));
        assertEquals(Session.profile.getMemberType(), launched.getStringExtra("MemberType"));
    }

    private static void waitForThanks() {
        // Waits for a shown dialog with the thank-you text. Each send's dialog is dismissed
        // afterwards, so isShowing makes the next wait catch a new one.
        AppHarness.waitFor("thanks", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Terima kasih atas masukan anda"));
    }

    @Test
    public void feedbackFromMoreIsSentAndLogged() throws Exception {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        ((BottomNavigationView) home.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_more);
        // Selecting the More tab starts MoreActivity, which next builds.
        MoreActivity more = AppointmentJobsTest.next(home, MoreActivity.class);
        AppHarness.tap(more.findViewById(R.id.button_feedback));
        ThirdActivity third = AppointmentJobsTest.next(more, ThirdActivity.class);
        FeedbackFragment feedback = AppHarness.waitForFragment(third, FeedbackFragment.class);
        ((EditText) feedback.getView().findViewById(R.id.edt_isi)).setText("Aplikasinya bagus");
        // Stars left untouched: the bar's own 0.0 is sent and thanked for.
        AppHarness.tap(feedback.getView().findViewById(R.id.btnfeedback));
        waitForThanks();
        // The untouched RatingBar sends its default as the string 0.0.
        assertEquals("0.0", lastFeedback().getString("rating"));
        ShadowDialog.getLatestDialog().dismiss();

        ((RatingBar) feedback.getView().findViewById(R.id.ratingBar_feedback)).setRating(4);
        AppHarness.tap(feedback.getView().findViewById(R.id.btnfeedback));
        waitForThanks();
        JSONObject sent = lastFeedback();
        // Rating 4 goes out as 4.0 together with the signed-in member's id 501, the type and the
        // typed text.
        assertEquals(List.of("501", "feedback", "4.0", "Aplikasinya bagus"), List.of(sent.getString("user_id"),
                sent.getString("type"), sent.getString("rating"), sent.getString("feedback")));
        Dialog thanks = ShadowDialog.getLatestDialog();
        // The thanks dialog's button starts MoreActivity from the feedback screen.
        AppHarness.tap(thanks.findViewById(R.id.button_back_offers));
        assertEquals(MoreActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());

        // Analytics: the rows tapped were logged as select_content for the member.
        assertTrue(analytics.eventNames.contains("select_content"));
        // lastIndexOf picks the newest select_content event; the parameters at the same index
        // carry its item id.
        assertEquals("Feedback", analytics.eventParams.get(analytics.eventNames.lastIndexOf("select_content")).getString("item_id"));
        // The analytics user id is set to the profile's member id.
        assertEquals(Session.profile.getMemberId(), analytics.userId);

        // A refused send (stale session): the screen says the send failed.
        Session.instance.setToken("stale");
        AppHarness.tap(feedback.getView().findViewById(R.id.btnfeedback));
        AppHarness.waitFor("refusal", () -> third.getString(R.string.proceed_error).equals(ShadowToast.getTextOfLatestToast()));

        // The script failing on the server (HTTP 500): the screen says so as well.
        StandInServer.FAIL.add("/api/feedback.php");
        // The failure toast has the same text as the refusal's, so the wait counts toasts rather
        // than matching text.
        int shown = ShadowToast.shownToastCount();
        AppHarness.tap(feedback.getView().findViewById(R.id.btnfeedback));
        AppHarness.waitFor("failure", () -> ShadowToast.shownToastCount() > shown);
        assertEquals(third.getString(R.string.proceed_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorSendsAnErrorReport() throws Exception {
        AppHarness.signIn("budi@example.com", "rahasia1");
        // The reservation list call is made to fail, so the appointment screen's load hits a
        // server error.
        StandInServer.FAIL.add("/new/alodokter/api_list_reservation.php");
        // setup alone triggers the screen's load; nothing is tapped.
        Robolectric.buildActivity(AppointmentActivityNew.class).setup();
        // Polls until a feedback post of type error arrives; an empty array throws inside
        // lastFeedback, which counts as not yet.
        AppHarness.waitFor("error report", () -> {
            try {
                return lastFeedback().getString("type").equals("error");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("501", lastFeedback().getString("user_id"));
        // The whole post is the message if the prefix check fails.
        assertTrue(lastFeedback().toString(), lastFeedback().getString("feedback").startsWith("Error due server problem"));
    }
}

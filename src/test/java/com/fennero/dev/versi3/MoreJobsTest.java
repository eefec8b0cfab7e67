/*
 * Walks the More screen and the screens reached from it or opened by their own intents: FAQ,
 * points, help, about, terms, link pages, delete account and profile. openMore selects More in the
 * bottom bar and, through AppointmentJobsTest.next, builds the activity that MainActivity started.
 * loaded reads the last URL a screen's WebView was told to load. Most checks tap a view and then
 * read the intent the screen started without running it, so the target class and its extras are
 * what is tested.
 */
package com.fennero.dev.versi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.coupon.LoginPrefs;
import app.coupon.Session;
import app.fragments.VersionDialogFragment;

import com.fennero.dev.fwd.AboutActivity;
import com.fennero.dev.fwd.AppointmentJobsTest;
import com.fennero.dev.fwd.DeleteAccountActivity;
import com.fennero.dev.fwd.FaqActivity;
import com.fennero.dev.fwd.HelpActivitys;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.NewSignUpActivity;
import com.fennero.dev.fwd.OpenWebviewActivity;
import com.fennero.dev.fwd.ThirdActivity;
import com.fennero.dev.fwd.WebViewAdmedika_PIN;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import testutil.AppHarness;

/** J45 FAQ/points/Help/About/terms/OpenWebview, J48 More, J49 delete account, J50 profile. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    static MoreActivity openMore(MainActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_more);
        return AppointmentJobsTest.next(home, MoreActivity.class);
    }

    static String loaded(Activity screen, int webView) {
        return shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void moreRowsOpenTheirScreens() {
        MainActivity home = AppHarness.signIn("siti@example.com", "rahasia2");
        // PIN status "1" is set before More opens, so the PIN row reads "Change Pin" among the
        // screen texts.
        new LoginPrefs(home).setStatusPin("1");
        MoreActivity more = openMore(home);
        assertTrue(AppHarness.texts(more).containsAll(List.of("Version : 3.80", "FWD Office Location", "Change Pin")));

        AppHarness.tap(more.findViewById(R.id.button_about));
        VersionDialogFragment version = AppHarness.waitForFragment(more, VersionDialogFragment.class);
        // The close button dismisses the version dialog fragment, so after idling it can no longer
        // be found.
        AppHarness.tap(version.getDialog().findViewById(R.id.button_close_version));
        AppHarness.idle();
        assertNull(AppHarness.find(more, VersionDialogFragment.class));

        String pinPage = more.getString(R.string.fwd_link_new) + "exc_manage_pin.php";
        // Each row holds a button id, the activity it must start, and an extra key with its
        // expected value; a null key checks only the class.
        Object[][] rows = {
                {R.id.button_faq, FaqActivity.class, "data", "FA"},
                {R.id.button_promo, FaqActivity.class, "data", "F"},
                {R.id.button_lokasi, ThirdActivity.class, "versi3", "LocatorFWD"},
                {R.id.button_contactus, ThirdActivity.class, "versi3", "contactus"},
                {R.id.button_feedback, ThirdActivity.class, "versi3", "feedback"},
                {R.id.button_opsiPIN, WebViewAdmedika_PIN.class, "urlexc", pinPage},
                {R.id.button_help, HelpActivitys.class, null, null},
                {R.id.button_activate, NewSignUpActivity.class, null, null}};
        for (Object[] row : rows) {
            AppHarness.tap(more.findViewById((Integer) row[0]));
            // Each tap's intent is taken off the queue in turn, so every row sees its own start
            // and not a leftover one.
            Intent next = shadowOf(more).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            if (row[2] != null) assertEquals(row[3], next.getStringExtra((String) row[2]));
        }
        AppHarness.tap(more.findViewById(R.id.button_shares));
        Intent chooser = shadowOf(more).getNextStartedActivity();
        // Share starts a chooser around a text/plain send and also finishes More.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue(more.isFinishing());
    }

    @Test
    public void faqPointsHelpAboutTermsAndLinkPages() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        MoreActivity more = openMore(home);
        AppHarness.tap(more.findViewById(R.id.button_faq));
        FaqActivity faq = AppointmentJobsTest.next(more, FaqActivity.class);
        assertEquals(faq.getString(R.string.fwd_link_new) + "faq.php", loaded(faq, R.id.webview));
        assertTrue(AppHarness.texts(faq).contains("Help & Support"));
        // Back from FAQ starts MoreActivity again instead of only finishing.
        faq.onBackPressed();
        assertEquals(MoreActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());

        AppHarness.tap(more.findViewById(R.id.button_promo));
        FaqActivity points = AppointmentJobsTest.next(more, FaqActivity.class);
        // Points reuses FaqActivity with another extra, and the page it loads is getpoint.php.
        assertEquals(points.getString(R.string.fwd_link_new) + "getpoint.php", loaded(points, R.id.webview));
        assertTrue(AppHarness.texts(points).contains("How to get points"));

        AppHarness.tap(more.findViewById(R.id.button_help));
        HelpActivitys help = AppointmentJobsTest.next(more, HelpActivitys.class);
        AppHarness.tap(help.findViewById(R.id.btn_done));
        assertTrue(help.isFinishing());

        // Nothing in the app starts the About page or the terms page: they open by their intents alone.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("https://app-portal.example/web/about.php", loaded(about, R.id.webview));
        WebViewTNCActivity terms = Robolectric.buildActivity(WebViewTNCActivity.class,
                new Intent(home, WebViewTNCActivity.class).putExtra("data", "<p>Syarat promo</p>")).setup().get();
        // The terms HTML is wrapped in a white, padded body before it is loaded with
        // loadDataWithBaseURL.
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.webView_redeem_information)).getLastLoadDataWithBaseURL().data
                .contains("<body style='background-color:#ffffff; padding: 5%;'><p>Syarat promo</p></body>"));
        AppHarness.tap(terms.findViewById(R.id.imageView_button_back));
        assertTrue(terms.isFinishing());

        // A link in an inbox message opens the link page (MessageDetailFragment's intent).
        String link = home.getString(R.string.fwd_link) + "page.php?p=about&token=" + Session.instance.getToken();
        OpenWebviewActivity page = Robolectric.buildActivity(OpenWebviewActivity.class,
                new Intent(home, OpenWebviewActivity.class).putExtra("data", link).putExtra("Nodata", "1")).setup().get();
        assertEquals(link, loaded(page, R.id.webview));
        // The link page also sends the session token and app id as extra HTTP headers, so the page
        // gets both without the query string.
        assertEquals(java.util.Map.of("alacards-token", Session.instance.getToken(), "alacards-appid", "10042"),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void deleteAccountAsksForTheCheckbox() {
        // Nothing in the app starts this screen: it opens by its intent alone.
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        assertTrue(AppHarness.texts(delete).contains("Delete Account"));
        // Sending starts disabled; ticking the checkbox enables it, and sending shows a toast that
        // names the spinner's selected reason.
        assertTrue(!delete.findViewById(R.id.btn_kirim_delete_account).isEnabled());
        CheckBox agree = delete.findViewById(R.id.checkbox_Delete_account);
        AppHarness.tap(agree);
        AppHarness.tap(delete.findViewById(R.id.btn_kirim_delete_account));
        Object reason = ((Spinner) delete.findViewById(R.id.listItemSpinner)).getSelectedItem();
        assertEquals("Alasan Delete Account Karena " + reason, ShadowToast.getTextOfLatestToast());
        // Unticking shows its own toast and disables sending again.
        AppHarness.tap(agree);
        assertEquals("Belum di centang ", ShadowToast.getTextOfLatestToast());
        assertTrue(!delete.findViewById(R.id.btn_kirim_delete_account).isEnabled());
        AppHarness.tap(delete.findViewById(R.id.imageView_button_back));
        // The back image starts MoreActivity rather than only finishing.
        assertEquals(MoreActivity.class.getName(), shadowOf(delete).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void avatarOpensTheProfile() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // On home, imageView_button_back is the avatar; it opens the profile, which shows the
        // member's name, card number and points.
        AppHarness.tap(home.findViewById(R.id.imageView_button_back));
        NewProfileActivity profile = AppointmentJobsTest.next(home, NewProfileActivity.class);
        assertTrue(AppHarness.texts(profile).containsAll(List.of("Profile", "Budi Santoso", "MAX-0501", "25,000")));
        AppHarness.tap(profile.findViewById(R.id.imageView_button_back));
        assertTrue(profile.isFinishing());
    }
}

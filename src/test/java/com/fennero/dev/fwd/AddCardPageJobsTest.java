package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.fragments.SignInFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import id.co.fwd.max.R;
import testutil.AppHarness;
import testutil.WebPages;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Posting.class)
public class AddCardPageJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /** J39: a member without cards gets the add-card page; its alert code 0 adds the card and opens home. */
    @Test
    public void addCardPageReportsDoneThenHome() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        activity.findViewById(R.id.button3).performClick();
        SignInFragment signIn = AppHarness.waitForFragment(activity, SignInFragment.class);
        ((EditText) signIn.getView().findViewById(R.id.editText_email)).setText("andi@example.com");
        ((EditText) signIn.getView().findViewById(R.id.editText_password)).setText("rahasia3");
        signIn.getView().findViewById(R.id.button_signin_email).performClick();
        WebViewFragment page = AppHarness.waitForFragment(activity, WebViewFragment.class);

        WebView web = page.getView().findViewById(R.id.wvDesc);
        String base = activity.getString(R.string.app_link).replace("/api/", "");
        assertEquals(base + "/fwd/addcard.php?merchantid=10042", WebPages.posted(web).postedUrl);
        assertTrue(WebPages.posted(web).postedBody.matches("token=\\w+&merchant_id=10042&type=AND&method=1&appid=10042"));

        // A code other than "0" is confirmed and changes nothing.
        assertTrue(WebPages.alert(web, WebPages.posted(web).postedUrl, "{\"code\":\"1\"}"));
        assertSame(page, AppHarness.find(activity, WebViewFragment.class));

        String html = WebPages.open(web);
        assertTrue(html.contains("sudah aktif"));
        assertTrue(WebPages.alert(web, WebPages.posted(web).postedUrl, WebPages.alertOf(html)));
        assertNotNull(AppHarness.waitForFragment(activity, HomeFragment.class));
        assertFalse(page.isAdded());
        String cards = WebPages.open(activity.getString(R.string.app_link) + "cardlist.php", "token=" + Session.instance.getToken());
        assertTrue(cards, cards.contains("\"merchantid\":\"10042\""));
    }
}

/*
 * Exercises MenuTambahanActivity, the in-app browser, through its WebView's clients under
 * Robolectric. It checks the URL and headers each kind of page is loaded with, the handling of tel
 * links, downloads and JavaScript alerts, and the back key. alert builds a JsResult by reflection,
 * so the chrome client can be called as the WebView itself would call it. setUp stores a TnC value
 * through PrefsHelper before each test.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.fragments.CardJobsTest;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.co.fwd.max.R;
import testutil.AppHarness;

/** J24: the in-app browser (MenuTambahanActivity). */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /** The page's alert('...'), as the WebView hands it to the app. */
    static void alert(WebView web, String message) throws Exception {
        // JsResult's constructor takes the nested ResultReceiver interface, which the test cannot
        // name directly, so it is loaded by name.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        // A dynamic proxy implements the receiver with every method returning null, so the app's
        // confirm or cancel on the result does nothing.
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (p, m, a) -> null);
        JsResult result = (JsResult) JsResult.class.getConstructor(receiver).newInstance(noop);
        // Calls onJsAlert directly with the page's current URL, as the WebView does when the page
        // runs alert().
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, result);
    }

    @Test
    public void buyInsurancePageLinksDownloadsAndClosingAlert() throws Exception {
        MainActivity activity = CardJobsTest.home("budi@example.com", "rahasia1");
        HomeFragment home = AppHarness.find(activity, HomeFragment.class);
        ((BottomNavigationView) home.getView().findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_insurance);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity browser = Robolectric.buildActivity(MenuTambahanActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("Buy Insurance", ((TextView) browser.findViewById(R.id.textView_action_bar)).getText().toString());
        // The page URL carries the session token and an app id in its query.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/fwd/page.php?p=insurance&token=" + Session.instance.getToken() + "&appid=10042"));

        // A tel: link is taken by the app, which returns true and starts an activity with that
        // URI; an http link returns false, so the WebView loads it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:1500525"));
        assertEquals("tel:1500525", shadowOf(browser).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next"));

        // One download start queues exactly one DownloadManager request and shows a toast.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost/polis.pdf", "", "attachment; filename=polis.pdf", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

        // An alert whose JSON code is "1" keeps the browser open; code "0" finishes it.
        alert(web, "{\"code\":\"1\"}");
        assertFalse(browser.isFinishing());
        alert(web, "{\"code\":\"0\"}");
        assertTrue(browser.isFinishing());
    }

    /** Pages on the Alacards hosts get the token, app id and url from the query as headers. */
    @Test
    public void alacardsQueryBecomesHeaders() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuTambahanActivity.class)
                .putExtra("data", "https://fwdmax.fwd.co.id/promo?token=T1&appid=10042&url=home").putExtra("title", "Promo");
        Activity browser = Robolectric.buildActivity(MenuTambahanActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        // The query is stripped from the loaded URL, and its token, appid and url parameters
        // become the prefixed headers in the expected map.
        assertEquals("https://fwdmax.fwd.co.id/promo", shadowOf(web).getLastLoadedUrl());
        assertEquals(Map.of("alacards-token", "T1", "alacards-appid", "10042", "alacards-url", "home"),
                shadowOf(web).getLastAdditionalHttpHeaders());
        // A query part without a value ("ref") is read as empty.
        Activity ref = Robolectric.buildActivity(MenuTambahanActivity.class,
                new Intent(intent).putExtra("data", "https://fwdmax.fwd.co.id/promo?token=T1&appid=10042&ref")).setup().get();
        assertEquals(Map.of("alacards-token", "T1", "alacards-appid", "10042"),
                shadowOf((WebView) ref.findViewById(R.id.webview)).getLastAdditionalHttpHeaders());
    }

    /** The e-Friend page gets the member's client code, session token and member type as headers. */
    @Test
    public void eFriendPageGetsTheMemberHeaders() {
        MainActivity activity = AppHarness.signIn("budi@example.com", "rahasia1");
        // The page is the fwd_link resource followed by the e-Friend path.
        String page = activity.getString(R.string.fwd_link) + "page.php?p=efriend";
        Activity browser = Robolectric.buildActivity(MenuTambahanActivity.class,
                new Intent(activity, MenuTambahanActivity.class).putExtra("data", page).putExtra("title", "e-Friend")).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The values come from the signed-in session's profile and token.
        assertEquals(Map.of("alacards-clientcode", Session.profile.getMerchantId(), "alacards-sessiontoken", Session.instance.getToken(),
                "alacards-membertype", Session.profile.getMemberType()), shadowOf(web).getLastAdditionalHttpHeaders());
    }

    /** The back key on a page with history goes back one page and keeps the browser open. */
    @Test
    public void backKeyGoesBackInThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuTambahanActivity.class)
                .putExtra("data", "http://localhost/next").putExtra("title", "Passion Story");
        Activity browser = Robolectric.buildActivity(MenuTambahanActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        // With history available, back must go back a page rather than finish the activity.
        shadowOf(web).setCanGoBack(true);
        // The page has the focus: each key goes to its key listener first (as the device's WebView
        // hands it on), then to the activity unless the listener took it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // A down and an up are sent because a real key press produces both.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!keys.onKey(web, KeyEvent.KEYCODE_BACK, key)) {
                // Dispatching with the decor view's dispatcher state lets the activity pair the
                // down with its up.
                key.dispatch(browser, browser.getWindow().getDecorView().getKeyDispatcherState(), browser);
            }
        }
        AppHarness.idle();
        // One press, down and up together, goes back exactly one page.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
    }
}

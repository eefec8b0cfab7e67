/*
 * Robolectric tests of the home screen after sign-in: each merchant layout, pull-to-refresh, the
 * menu grid, the bottom bar, the rating sheet, in-app review and push clicks. Tests share static
 * state across the JVM: Session.profile, HomeFragment.openMyCardOnResume,
 * MainActivity.reviewManager, and the server state that member hands out as live JSON for tests to
 * edit in place. setUp clears the app-side statics before each test. Starts are observed through
 * Robolectric's recorded intents. started drains that queue and keeps the newest intent, and
 * screen reduces an intent to a short name plus its data extra, which clickMenu pairs with each
 * grid item's title.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.fragments.CardJobsTest;
import app.fragments.PushReceiver;

import com.fennero.dev.versi3.MoreActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

/** J13-J18: the home screen per merchant layout, refresh, menu grid, bottom bar, rating, push. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
public class HomeJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
        // Static fields outlive a test in the same JVM, so the profile and the reopen flag are
        // cleared before each test.
        Session.profile = null;
        HomeFragment.openMyCardOnResume = false;
    }

    /** Signs the member in from the app's start (CardJobsTest.main is its controller) and waits for the full home. */
    private static HomeFragment signIn(String email, String password) {
        // The first home after sign-in is expected to be merchant 10042.
        return waitForHome(CardJobsTest.home(email, password), "10042");
    }

    private static HomeFragment waitForHome(MainActivity activity, String merchantId) {
        // Passes only when the fragment has a view, its merchantId and the session profile's both
        // equal merchantId, and the grid has an adapter; a home left over from another card fails
        // this.
        AppHarness.waitFor("home " + merchantId, () -> {
            HomeFragment h = AppHarness.find(activity, HomeFragment.class);
            return h != null && h.getView() != null && merchantId.equals(h.merchantId) && Session.profile != null
                    && merchantId.equals(Session.profile.getMerchantId()) && h.menuGrid.getAdapter() != null;
        });
        return AppHarness.find(activity, HomeFragment.class);
    }

    /** The last activity started since the previous call (Robolectric hands the latest out first). */
    private static Intent started() {
        // The first call returns the newest start, or null when nothing was started.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Draining the rest means the next call sees only starts made after this one.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older starts are dropped
        }
        return last;
    }

    private static String screen(Intent intent) {
        if (intent == null) {
            return "none";
        }
        // Intents without a component, such as a chooser or a VIEW link, are named by their action
        // instead.
        String name = intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
        String extra = intent.getStringExtra(SecondaryActivity.DATA_EXTRA_KEY);
        // Keeps the text after the last dot: "android.intent.action.VIEW" gives "VIEW", a class
        // name gives its simple name, and a data extra such as LOCATOR is appended after a space.
        return name.substring(name.lastIndexOf('.') + 1) + (extra == null ? "" : " " + extra);
    }

    private static String text(HomeFragment home, int id) {
        return ((TextView) home.getView().findViewById(id)).getText().toString();
    }

    /** The menu grid's item at the position, as shown on the home. */
    private static View menuItem(HomeFragment home, int position) {
        // getChildAt counts only the views that exist on screen, so the first visible position is
        // subtracted; a position outside that window gives null.
        return home.menuGrid.getChildAt(position - home.menuGrid.getFirstVisiblePosition());
    }

    /**
     * Taps each menu grid item and names the screen it starts, one "title=screen" per item. e-Friend
     * covers the home with its page, so it is tapped last.
     */
    private static List<String> clickMenu(HomeFragment home) {
        GridView grid = home.menuGrid;
        int count = grid.getAdapter().getCount();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        // Boolean.compare orders false before true, so only e-Friend moves to the end; List.sort
        // is stable, so the other items keep their grid order.
        order.sort((a, b) -> Boolean.compare(title(grid, a).equals("e-Friend"), title(grid, b).equals("e-Friend")));
        // Each result goes into its item's own index, so the list returned is in grid order even
        // though the taps were not.
        String[] out = new String[count];
        // Drops any earlier starts so the first tap is not credited with them.
        started();
        for (int i : order) {
            AppHarness.tap(menuItem(home, i));
            // An item that opens no activity, such as e-Friend's pane, is recorded as "none".
            out[i] = title(grid, i) + "=" + screen(started());
        }
        return Arrays.asList(out);
    }

    private static String title(GridView grid, int position) {
        // Every adapter item must be a BaseScreen, or the cast fails.
        return ((app.fragments.BaseScreen) grid.getAdapter().getItem(position)).getTitle();
    }

    private static String base() {
        android.net.Uri link = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_link));
        // Only scheme and authority are kept from app_link; its path and query are dropped.
        return link.getScheme() + "://" + link.getAuthority();
    }

    static JSONObject member(String email) throws Exception {
        // Linear search of the server's members by email; the returned object is live, so put
        // calls change what the server answers later, and an unknown email throws AssertionError.
        JSONArray members = StandInServer.state().getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("email").equals(email)) {
                return members.getJSONObject(i);
            }
        }
        throw new AssertionError(email);
    }

    @Test
    public void homeShowsEachMerchantLayout() throws Exception {
        HomeFragment home = signIn("budi@example.com", "rahasia1");
        MainActivity activity = (MainActivity) home.getActivity();
        // The rows load after the home appears, so one row title is awaited before the full
        // containsAll check.
        AppHarness.waitFor("10042 rows", () -> AppHarness.texts(home.getView()).contains("Lari Pagi 10K"));
        assertTrue(AppHarness.texts(home.getView()).containsAll(Arrays.asList("Hello Budi", "25,000", "Riwayat Poin", "eServices",
                "Voucher Kopi Kenangan 25rb", "5,000 Points", "Asuransi Jiwa", "Perlindungan jiwa", "Lari Pagi 10K", "01-Nov-2026")));
        AppHarness.screenshot(activity, "home_10042.png");

        HomeFragment other = CardJobsTest.openCard(activity, "10046");
        assertTrue(AppHarness.texts(other.getView()).containsAll(Arrays.asList("Budi Santoso", "EXC-0501", "1,200", "Bayar", "Outlet")));
        AppHarness.screenshot(activity, "home_other.png");

        HomeFragment qrads = CardJobsTest.openCard(activity, "10047");
        assertEquals(Arrays.asList("Nomor Polis", "POL-FWD0000501", "Pemegang Polis", "Budi Santoso", "Nomor Peserta", "PST-0501",
                "Nama Peserta", "Budi Santoso", "Nomor Kartu", "8000123405010001"), AppHarness.texts(qrads.getView().findViewById(R.id.border)));
        AppHarness.screenshot(activity, "home_10047.png");
    }

    @Test
    public void familyCardHomeOfPolicyHolder() throws Exception {
        // Set on the server before sign-in; the rating test below gets a rating sheet at sign-in
        // when this is not done.
        member("siti@example.com").put("show_rating", "0");
        MainActivity activity = (MainActivity) signIn("siti@example.com", "rahasia2").getActivity();
        HomeFragment home = CardJobsTest.openCard(activity, "10049");
        // The list covers the whole home, including the family members as menu items and the four
        // bottom-bar labels.
        assertEquals(Arrays.asList("No. Kartu", "8000987605020001", "No. Polis", "POL-FWD0000502", "Nama Peserta", "Siti Rahma",
                "Tanggal Lahir /Jk", "07-08-1992", "Provider", "Ahmad Rahma", "Nadia Rahma", "Home", "Buy Insurance", "My Card", "More"),
                AppHarness.texts(home.getView()));
        AppHarness.screenshot(activity, "home_10049.png");
        assertEquals(Arrays.asList("Provider=SecondaryActivity LOCATOR", "Ahmad Rahma=MenuAdmedikaShowCardActivity",
                "Nadia Rahma=MenuAdmedikaShowCardActivity"), clickMenu(home));
    }

    @Test
    public void pullToRefreshChecksPinAndReloadsCard() throws Exception {
        HomeFragment home = signIn("budi@example.com", "rahasia1");
        MainActivity activity = (MainActivity) home.getActivity();
        // Local pin status is "3" and the server's pin and points are changed, so the refresh must
        // both reload the card and update the pin status.
        new LoginPrefs(activity).setStatusPin("3");
        member("budi@example.com").put("pin", "c33367701511b4f6020ec61ded352059").getJSONArray("cards").getJSONObject(0).put("point", 26500);
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swiperefresh);
        // Reads SwipeRefreshLayout's private mListener by reflection to call onRefresh directly,
        // as a finished swipe would; it depends on that field's name in androidx.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppHarness.waitFor("new points", () -> {
            HomeFragment h = AppHarness.find(activity, HomeFragment.class);
            // 26500 points are shown with a grouping comma as "26,500".
            return h.getView() != null && "26,500".equals(text(h, R.id.textpoint));
        });
        AppHarness.waitFor("pin status", () -> "1".equals(new LoginPrefs(activity).getStatusPin()));
    }

    /** A stored card of another member is fetched again; when that answer holds no card, the spinner ends with the message. */
    @Test
    public void storedCardOfAnotherMemberIsFetchedAgain() throws Exception {
        MainActivity activity = (MainActivity) signIn("budi@example.com", "rahasia1").getActivity();
        String key = PrefsHelper.PrefSection.CARD + "_10042";
        // Rewrites userid 501 to 502 in the stored 10042 card, so it reads as another member's
        // card and has to be fetched again.
        PrefsHelper.putValue(activity, key, PrefsHelper.getStoredValue(activity, key).replace("\"userid\":\"501\"", "\"userid\":\"502\""));
        // With the member's first card removed on the server, the fresh fetch returns no card.
        member("budi@example.com").getJSONArray("cards").remove(0);
        AppHarness.tap(activity.findViewById(R.id.bot_home));
        AppHarness.waitFor("message", () -> "Error data".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must be dismissed even though the fetch found nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuGridOpensEachItemsScreen() throws Exception {
        HomeFragment home = signIn("budi@example.com", "rahasia1");
        MainActivity activity = (MainActivity) home.getActivity();
        // Position 7 of the 10042 grid is the share item, so the newest start is a chooser that
        // wraps the share intent.
        AppHarness.tap(menuItem(home, 7));
        assertEquals(activity.getString(R.string.body_share) + " " + activity.getString(R.string.app_share),
                started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        HomeFragment excelso = CardJobsTest.openCard(activity, "10046");
        assertEquals(Arrays.asList("Bayar=SecondaryActivity EXCELSOCreate", "PIN=SecondaryActivity EXCELSOCreate",
                "Menu Excelso=MenuTambahanActivity", "Riwayat Poin=SecondaryActivity TRANSACTION_HISTORY", "Kode Bayar=VoucherActivity",
                "Outlet=SecondaryActivity LOCATOR", "Instagram=VIEW"), clickMenu(excelso));
        // Position 2 of this grid is its MenuTambahanActivity item; the URL carries appid 10042
        // although the open card is 10046.
        AppHarness.tap(menuItem(excelso, 2));
        assertEquals(base() + "/fwd/page.php?p=about&token=" + Session.instance.getToken() + "&appid=10042",
                started().getStringExtra("data"));

        // e-Friend's page covers the home for good, so the 10042 grid is tapped through last.
        home = CardJobsTest.openCard(activity, "10042");
        assertEquals(Arrays.asList("Riwayat Poin=SecondaryActivity TRANSACTION_HISTORY", "Promo=SecondaryActivity OFFERS",
                "e-Voucher=VoucherActivity", "Kartu Saya=SecondaryActivity MYCARDS", "Pesan=SecondaryActivity MESSAGES",
                "Kontak=SecondaryActivity CONTACT", "Lokasi=SecondaryActivity LOCATOR", "Bagikan=CHOOSER",
                "Cari Rumah Sakit=HalloDokterActivity", "e-Friend=none", "eServices=SecondaryActivity eservices"), clickMenu(home));
        // e-Friend hides the home content and shows the web pane in its place, without starting an
        // activity.
        assertEquals(View.GONE, activity.findViewById(R.id.konten_fragment).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kontenwebview_fragment).getVisibility());
        // The pane's back arrow brings the home and its bottom bar back.
        AppHarness.tap(AppHarness.find(activity, app.fragments.WebViewFragment.class).getView().findViewById(R.id.img_back));
        // Lets the pending fragment work run before visibility is checked.
        AppHarness.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.kontenwebview_fragment).getVisibility());
        assertTrue(home.getView().findViewById(R.id.bottomBar).isShown());
    }

    @Test
    public void menuIdsPickTheirItems() throws Exception {
        HomeFragment home = signIn("budi@example.com", "rahasia1");
        JSONArray icons = new JSONArray();
        for (String id : new String[] {"105", "106", "300", "320", "321", "600", "99", "2"}) {
            // Only id 321 gets a non-empty icon_url.
            icons.put(new JSONObject().put("id", id).put("icon_text", "T" + id).put("icon_url", id.equals("321") ? "u" : "").put("icon_image", "i"));
        }
        List<String> kinds = new ArrayList<>();
        // Builds the same icons twice, with pin status "1" and then "0", appending eight results
        // per pass.
        for (String pin : new String[] {"1", "0"}) {
            new LoginPrefs(home.getContext()).setStatusPin(pin);
            home.buildMenuItems(home.getView(), icons);
            for (int i = 0; i < home.menuGrid.getAdapter().getCount(); i++) {
                Object item = home.menuGrid.getAdapter().getItem(i);
                kinds.add(item instanceof MenuItem2 ? ((MenuItem2) item).getMenuType() + " " + ((MenuItem2) item).getCode() : "link");
            }
        }
        // Only the first two items depend on the pin status; ids 321 and 99 produce items that are
        // not MenuItem2 and show as "link".
        assertEquals(Arrays.asList("EXCELSO ", "EXCELSOChange 0", "ADMEDIKA 20", "ADMEDIKA 20", "link", "DIABETES 21", "link", "OFFERS 0",
                "EXCELSOCreate ", "EXCELSOCreate ", "ADMEDIKA 20", "ADMEDIKA 20", "link", "DIABETES 21", "link", "OFFERS 0"), kinds);
    }

    @Test
    public void bottomBarOpensItsTabs() throws Exception {
        HomeFragment home = signIn("budi@example.com", "rahasia1");
        MainActivity activity = (MainActivity) home.getActivity();
        String insurance = base() + "/fwd/page.php?p=insurance&token=" + Session.instance.getToken() + "&appid=10042";
        AppHarness.tap(activity.findViewById(R.id.bot_insurance));
        Intent buy = started();
        assertEquals(Arrays.asList("MenuTambahanActivity", insurance, "Buy Insurance"), Arrays.asList(screen(buy), buy.getStringExtra("data"), buy.getStringExtra("title")));
        AppHarness.tap(activity.findViewById(R.id.bot_more));
        assertEquals("MoreActivity", screen(started()));
        AppHarness.tap(activity.findViewById(R.id.bot_home));
        AppHarness.idle();
        // Home rebuilds the fragment, so the home that comes back is a new instance.
        assertNotSame(home, waitForHome(activity, "10042"));

        // The same bar on another screen: My Cards (SecondaryActivity).
        AppHarness.tap(activity.findViewById(R.id.bot_mycard));
        // My Card is started for a result, so it is read from this activity's result queue, not
        // from started().
        Intent mycards = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("SecondaryActivity MYCARDS", screen(mycards));
        SecondaryActivity secondary = Robolectric.buildActivity(SecondaryActivity.class, mycards).setup().get();
        AppHarness.tap(secondary.findViewById(R.id.bot_insurance));
        assertEquals(insurance, started().getStringExtra("data"));
        AppHarness.tap(secondary.findViewById(R.id.bot_more));
        assertEquals(MoreActivity.class.getName(), started().getComponent().getClassName());
        AppHarness.tap(secondary.findViewById(R.id.bot_mycard));
        // Tapping My Card while already on My Cards finishes that screen.
        assertTrue(secondary.isFinishing());
        // After My Cards has finished, pausing and resuming the main activity starts it again.
        CardJobsTest.main.pause().resume();
        assertEquals("SecondaryActivity MYCARDS", screen(shadowOf(activity).getNextStartedActivityForResult().intent));
        SecondaryActivity again = Robolectric.buildActivity(SecondaryActivity.class, mycards).setup().get();
        AppHarness.tap(again.findViewById(R.id.bot_home));
        // Home on a secondary screen finishes with result code 2 and the current merchant id as an
        // extra.
        assertEquals(Arrays.asList(2, "10042"), Arrays.asList(shadowOf(again).getResultCode(),
                shadowOf(again).getResultIntent().getStringExtra(HomeFragment.EXTRA_MERCHANT_ID)));
    }

    @Test
    public void ratingSheetSendsRatingThenOpensStore() throws Exception {
        // This member's sign-in brings up the rating sheet without any extra setup.
        MainActivity activity = AppHarness.signIn("siti@example.com", "rahasia2");
        AppHarness.waitFor("rating sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Cancel closes the sheet and reloads the card, which asks no more.
        HomeFragment home = AppHarness.find(activity, HomeFragment.class);
        View before = home.getView();
        AppHarness.tap(sheet.findViewById(R.id.button_cancel));
        AppHarness.waitFor("home reloaded", () -> home.getView() != before && home.getView() != null
                && home.menuGrid.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Over the whole test so far exactly one bottom sheet was shown, so the reload after
        // Cancel did not ask again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BottomSheetDialog).count());

        // Opens the sheet again directly, since sign-in no longer shows it.
        home.showRatingDialog("1");
        sheet = ShadowDialog.getLatestDialog();
        ((RatingBar) sheet.findViewById(R.id.dialog_ratingbar)).setRating(4);
        AppHarness.tap(sheet.findViewById(R.id.button_submit));
        // The store start may come after the tap returns, so started() is polled until the market
        // intent appears.
        AppHarness.waitFor("store page", () -> {
            Intent store = started();
            return store != null && "market://details?id=id.co.fwd.max".equals(store.getDataString());
        });
        JSONArray feedback = StandInServer.state().getJSONArray("feedback");
        JSONObject sent = feedback.getJSONObject(feedback.length() - 1);
        // The float rating 4 is sent as "4.0", under the signed-in member's user id.
        assertEquals(Arrays.asList("502", "rating", "4.0"), Arrays.asList(sent.get("user_id"), sent.get("type"), sent.get("rating")));
        // Submitting also sets the member's show_rating to "0" on the server.
        assertEquals("0", member("siti@example.com").getString("show_rating"));
    }

    @Test
    public void showRatingTwoAsksForInAppReview() throws Exception {
        // show_rating "2" should start the in-app review flow instead of the bottom sheet.
        member("budi@example.com").put("show_rating", "2");
        MainActivity activity = AppHarness.launch().get();
        // Play's review service is not on this device: the library's own FakeReviewManager answers.
        List<ReviewInfo> launched = new ArrayList<>();
        // Wraps the fake manager to record every ReviewInfo passed to launchReviewFlow.
        MainActivity.reviewManager = new FakeReviewManager(activity) {
            @Override
            public com.google.android.gms.tasks.Task<Void> launchReviewFlow(Activity a, ReviewInfo info) {
                launched.add(info);
                return super.launchReviewFlow(a, info);
            }
        };
        // The review info is ready before sign-in, so the launch can be compared with it by
        // identity.
        MainActivity.reviewInfo = MainActivity.reviewManager.requestReviewFlow().getResult();
        AppHarness.signIn(activity, "budi@example.com", "rahasia1");
        AppHarness.waitFor("in-app review", () -> !launched.isEmpty());
        assertEquals(Arrays.asList(MainActivity.reviewInfo), launched);
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
    }

    @Test
    public void pushTypesOpenTheirScreensFromHome() throws Exception {
        signIn("budi@example.com", "rahasia1");
        JSONObject card = member("budi@example.com").getJSONArray("cards").getJSONObject(0);
        List<String> opened = new ArrayList<>();
        for (int type = 0; type <= 7; type++) {
            // A different point value for each type shows, on the home, whether that push reloaded
            // the card.
            card.put("point", 30000 + type);
            Intent click = new Intent().putExtra("clickCustomPayload", new JSONObject().put("type", String.valueOf(type))
                    .put("merchantid", "10042").put("message", "story" + type).toString());
            // The receiver starts MainActivity with the payload; that recorded intent is used to
            // build a fresh activity.
            new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), click);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, started()).setup().get();
            HomeFragment home = waitForHome(activity, "10042");
            AppHarness.waitFor("card loaded", () -> !text(AppHarness.find(activity, HomeFragment.class), R.id.textpoint).isEmpty());
            // After the card has loaded, the newest start is the screen the push type opens, or
            // null.
            Intent next = started();
            opened.add(screen(next) + " " + text(AppHarness.find(activity, HomeFragment.class), R.id.textpoint));
            if (type == 5) {
                assertTrue(next.getStringExtra("data").endsWith("story5&token=" + Session.instance.getToken() + "&appid=10042"));
            }
        }
        // Points change only at types 2 and 4, so only those pushes reload the card; types 2, 4
        // and 6 open no screen.
        assertEquals(Arrays.asList("SecondaryActivity OFFERS 25,000", "SecondaryActivity MESSAGES 25,000", "none 30,002",
                "VoucherActivity VOUCHERS 30,002", "none 30,004", "ClaimWebActivity 30,004", "none 30,004", "HalloDokterActivity 30,004"), opened);
    }
}

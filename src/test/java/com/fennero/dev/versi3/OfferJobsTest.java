/*
 * Covers the promo flow from the home menu: promo home, offer lists, offer detail and redeem, plus
 * the UserDatabase queries behind the list's filters and sort. setUp starts the server and gives
 * GPS an enabled provider and a last known location, so list screens that ask for location get
 * one. Helpers chain the steps: menu finds a home menu cell, promoHome and promoList tap through
 * and build each started activity with next, openOffer taps a list row, and redeem confirms and
 * waits for the answer sheet. StandInServer.state() holds the server data, and FAIL and RAW force
 * a failed or fixed answer for a path, so tests clear them after use.
 */
package com.fennero.dev.versi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.fragments.MessageDetailFragment;
import app.fragments.OfferFragment;
import app.fragments.RedeemConfirmFragment;
import app.fragments.RedeemFragment;
import app.offer.OfferListFragment;
import app.coupon.OfferItem;
import app.redemption.Redemption;
import app.redemption.UserDatabase;

import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

/** J25-J28 from the home menu "Promo": promo home, promo list, offer detail, redeem (also by myclick()); UserDatabase offer rules. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        // With the provider enabled and a last known fix, a location request can be answered
        // without asking to turn GPS on.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2);
        here.setLongitude(106.82);
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Creates the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Robolectric only records started intents; this builds the target from its component
        // class name, so any activity the app starts can be followed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        try {
            // The cast is unchecked: if the caller's T differs from the started class, the failure
            // shows as a ClassCastException at the caller.
            T started = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            AppHarness.idle();
            return started;
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test as an assertion and not as an
            // error.
            throw new AssertionError(e);
        }
    }

    /** The home menu item with this title, once the home screen has built its menu. */
    static View menu(MainActivity home, String title) {
        // The menu is filled only after data loads, so the title is waited for; the tappable cell
        // is the title's parent.
        AppHarness.waitFor("home menu " + title, () -> withText(home.getWindow().getDecorView(), title) != null);
        return (View) withText(home.getWindow().getDecorView(), title).getParent();
    }

    /** The home menu title with this text (not the section headers). */
    static View withText(View root, String text) {
        // Depth-first search that matches only TextViews with id textView_nama_menu, so a section
        // header with the same text never matches; the first match in child order is returned.
        if (root instanceof TextView && root.getId() == R.id.textView_nama_menu && text.equals(((TextView) root).getText().toString())) return root;
        // The condition checks instanceof on every pass, so a leaf view skips the loop and returns
        // null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Home menu "Promo" -> SecondaryActivity with the promo home. */
    static SecondaryActivity promoHome(MainActivity home) {
        AppHarness.tap(menu(home, "Promo"));
        SecondaryActivity secondary = next(home);
        // Waiting for OfferListFragment lets callers read its grids at once.
        AppHarness.waitForFragment(secondary, OfferListFragment.class);
        return secondary;
    }

    /** Promo home menu icon 0..2 (Near me, All promo, Wishlist) -> OfferActivity with its list loaded. */
    static OfferActivity promoList(SecondaryActivity secondary, int item) {
        GridView menu = AppHarness.find(secondary, OfferListFragment.class).getView().findViewById(R.id.grid_view_image);
        // The tap goes to the icon inside the cell, which is the view that starts the list.
        AppHarness.tap(menu.getChildAt(item).findViewById(R.id.imageView_icon_menu));
        OfferActivity offers = next(secondary);
        // The list counts as loaded once its adapter is set and the latest dialog, its progress
        // dialog, has closed.
        AppHarness.waitFor("offer list", () -> ((RecyclerView) offers.findViewById(R.id.listView_offer)).getAdapter() != null
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return offers;
    }

    static List<String> shown(OfferActivity offers) {
        List<String> out = new ArrayList<>();
        // offers.offers holds Redemption items, and their descriptions are the titles used as row
        // keys in these tests.
        for (Object o : offers.offers) out.add(((Redemption) o).getDescription());
        return out;
    }

    /** Taps the list row with this title -> DetailPromVouchActivity showing RedeemFragment. */
    static DetailPromVouchActivity openOffer(OfferActivity offers, String title) {
        RecyclerView list = offers.findViewById(R.id.listView_offer);
        int at = shown(offers).indexOf(title);
        // Scrolling first makes the row laid out, because findViewHolderForAdapterPosition returns
        // a holder only for rows that are laid out.
        list.scrollToPosition(at);
        AppHarness.idle();
        AppHarness.tap(list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.container_list_offer));
        DetailPromVouchActivity detail = next(offers);
        AppHarness.waitForFragment(detail, RedeemFragment.class);
        return detail;
    }

    static JSONObject member(String userId) throws Exception {
        // Linear scan by user_id; returns null when no member matches. The object returned is the
        // one stored in the server data, so a put on it changes what the server sees.
        org.json.JSONArray members = StandInServer.state().getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("user_id").equals(userId)) return members.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void promoHomeShowsBannersAndCategoriesAndOpensBannerAndCategory() throws Exception {
        org.json.JSONArray more = StandInServer.state().getJSONArray("categories");
        // Adds categories 4 to 30 with the first category's image, so the grid holds more cells
        // than fit and has to recycle views as it scrolls.
        for (int id = 4; id <= 30; id++) more.put(new JSONObject().put("id", "" + id).put("name", "Kategori " + id).put("view_order", "" + id).put("image", more.getJSONObject(0).getString("image")));
        SecondaryActivity secondary = promoHome(AppHarness.signIn("budi@example.com", "rahasia1"));
        OfferListFragment home = AppHarness.find(secondary, OfferListFragment.class);
        ViewPager banners = home.getView().findViewById(R.id.viewPager_banner);
        AppHarness.waitFor("banners", () -> banners.getAdapter() != null);
        assertEquals(1, banners.getAdapter().getCount());
        GridView categories = home.getView().findViewById(R.id.grid_view_image_text);
        // Child 1 is the second category in view order.
        View health = categories.getChildAt(1);
        assertEquals("Kesehatan", ((TextView) health.findViewById(R.id.textView_nama_menu)).getText().toString());
        AppHarness.tap(health.findViewById(R.id.imageView_icon_menu));
        OfferActivity offers = next(secondary);
        AppHarness.waitFor("category list", () -> offers.offers != null);
        assertEquals(List.of("Cek Kesehatan Gratis"), shown(offers));

        // Scrolled to the end, the grid's recycled cells show and open their own category.
        for (int i = 0; i < 500 && categories.getLastVisiblePosition() < 29; i++) {
            categories.scrollListBy(categories.getHeight());
            AppHarness.idle();
        }
        View last = categories.getChildAt(categories.getChildCount() - 1);
        assertEquals(29, categories.getLastVisiblePosition());
        assertEquals("Kategori 30", ((TextView) last.findViewById(R.id.textView_nama_menu)).getText().toString());
        AppHarness.tap(last.findViewById(R.id.imageView_icon_menu));
        // The recycled cell opens category "30", read from the intent without opening the list.
        assertEquals("30", shadowOf(secondary).getNextStartedActivity().getStringExtra("data"));

        OfferFragment.BannerFragment banner = AppHarness.waitForFragment(secondary, OfferFragment.BannerFragment.class);
        // Tapping the banner page opens its message detail inside the same screen.
        AppHarness.tap(banner.getView());
        AppHarness.idle();
        assertNotNull(AppHarness.find(secondary, MessageDetailFragment.class));
        // Back on the promo home, its new banner pager shows the banner page again.
        secondary.onBackPressed();
        AppHarness.idle();
        ViewPager again = AppHarness.waitForFragment(secondary, OfferListFragment.class).getView().findViewById(R.id.viewPager_banner);
        AppHarness.waitFor("banner page", () -> again.getChildCount() == 1);

        // OfferFragment is created by nothing in the app: its start is a transaction to it alone.
        secondary.replaceFragment(new OfferFragment(), true);
        AppHarness.idle();
        assertNotNull(AppHarness.find(secondary, OfferFragment.class).getView().findViewById(R.id.viewPager_banner));
        // Its progress dialog goes with its view (here the screen turns), not left on the window.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        secondary.recreate();
        AppHarness.idle();
        assertTrue(!waiting.isShowing());
    }

    @Test
    public void promoListFiltersByPointsTabsSortAndSearch() throws Exception {
        SecondaryActivity secondary = promoHome(AppHarness.signIn("budi@example.com", "rahasia1"));
        // Location off: after "Back" on the GPS question the list is not held by its progress dialog.
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, opening the list asks to turn it on; the negative button is that dialog's
        // Back.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GridView menu = AppHarness.find(secondary, OfferListFragment.class).getView().findViewById(R.id.grid_view_image);
        AppHarness.tap(menu.getChildAt(1).findViewById(R.id.imageView_icon_menu));
        OfferActivity gpsOff = next(secondary);
        AppHarness.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(!gpsOff.loadingDialog.isShowing());
        gpsOff.finish();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // A stale list whose fetch fails ends with the error, not under the first progress dialog.
        app.coupon.PrefsHelper.markUpdatedYesterday(RuntimeEnvironment.getApplication(), app.coupon.Session.profile.getMerchantId(), "OFFERS");
        StandInServer.FAIL.add("/api/redemptionlist.php");
        AppHarness.tap(menu.getChildAt(1).findViewById(R.id.imageView_icon_menu));
        OfferActivity failed = next(secondary);
        // alert waits for a showing AlertDialog with exactly this message.
        alert(failed.getString(R.string.proceed_error));
        assertTrue(!failed.loadingDialog.isShowing());
        // FAIL is shared across the whole test, so it is cleared as soon as its case is done.
        StandInServer.FAIL.clear();
        // A message from the server other than the ended session is shown.
        StandInServer.RAW.put("/api/redemptionlist.php", "{\"code\":\"2\",\"desc\":\"Promo sedang diperbarui\"}");
        AppHarness.tap(menu.getChildAt(1).findViewById(R.id.imageView_icon_menu));
        next(secondary);
        // The server's message appears as a toast once the fetch finishes, so it is waited for.
        AppHarness.waitFor("message", () -> "Promo sedang diperbarui".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        StandInServer.RAW.clear();

        OfferActivity offers = promoList(secondary, 1);
        // With no filter, the list shows four offers.
        assertEquals(4, shown(offers).size());
        assertTrue(AppHarness.texts(offers).contains("Voucher Kopi Kenangan 25rb"));
        // Location turned off during a pull to refresh: the GPS question, with no progress dialog under it.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        offers.requestLocation();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers go off after the request, so neither can give a location.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        showing("GPS question", d -> !before.contains(d) && d instanceof AlertDialog && "GPS is settings".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
        // No progress dialog raised by the refresh may still be showing under the GPS question.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(before.contains(d) || !(d instanceof android.app.ProgressDialog && d.isShowing()));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The free button narrows the list to one offer, and the points button brings back all
        // four.
        AppHarness.tap(offers.findViewById(R.id.btn_redeem_free));
        assertEquals(List.of("Diskon 20% Apotek Sehat"), shown(offers));
        AppHarness.tap(offers.findViewById(R.id.btn_redeem_poin));
        assertEquals(4, shown(offers).size());

        com.google.android.material.tabs.TabLayout tabs = offers.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select();
        // Tab 3 narrows the list to two offers; selecting tab 0 restores all four before sorting.
        assertEquals(List.of("Voucher Belanja Buku 50rb", "Diskon Sepatu Lari"), shown(offers));
        tabs.getTabAt(0).select();

        AppHarness.tap(offers.findViewById(R.id.imageView_refresh));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Sort option 3 is picked and confirmed, giving the order asserted next for the four
        // offers.
        shadowOf(sort).clickOnItem(3);
        AppHarness.tap(sort.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.idle();
        assertEquals(List.of("Cek Kesehatan Gratis", "Diskon Sepatu Lari", "Voucher Kopi Kenangan 25rb", "Voucher Belanja Buku 50rb"), shown(offers));

        // The platform filters on a worker thread (Robolectric filters in place): the shown list
        // changes only when the results are published, with their notice, not on that worker.
        RecyclerView.Adapter<?> list = ((RecyclerView) offers.findViewById(R.id.listView_offer)).getAdapter();
        // performFiltering is protected, so reflection opens it to run it on a worker thread, as
        // the platform would.
        java.lang.reflect.Method filtering = android.widget.Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        android.widget.Filter filter = ((android.widget.Filterable) list).getFilter();
        List<Throwable> thrown = new ArrayList<>();
        Thread worker = new Thread(() -> {
            try {
                filtering.invoke(filter, "BUKU");
            } catch (Throwable e) {
                thrown.add(e);
            }
        });
        worker.start();
        worker.join();
        // Filtering on the worker must not throw, and it must leave the adapter at four items
        // until results are published.
        assertEquals(List.of(), thrown);
        assertEquals(4, list.getItemCount());
        // setQuery goes through the normal filter path, which publishes a single match.
        offers.searchView.setQuery("BUKU", false);
        AppHarness.idle();
        assertEquals(1, list.getItemCount());
        // Every reload above closed its cursor and database.
        assertEquals(List.of(), unclosed("OfferActivity.loadOffers"));
    }

    /** Cursors and databases opened in the method (Class.method) and not closed. */
    static List<String> unclosed(String where) {
        // Each CloseGuard error carries the stack where the resource was opened. An error counts
        // when any frame's fully qualified Class.method ends with the given name, so
        // "OfferActivity.loadOffers" matches that method in any package.
        List<String> out = new ArrayList<>();
        for (Throwable t : org.robolectric.shadows.ShadowCloseGuard.getErrors()) {
            for (StackTraceElement e : t.getStackTrace()) if ((e.getClassName() + "." + e.getMethodName()).endsWith(where)) out.add(t.getMessage());
        }
        return out;
    }

    @Test
    public void offerDetailTogglesWishlistAndOpensOutletsReviewsShareAndLinks() throws Exception {
        OfferActivity offers = promoList(promoHome(AppHarness.signIn("budi@example.com", "rahasia1")), 1);
        DetailPromVouchActivity detail = openOffer(offers, "Voucher Kopi Kenangan 25rb");
        View page = AppHarness.find(detail, RedeemFragment.class).getView();
        assertTrue(AppHarness.texts(page).contains("5,000 Poin"));

        AppHarness.tap(page.findViewById(R.id.love));
        AppHarness.waitFor("wishlist", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The first heart tap adds offer 1001 to member 501's wishlist, after 1002, which was
        // already there.
        assertEquals("[1002,1001]", member("501").getJSONArray("wishlist").toString());
        // A second tap takes it back, on the server and in the stored row that the heart reads.
        AppHarness.tap(page.findViewById(R.id.love));
        AppHarness.waitFor("wishlist", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[1002]", member("501").getJSONArray("wishlist").toString());
        // Column 3 of the stored row is the wishlist flag the heart reads, and it is "0" after the
        // second tap.
        android.database.Cursor row = new app.redemption.UserDatabase(detail).queryRedemptionById("1001");
        assertTrue(row.moveToFirst());
        assertEquals("0", row.getString(3));

        AppHarness.tap(page.findViewById(R.id.btn_arahkan));
        // Directions sends the offer id, and the terms button opens reviews with the merchant id.
        assertEquals("1001", shadowOf(detail).getNextStartedActivity().getStringExtra("id"));
        AppHarness.tap(page.findViewById(R.id.btn_tnc));
        Intent reviews = shadowOf(detail).getNextStartedActivity();
        assertEquals(UlasanWebActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("10042", reviews.getStringExtra("idmerchant"));
        AppHarness.tap(page.findViewById(R.id.share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());

        AppHarness.tap(page.findViewById(R.id.linear_ulasan));
        AppHarness.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyt_expand_text).getVisibility());

        android.webkit.WebView info = page.findViewById(R.id.webView_redeem_information);
        // The encoded token marker in a link is replaced by the session token, 32 hex characters,
        // before the link page opens.
        shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "http://localhost/x?t=%3Ctoken%3E");
        String opened = shadowOf(detail).getNextStartedActivity().getStringExtra("data");
        assertTrue(opened, opened.matches("http://localhost/x\\?t=[0-9a-f]{32}"));
    }

    /** The success or failure sheet the confirm screen shows once redeem.php answers. */
    static Dialog redeem(DetailPromVouchActivity detail) {
        // The wait ends when the latest dialog has the back-to-offers button, which both the
        // success and the failure sheet have.
        AppHarness.tap(AppHarness.waitForFragment(detail, RedeemConfirmFragment.class).getView().findViewById(R.id.button_redeem_ok));
        AppHarness.waitFor("redeem answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.button_back_offers) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void redeemTakesPointsOnTheServerAndShowsTheNewVoucher() throws Exception {
        OfferActivity offers = promoList(promoHome(AppHarness.signIn("budi@example.com", "rahasia1")), 1);
        DetailPromVouchActivity detail = openOffer(offers, "Voucher Kopi Kenangan 25rb");
        AppHarness.tap(AppHarness.find(detail, RedeemFragment.class).getView().findViewById(R.id.button_redeem));
        Dialog done = redeem(detail);
        String desc = ((TextView) done.findViewById(R.id.description_dialog)).getText().toString();
        assertTrue(desc, desc.startsWith("Penukaran berhasil"));
        // The member had 25000 points and the offer costs 5,000, so 20000 remain on the server.
        assertEquals(20000, member("501").getJSONArray("cards").getJSONObject(0).getInt("point"));

        AppHarness.tap(done.findViewById(R.id.button_open_evoucher));
        VoucherActivity vouchers = next(detail);
        AppHarness.waitFor("voucher list", () -> ((android.widget.ListView) vouchers.findViewById(R.id.listView_voucher)).getAdapter() != null);
        android.widget.ListAdapter active = ((android.widget.ListView) vouchers.findViewById(R.id.listView_voucher)).getAdapter();
        assertEquals(2, active.getCount());
        // The code is the last word of the success text and must match the second of the two
        // active vouchers.
        String code = desc.substring(desc.lastIndexOf(' ') + 1);
        assertEquals(code, ((app.redemption.Voucher) active.getItem(1)).getCode());
    }

    /** The shown dialog that passes the test, once there is one. */
    static Dialog showing(String what, java.util.function.Predicate<Dialog> test) {
        // A one-element array lets the lambda keep its match; a later shown dialog that passes
        // replaces an earlier one, so the last match found is returned.
        Dialog[] found = new Dialog[1];
        AppHarness.waitFor(what, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && test.test(d)) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    static AlertDialog alert(String message) {
        // String.valueOf turns a null message into "null", so a dialog with no message simply
        // fails to match instead of throwing.
        return (AlertDialog) showing(message, d -> d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void redeemAnswerThatFailsOrCannotBeReadEndsInAMessageAndItsRetryInTheAnswer() throws Exception {
        OfferActivity offers = promoList(promoHome(AppHarness.signIn("budi@example.com", "rahasia1")), 1);
        DetailPromVouchActivity detail = openOffer(offers, "Voucher Kopi Kenangan 25rb");
        AppHarness.tap(AppHarness.find(detail, RedeemFragment.class).getView().findViewById(R.id.button_redeem));
        View confirm = AppHarness.waitForFragment(detail, RedeemConfirmFragment.class).getView();
        String error = detail.getString(R.string.proceed_error);
        // An answer that is not JSON (a script broken off by an error) ends in the error and "Try again".
        StandInServer.RAW.put("/api/redeem.php", "<b>Fatal error</b>: Maximum execution time exceeded");
        AppHarness.tap(confirm.findViewById(R.id.button_redeem_ok));
        // The same alert is reused later: its positive button is the retry.
        AlertDialog failed = alert(error);
        // The retry's answer is a message (too few points now): the failure sheet shows it.
        StandInServer.RAW.clear();
        // 1000 points is below the 5,000 cost, so the retry's answer is the not-enough-points
        // message.
        member("501").getJSONArray("cards").getJSONObject(0).put("point", 1000);
        AppHarness.tap(failed.getButton(DialogInterface.BUTTON_POSITIVE));
        Dialog sheet = showing("failure sheet", d -> d.findViewById(R.id.sub_title) != null);
        assertEquals("Poin anda tidak mencukupi", text(sheet, R.id.sub_title));
        // Cancelling the sheet leaves the confirm screen, whose OK is tapped again below.
        sheet.cancel();
        // A retry that goes through shows the new voucher.
        member("501").getJSONArray("cards").getJSONObject(0).put("point", 25000);
        // FAIL makes the first attempt fail; it is cleared before the retry, so only the retry
        // reaches the server.
        StandInServer.FAIL.add("/api/redeem.php");
        AppHarness.tap(confirm.findViewById(R.id.button_redeem_ok));
        AlertDialog again = alert(error);
        StandInServer.FAIL.clear();
        AppHarness.tap(again.getButton(DialogInterface.BUTTON_POSITIVE));
        String desc = text(showing("success sheet", d -> d.findViewById(R.id.description_dialog) != null), R.id.description_dialog);
        assertTrue(desc, desc.startsWith("Penukaran berhasil"));
        // 25000 minus 5,000 is 20000 again, so only one of the attempts took points.
        assertEquals(20000, member("501").getJSONArray("cards").getJSONObject(0).getInt("point"));
        // Cursors that the confirm fragment opened in onCreate must be closed across the failed
        // and the retried attempts.
        assertEquals(List.of(), unclosed("RedeemConfirmFragment.onCreate"));
    }

    @Test
    public void scriptDrivenRedeemFollowsTheMyclickContract() throws Exception {
        OfferActivity offers = promoList(promoHome(AppHarness.signIn("budi@example.com", "rahasia1")), 1);
        DetailPromVouchActivity detail = openOffer(offers, "Cek Kesehatan Gratis");
        View page = AppHarness.find(detail, RedeemFragment.class).getView();
        AppHarness.tap(page.findViewById(R.id.button_redeem));
        android.webkit.WebView info = page.findViewById(R.id.webView_redeem_information);
        // On an offer that needs a script, the redeem button asks the page for myclick() by
        // loading a javascript: URL that alerts its result.
        assertEquals("javascript:alert(myclick())", shadowOf(info).getLastLoadedUrl());

        // What the page's myclick() returns: code "0" with msg is a message, code "1" with data goes on.
        android.webkit.WebChromeClient page2app = shadowOf(info).getWebChromeClient();
        // The alert text is what the app parses: code "0" shows msg as a toast, and code "1" with
        // data moves on to the confirm screen.
        page2app.onJsAlert(info, null, "{\"code\":\"0\",\"msg\":\"Nomor HP wajib diisi\"}", new android.webkit.JsResult(r -> { }));
        assertEquals("Nomor HP wajib diisi", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        page2app.onJsAlert(info, null, "{\"code\":\"1\",\"data\":[{\"phone\":\"081299\",\"name\":\"Budi\"}]}", new android.webkit.JsResult(r -> { }));
        // A second detail screen of the offer gets its own page data; each redeem sends its own.
        DetailPromVouchActivity other = Robolectric.buildActivity(DetailPromVouchActivity.class,
                new Intent(offers, DetailPromVouchActivity.class).putExtra("data", "1004").putExtra("informasi", "promo")).setup().get();
        View otherPage = AppHarness.waitForFragment(other, RedeemFragment.class).getView();
        AppHarness.tap(otherPage.findViewById(R.id.button_redeem));
        android.webkit.WebView otherInfo = otherPage.findViewById(R.id.webView_redeem_information);
        shadowOf(otherInfo).getWebChromeClient().onJsAlert(otherInfo, null, "{\"code\":\"1\",\"data\":[{\"phone\":\"081300\"}]}", new android.webkit.JsResult(r -> { }));
        AppHarness.waitForFragment(other, RedeemConfirmFragment.class);
        redeem(detail);
        org.json.JSONArray vouchers = StandInServer.state().getJSONArray("vouchers");
        JSONObject made = vouchers.getJSONObject(vouchers.length() - 1);
        assertEquals("1004", made.getString("redemption_id"));
        assertEquals("081299", made.getJSONObject("extra").getString("phone"));
        assertEquals("Budi", made.getJSONObject("extra").getString("name"));
        // Points fall from 25000 to 23000, so this offer costs 2000.
        assertEquals(23000, member("501").getJSONArray("cards").getJSONObject(0).getInt("point"));
    }

    static List<String> ids(android.database.Cursor rows) {
        List<String> out = new ArrayList<>();
        while (rows.moveToNext()) out.add(rows.getString(7));
        rows.close();
        return out;
    }

    /** What OfferActivity's filters and sort dialog ask of the local redemption table. */
    @Test
    public void userDatabaseFiltersAndSortsOffers() {
        Context app = RuntimeEnvironment.getApplication();
        // Each entry gives category, description, points, wishlist flag, rating and distance, in
        // that order.
        String[] offer = {"1,A,5000,1,4.5,2.5", "1,B,0,0,3.0,-1", "2,C,2000,0,4.9,0.7", "2,D,10000,1,2.0,9.1", "3,E,0,1,4.0,1.2"};
        StringBuilder list = new StringBuilder();
        for (String o : offer) {
            String[] f = o.split(",");
            // redemption_id takes the builder's length at that moment, so every offer gets a
            // different id; single quotes pass because org.json's parser accepts them.
            list.append(list.length() == 0 ? "" : ",").append(String.format("{offer_category_id:'%s',merchant_id:'10042',merchant_name:'M',wl_checked:'%s',"
                    + "offer_rating:'%s',distance:'%s',redemption_id:'%s',redeem_message:'',description:'%s',point:%s,type_image:'',redemption_info:'',"
                    + "term_condition:'',need_call_script:0,point_message:'',redeem_available:'1',offer_enddate:'2027-12-31',have_outlet:0}",
                    f[0], f[3], f[4], f[5], list.length(), f[1], f[2]));
        }
        List<Object> got = new ArrayList<>();
        OfferItem.parseOffers(app, new OfferItem.OffersCallback() {
            public void onOffers(ArrayList items, ArrayList ads) { got.add(items.size()); }
            public void onError(String message) { got.add(message); }
            public void onMessage(String message) { got.add(message); }
        }, "{code:'0',redemptions:[" + list + "],offer_cat_list:[]}");
        // Exactly [5] means the callback got all five offers and no error or message.
        assertEquals(List.of(5), got);

        UserDatabase db = new UserDatabase(app);
        // The first two arguments bound the category, with "-" meaning any. "no" keeps offers with
        // points (A 5000, C 2000, D 10000), "yes" keeps the zero-point B and E, and "" keeps all.
        // The fifth "yes" keeps wishlist rows (A and D have flag 1). Category 2 to 2 gives C and
        // D.
        assertEquals(List.of("A", "C", "D"), ids(db.queryRedemptionsFiltered("-", "-", "no", "", "", "", "", "")));
        assertEquals(List.of("B", "E"), ids(db.queryRedemptionsFiltered("-", "-", "yes", "", "", "", "", "")));
        assertEquals(List.of("A", "B", "C", "D", "E"), ids(db.queryRedemptionsFiltered("-", "-", "", "", "", "", "", "")));
        assertEquals(List.of("A", "D"), ids(db.queryRedemptionsFiltered("-", "-", "no", "", "yes", "", "", "")));
        assertEquals(List.of("C", "D"), ids(db.queryRedemptionsFiltered("2", "2", "no", "", "", "", "", "")));
        assertEquals(List.of("E"), ids(db.queryRedemptionsFiltered("3", "3", "yes", "", "yes", "", "", "")));
        // The sixth, seventh and eighth flags each set an order; for these rows the sixth and
        // eighth give C, A, D and the seventh gives D, A, C.
        assertEquals(List.of("C", "A", "D"), ids(db.queryRedemptionsFiltered("-", "-", "no", "", "", "yes", "", "")));
        assertEquals(List.of("D", "A", "C"), ids(db.queryRedemptionsFiltered("-", "-", "no", "", "", "", "yes", "")));
        assertEquals(List.of("C", "A", "D"), ids(db.queryRedemptionsFiltered("-", "-", "no", "", "", "", "", "yes")));
        assertEquals(List.of("E", "B"), ids(db.queryRedemptionsFiltered("-", "-", "yes", "yes", "", "", "", "")));
        // The sort flags start null: no order, as stored.
        assertEquals(List.of("A", "C", "D"), ids(db.queryRedemptionsFiltered("-", "-", "no", "", "", null, null, null)));
    }
}

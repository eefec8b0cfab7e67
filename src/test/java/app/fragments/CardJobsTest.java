/*
 * Robolectric tests for the signed-in card features: My Cards reorder, delete and open, adding a
 * card, point history, sharing, and two pure reply-parsing rules. home() launches MainActivity
 * through AppHarness, signs in, and keeps the controller in the static main field. returnTo()
 * needs that controller to pause and resume the activity around a result, so it only works after
 * home() in the same test. Screens opened for a result are built by secondary().
 * StandInServer.state() is the server's JSON data, which tests edit in place to shape replies, and
 * StandInServer.FAIL selects script paths to fail.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.coupon.LoyaltyCard;
import app.coupon.PrefsHelper;

import com.dslvCustom.DragSortListView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.SecondaryActivity;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import testutil.AppHarness;

/** J19 My Cards, J20 add a card, J22 point history, J23 share from the signed-in home screen; transaction and points label rules. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        // The TNC value 1 is stored before each test, ahead of any launch.
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /**
     * Controller of the MainActivity from the latest home() call. It is static and public so that
     * returnTo and other test classes can use it, and it is overwritten by every home().
     */
    public static ActivityController<MainActivity> main;

    /**
     * Launches the app, signs in, and waits until the home menu grid has an adapter, so tapMenu
     * can find its items.
     */
    public static MainActivity home(String email, String password) {
        main = AppHarness.launch();
        MainActivity activity = AppHarness.signIn(main.get(), email, password);
        HomeFragment home = AppHarness.find(activity, HomeFragment.class);
        AppHarness.waitFor("menu grid", () -> home.getView() != null
                && ((GridView) home.getView().findViewById(R.id.gridView_menu)).getAdapter() != null);
        return activity;
    }

    /** Taps the home grid item with the label, as the member does. */
    public static void tapMenu(MainActivity activity, String label) {
        // Only visible positions have child views, so getChildAt(i - firstVisible) returns null
        // for positions that are not laid out and those are skipped. A label that is not on screen
        // ends in the AssertionError.
        HomeFragment home = AppHarness.find(activity, HomeFragment.class);
        GridView grid = home.getView().findViewById(R.id.gridView_menu);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View item = grid.getChildAt(i - grid.getFirstVisiblePosition());
            if (item != null && label.equals(((TextView) item.findViewById(R.id.textView_nama_menu)).getText().toString())) {
                AppHarness.tap(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The screen MainActivity launched for a result, started as Android would start it. */
    public static SecondaryActivity secondary(MainActivity activity) {
        // Robolectric only records startActivityForResult, so the activity is built from the
        // recorded intent and taken through setup.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SecondaryActivity.class, next.intent).setup().get();
    }

    /** Hands the finished screen's result back to MainActivity, which acts on it when resumed. */
    public static void returnTo(MainActivity activity, android.app.Activity finished) {
        // The result is delivered between pause and resume, matching Android, where
        // onActivityResult runs before onResume.
        assertTrue(finished.isFinishing());
        main.pause();
        shadowOf(activity).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        main.resume();
        AppHarness.idle();
    }

    /** Logs the session out on the server, as another device would. */
    static void endSession() throws Exception {
        // Posts the current Session token to logout.php and expects a reply that contains the
        // quoted "0" code. The app itself is not told, so its next request runs with an ended
        // session.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                RuntimeEnvironment.getApplication().getString(R.string.app_link) + "logout.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("token=" + app.coupon.Session.instance.getToken()).getBytes());
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"0\""));
    }

    /** Opens the member's card of the merchant from My Cards on the bottom bar; returns its home. */
    public static HomeFragment openCard(MainActivity activity, String merchantId) {
        // My Cards opens from the bottom bar. The wait at the end needs HomeFragment's arguments
        // and Session.profile to name the merchant and the menu grid to be loaded.
        HomeFragment home = AppHarness.find(activity, HomeFragment.class);
        ((BottomNavigationView) home.getView().findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_mycard);
        SecondaryActivity cards = secondary(activity);
        MyCardsFragment fragment = AppHarness.waitForFragment(cards, MyCardsFragment.class);
        DragSortListView list = fragment.getView().findViewById(R.id.sortListView_MyCards);
        AppHarness.waitFor("card list", () -> merchants(list).contains(merchantId));
        AppHarness.tapRow(list, merchants(list).indexOf(merchantId));
        returnTo(activity, cards);
        AppHarness.waitFor("home of " + merchantId, () -> {
            HomeFragment h = AppHarness.find(activity, HomeFragment.class);
            return h != null && merchantId.equals(h.getArguments().getString(HomeFragment.EXTRA_MERCHANT_ID))
                    && app.coupon.Session.profile != null && merchantId.equals(app.coupon.Session.profile.getMerchantId())
                    && ((GridView) h.getView().findViewById(R.id.gridView_menu)).getAdapter() != null;
        });
        return AppHarness.find(activity, HomeFragment.class);
    }

    /**
     * Merchant IDs in list order, read from the adapter's LoyaltyCard items. The result is empty
     * while the adapter is still null.
     */
    static List<String> merchants(DragSortListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((LoyaltyCard) list.getAdapter().getItem(i)).getMerchantId());
        }
        return out;
    }

    /**
     * Worked order: the list starts as 10047, 10046, 10042. drag(0, 2) gives 10046, 10042, 10047,
     * and deleting row 0 leaves 10042, 10047, which the refresh must reload unchanged. Row 1 is
     * then 10047, the card the home must open.
     */
    @Test
    public void myCardsListReorderDeleteAndOpen() throws Exception {
        MainActivity activity = home("budi@example.com", "rahasia1");
        tapMenu(activity, "Kartu Saya");
        SecondaryActivity cards = secondary(activity);
        MyCardsFragment fragment = AppHarness.waitForFragment(cards, MyCardsFragment.class);
        DragSortListView list = fragment.getView().findViewById(R.id.sortListView_MyCards);
        AppHarness.waitFor("card list", () -> merchants(list).size() == 3);
        assertEquals(List.of("10047", "10046", "10042"), merchants(list));

        list.drag(0, 2);
        AppHarness.waitFor("sort toast", () -> cards.getString(R.string.succeed_sort_card)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        AppHarness.tap(list.getChildAt(0 - list.getFirstVisiblePosition()).findViewById(R.id.button_delete));
        AppHarness.waitFor("deleted row", () -> merchants(list).size() == 2);

        AppHarness.tap(cards.findViewById(R.id.imageView_refresh));
        AppHarness.waitFor("reloaded list", () -> {
            DragSortListView now = AppHarness.find(cards, MyCardsFragment.class).getView().findViewById(R.id.sortListView_MyCards);
            return merchants(now).equals(List.of("10042", "10047"));
        });

        DragSortListView now = AppHarness.find(cards, MyCardsFragment.class).getView().findViewById(R.id.sortListView_MyCards);
        AppHarness.tapRow(now, 1);
        returnTo(activity, cards);
        AppHarness.waitFor("home of 10047", () -> {
            HomeFragment h = AppHarness.find(activity, HomeFragment.class);
            return h != null && "10047".equals(h.getArguments().getString(HomeFragment.EXTRA_MERCHANT_ID));
        });

        // Waits for the stored OFFERS_10047 key so the new home has finished saving its offers
        // before the session is ended.
        AppHarness.waitFor("home offers of 10047", () -> PrefsHelper.hasKey(activity, "OFFERS_10047"));
        // The session ends on the server meanwhile: My Cards closes and the app goes back to the sign-in screens.
        endSession();
        ((BottomNavigationView) AppHarness.find(activity, HomeFragment.class).getView().findViewById(R.id.bottomBar))
                .setSelectedItemId(R.id.bot_mycard);
        SecondaryActivity again = secondary(activity);
        AppHarness.waitFor("My Cards closed", again::isFinishing);
        returnTo(activity, again);
        assertNotNull(AppHarness.waitForFragment(activity, AuthFragment.class));
        assertEquals(activity.getString(R.string.invalid_token), ShadowToast.getTextOfLatestToast());
    }

    /** The alert shown last, once it is not the progress dialog. */
    static AlertDialog alert() {
        // Waits until the newest dialog is both showing and not a ProgressDialog, then casts it to
        // AlertDialog.
        AppHarness.waitFor("alert", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** My Cards when its requests fail or the server refuses them: the screen says so and keeps the cards. */
    @Test
    public void myCardsSaysWhenRequestsFail() throws Exception {
        // A load that cannot be read shows an alert and then retries. Failed sort and delete
        // requests show proceed_error. A delete after the session ends closes the screen. None of
        // these cases removes a card from the list.
        MainActivity activity = home("budi@example.com", "rahasia1");
        // A card without points yet: the list reply cannot be read.
        JSONObject excelso = StandInServer.state().getJSONArray("members").getJSONObject(0).getJSONArray("cards").getJSONObject(1);
        // With a null point inside extra, the list reply cannot be read, so opening My Cards must
        // show the "Error data" alert.
        excelso.put("extra", new JSONObject().put("point", JSONObject.NULL));
        tapMenu(activity, "Kartu Saya");
        SecondaryActivity cards = secondary(activity);
        assertEquals("Error data", shadowOf(alert()).getMessage().toString());
        // The data is restored before the positive button is tapped, so the retry loads all three
        // cards.
        excelso.remove("extra");
        AppHarness.tap(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        DragSortListView list = AppHarness.waitForFragment(cards, MyCardsFragment.class).getView().findViewById(R.id.sortListView_MyCards);
        AppHarness.waitFor("card list", () -> merchants(list).size() == 3);

        StandInServer.FAIL.add("/api/sortcard.php");
        StandInServer.FAIL.add("/api/deletecard.php");
        list.drag(0, 2);
        AppHarness.waitFor("sort failed", () -> cards.getString(R.string.proceed_error).equals(ShadowToast.getTextOfLatestToast()));
        // Sort and delete show the same toast text, so the toast record is reset in between;
        // otherwise the wait for the delete failure would pass at once.
        ShadowToast.reset();
        AppHarness.tap(list.getChildAt(0 - list.getFirstVisiblePosition()).findViewById(R.id.button_delete));
        AppHarness.waitFor("delete failed", () -> cards.getString(R.string.proceed_error).equals(ShadowToast.getTextOfLatestToast()));
        StandInServer.FAIL.clear();
        endSession();
        AppHarness.tap(list.getChildAt(0 - list.getFirstVisiblePosition()).findViewById(R.id.button_delete));
        AppHarness.waitFor("My Cards closed", cards::isFinishing);
        // The card list still holds three merchants, so neither failed delete nor the delete after
        // the session ended removed a row.
        assertEquals(3, merchants(list).size());
    }

    /**
     * Opens My Cards from the recorded intent, taps add card, and waits for the merchant grid. The
     * one-element host array hands the new SecondaryActivity back to the caller beside the
     * returned fragment.
     */
    static CardListFragment addCardList(MainActivity activity, SecondaryActivity[] host) {
        host[0] = secondary(activity);
        AppHarness.tap(AppHarness.waitForFragment(host[0], MyCardsFragment.class).getView().findViewById(R.id.button_add_card));
        CardListFragment list = AppHarness.waitForFragment(host[0], CardListFragment.class);
        AppHarness.waitFor("merchant list", () -> ((GridView) list.getView().findViewById(R.id.gridView_card_all)).getAdapter() != null);
        return list;
    }

    /**
     * Finds the merchant by its adapter item and taps that item's container_all_card view. An
     * unknown ID ends in an AssertionError.
     */
    static void tapMerchant(CardListFragment list, String merchantId) {
        GridView grid = list.getView().findViewById(R.id.gridView_card_all);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((LoyaltyCard) grid.getAdapter().getItem(i)).getMerchantId().equals(merchantId)) {
                AppHarness.tap(grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.container_all_card));
                return;
            }
        }
        throw new AssertionError("no merchant " + merchantId);
    }

    /**
     * Three outcomes of tapping a merchant: a coming_soon toast that keeps the screen open, a
     * direct add that returns to that merchant's home, and a merchant whose add opens
     * WebViewFragment.
     */
    @Test
    public void addCardFromMerchantListOrItsWebPage() throws Exception {
        MainActivity activity = home("siti@example.com", "rahasia2");
        SecondaryActivity[] host = new SecondaryActivity[1];
        tapMenu(activity, "Kartu Saya");
        CardListFragment list = addCardList(activity, host);
        assertEquals(3, ((GridView) list.getView().findViewById(R.id.gridView_card_all)).getAdapter().getCount());

        tapMerchant(list, "10050");
        assertEquals(host[0].getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
        assertTrue(!host[0].isFinishing());

        tapMerchant(list, "10046");
        AppHarness.waitFor("card added", host[0]::isFinishing);
        returnTo(activity, host[0]);
        AppHarness.waitFor("home of 10046", () -> {
            HomeFragment h = AppHarness.find(activity, HomeFragment.class);
            return h != null && "10046".equals(h.getArguments().getString(HomeFragment.EXTRA_MERCHANT_ID));
        });

        AppHarness.tap(AppHarness.find(activity, HomeFragment.class).getView().findViewById(R.id.imageView_button_back));
        list = addCardList(activity, host);
        tapMerchant(list, "10047");
        returnTo(activity, host[0]);
        AppHarness.waitForFragment(activity, com.fennero.dev.fwd.WebViewFragment.class);
        // WebViewFragment keeps its url in a static field, so it is read through reflection with a
        // null instance.
        java.lang.reflect.Field url = com.fennero.dev.fwd.WebViewFragment.class.getDeclaredField("url");
        url.setAccessible(true);
        assertTrue(String.valueOf(url.get(null)).endsWith("/fwd/addcard.php?merchantid=10047"));
    }

    /** Adding a card the server refuses shows its reason; after a failed request, Try again adds it. */
    @Test
    public void addCardRefusedOrRetried() throws Exception {
        // A card already owned on the server is refused with the server's reason, and the progress
        // dialog closes. After a failed request, the alert's positive button retries and adds the
        // card.
        MainActivity activity = home("siti@example.com", "rahasia2");
        SecondaryActivity[] host = new SecondaryActivity[1];
        tapMenu(activity, "Kartu Saya");
        CardListFragment list = addCardList(activity, host);
        // Meanwhile the card was added on another device.
        JSONArray owned = StandInServer.state().getJSONArray("members").getJSONObject(1).getJSONArray("cards");
        // This card is appended to the second member's cards, and it is removed again below.
        owned.put(new JSONObject().put("requestid", "9019").put("merchantid", "10046"));
        tapMerchant(list, "10046");
        AppHarness.waitFor("refusal", () -> "Kartu sudah ditambahkan".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        owned.remove(owned.length() - 1);
        StandInServer.FAIL.add("/api/addcard.php");
        tapMerchant(list, "10046");
        AlertDialog failed = alert();
        // FAIL is cleared before the positive button is tapped, so the retried add succeeds and
        // the screen finishes.
        StandInServer.FAIL.clear();
        AppHarness.tap(failed.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.waitFor("card added", host[0]::isFinishing);
    }

    /**
     * The balance appears with a grouping comma. Each row's texts are read through the adapter's
     * getView, so rows that are not laid out can be checked too.
     */
    @Test
    public void pointHistoryShowsBalanceAndTransactions() throws Exception {
        MainActivity activity = home("budi@example.com", "rahasia1");
        tapMenu(activity, "Riwayat Poin");
        SecondaryActivity history = secondary(activity);
        PointHistoryFragment fragment = AppHarness.waitForFragment(history, PointHistoryFragment.class);
        android.widget.ListView list = fragment.getView().findViewById(R.id.listView_history_point);
        AppHarness.waitFor("history", () -> list.getAdapter() != null);
        assertEquals("25,000", ((TextView) fragment.getView().findViewById(R.id.textView_point_balance)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(List.of("Voucher Kopi Kenangan 25rb", "5000", "20 November 14:30"),
                AppHarness.texts(list.getAdapter().getView(0, null, list)));
        assertEquals(List.of("Premi polis Oktober", "15000", "05 October 09:12"),
                AppHarness.texts(list.getAdapter().getView(2, null, list)));
        // The no-points dialog is only for a zero balance.
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        AppHarness.tap(fragment.getView().findViewById(R.id.img_point));
        assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());

        // The Excelso card at zero: its history's no-points dialog goes Back out of the history.
        StandInServer.state().getJSONArray("members").getJSONObject(0).getJSONArray("cards").getJSONObject(1).put("point", 0);
        openCard(activity, "10046");
        tapMenu(activity, "Riwayat Poin");
        SecondaryActivity empty = secondary(activity);
        AppHarness.tap(AppHarness.waitForFragment(empty, PointHistoryFragment.class).getView().findViewById(R.id.img_point));
        android.app.Dialog noPoints = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        AppHarness.tap(noPoints.findViewById(R.id.button_back_offers));
        assertTrue(!noPoints.isShowing() && empty.isFinishing());
    }

    @Test
    public void shareTheAppFromTheHomeMenu() {
        // Share starts a chooser for a result. The ACTION_SEND intent is inside the chooser's
        // EXTRA_INTENT, and its text is body_share and app_share joined by a space.
        MainActivity activity = home("budi@example.com", "rahasia1");
        tapMenu(activity, "Bagikan");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.body_share) + " " + activity.getString(R.string.app_share),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // No reply carries a share code: the stored marker "null" adds no "?q=" (More's share reads it too).
        assertEquals("null", PrefsHelper.getShareCode(activity));
    }

    /** transactionlist.php reply rules: code 0 lists, 1 is a message, other codes list nothing, no code is an error. */
    @Test
    public void transactionReplyRules() {
        // The four replies are parsed in order, so got holds the list, the message, the empty list
        // and the error at indexes 0 to 3.
        LoyaltyCard card = new LoyaltyCard("9001", "FWD MAX", "10042", "", 0, "", "");
        List<Object> got = new ArrayList<>();
        LoyaltyCard.TransactionsCallback callback = new LoyaltyCard.TransactionsCallback() {
            public void onTransactions(ArrayList transactions) {
                got.add(transactions);
            }

            public void onMessage(String message) {
                got.add("message " + message);
            }

            public void onError(String message) {
                got.add("error " + message);
            }
        };
        card.parseTransactions(callback, "{\"code\":\"0\",\"transactions\":[{\"tx_shop\":\"Premi\",\"tx_amount\":\"15000\","
                + "\"datetime\":\"2026-11-05 09:15:00\",\"receipt_no\":\"RCP-1\"},{\"tx_shop\":\"Voucher\",\"tx_amount\":\"5000\","
                + "\"datetime\":\"2026-11-20 14:30:00\",\"receipt_no\":\"\"}]}");
        card.parseTransactions(callback, "{\"code\":\"1\",\"desc\":\"Kartu tidak ditemukan\"}");
        card.parseTransactions(callback, "{\"code\":\"2\",\"desc\":\"x\"}");
        card.parseTransactions(callback, "{\"transactions\":[]}");
        // In the first reply, tx_shop becomes the title and tx_amount the body. The row with
        // receipt_no "RCP-1" is expected active, and the row with an empty receipt_no inactive.
        List<app.coupon.Announcement> listed = (List<app.coupon.Announcement>) got.get(0);
        assertEquals("Premi", listed.get(0).getTitle());
        assertEquals("15000", listed.get(0).getBody());
        assertEquals(10, listed.get(0).getDate().getMonth());
        assertTrue(listed.get(0).isActive());
        assertTrue(!listed.get(1).isActive());
        assertEquals("message Kartu tidak ditemukan", got.get(1));
        assertEquals(0, ((List<?>) got.get(2)).size());
        assertEquals("error Error data", got.get(3));
    }

    /** Promo points label: a positive point count, else the point message, else FREE. */
    @Test
    public void pointsLabelRules() {
        // The labels come from the offers of the signed-in home profile, in its order.
        home("budi@example.com", "rahasia1");
        List<String> labels = new ArrayList<>();
        for (Object offer : app.coupon.Session.profile.getOffers()) {
            labels.add(((app.coupon.OfferSummary) offer).getPointsLabel());
        }
        assertEquals(List.of("5000 POINTS", "FREE", "10000 POINTS", "2000 POINTS", "3000 POINTS"), labels);
        // The two offers differ only in the last argument: with a message the label is that
        // message, and with an empty message it is FREE.
        assertEquals("Gratis", new app.coupon.OfferSummary("", "", "", "", "", "", 1, "", "", 0, "", "", "", "", 0, "Gratis").getPointsLabel());
        assertEquals("FREE", new app.coupon.OfferSummary("", "", "", "", "", "", 1, "", "", 0, "", "", "", "", 0, "").getPointsLabel());
    }
}

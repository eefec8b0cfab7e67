/*
 * Drives the voucher screens end to end under Robolectric against a local server whose JSON state
 * the tests both seed beforehand and inspect afterwards. Each test taps through real activities
 * and then checks what the server recorded. Static helpers carry the navigation: vouchers opens
 * the list from the home menu, rows renders every adapter row to its text list, shownRow scrolls a
 * row onto screen before it is tapped, and use, detail and claimScreen open a voucher's detail and
 * then its claim screen. Several tests stop the server and restart it on the same port to drive
 * the app's "try again" dialogs through tryAgainOnceConnected. lastDetail is shared static state
 * that claimScreen writes and dropsAppLinkWithoutApp reads, so the latter is only meaningful right
 * after the former.
 */
package com.fennero.dev.versi3;

import static com.fennero.dev.versi3.OfferJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.fragments.VoucherInformationFragment;
import app.offer.VoucherListFragment;
import app.fragments.ClaimOutletFragment;
import app.fragments.VoucherInfoFragment;
import app.offer.VoucherSuccessFragment;
import app.fragments.VoucherDetailFragment2;
import app.offer.RedeemFeedbackFragment;
import app.coupon.Session;
import app.fragments.PaymentFragment;
import app.fragments.VoucherFragment;
import app.coupon.Coupon;
import app.fragments.ClaimOnlineFragment;
import app.fragments.VoucherDetailFragment;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import com.fennero.dev.fwd.ClaimWebActivity;
import com.fennero.dev.fwd.ClaimWebMerchActivity;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.MenuItem2;
import com.fennero.dev.fwd.PromoActivity;
import com.fennero.dev.fwd.RedeemedOfferDialog;
import com.fennero.dev.fwd.SecondaryActivity;
import com.fennero.dev.fwd.ThirdActivity;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;
import testutil.WebPages;

/** J29-J33 from the home menu "e-Voucher" (and the payment menu, the promo code screen); coupon parsing and claim-type rules. */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from whatever server setup AppHarness.server
        // provides; the tests then read and change that server's data through
        // StandInServer.state().
        AppHarness.server();
    }

    /** Home menu "e-Voucher" -> VoucherActivity with the active list loaded. */
    static VoucherActivity vouchers(MainActivity home) {
        // The home activity only records the intent here; next(home) turns it into the voucher
        // screen, and waitForList then blocks until the adapter exists, so callers can read rows
        // at once.
        AppHarness.tap(OfferJobsTest.menu(home, "e-Voucher"));
        VoucherActivity vouchers = next(home);
        waitForList(vouchers);
        return vouchers;
    }

    /** The activity the last tap started, as a controller that can recreate it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> started(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next start, not this one; with no pending start the intent is null and getComponent
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is taken from the intent, so the caller's T decides the controller type; the
        // unchecked cast is only checked where the caller uses the result. The controller is what
        // allows recreate() and pause/resume later.
        ActivityController<T> started = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Lets the posted work of the new activity run before callers look at its views.
        AppHarness.idle();
        return started;
    }

    static ListAdapter waitForList(VoucherActivity vouchers) {
        // The list view gets an adapter only once the list answer is in, so a non-null adapter
        // marks the load as done; the view is looked up again on every poll.
        AppHarness.waitFor("voucher list", () -> ((ListView) vouchers.findViewById(R.id.listView_voucher)).getAdapter() != null);
        return ((ListView) vouchers.findViewById(R.id.listView_voucher)).getAdapter();
    }

    /** The history tab, once its list is loaded. */
    static void history(VoucherActivity vouchers) {
        // btn_redeem_free switches to the history tab; the voucher tab button is btn_redeem_poin,
        // as the last test shows.
        AppHarness.tap(vouchers.findViewById(R.id.btn_redeem_free));
        // The fragment can exist before its list arrives, so both the fragment and its adapter
        // must be present; find is called twice because the first call may return null.
        AppHarness.waitFor("history list", () -> AppHarness.find(vouchers, VoucherListFragment.class) != null
                && ((ListView) AppHarness.find(vouchers, VoucherListFragment.class).getView().findViewById(R.id.listView_voucher)).getAdapter() != null);
    }

    /** The list's row at this position as laid out on screen. */
    static View shownRow(ListView list, int at) {
        // getChildAt only indexes visible children, so the position is shifted by the first
        // visible one: for at = 5 with position 3 first on screen, the row is child 2.
        // setSelection scrolls it into view first.
        list.setSelection(at);
        AppHarness.waitFor("row " + at + " on screen", () -> list.getChildAt(at - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    static List<String> rows(VoucherActivity vouchers) {
        ListView list = vouchers.findViewById(R.id.listView_voucher);
        List<String> out = new ArrayList<>();
        // Each row is built from the adapter with no convertView, so off-screen rows are read too;
        // an entry is the list's toString, e.g. "[title, label, date]", which is the form the
        // asserts and indexOf below match against.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(AppHarness.texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return out;
    }

    @Test
    public void voucherListsShowActiveAndHistory() {
        VoucherActivity vouchers = vouchers(AppHarness.signIn("budi@example.com", "rahasia1"));
        // The seeded member has one active voucher, shown with its expiry label and date.
        assertEquals(List.of("[Voucher Kopi Kenangan 25rb, Berlaku hingga, 31 Jan 2027]"), rows(vouchers));

        history(vouchers);
        // History holds two rows; the second has only a title, with no used label or date.
        assertEquals(List.of("[Diskon 20% Apotek Sehat, Digunakan Pada, 22 Nov 2026]", "[Voucher Belanja Buku 50rb]"), rows(vouchers));

        ListView list = vouchers.findViewById(R.id.listView_voucher);
        // Opens the first history row; a used voucher's detail shows VoucherInformationFragment,
        // not the VoucherInfoFragment of active ones.
        AppHarness.tap(shownRow(list, 0).findViewById(R.id.container_list_voucher));
        DetailPromVouchActivity detail = next(vouchers);
        View used = AppHarness.waitForFragment(detail, VoucherInformationFragment.class).getView();
        assertTrue(AppHarness.texts(used).contains("Diskon 20% Apotek Sehat"));

        // Kept so the wait below can tell that the refresh put a new fragment in place.
        VoucherListFragment before = AppHarness.find(vouchers, VoucherListFragment.class);
        AppHarness.tap(vouchers.findViewById(R.id.imageView_refresh));
        // All three conditions must hold: a fresh fragment instance, its view, and the two history
        // rows; a refresh that kept the old fragment would time out here.
        AppHarness.waitFor("refreshed history", () -> {
            VoucherListFragment now = AppHarness.find(vouchers, VoucherListFragment.class);
            return now != before && now.getView() != null && ((ListView) now.getView().findViewById(R.id.listView_voucher)).getCount() == 2;
        });
    }

    /** Taps the active row with this title -> its detail, then "use" -> the claim screen. */
    static DetailPromVouchActivity use(VoucherActivity vouchers, String title) {
        ListView list = vouchers.findViewById(R.id.listView_voucher);
        // indexOf compares whole row texts, so title must be the full bracketed string; a title
        // that is not found gives -1 and shownRow then fails.
        int at = rows(vouchers).indexOf(title);
        AppHarness.tap(shownRow(list, at).findViewById(R.id.container_list_voucher));
        DetailPromVouchActivity detail = next(vouchers);
        AppHarness.tap(AppHarness.waitForFragment(detail, VoucherInfoFragment.class).getView().findViewById(R.id.button_voucher_use));
        // Idles so the claim screen chosen by the voucher's type is in place before the caller
        // looks for it.
        AppHarness.idle();
        return detail;
    }

    static JSONObject voucher(String code) throws Exception {
        // A linear scan of the server's voucher array by coupon_code; null when no code matches,
        // and callers here call getInt on the result directly.
        JSONArray all = StandInServer.state().getJSONArray("vouchers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("coupon_code").equals(code)) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void outletClaimWithStoreIdMarksTheVoucherUsedOnTheServer() throws Exception {
        VoucherActivity vouchers = vouchers(AppHarness.signIn("budi@example.com", "rahasia1"));
        DetailPromVouchActivity detail = use(vouchers, "[Voucher Kopi Kenangan 25rb, Berlaku hingga, 31 Jan 2027]");
        View claim = AppHarness.find(detail, ClaimOutletFragment.class).getView();
        ((EditText) claim.findViewById(R.id.editText_store_id)).setText("KK001");
        // The store id typed above is sent with the claim; the answer dialog shows that outlet
        // together with the code.
        AppHarness.tap(claim.findViewById(R.id.button_claim));
        // Only the claim answer dialog has textDescCode, so other dialogs shown earlier do not end
        // the wait.
        AppHarness.waitFor("claim answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textDescCode) != null);
        android.app.Dialog done = ShadowDialog.getLatestDialog();
        // The first two texts of the answer dialog are the outlet line (store id and name) and the
        // voucher's coupon code.
        assertEquals("[KK001 - Kopi Kenangan Sudirman, KK-7001-AB]", AppHarness.texts(done.getWindow().getDecorView()).subList(0, 2).toString());
        // The server now holds coupon_status 1 for this code, the status the history query below
        // reads as used.
        assertEquals(1, voucher("KK-7001-AB").getInt("coupon_status"));

        // button_try goes on from the answer dialog to the success screen.
        AppHarness.tap(done.findViewById(R.id.button_try));
        SecondaryActivity success = next(detail);
        assertNotNull(AppHarness.waitForFragment(success, VoucherSuccessFragment.class));

        // An ended session: the message, then result 4 up from the claim screen.
        Session.instance.setToken("stale");
        // The same claim view is tapped again after the token was replaced, so the server now
        // refuses the request.
        AppHarness.tap(claim.findViewById(R.id.button_claim));
        AppHarness.waitFor("refusal", () -> "Invalid token, please logout and login again".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal sets result code 4 on the detail activity that holds the claim fragment.
        assertEquals(4, shadowOf(detail).getResultCode());
    }

    /** A claim sent without a connection offers "try again"; the retried claim shows the code as a first one does. */
    @Test
    public void outletClaimRetriedAfterNoConnectionShowsTheCode() throws Exception {
        VoucherActivity vouchers = vouchers(AppHarness.signIn("budi@example.com", "rahasia1"));
        DetailPromVouchActivity detail = use(vouchers, "[Voucher Kopi Kenangan 25rb, Berlaku hingga, 31 Jan 2027]");
        View claim = AppHarness.find(detail, ClaimOutletFragment.class).getView();
        ((EditText) claim.findViewById(R.id.editText_store_id)).setText("KK001");
        // The port is read from the app's base link so the server restarts where the app still
        // sends its requests.
        int port = Uri.parse(detail.getString(R.string.app_link)).getPort();
        // Stopped before the tap, so the claim request fails and the app offers "try again".
        StandInServer.stop();
        AppHarness.tap(claim.findViewById(R.id.button_claim));
        AppHarness.waitFor("try again", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Please check your internet connection".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Restarted before the positive button is pressed, so the retried claim reaches the server
        // and is answered as a first claim is.
        StandInServer.start(port);
        AppHarness.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.waitFor("claim answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textDescCode) != null);
        assertEquals("[KK001 - Kopi Kenangan Sudirman, KK-7001-AB]", AppHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).subList(0, 2).toString());
        assertEquals(1, voucher("KK-7001-AB").getInt("coupon_status"));
    }

    @Test
    public void markUsedMovesTheVoucherToHistoryAndTheRatingIsSent() throws Exception {
        // Seeds an unused second coupon for redemption 1002, so the active list has two rows and
        // one of them can be marked used here.
        StandInServer.state().getJSONArray("vouchers").put(new JSONObject("{id:'7004',user_id:'501',redemption_id:'1002',merchant_id:'10042',"
                + "coupon_code:'AS-7004-GH',coupon_status:0,coupon_expiry:'2027-02-28 23:59:59',timestamp_used:''}"));
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        AppHarness.tap(OfferJobsTest.menu(home, "e-Voucher"));
        // Kept as a controller so the list can be paused and resumed below, which reloads it.
        ActivityController<VoucherActivity> list = started(home);
        VoucherActivity vouchers = list.get();
        waitForList(vouchers);
        DetailPromVouchActivity detail = use(vouchers, "[Diskon 20% Apotek Sehat, Berlaku hingga, 28 Feb 2027]");
        View code = AppHarness.find(detail, VoucherDetailFragment2.class).getView();
        assertTrue(AppHarness.texts(code).containsAll(List.of("Kode : AS-7004-GH", "Berlaku hingga 28 Feb 2027")));
        // The done button asks for confirmation; the positive button then sends the sync to the
        // server.
        AppHarness.tap(code.findViewById(R.id.button_done_online_claim));
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        AppHarness.tap(sure.getButton(DialogInterface.BUTTON_POSITIVE));
        // The success screen's start is taken as the sign that the sync answer has arrived.
        AppHarness.waitFor("SyncVoucher answer", () -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(1, voucher("AS-7004-GH").getInt("coupon_status"));

        SecondaryActivity success = next(detail);
        // Back on the list, the used voucher has left it.
        list.pause().resume();
        AppHarness.waitFor("list reloaded", () -> rows(vouchers).size() == 1);
        View done = AppHarness.waitForFragment(success, VoucherSuccessFragment.class).getView();
        // Another voucher's success screen (an outlet claim's) opened meanwhile: this one rates its own voucher.
        Robolectric.buildActivity(SecondaryActivity.class, new Intent(success, SecondaryActivity.class)
                .putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V").putExtra("dataku", "1001")).setup();
        AppHarness.tap(done.findViewById(R.id.rating));
        // The rating tap recorded the form's start; started() builds that form as a controller so
        // it can be recreated.
        ActivityController<ThirdActivity> rate = started(success);
        // Its rating form, recreated after the other voucher's form was opened, still shows its own voucher.
        Robolectric.buildActivity(ThirdActivity.class, new Intent(success, ThirdActivity.class).putExtra("id", "1001").putExtra("versi3", "ulasan")).setup();
        rate.recreate();
        View form = AppHarness.waitForFragment(rate.get(), RedeemFeedbackFragment.class).getView();
        assertTrue(AppHarness.texts(form).contains("Diskon 20% Apotek Sehat"));
        ((RatingBar) form.findViewById(R.id.input_feedback)).setRating(4);
        ((EditText) form.findViewById(R.id.editteks_note)).setText("Mantap");
        // Sends the rating; tittle exists only in the answer dialog, which ends the wait below.
        AppHarness.tap(form.findViewById(R.id.submit_));
        AppHarness.waitFor("rating answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tittle) != null);
        JSONArray ratings = StandInServer.state().getJSONArray("ratings");
        // The newest entry in the server's ratings array is the one this submit sent.
        JSONObject sent = ratings.getJSONObject(ratings.length() - 1);
        // Compares the three fields in one string; the rating is read as a double, so a rating of
        // 4 appears as "4.0".
        assertEquals("1002 4.0 Mantap", sent.getString("redemption_id") + " " + sent.getDouble("rating") + " " + sent.getString("notes"));

        // kembali leaves the success screen for a newly started voucher list.
        AppHarness.tap(done.findViewById(R.id.kembali));
        VoucherActivity back = next(success);
        waitForList(back);
        assertEquals(List.of("[Voucher Kopi Kenangan 25rb, Berlaku hingga, 31 Jan 2027]"), rows(back));
        history(back);
        // History now has three rows and the newly used voucher is the third; the row texts are
        // the failure message.
        assertTrue(rows(back).toString(), rows(back).get(2).startsWith("[Diskon 20% Apotek Sehat, Digunakan Pada"));
    }

    /** A voucher's detail, recreated after another voucher's detail was opened, goes back to its own voucher. */
    @Test
    public void voucherDetailRecreatedAfterAnotherDetailShowsItsOwnVoucher() throws Exception {
        // Same seed as above: a second active voucher gives each tab an "other" row to open.
        StandInServer.state().getJSONArray("vouchers").put(new JSONObject("{id:'7004',user_id:'501',redemption_id:'1002',merchant_id:'10042',"
                + "coupon_code:'AS-7004-GH',coupon_status:0,coupon_expiry:'2027-02-28 23:59:59',timestamp_used:''}"));
        VoucherActivity vouchers = vouchers(AppHarness.signIn("budi@example.com", "rahasia1"));
        // Run on the active tab first, then on history, each pairing a row with another row of the
        // same tab.
        ownVoucherAfterRecreation(vouchers, "Voucher Kopi Kenangan 25rb", "Diskon 20% Apotek Sehat", VoucherInfoFragment.class);
        history(vouchers);
        ownVoucherAfterRecreation(vouchers, "Diskon 20% Apotek Sehat", "Voucher Belanja Buku 50rb", VoucherInformationFragment.class);
    }

    /** Opens the row's detail and its claim screen, then the other row's detail; recreates the first and goes back in it. */
    static void ownVoucherAfterRecreation(VoucherActivity vouchers, String own, String other, Class<? extends Fragment> info) throws Exception {
        // Only the first detail is kept as a controller, since only it is recreated.
        ActivityController<DetailPromVouchActivity> first = detail(vouchers, own);
        AppHarness.tap(AppHarness.waitForFragment(first.get(), info).getView().findViewById(R.id.button_voucher_use));
        // The other voucher's detail is opened but not kept; it only has to exist when the first
        // is recreated.
        detail(vouchers, other);
        // After recreation, back leaves the claim page opened by "use" and returns to the info
        // page, which must show its own voucher.
        first.recreate();
        first.get().onBackPressed();
        AppHarness.idle();
        List<String> shown = AppHarness.texts(first.get());
        // Both halves are needed: the own title present and the other title absent.
        assertTrue(shown.toString(), shown.contains(own) && !shown.contains(other));
    }

    /** Taps the first row whose texts start with this title; its detail screen as a controller. */
    static ActivityController<DetailPromVouchActivity> detail(VoucherActivity vouchers, String title) throws Exception {
        // A linear scan on the row prefix with no bound check, so a title missing from the list
        // throws IndexOutOfBoundsException.
        int at = 0;
        while (!rows(vouchers).get(at).startsWith("[" + title)) at++;
        AppHarness.tap(shownRow(vouchers.findViewById(R.id.listView_voucher), at).findViewById(R.id.container_list_voucher));
        return started(vouchers);
    }

    @Test
    public void promoCodeAddsPointsOnceAndShowsTheAnswer() throws Exception {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // PromoActivity is started by nothing in the app: its start is an intent to it alone.
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, new Intent(home, PromoActivity.class)).setup().get();
        // The screen shows its heading once set up.
        assertTrue(AppHarness.texts(promo).contains("PROMO CODE"));
        ((EditText) promo.findViewById(R.id.editText_promo)).setText("MAXBONUS");
        // The first submit of the code; the toast confirms the bonus points.
        AppHarness.tap(promo.findViewById(R.id.button_submit_promo));
        AppHarness.waitFor("promo answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Kode promo berhasil, +1000 poin", ShadowToast.getTextOfLatestToast());
        // The member's first card on the server holds its point total after the bonus.
        assertEquals(26000, OfferJobsTest.member("501").getJSONArray("cards").getJSONObject(0).getInt("point"));

        AppHarness.tap(promo.findViewById(R.id.button_submit_promo));
        // ShadowToast keeps the latest toast, so a non-null wait would pass at once; waiting for
        // the text to change catches the second answer.
        AppHarness.waitFor("second answer", () -> !"Kode promo berhasil, +1000 poin".equals(ShadowToast.getTextOfLatestToast()));
        // The same code again is refused as already used, so points are only added once.
        assertEquals("Kode promo sudah digunakan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentCodeSavedDialogOpensThePaymentCodes() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // Sets the member's PIN on the server first, so the PIN typed into the payment form below
        // matches it.
        WebPages.open(home.getString(R.string.app_link) + "fwd/excelso/set_pin.php", "token=" + Session.instance.getToken() + "&MemberID=FWD0000501&NewPIN=135790");
        // Opens the payment menu directly by its menu-type string, the way the menu item does.
        Intent payMenu = new Intent(home, SecondaryActivity.class).putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.EXCELSO.toString());
        SecondaryActivity pay = Robolectric.buildActivity(SecondaryActivity.class, payMenu).setup().get();
        View form = AppHarness.waitForFragment(pay, PaymentFragment.class).getView();
        ((EditText) form.findViewById(R.id.editText_nominal)).setText("500");
        ((EditText) form.findViewById(R.id.editText_pin)).setText("135790");
        AppHarness.tap(form.findViewById(R.id.button_submit_payments));
        // The confirmation is a dialog fragment; its dialog holds the message and the button to
        // open the codes.
        android.app.Dialog saved = AppHarness.waitForFragment(pay, RedeemedOfferDialog.class).getDialog();
        assertTrue(AppHarness.texts(saved.getWindow().getDecorView()).contains("Voucher kamu telah tersimpan di menu Payment Code"));

        AppHarness.tap(saved.findViewById(R.id.button_open_evoucher));
        // Opened without a connection, the list offers "try again", which loads it once connected.
        int port = Uri.parse(pay.getString(R.string.app_link)).getPort();
        // Stopped after the tap but before next(pay) creates the codes screen, so that screen's
        // first load fails.
        StandInServer.stop();
        SecondaryActivity codes = next(pay);
        tryAgainOnceConnected(port);
        View list = AppHarness.waitForFragment(codes, VoucherFragment.class).getView();
        // The list holds two payment codes once loaded; the one just made is at position 1.
        AppHarness.waitFor("payment codes", () -> ((ListView) list.findViewById(R.id.listView_voucher)).getCount() == 2);
        assertEquals("Kode Bayar Excelso 500", ((Voucher) ((ListView) list.findViewById(R.id.listView_voucher)).getItemAtPosition(1)).getDescription());

        // An ended session: the message, then result 4 up from the list.
        Session.instance.setToken("stale");
        // A new screen built from the same intent loads with the stale token, so it is refused and
        // finishes.
        SecondaryActivity ended = Robolectric.buildActivity(SecondaryActivity.class, codes.getIntent()).setup().get();
        AppHarness.waitFor("refusal", () -> ended.isFinishing());
        assertEquals("Invalid token, please logout and login again", ShadowToast.getTextOfLatestToast());
        // The refusal sets result code 4 on the screen that showed the list.
        assertEquals(4, shadowOf(ended).getResultCode());
    }

    /** couponlist.php's answer into the voucher table: codes the app marked used locally go to history. */
    @Test
    public void couponParsingFillsTheVoucherTableAndMarksLocallyUsedCodes() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Two codes marked used in the same second, as the claim screens start the success screen.
        for (String used : new String[] {"B-2", "C-3"}) {
            // Each screen is given a code, the same timestamp and a redemption id; the asserts
            // below show both codes were recorded as used locally at that time.
            Robolectric.buildActivity(SecondaryActivity.class, new Intent(app, SecondaryActivity.class).putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V")
                    .putExtra("code", used).putExtra("time_stamp", "2026-12-01 10:00:00").putExtra("dataku", "1002")).setup();
        }
        // %s slots are id, description, code and status; the status is put in unquoted, as a JSON
        // number.
        String coupon = "{id:'%s',claim_online_free_text:'',merchant_id:'10042',coupon_description:'%s',redemption_info:'',type_image:'',"
                + "term_condition:'',coupon_expiry:'2027-01-31 23:59:59',voucher_type:'claim_online',coupon_code:'%s',coupon_status:%s,"
                + "redemption_id:'1002',claim_web_url:'',timestamp_used:'',have_outlet:'0'}";
        List<String> got = new ArrayList<>();
        // Collects every callback in call order, so the assert below also checks which callback
        // each answer reached.
        Coupon.CouponListListener listener = new Coupon.CouponListListener() {
            public void onCouponsLoaded(ArrayList coupons) {
                for (Object c : coupons) got.add(((Coupon) c).couponCode + "=" + ((Coupon) c).getStatus());
            }
            public void onError(String message) { got.add("error " + message); }
            public void onMessage(String message) { got.add("message " + message); }
        };
        // One answer with three coupons: A-1 untouched, B-2 locally used but sent as 0, and C-3
        // sent with status 2.
        Coupon.parseCoupons(app, listener, "{coupons:[" + String.format(coupon, "1", "Satu", "A-1", 0) + ","
                + String.format(coupon, "2", "Dua", "B-2", 0) + "," + String.format(coupon, "3", "Tiga", "C-3", 2) + "]}");
        // An answer with code and desc and no coupons list reaches onMessage with the desc text.
        Coupon.parseCoupons(app, listener, "{code:'1',desc:'Invalid token, please logout and login again'}");
        // Both an empty object and a body that is not JSON reach onError with the same "Error
        // data" text.
        Coupon.parseCoupons(app, listener, "{}");
        Coupon.parseCoupons(app, listener, "<html>");
        // The listener sees the statuses as the server sent them; B-2 is still 0 here even though
        // the table moves it.
        assertEquals(List.of("A-1=0", "B-2=0", "C-3=2", "message Invalid token, please logout and login again", "error Error data", "error Error data"), got);

        UserDatabase db = new UserDatabase(app);
        // Columns are read by index: 3 gives the description and 8 the coupon code, as the
        // asserted values show.
        android.database.Cursor active = db.queryVouchersByStatusAndFake("0", "0");
        android.database.Cursor history = db.queryVouchersByStatus("1", "2", "1");
        List<String> rows = new ArrayList<>();
        while (active.moveToNext()) rows.add("active " + active.getString(3) + " " + active.getString(8));
        while (history.moveToNext()) rows.add("history " + history.getString(3) + " " + history.getString(15));
        // B-2 is in history although the server sent status 0, and C-3 carries the local time
        // although the server sent an empty timestamp_used.
        assertEquals(List.of("active Satu A-1", "history Dua 2026-12-01 10:00:00", "history Tiga 2026-12-01 10:00:00"), rows);
    }

    /** The use button of an active voucher opens the screen of its claim type (VoucherInfoFragment). */
    @Test
    public void claimTypeChoosesTheClaimScreen() throws Exception {
        JSONObject db = StandInServer.state();
        // The offer is copied through toString so the changes below do not alter offer 1 itself.
        JSONObject noClaim = new JSONObject(db.getJSONArray("offers").getJSONObject(1).toString());
        // Adds offer 1009 with voucher_type no_claim, whose detail shows no use button.
        db.getJSONArray("offers").put(noClaim.put("redemption_id", 1009).put("description", "Kartu Member").put("voucher_type", "no_claim"));
        // Each row is voucher id, redemption id, status; 7107 is already used, so the no_claim
        // offer has one active and one history voucher.
        String[][] add = {{"7101", "1002", "0"}, {"7102", "2001", "0"}, {"7103", "1004", "0"}, {"7104", "1003", "0"}, {"7105", "1005", "0"},
                {"7106", "1009", "0"}, {"7107", "1009", "1"}};
        for (String[] v : add) {
            // The coupon code is "C" plus the id, e.g. C7101, which claimScreen's web-link check
            // relies on; only used vouchers get a timestamp.
            db.getJSONArray("vouchers").put(new JSONObject().put("id", v[0]).put("user_id", "501").put("redemption_id", v[1]).put("merchant_id", "10042")
                    .put("coupon_code", "C" + v[0]).put("coupon_status", Integer.parseInt(v[2])).put("coupon_expiry", "2027-03-31 23:59:59")
                    .put("timestamp_used", v[2].equals("1") ? "2026-12-01 09:00:00" : ""));
        }
        VoucherActivity vouchers = vouchers(AppHarness.signIn("budi@example.com", "rahasia1"));
        assertEquals(ClaimOutletFragment.class, claimScreen(vouchers, "Voucher Kopi Kenangan 25rb"));
        assertEquals(VoucherDetailFragment2.class, claimScreen(vouchers, "Diskon 20% Apotek Sehat"));
        // Must follow the claimScreen call above, since it reads the detail that call left in
        // lastDetail.
        dropsAppLinkWithoutApp(VoucherDetailFragment2.class);
        assertEquals(ClaimOnlineFragment.class, claimScreen(vouchers, "Cappuccino Gratis"));
        dropsAppLinkWithoutApp(ClaimOnlineFragment.class);
        assertEquals(VoucherDetailFragment.class, claimScreen(vouchers, "Cek Kesehatan Gratis"));
        assertEquals(ClaimWebActivity.class, claimScreen(vouchers, "Voucher Belanja Buku 50rb"));
        assertEquals(ClaimWebMerchActivity.class, claimScreen(vouchers, "Diskon Sepatu Lari"));
        // The no_claim voucher's use button is hidden, so no claim screen is opened.
        assertEquals(null, claimScreen(vouchers, "Kartu Member"));

        history(vouchers);
        // The used no_claim voucher shows N/A as its date although the server sent a timestamp.
        assertTrue(rows(vouchers).toString(), rows(vouchers).contains("[Kartu Member, Digunakan Pada, N/A]"));
    }

    /**
     * The web claim page (ClaimWebActivity): the member's POST is the page's only load; its app links
     * open as a browser opens them, a link to an app that is missing and has no fallback page is
     * dropped, only the page's own origin gets the camera, and a link no app opens leaves the screen.
     */
    @Test
    @Config(shadows = WebPages.Posting.class)
    public void claimWebPagePostsTheMemberAndOpensLinksAsABrowser() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // The claim page lives beside the API path on the same server, so the base link's /api/ is
        // replaced.
        String page = home.getString(R.string.app_link).replace("/api/", "/fwd/claim.php?code=C7101");
        Intent open = new Intent(home, ClaimWebActivity.class).putExtra("data", page).putExtra("code", "C7101").putExtra("idoffer", "1003");
        ClaimWebActivity claim = Robolectric.buildActivity(ClaimWebActivity.class, open).setup().get();
        WebView web = claim.findViewById(R.id.webview);
        // WebPages.posted reports the URL and body the WebView was asked to post.
        assertEquals(page, WebPages.posted(web).postedUrl);
        assertTrue(WebPages.posted(web).postedBody.startsWith("token=" + Session.instance.getToken() + "&"));
        // No plain load happened, so the POST is the page's only load.
        assertNull(shadowOf(web).getLastLoadedUrl());

        ComponentName partner = new ComponentName("com.partner.app", "com.partner.app.Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("partner");
        // Registers an activity that resolves the partner scheme, so the first link has an app to
        // open.
        shadowOf(claim.getPackageManager()).addActivityIfNotPresent(partner);
        shadowOf(claim.getPackageManager()).addIntentFilterForActivity(partner, filter);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open/#Intent;scheme=partner;package=com.partner.app;end"));
        Intent opened = shadowOf(claim).getNextStartedActivity();
        // The started intent must be browsable with no component and no selector, as a browser
        // would send it.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(opened.getComponent());
        assertNull(opened.getSelector());
        // No app is registered for this scheme and the link has no fallback URL, so it is consumed
        // and nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"));
        assertNull(shadowOf(claim).getNextStartedActivity());

        List<String> answers = new ArrayList<>();
        // The page's own origin is granted video capture; the foreign origin below is denied.
        shadowOf(web).getWebChromeClient().onPermissionRequest(cameraRequest(page, answers));
        shadowOf(web).getWebChromeClient().onPermissionRequest(cameraRequest("https://maps.example/", answers));
        assertEquals(List.of("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied"), answers);

        // With checkActivities on, starting an activity that nothing resolves throws instead of
        // being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The data extra is an app link that no installed app handles.
        ClaimWebActivity link = Robolectric.buildActivity(ClaimWebActivity.class, new Intent(open).putExtra("data", "whatsapp://send?phone=62811")).setup().get();
        // setup returning at all shows no unresolved start escaped creation; the assert then
        // requires the screen not to be finishing.
        assertTrue(!link.isFinishing());
    }

    /** A page of the origin asking for the camera; the app's answer goes to answers. */
    static PermissionRequest cameraRequest(String origin, List<String> answers) {
        // A request from the given origin asking for video capture only; the app's decision is
        // recorded as a string.
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            // Records the granted resources joined with commas, so a single grant reads "granted "
            // plus one resource name.
            @Override public void grant(String[] resources) { answers.add("granted " + String.join(",", resources)); }
            @Override public void deny() { answers.add("denied"); }
        };
    }

    /** The detail screen claimScreen opened last. */
    static DetailPromVouchActivity lastDetail;

    /** On that screen's code page, an app link that no app opens and that has no fallback page is dropped. */
    static void dropsAppLinkWithoutApp(Class<? extends Fragment> screen) {
        // The code page shows the code in a WebView, whose client decides what happens to links.
        WebView page = AppHarness.find(lastDetail, screen).getView().findViewById(R.id.textcode);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"));
        // Nothing was started: the link was dropped rather than sent to a missing app.
        assertNull(shadowOf(lastDetail).getNextStartedActivity());
    }

    /** The claim screen (fragment or activity class) that "use" opens for the row with this title; null if there is no use button. */
    static Class<?> claimScreen(VoucherActivity vouchers, String title) throws Exception {
        ListView list = vouchers.findViewById(R.id.listView_voucher);
        int at = 0;
        while (!rows(vouchers).get(at).startsWith("[" + title + ",")) at++;
        // Rows are matched by "[" plus title plus comma, so a title that is only the start of a
        // longer title does not match.
        AppHarness.tap(shownRow(list, at).findViewById(R.id.container_list_voucher));
        DetailPromVouchActivity detail = next(vouchers);
        // Stored before any return, so even the null case leaves the detail for
        // dropsAppLinkWithoutApp.
        lastDetail = detail;
        View use = AppHarness.waitForFragment(detail, VoucherInfoFragment.class).getView().findViewById(R.id.button_voucher_use);
        // A hidden or gone use button means the voucher type has no claim screen.
        if (use.getVisibility() != View.VISIBLE) return null;
        AppHarness.tap(use);
        AppHarness.idle();
        Intent web = shadowOf(detail).getNextStartedActivity();
        // A started activity means a web claim; its page URL must end with the code: for code
        // "C7101", substring(1) gives "7101" and the URL must end "?code=C7101".
        if (web != null) {
            assertTrue(web.getStringExtra("data"), web.getStringExtra("data").endsWith("?code=C" + web.getStringExtra("code").substring(1)));
            return Class.forName(web.getComponent().getClassName());
        }
        // Otherwise the claim is a fragment placed in the detail's targetItem container.
        return detail.getSupportFragmentManager().findFragmentById(R.id.targetItem).getClass();
    }

    /** Without a connection each tab offers "try again", which reloads it; a recreated screen keeps its tab. */
    @Test
    public void voucherTabsRetryAfterNoConnectionAndSurviveRecreation() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        AppHarness.tap(OfferJobsTest.menu(home, "e-Voucher"));
        // The start is only taken here, so the screen can be built by hand after the server stops.
        Intent open = shadowOf(home).getNextStartedActivity();
        int port = android.net.Uri.parse(home.getString(R.string.app_link)).getPort();
        StandInServer.stop();
        // Built with the server stopped, so the active tab's first load fails and offers "try
        // again".
        ActivityController<VoucherActivity> screen = Robolectric.buildActivity(VoucherActivity.class, open).setup();
        VoucherActivity vouchers = screen.get();
        tryAgainOnceConnected(port);
        // After the retry the active tab shows its single voucher.
        assertEquals(1, waitForList(vouchers).getCount());

        // Stopped again so the history tab's load fails as well.
        StandInServer.stop();
        AppHarness.tap(vouchers.findViewById(R.id.btn_redeem_free));
        tryAgainOnceConnected(port);
        assertEquals(2, rows(vouchers).size());

        // The recreated screen must come back on the history tab with both rows.
        screen.recreate();
        AppHarness.waitFor("history shown again", () -> AppHarness.find(screen.get(), VoucherListFragment.class) != null
                && ((ListView) screen.get().findViewById(R.id.listView_voucher)).getAdapter() != null && rows(screen.get()).size() == 2);

        // The history tab left for the other one before its list arrives: the late answer finds no screen.
        StandInServer.HOLD.add("/api/couponlist.php");
        AppHarness.tap(screen.get().findViewById(R.id.btn_redeem_free));
        // Cancels the loading dialog shown by the history tap, so the other tab's button can be
        // tapped.
        ShadowDialog.getLatestDialog().cancel();
        AppHarness.tap(screen.get().findViewById(R.id.btn_redeem_poin));
        // Cleared after the switch, so the held history answer only arrives once its tab has been
        // left.
        StandInServer.HOLD.clear();
        // The active tab still shows its one row; the late history answer did not replace it.
        assertEquals(1, waitForList(screen.get()).getCount());
    }

    static void tryAgainOnceConnected(int port) {
        // Waits for the showing alert whose message is the no-connection text; older alerts do not
        // match.
        AppHarness.waitFor("no-connection message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Please check your internet connection".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Kept so the final wait can tell the retry dialog apart from the reload's own dialog.
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The server restarts on the same port before the retry, so the reload can succeed.
        StandInServer.start(port);
        AppHarness.tap(retry.getButton(DialogInterface.BUTTON_POSITIVE));
        // Done once the latest dialog is a different one from the retry alert and is no longer
        // showing, i.e. the reload has finished.
        AppHarness.waitFor("tab reloaded", () -> ShadowDialog.getLatestDialog() != retry && !ShadowDialog.getLatestDialog().isShowing());
    }
}

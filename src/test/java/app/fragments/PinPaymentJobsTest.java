/*
 * Exercises the PIN menu and payments from the home grid after a card is picked on the My Card
 * list. signIn keeps the home controller in main, and follow builds the SecondaryActivity from the
 * intent home started. back hands that screen's result to home between a pause and a resume.
 * refreshHome fires the pull-to-refresh listener and waits for a new grid adapter. The grid is
 * built from the PIN status stored in LoginPrefs, so after the status changes a refresh must run
 * before the PIN and pay items open the right screens.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.RedeemedOfferDialog;
import com.fennero.dev.fwd.SecondaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;
import testutil.WebPages;

@RunWith(RobolectricTestRunner.class)
public class PinPaymentJobsTest {

    /**
     * Home controller from signIn; back pauses and resumes it around each result.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppHarness.server();
        // Terms stored as accepted (1) so sign-in goes straight to home.
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /** J41 create and J40 pay: Excelso home, PIN menu creates the PIN, the pay menu then pays with it. */
    @Test
    public void pinCreatedThenPaymentPaid() {
        MainActivity activity = signIn("budi@example.com", "rahasia1");
        openExcelsoHome(activity);

        CreatePinFragment create = open(activity, "PIN", CreatePinFragment.class);
        type(create.getView(), R.id.editText_pin, "246810");
        // The repeat differs from the PIN in its last digit, so the fragment refuses with the
        // mismatch toast at once, with no server call to wait for.
        type(create.getView(), R.id.editText_repin, "246811");
        AppHarness.tap(create.getView().findViewById(R.id.button_submit_payments));
        assertEquals("Pin tidak cocok", ShadowToast.getTextOfLatestToast());
        type(create.getView(), R.id.editText_repin, "246810");
        AppHarness.tap(create.getView().findViewById(R.id.button_submit_payments));
        // Matching PINs are posted; the screen finishes once the server accepts.
        AppHarness.waitFor("PIN created", () -> create.getActivity().isFinishing());
        back(activity, create.getActivity());
        // Status 1 is stored once home has taken the result, meaning a PIN now exists.
        assertEquals("1", new LoginPrefs(activity).getStatusPin());
        refreshHome(activity);

        PaymentFragment pay = open(activity, "Bayar", PaymentFragment.class);
        type(pay.getView(), R.id.editText_nominal, "500");
        // A PIN other than the one created, which the server answers with the wrong-PIN toast.
        type(pay.getView(), R.id.editText_pin, "111111");
        AppHarness.tap(pay.getView().findViewById(R.id.button_submit_payments));
        AppHarness.waitFor("wrong PIN", () -> "PIN salah".equals(ShadowToast.getTextOfLatestToast()));
        type(pay.getView(), R.id.editText_pin, "246810");
        AppHarness.tap(pay.getView().findViewById(R.id.button_submit_payments));
        // A payment the server accepts shows RedeemedOfferDialog on the payment screen.
        assertNotNull(AppHarness.waitForFragment(pay.getActivity(), RedeemedOfferDialog.class));
        // The card list is read straight from the server with the session token to check the
        // payment's effect.
        String cards = WebPages.open(activity.getString(R.string.app_link) + "cardlist.php", "token=" + Session.instance.getToken());
        // The card for merchant 10046 must now list 700 points.
        assertTrue(cards, cards.contains("\"merchantid\":\"10046\",\"card_image_small\":") && cards.contains("\"point\":700"));
    }

    /** J41 status, change and reset: the home refresh reads the PIN status; the PIN menu then changes it and resets it by SMS. */
    @Test
    public void pinStatusChangeAndSmsReset() {
        MainActivity activity = signIn("budi@example.com", "rahasia1");
        // PIN 135790 is set on the server directly, so the app can learn of it only through a
        // refresh.
        WebPages.open(activity.getString(R.string.app_link) + "fwd/excelso/set_pin.php",
                "token=" + Session.instance.getToken() + "&MemberID=FWD0000501&NewPIN=135790");
        openExcelsoHome(activity);
        refreshHome(activity);
        // Waits for checkPin's reply to reach LoginPrefs, a separate event from the grid rebuild
        // that refreshHome waits on.
        AppHarness.waitFor("PIN status", () -> "1".equals(new LoginPrefs(activity).getStatusPin()));
        refreshHome(activity); // the menu is built from the status the first refresh stored

        PinChangeFragment change = open(activity, "PIN", PinChangeFragment.class);
        // A wrong old PIN with matching new ones, so the server rejects the change.
        type(change.getView(), R.id.editText_oldpin, "111111");
        type(change.getView(), R.id.editText_pin, "975310");
        type(change.getView(), R.id.editText_retypepin, "975310");
        AppHarness.tap(change.getView().findViewById(R.id.button_submit_payments));
        AppHarness.waitFor("wrong old PIN", () -> "PIN lama salah".equals(ShadowToast.getTextOfLatestToast()));
        // Only the old PIN is corrected; both new fields keep 975310.
        type(change.getView(), R.id.editText_oldpin, "135790");
        AppHarness.tap(change.getView().findViewById(R.id.button_submit_payments));
        AppHarness.waitFor("PIN changed", () -> "Pin successfully change".equals(ShadowToast.getTextOfLatestToast()));

        // reset_pin asks the server to send a new PIN by SMS, which the server writes to its log.
        AppHarness.tap(change.getView().findViewById(R.id.reset_pin));
        AppHarness.waitFor("reset", () -> "PIN baru telah dikirim ke nomor HP anda".equals(ShadowToast.getTextOfLatestToast()));
        // The last log line is the SMS; its final six characters are the new PIN.
        String sms = StandInServer.LOG.get(StandInServer.LOG.size() - 1);
        assertTrue(sms, sms.matches("SMS 081200000501 PIN \\d{6}"));
        // The SMS PIN is used as the old PIN to show the reset one is live; code 0 is the success
        // answer.
        String changed = WebPages.open(activity.getString(R.string.app_link) + "fwd/excelso/reset_pin.php", "token=" + Session.instance.getToken()
                + "&MemberID=FWD0000501&OldPin=" + sms.substring(sms.length() - 6) + "&NewPin=975310");
        assertTrue(changed, changed.contains("\"code\":\"0\""));
    }

    MainActivity signIn(String email, String password) {
        // The controller is kept in main for back and its pause and resume.
        main = AppHarness.launch();
        return AppHarness.signIn(main.get(), email, password);
    }

    /** Home's My Card tab, then the Excelso card. */
    void openExcelsoHome(MainActivity activity) {
        // The My Card tab starts the card list for a result.
        AppHarness.tap(activity.findViewById(R.id.bot_mycard));
        SecondaryActivity cards = follow(activity);
        MyCardsFragment list = AppHarness.waitForFragment(cards, MyCardsFragment.class);
        ListView view = list.getView().findViewById(R.id.sortListView_MyCards);
        // Waits until all three seeded cards are listed.
        AppHarness.waitFor("cards", () -> view.getAdapter() != null && view.getAdapter().getCount() == 3);
        view.setSelection(1); // scrolled to the Excelso card, as a member would
        AppHarness.waitFor("Excelso card on screen", () -> view.getFirstVisiblePosition() <= 1 && view.getLastVisiblePosition() >= 1);
        // Tapping row 1 picks that card, and the list screen finishes with a result home must
        // receive.
        AppHarness.tapRow(view, 1);
        back(activity, cards);
        // Home is rebuilt for the chosen card once its grid shows the Bayar item.
        AppHarness.waitFor("Excelso home", () -> menu(activity, "Bayar") != null);
    }

    /** Pull to refresh on home: MainActivity.checkPin and the card reload that rebuilds the menu. */
    void refreshHome(MainActivity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // The current adapter is kept so the wait can tell when the refresh has put in a new one.
        Object menu = ((GridView) activity.findViewById(R.id.gridView_menu)).getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppHarness.waitFor("home rebuilt", () -> menu(activity, "PIN") != null
                && ((GridView) activity.findViewById(R.id.gridView_menu)).getAdapter() != menu);
    }

    <T> T open(MainActivity activity, String menuTitle, Class<T> screen) {
        // Tapping the grid item starts the screen for a result, and follow builds it.
        AppHarness.tap(menu(activity, menuTitle));
        return AppHarness.waitForFragment(follow(activity), screen);
    }

    View menu(MainActivity activity, String title) {
        GridView grid = activity.findViewById(R.id.gridView_menu);
        // Only children on screen are scanned. An item scrolled away, or a grid without an
        // adapter, gives null.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i); // the item as shown on screen
            if (title.equals(((TextView) item.findViewById(R.id.textView_nama_menu)).getText().toString())) {
                return item;
            }
        }
        return null;
    }

    /** The activity the app started from the given one, built from the intent it started. */
    SecondaryActivity follow(Activity from) {
        // peek leaves the intent queued, so back can take it later and pair the result with it.
        Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SecondaryActivity.class, next).setup().get();
    }

    /** Hands the finished screen's result back to MainActivity, which then resumes. */
    void back(MainActivity activity, Activity finished) {
        // Takes the intent follow peeked, so the next follow sees the next start.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        main.pause();
        // Home receives the finished screen's own result code and intent, exactly as that screen
        // set them.
        shadowOf(activity).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        main.resume();
        // Lets the work home begins on resume run before the caller checks the screen.
        AppHarness.idle();
    }

    /**
     * The text is set directly, so no key events reach the fragment, only the new value.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}

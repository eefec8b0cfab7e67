/*
 * Covers the doctor reservation screens and the older schedule screens through their user flows:
 * sign in, open the hospital menu, list the entries, open a detail, add it to the device calendar
 * and cancel it. FakeCalendar is registered under the calendar authority in setUp, so calendar
 * inserts land in its static events list, where start reads them back. tapMenu, next, dialog and
 * rows are shared helpers; next also asserts which activity was started. The last test edits
 * server data in place so that entries lack a key.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.coupon.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import id.co.fwd.max.R;
import testutil.AppHarness;

/** J44: doctor reservations (new screens) and the older schedule screens. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentJobsTest {

    /** The device calendar: one local calendar; inserted events are kept. */
    public static class FakeCalendar extends ContentProvider {
        /**
         * Static so the tests can read what the app inserted; it outlives each test, hence the
         * clear in setUp.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same single row, whatever its selection, laid out under the
         * caller's projection. The row has four values, so MatrixCursor rejects a projection of
         * any other length.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {7L, "local", "Local", "local"});
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            // As in the device's events table, whose _id is an INTEGER PRIMARY KEY: a text id does not fit.
            if (v.containsKey(Events._ID) && !v.getAsString(Events._ID).matches("\\d+")) throw new android.database.sqlite.SQLiteException("datatype mismatch");
            // Only inserts into an events URI are kept. Other inserts still get a URI back.
            if (u.getPath().contains("events")) events.add(v);
            // The returned URI ends with the number of kept events, so the first event gives
            // ".../1".
            return Uri.withAppendedPath(u, String.valueOf(events.size()));
        }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        AppHarness.server();
        // Cleared before registering so that each test sees only its own events.
        FakeCalendar.events.clear();
        // Registers the provider under the calendar authority, so the app's resolver calls reach
        // it.
        Robolectric.buildContentProvider(FakeCalendar.class).create("com.android.calendar");
    }

    /** Taps the home menu item with the title, as the grid shows it. */
    public static void tapMenu(Activity home, String title) {
        // The grid and its adapter can appear after sign-in returns, so the wait covers both.
        AppHarness.waitFor("menu grid", () -> home.findViewById(R.id.gridView_menu) != null
                && ((GridView) home.findViewById(R.id.gridView_menu)).getAdapter() != null);
        GridView grid = home.findViewById(R.id.gridView_menu);
        // Only children currently laid out are searched; an item scrolled out of view would not be
        // found and ends in the AssertionError.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (AppHarness.texts(item).contains(title)) {
                AppHarness.tap(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Builds the activity the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each start can be built only
        // once this way.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Dialog dialog() {
        // Returns the most recently shown dialog; callers compare it with an earlier one to see
        // that a new dialog appeared.
        return ShadowDialog.getLatestDialog();
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Builds every row from the adapter without a convertView, so rows out of view count too,
        // and flattens all their texts into one list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(AppHarness.texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    static Calendar start(int event) {
        Calendar c = Calendar.getInstance();
        // Reads the DTSTART millis of the event-th kept insert into a Calendar in the default time
        // zone.
        c.setTimeInMillis(FakeCalendar.events.get(event).getAsLong(Events.DTSTART));
        return c;
    }

    @Test
    public void reservationsListDetailCalendarAndCancel() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        tapMenu(home, "Cari Rumah Sakit");
        HalloDokterActivity dokter = next(home, HalloDokterActivity.class);
        // The refresh image on the doctor screen is what opens the reservation list.
        AppHarness.tap(dokter.findViewById(R.id.imageView_refresh));
        AppointmentActivityNew list = next(dokter, AppointmentActivityNew.class);
        ListView progress = list.findViewById(R.id.listView_AppointmentProgress);
        ListView history = list.findViewById(R.id.listView_Appointment);
        AppHarness.waitFor("reservations", () -> progress.getAdapter() != null);
        // The ongoing list shows each reservation's date text, time and status; the history list
        // holds the finished ones.
        assertTrue(rows(progress).containsAll(List.of("Senin, 11 January 2027", "09:00", "Booked")));
        assertTrue(rows(history).contains("Done"));

        AppHarness.tap(progress.getChildAt(0).findViewById(R.id.appoint_detail));
        AppointmentDetailActivityNew detail = next(list, AppointmentDetailActivityNew.class);
        assertTrue(AppHarness.texts(detail).containsAll(List.of("Budi Santoso", "budi@example.com", "Booked")));

        AppHarness.tap(detail.findViewById(R.id.addCalendar));
        // Confirming the calendar dialog inserts at once, so the event is read right after the
        // tap.
        AppHarness.tap(dialog().findViewById(R.id.yes));
        Calendar at = start(0);
        // The start is compared field by field, in the default time zone, with the reservation's
        // date and its 09:00 time.
        assertEquals(List.of(2027, Calendar.JANUARY, 11, 9, 0), List.of(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertTrue(FakeCalendar.events.get(0).getAsString(Events.TITLE).startsWith("Appointment With "));
        // After the insert, the latest dialog shows the result text.
        assertEquals("Successfully added on calendar", ((TextView) dialog().findViewById(R.id.tv_result)).getText().toString());

        AppHarness.tap(detail.findViewById(R.id.cancelAppointment));
        Dialog confirm = dialog();
        AppHarness.tap(confirm.findViewById(R.id.yes));
        // The result comes in a new dialog; requiring one other than confirm that has tv_result
        // skips the confirmation while it is still the latest.
        AppHarness.waitFor("cancel result", () -> dialog() != confirm && dialog().findViewById(R.id.tv_result) != null);
        assertEquals("Reservasi berhasil dibatalkan", ((TextView) dialog().findViewById(R.id.tv_result)).getText().toString());
        // Tapping the result dialog's root starts the list again from the detail.
        AppHarness.tap(dialog().findViewById(R.id.dialog));
        AppointmentActivityNew again = next(detail, AppointmentActivityNew.class);
        ListView history2 = again.findViewById(R.id.listView_Appointment);
        AppHarness.waitFor("list again", () -> history2.getAdapter() != null);
        // The cancelled reservation now shows in the history list.
        assertTrue(rows(history2).contains("Cancelled"));

        // A reservation already in the history cannot be cancelled: the result shows without the success icon.
        AppHarness.tap(history2.getChildAt(0).findViewById(R.id.appoint_detail));
        AppointmentDetailActivityNew done = next(again, AppointmentDetailActivityNew.class);
        AppHarness.tap(done.findViewById(R.id.cancelAppointment));
        Dialog confirm2 = dialog();
        AppHarness.tap(confirm2.findViewById(R.id.yes));
        AppHarness.waitFor("refusal", () -> dialog() != confirm2 && dialog().findViewById(R.id.tv_result) != null);
        // For a finished reservation the result dialog hides iv_appointment with INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, dialog().findViewById(R.id.iv_appointment).getVisibility());
    }

    @Test
    public void reservationParsing() {
        MainActivity home = AppHarness.signIn("siti@example.com", "rahasia2");
        tapMenu(home, "Cari Rumah Sakit");
        HalloDokterActivity dokter = next(home, HalloDokterActivity.class);
        AppHarness.tap(dokter.findViewById(R.id.imageView_refresh));
        // peek leaves the intent queued, so next below can still take it, and it is reused to
        // build a second list screen.
        Intent open = shadowOf(dokter).peekNextStartedActivity();
        // No reservation: a negative code shows the empty state.
        AppointmentActivityNew none = next(dokter, AppointmentActivityNew.class);
        // A negative code leaves the screen open, with the empty view shown and the list container
        // gone.
        AppHarness.waitFor("empty state", () -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.scrolllin).getVisibility());
        assertTrue(!none.isFinishing());
        // An unknown token (-1) ends the screen with result 4, which the doctor screen passes on to MainActivity.
        Session.instance.setToken("stale");
        AppointmentActivityNew stale = Robolectric.buildActivity(AppointmentActivityNew.class, open).setup().get();
        AppHarness.waitFor("invalid token", stale::isFinishing);
        assertEquals(4, shadowOf(stale).getResultCode());
        // Hands the result to the doctor screen as the system would on return.
        shadowOf(dokter).receiveResult(open, 4, shadowOf(stale).getResultIntent());
        assertTrue(dokter.isFinishing());
        // The doctor screen finishes with the same code, 4.
        assertEquals(4, shadowOf(dokter).getResultCode());
    }

    /** Back on the doctor screen takes away the one screen put over the search, then closes it. */
    @Test
    public void doctorScreenBackPopsThenCloses() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        tapMenu(home, "Cari Rumah Sakit");
        HalloDokterActivity dokter = next(home, HalloDokterActivity.class);
        // The true argument puts the fragment on the back stack.
        dokter.showFragment(new androidx.fragment.app.Fragment(), true);
        // Lets the transaction commit before back is tapped, so the stack holds one entry.
        AppHarness.idle();
        AppHarness.tap(dokter.findViewById(R.id.imageView_button_back));
        // The first back pops that entry and keeps the screen; the second, with an empty stack,
        // finishes it.
        assertEquals(0, dokter.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(!dokter.isFinishing());
        AppHarness.tap(dokter.findViewById(R.id.imageView_button_back));
        assertTrue(dokter.isFinishing());
    }

    @Test
    public void oldScheduleListDetailCalendarAndCancel() {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // Nothing in the app starts the old schedule screen: it is opened by its intent alone.
        AppointmentActivity list = Robolectric.buildActivity(AppointmentActivity.class,
                new Intent(home, AppointmentActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.listView_Appointment);
        AppHarness.waitFor("schedule", () -> rows.getAdapter() != null);
        // Each row shows a weekday, a day number and a short month; the second row is the one
        // opened below.
        assertTrue(rows(rows).containsAll(List.of("Rabu", "20", "Jan", "Jumat", "15", "Okt")));

        AppHarness.tapRow(rows, 1);
        AppointmentDetailActivity detail = next(list, AppointmentDetailActivity.class);
        assertTrue(AppHarness.texts(detail).containsAll(List.of("Budi Santoso", "Jumat, 15 Okt 2027")));
        // On this screen addCalendar inserts at once, with no confirmation dialog, so start(0) can
        // read it directly.
        AppHarness.tap(detail.findViewById(R.id.addCalendar));
        Calendar at = start(0);
        assertEquals(List.of(2027, Calendar.OCTOBER, 15, 10, 30), List.of(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

        AppHarness.tap(detail.findViewById(R.id.cancelAppointment));
        Dialog confirm = dialog();
        AppHarness.tap(confirm.findViewById(R.id.yes));
        AppHarness.waitFor("cancel result", () -> dialog() != confirm);
        assertTrue(AppHarness.texts(dialog().getWindow().getDecorView()).contains("Janji berhasil dibatalkan"));
        // The result dialog's no button finishes the detail and starts the schedule list again.
        AppHarness.tap(dialog().findViewById(R.id.no));
        assertTrue(detail.isFinishing());
        assertEquals(AppointmentActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Cancelling it again: the server no longer knows it, the dialog says so and OK stays on the details.
        AppointmentDetailActivity stale = Robolectric.buildActivity(AppointmentDetailActivity.class, detail.getIntent()).setup().get();
        AppHarness.tap(stale.findViewById(R.id.cancelAppointment));
        Dialog confirm2 = dialog();
        AppHarness.tap(confirm2.findViewById(R.id.yes));
        AppHarness.waitFor("refusal", () -> dialog() != confirm2);
        assertTrue(AppHarness.texts(dialog().getWindow().getDecorView()).contains("Janji tidak ditemukan"));
        AppHarness.tap(dialog().findViewById(R.id.no));
        // This time the same button leaves the detail open.
        assertTrue(!stale.isFinishing());
    }

    @Test
    public void scheduleEntryMissingAKeyEndsTheSpinnerWithAMessage() throws Exception {
        MainActivity home = AppHarness.signIn("budi@example.com", "rahasia1");
        // Takes data_slot out of the second schedule entry and price out of the second
        // reservation, so each list's parse meets a missing key.
        standin.StandInServer.state().getJSONArray("appointments").getJSONObject(1).remove("data_slot");
        standin.StandInServer.state().getJSONArray("reservations").getJSONObject(1).remove("price");
        String error = home.getString(R.string.proceed_error);
        AppointmentActivity old = Robolectric.buildActivity(AppointmentActivity.class, new Intent(home, AppointmentActivity.class)).setup().get();
        AppHarness.waitFor("error toast", () -> error.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the screen closes its progress dialog.
        assertTrue(!old.progressDialog.isShowing());
        // Cleared so the second wait cannot be met by the first screen's toast.
        org.robolectric.shadows.ShadowToast.reset();
        AppointmentActivityNew list = Robolectric.buildActivity(AppointmentActivityNew.class, new Intent(home, AppointmentActivityNew.class)).setup().get();
        AppHarness.waitFor("error toast", () -> error.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(!list.progressDialog.isShowing());
    }
}

/*
 * Drives the voucher outlet screen through its user flow under Robolectric. voucherDetail walks
 * from the home screen through the voucher list to a voucher's detail, and outlets taps the
 * directions button and waits for the OutletMapFragment of the screen that opens. The tests then
 * read the fragment's list, search view, map and progress dialog directly. They check
 * nearest-first order, camera moves, the navigation intent, reloading on resume, recreation, the
 * failure paths and two screens open side by side. Server data is edited in place where a case
 * needs a missing offer or a failing endpoint.
 */
package app.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.fragments.PlacesJobsTest;

import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.versi3.ArahkanActivity;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

/** J35: the outlet map of a voucher's offer (ArahkanActivity, OutletMapFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class OutletMapJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of any screen that loads data.
        AppHarness.server();
    }

    /** Home (in Surabaya) -> e-Voucher -> the first voucher's detail, whose offer has outlets. */
    static Activity voucherDetail() {
        MainActivity home = PlacesJobsTest.home();
        Activity vouchers = PlacesJobsTest.openMenu(home, "e-Voucher");
        ListView voucherList = vouchers.findViewById(R.id.listView_voucher);
        // The voucher list fills asynchronously, so tapping before it has children would hit a
        // missing row.
        AppHarness.waitFor("vouchers", () -> voucherList.getChildCount() > 0);
        AppHarness.tap(voucherList.getChildAt(0).findViewById(R.id.container_list_voucher));
        // Returns the activity the voucher list started, the detail whose btn_arahkan the callers
        // tap.
        return PlacesJobsTest.next(vouchers);
    }

    /** Taps "Arahkan" on the detail: the outlet screen's fragment. */
    static OutletMapFragment outlets(Activity detail) {
        AppHarness.tap(detail.findViewById(R.id.btn_arahkan));
        // Waits until the started activity holds an OutletMapFragment, so callers get the fragment
        // rather than the activity.
        return AppHarness.waitForFragment(PlacesJobsTest.<FragmentActivity>next(detail), OutletMapFragment.class);
    }

    @Test
    public void voucherOutletsShowNearestFirstOnListAndMap() {
        Activity detail = voucherDetail();
        // The tap and started(detail) are used here instead of outlets(detail) because the
        // controller is needed later to pause, resume and recreate the screen.
        AppHarness.tap(detail.findViewById(R.id.btn_arahkan));
        ActivityController<FragmentActivity> controller = PlacesJobsTest.started(detail);
        FragmentActivity screen = controller.get();
        OutletMapFragment outlets = AppHarness.waitForFragment(screen, OutletMapFragment.class);
        // A set adapter marks the end of the first load; rows are compared only after it.
        AppHarness.waitFor("outlets", () -> outlets.outletList.getAdapter() != null);

        // Each row is its item's texts joined with "|". The Surabaya outlet comes first because
        // voucherDetail starts from a home in Surabaya.
        List<String> both = List.of("Kopi Kenangan|Kopi Kenangan Tunjungan|Jl. Tunjungan 2, Surabaya|Arahkan",
                "Kopi Kenangan|Kopi Kenangan Sudirman|Jl. Sudirman 10, Jakarta|Arahkan");
        assertEquals(both, PlacesJobsTest.rows(outlets.outletList));
        GoogleMap map = outlets.googleMap;
        // Markers come in the same order as the rows, as "lat,lng" pairs separated by a space.
        assertEquals("-7.2575,112.7521 -6.2088,106.8456", PlacesJobsTest.positions(map));
        // The first camera move jumps, without animation, to the first and nearest outlet at zoom
        // 15.
        assertEquals("-7.2575,112.7521 z15.0", PlacesJobsTest.camera(map.cameraMoves.get(0)));
        // Tapping the second row animates the camera rather than jumping, to that row's outlet at
        // the same zoom.
        AppHarness.tapRow(outlets.outletList, 1);
        assertEquals("-6.2088,106.8456 z15.0", PlacesJobsTest.camera(map.cameraAnimations.get(0)));

        // Submitting the query filters the list; "sudirman" matches only the second row, so the
        // result equals both.subList(1, 2).
        outlets.searchView.setQuery("sudirman", true);
        assertEquals(both.subList(1, 2), PlacesJobsTest.rows(outlets.outletList));
        AppHarness.tap(outlets.outletList.getChildAt(0).findViewById(R.id.button_navigate));
        // The navigate button starts an activity whose data is a google.navigation URI built from
        // the outlet's coordinates.
        assertEquals("google.navigation:q=-6.2088,106.8456", shadowOf(screen).getNextStartedActivity().getDataString());

        // Back from the navigation app: the screen loads its outlets again.
        controller.pause().resume();
        // The old map reference is kept so the wait can see googleMap replaced by a new instance.
        AppHarness.waitFor("reload", () -> outlets.googleMap != map);
        // The list is refilled after the new map appears; all rows are compared only once at least
        // two are back.
        AppHarness.waitFor("outlets again", () -> outlets.outletList.getCount() >= 2);
        assertEquals(both, PlacesJobsTest.rows(outlets.outletList));
        // The new map takes the place of the old one.
        assertEquals(1, outlets.getChildFragmentManager().getFragments().size());

        // Turned: the screen comes back with its outlets and no progress dialog left over it.
        controller.recreate();
        // recreate destroys the old fragment, so the new instance is looked up from the new
        // activity.
        OutletMapFragment turned = AppHarness.waitForFragment(controller.get(), OutletMapFragment.class);
        AppHarness.waitFor("outlets", () -> turned.outletList.getCount() == 2);
        // ShadowDialog keeps every dialog shown during the test. Only a dialog still showing whose
        // context wraps the recreated activity counts as left over, so dialogs from earlier
        // screens cannot fail the check.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == controller.get());
        }
    }

    /** GPS off, a failed answer, an ended promo: the progress dialog goes and a search does nothing. */
    @Test
    public void outletScreenWithoutOutletsEndsItsWait() throws Exception {
        // One detail serves all three cases; each outlets(detail) call taps again and opens a new
        // outlet screen.
        Activity detail = voucherDetail();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS off, the dialog is already hidden when outlets returns, without any wait.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        OutletMapFragment gpsOff = outlets(detail);
        assertFalse(gpsOff.progressDialog.isShowing());
        // GPS is turned back on so the later cases reach the server.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Makes the outlet list endpoint fail until FAIL is cleared, so the last case gets answers
        // again.
        StandInServer.FAIL.add("/api/offer_outlet_list.php");
        OutletMapFragment failed = outlets(detail);
        AppHarness.waitFor("error", () -> !failed.progressDialog.isShowing());
        // A search over a failed load finds nothing and leaves the list empty.
        failed.searchView.setQuery("sudirman", true);
        assertEquals(0, failed.outletList.getCount());
        StandInServer.FAIL.clear();

        JSONArray offers = StandInServer.state().getJSONArray("offers");
        // Drops the offer with redemption_id 1001 from the server state, so the next outlet
        // request for it is answered without that offer.
        for (int i = 0; i < offers.length(); i++) if (offers.getJSONObject(i).getString("redemption_id").equals("1001")) offers.remove(i);
        OutletMapFragment ended = outlets(detail);
        // Only the end of the wait is checked here; the answer carries no outlets to compare.
        AppHarness.waitFor("answer", () -> !ended.progressDialog.isShowing());
    }

    /** A second outlet screen (another offer) does not change what the first one asks for or shows. */
    @Test
    public void twoOutletScreensKeepTheirOwnOffer() {
        Activity detail = voucherDetail();
        AppHarness.tap(detail.findViewById(R.id.btn_arahkan));
        // The first screen is kept under a controller so it can be paused and resumed later.
        ActivityController<FragmentActivity> first = PlacesJobsTest.started(detail);
        OutletMapFragment kopi = AppHarness.waitForFragment(first.get(), OutletMapFragment.class);
        AppHarness.waitFor("outlets", () -> kopi.outletList.getCount() == 2);
        // The second screen is built directly with id and idoffer 2001, a different offer from the
        // first.
        FragmentActivity second = Robolectric.buildActivity(ArahkanActivity.class,
                new Intent(detail, ArahkanActivity.class).putExtra("id", "2001").putExtra("idoffer", "2001")).setup().get();
        OutletMapFragment cappuccino = AppHarness.waitForFragment(second, OutletMapFragment.class);
        AppHarness.waitFor("outlets", () -> cappuccino.outletList.getAdapter() != null);
        List<String> cappuccinoRows = PlacesJobsTest.rows(cappuccino.outletList);
        // That other offer has one outlet.
        assertEquals(1, cappuccinoRows.size());

        first.pause().resume();
        // The last request to the outlet endpoint must carry 1001 again. This shows that the first
        // screen reloads its own offer and not the one opened last.
        AppHarness.waitFor("reload", () -> "1001".equals(StandInServer.LAST.get("/api/offer_outlet_list.php").get("redemption_id")));
        AppHarness.waitFor("outlets again", () -> !kopi.progressDialog.isShowing() && kopi.outletList.getCount() == 2);
        assertEquals(2, PlacesJobsTest.rows(kopi.outletList).size());
        // Forces a new layout, so the rows would be rebuilt from whatever the adapter now holds;
        // they must still match the rows captured before.
        cappuccino.outletList.requestLayout();   // laid out again, as when its screen comes back
        assertEquals(cappuccinoRows, PlacesJobsTest.rows(cappuccino.outletList));
    }
}

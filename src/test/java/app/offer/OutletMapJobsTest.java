package app.offer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.fragments.PlacesJobsTest;

import com.fennero.dev.fwd.MainActivity;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import id.co.fwd.max.R;
import testutil.AppHarness;

/** J35: the outlet map of a voucher's offer (ArahkanActivity, OutletMapFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class OutletMapJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    @Test
    public void voucherOutletsShowNearestFirstOnListAndMap() {
        MainActivity home = PlacesJobsTest.home();   // in Surabaya
        Activity vouchers = PlacesJobsTest.openMenu(home, "e-Voucher");
        ListView voucherList = vouchers.findViewById(R.id.listView_voucher);
        AppHarness.waitFor("vouchers", () -> voucherList.getChildCount() > 0);
        AppHarness.tap(voucherList.getChildAt(0).findViewById(R.id.container_list_voucher));
        Activity detail = PlacesJobsTest.next(vouchers);
        AppHarness.tap(detail.findViewById(R.id.btn_arahkan));
        ActivityController<FragmentActivity> controller = PlacesJobsTest.started(detail);
        FragmentActivity screen = controller.get();
        OutletMapFragment outlets = AppHarness.waitForFragment(screen, OutletMapFragment.class);
        AppHarness.waitFor("outlets", () -> outlets.outletList.getAdapter() != null);

        List<String> both = List.of("Kopi Kenangan|Kopi Kenangan Tunjungan|Jl. Tunjungan 2, Surabaya|Arahkan",
                "Kopi Kenangan|Kopi Kenangan Sudirman|Jl. Sudirman 10, Jakarta|Arahkan");
        assertEquals(both, PlacesJobsTest.rows(outlets.outletList));
        GoogleMap map = outlets.googleMap;
        assertEquals("-7.2575,112.7521 -6.2088,106.8456", PlacesJobsTest.positions(map));
        assertEquals("-7.2575,112.7521 z15.0", PlacesJobsTest.camera(map.cameraMoves.get(0)));
        AppHarness.tapRow(outlets.outletList, 1);
        assertEquals("-6.2088,106.8456 z15.0", PlacesJobsTest.camera(map.cameraAnimations.get(0)));

        outlets.searchView.setQuery("sudirman", true);
        assertEquals(both.subList(1, 2), PlacesJobsTest.rows(outlets.outletList));
        AppHarness.tap(outlets.outletList.getChildAt(0).findViewById(R.id.button_navigate));
        assertEquals("google.navigation:q=-6.2088,106.8456", shadowOf(screen).getNextStartedActivity().getDataString());

        // Back from the navigation app: the screen loads its outlets again.
        controller.pause().resume();
        AppHarness.waitFor("reload", () -> outlets.googleMap != map);
        AppHarness.waitFor("outlets again", () -> outlets.outletList.getCount() >= 2);
        assertEquals(both, PlacesJobsTest.rows(outlets.outletList));
    }
}

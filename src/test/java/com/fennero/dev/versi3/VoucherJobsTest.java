package com.fennero.dev.versi3;

import static com.fennero.dev.versi3.OfferJobsTest.next;
import static com.fennero.dev.versi3.OfferJobsTest.serverState;
import static com.fennero.dev.versi3.OfferJobsTest.signIn;
import static com.fennero.dev.versi3.OfferJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.fragments.VoucherInformationFragment;
import app.offer.VoucherListFragment;
import app.redemption.Voucher;

import com.fennero.dev.fwd.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import id.co.fwd.max.R;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    /** Home menu "e-Voucher" -> VoucherActivity with the active list loaded. */
    static VoucherActivity vouchers(MainActivity home) {
        ((View) withText(home.getWindow().getDecorView(), "e-Voucher").getParent()).performClick();
        VoucherActivity vouchers = next(home);
        waitForList(vouchers);
        return vouchers;
    }

    static ListAdapter waitForList(VoucherActivity vouchers) {
        AppHarness.waitFor("voucher list", () -> ((ListView) vouchers.findViewById(R.id.listView_voucher)).getAdapter() != null);
        return ((ListView) vouchers.findViewById(R.id.listView_voucher)).getAdapter();
    }

    static List<String> rows(VoucherActivity vouchers) {
        ListView list = vouchers.findViewById(R.id.listView_voucher);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(AppHarness.texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return out;
    }

    @Test
    public void voucherListsShowActiveAndHistory() {
        VoucherActivity vouchers = vouchers(signIn("budi@example.com", "rahasia1"));
        assertEquals(List.of("[Voucher Kopi Kenangan 25rb, Expired, 31 Jan 2027]"), rows(vouchers));

        vouchers.findViewById(R.id.btn_redeem_free).performClick();
        AppHarness.idle();
        assertEquals(List.of("[Diskon 20% Apotek Sehat, Digunakan Pada, 22 Nov 2026]", "[Voucher Belanja Buku 50rb]"), rows(vouchers));

        ListView list = vouchers.findViewById(R.id.listView_voucher);
        list.getAdapter().getView(0, null, list).findViewById(R.id.container_list_voucher).performClick();
        DetailPromVouchActivity detail = next(vouchers);
        View used = AppHarness.waitForFragment(detail, VoucherInformationFragment.class).getView();
        assertTrue(AppHarness.texts(used).contains("Diskon 20% Apotek Sehat"));

        VoucherListFragment before = AppHarness.find(vouchers, VoucherListFragment.class);
        vouchers.findViewById(R.id.imageView_refresh).performClick();
        AppHarness.waitFor("refreshed history", () -> {
            VoucherListFragment now = AppHarness.find(vouchers, VoucherListFragment.class);
            return now != before && now.getView() != null && ((ListView) now.getView().findViewById(R.id.listView_voucher)).getCount() == 2;
        });
    }
}

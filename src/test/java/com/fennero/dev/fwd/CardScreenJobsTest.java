/*
 * Robolectric tests that open the member-card screens from a signed-in home and check what they
 * show and what their barcode and QR images decode to. Each test signs in with CardJobsTest.home
 * and opens a merchant card. It then taps the card image and builds the activity the app asked to
 * start, because Robolectric only records starts and never runs them. scan turns an ImageView's
 * bitmap into the text a ZXing reader finds, started checks a recorded start and launches it, and
 * cardDialog opens and closes the code dialog and returns what it showed. bare builds the card
 * screen with no intent at all, to check its defaults.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.coupon.PrefsHelper;
import app.fragments.CardDialogFragment;
import app.fragments.CardJobsTest;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AppCompatActivity;

import id.co.fwd.max.R;
import testutil.AppHarness;

/** J21: the member card as barcode and QR (ShowCardActivity, CardDialogFragment, the Admedika card screens). */
@RunWith(RobolectricTestRunner.class)
public class CardScreenJobsTest {

    @Before
    public void setUp() {
        // Runs before every test: the harness server comes first, then the terms flag is stored as
        // 1 for the application.
        AppHarness.server();
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /** What a scanner reads from the image. */
    static String scan(ImageView image) throws Exception {
        // The cast requires the image to hold a BitmapDrawable; any other drawable throws
        // ClassCastException and fails the test.
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // The stride equals the width, so the rows sit back to back in px, one ARGB int per pixel.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // MultiFormatReader tries every format it knows, so the same helper reads both the linear
        // barcode and the QR; decode throws NotFoundException when the image holds no code.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes a start that the from activity recorded; if nothing was started, intent is null
        // and getComponent throws, failing the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume with the app's own
        // intent, so it sees the same extras the real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the screen's barcode or QR button; returns the dialog's texts and what its code scans as. */
    static List<String> cardDialog(AppCompatActivity screen, int button) throws Exception {
        AppHarness.tap(screen.findViewById(button));
        // The dialog fragment may appear after the tap has returned, so this waits for it instead
        // of looking it up once.
        CardDialogFragment dialog = AppHarness.waitForFragment(screen, CardDialogFragment.class);
        // The root view of the image is the dialog window's hierarchy, so the name, code and close
        // button are all looked up inside the dialog.
        View view = dialog.getDialog().findViewById(R.id.imageView_member_code).getRootView();
        // Order is name, printed code, decoded image, so a result such as [name, X, X] means the
        // image encodes exactly the printed number.
        List<String> out = List.of(((TextView) view.findViewById(R.id.textView_full_name)).getText().toString(),
                ((TextView) view.findViewById(R.id.textView_member_code)).getText().toString(),
                scan(view.findViewById(R.id.imageView_member_code)));
        // Closing the dialog returns the screen to its state before the tap, so a second
        // cardDialog call on the same screen starts clean.
        AppHarness.tap(view.findViewById(R.id.button_close));
        return out;
    }

    @Test
    public void memberCardShowsBarcodeAndQr() throws Exception {
        MainActivity activity = CardJobsTest.home("budi@example.com", "rahasia1");
        // Merchant 10046's card image leads to ShowCardActivity; the 10047 and 10049 cards below
        // lead to other card screens.
        HomeFragment home = CardJobsTest.openCard(activity, "10046");
        AppHarness.tap(home.getView().findViewById(R.id.imageView_card_home));
        ShowCardActivity card = started(activity, ShowCardActivity.class);
        assertEquals("Budi Santoso", ((TextView) card.findViewById(R.id.textView_nama_member_show)).getText().toString());
        assertEquals("FWD0000501", ((TextView) card.findViewById(R.id.textView_member_id_show)).getText().toString());
        // The barcode and QR dialogs must both encode the member id that the screen prints.
        assertEquals(List.of("Budi Santoso", "FWD0000501", "FWD0000501"), cardDialog(card, R.id.button_barcode_show_card));
        assertEquals(List.of("Budi Santoso", "FWD0000501", "FWD0000501"), cardDialog(card, R.id.button_qrcode_show_card));
        // A tap anywhere on the container finishes the card screen.
        AppHarness.tap(card.findViewById(R.id.container_show_card));
        assertTrue(card.isFinishing());
        // Opened without extras, the card screen keeps the visitor note (also for the two Admedika layouts below).
        assertEquals(View.VISIBLE, bare().findViewById(R.id.textView_ket_pengunjung).getVisibility());
    }

    static ShowCardActivity bare() {
        // No intent, so the screen gets no extras at all.
        return Robolectric.buildActivity(ShowCardActivity.class).setup().get();
    }

    @Test
    public void admedikaCardsShowTheirNumbers() throws Exception {
        MainActivity activity = CardJobsTest.home("budi@example.com", "rahasia1");
        HomeFragment home = CardJobsTest.openCard(activity, "10047");
        AppHarness.tap(home.getView().findViewById(R.id.imageView_card_home));
        // For the 10047 card the same tap starts the QR-and-barcode screen rather than
        // ShowCardActivity.
        MenuAdmedikaShowCardQradsActivity qrads = started(activity, MenuAdmedikaShowCardQradsActivity.class);
        // Rows come as label, value pairs in screen order; the card number is the last pair.
        assertEquals(List.of("Nomor Polis", "POL-FWD0000501", "Pemegang Polis", "Budi Santoso", "Nomor Peserta", "PST-0501",
                "Nama Peserta", "Budi Santoso", "Nomor Kartu", "8000123405010001"), AppHarness.texts(qrads.findViewById(R.id.border)));
        // Both images encode the card number, not the participant number.
        assertEquals("8000123405010001", scan(qrads.findViewById(R.id.imageView_barcode)));
        assertEquals("8000123405010001", scan(qrads.findViewById(R.id.imageView_qrcode)));
        // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
        assertEquals(View.INVISIBLE, qrads.findViewById(R.id.btn_qrads).getVisibility());
        // The bare card screen shows the same ten rows although it received no extras.
        assertEquals(List.of("Nomor Polis", "POL-FWD0000501", "Pemegang Polis", "Budi Santoso", "Nomor Peserta", "PST-0501",
                "Nama Peserta", "Budi Santoso", "Nomor Kartu", "8000123405010001"), AppHarness.texts(bare().findViewById(R.id.border)));
    }

    @Test
    public void familyCardOfAnAdmedikaPolicyHolder() throws Exception {
        MainActivity activity = CardJobsTest.home("siti@example.com", "rahasia2");
        HomeFragment home = CardJobsTest.openCard(activity, "10049");
        // Tapping a family member's name in the home menu opens that member's card screen.
        CardJobsTest.tapMenu(activity, "Ahmad Rahma");
        MenuAdmedikaShowCardActivity family = started(activity, MenuAdmedikaShowCardActivity.class);
        // The family row gives only the birth date, while the holder's own row below adds " /P"
        // after it.
        assertEquals(List.of("No. Kartu", "8000987605020002", "No. Polis", "POL-FWD0000502", "Nama Peserta", "Ahmad Rahma",
                "Tanggal Lahir /Jk", "01-02-1990"), AppHarness.texts(family.findViewById(R.id.border)));
        assertEquals(List.of("Ahmad Rahma", "8000987605020002", "8000987605020002"), cardDialog(family, R.id.button_barcode_show_card));

        // The holder's own card is still reached through the home card image, after the family
        // card has been checked.
        AppHarness.tap(home.getView().findViewById(R.id.imageView_card_home));
        ShowCardActivity own = started(activity, ShowCardActivity.class);
        assertEquals(List.of("No. Kartu", "8000987605020001", "No. Polis", "POL-FWD0000502", "Nama Peserta", "Siti Rahma",
                "Tanggal Lahir /Jk", "07-08-1992 /P"), AppHarness.texts(own.findViewById(R.id.border)));
        assertEquals(List.of("Siti Rahma", "8000987605020001", "8000987605020001"), cardDialog(own, R.id.button_qrcode_show_card));
        assertEquals(View.VISIBLE, bare().findViewById(R.id.textView_ket_pengunjung).getVisibility());
    }

    /** MenuAdmedikaShowCardActivity for a member who is not a policy holder: rows in the order of its two siblings. */
    @Test
    public void admedikaRowsForOtherMemberTypes() {
        MainActivity activity = CardJobsTest.home("budi@example.com", "rahasia1");
        CardJobsTest.openCard(activity, "10047");
        // Builds the screen directly with actvt "0" and the card fields as extras, bypassing the
        // home tap.
        Intent intent = new Intent(activity, MenuAdmedikaShowCardActivity.class).putExtra("actvt", "0")
                .putExtra("Nmrkrtu", "8000123405010001").putExtra("NmrPserta", "PST-0501").putExtra("NmrPolis", "POL-FWD0000501")
                .putExtra("PemegangPolis", "Budi Santoso").putExtra("Nama", "Budi");
        Activity card = Robolectric.buildActivity(MenuAdmedikaShowCardActivity.class, intent).setup().get();
        // The member-name row takes the Nama extra, not the PemegangPolis holder name.
        assertEquals(List.of("Nomor Polis", "POL-FWD0000501", "Pemegang Polis", "Budi Santoso", "Nomor Peserta", "PST-0501",
                "Nama Peserta", "Budi", "Nomor Kartu", "8000123405010001"), AppHarness.texts(card.findViewById(R.id.border)));
    }

    /** BarcodeAndQrActivity as the voucher screens open it: the voucher code as QR or barcode. */
    @Test
    public void voucherCodeAsQrOrBarcode() throws Exception {
        MainActivity activity = CardJobsTest.home("budi@example.com", "rahasia1");
        // Both kinds must give the same text rows and the same decoded value; only the aksi extra
        // differs.
        for (String kind : new String[] {"qrcode", "barcode"}) {
            Intent intent = new Intent(activity, BarcodeAndQrActivity.class).putExtra("data", "KK-7001-AB").putExtra("aksi", kind);
            Activity code = Robolectric.buildActivity(BarcodeAndQrActivity.class, intent).setup().get();
            // The Close button's label is one of the texts under lin, so it is part of the
            // expected list.
            assertEquals(List.of("Budi Santoso", "Kode : KK-7001-AB", "Close"), AppHarness.texts(code.findViewById(R.id.lin)));
            // scan casts its argument to ImageView, so textView22 must hold the code bitmap
            // despite its name.
            assertEquals("KK-7001-AB", scan(code.findViewById(R.id.textView22)));
            AppHarness.tap(code.findViewById(R.id.button_close_qrbr));
            assertTrue(code.isFinishing());
        }
    }
}

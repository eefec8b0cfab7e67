/*
 * Shows the account-deletion screen, made of a scrollable HTML warning text, a reason spinner and
 * a submit button that a confirmation checkbox unlocks. Checking the box enables the button and
 * attaches a handler that shows the chosen reason in a toast; unchecking disables the button
 * again. Back, from either the toolbar icon or the system key, returns to MoreActivity.
 */
package com.fennero.dev.fwd;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fennero.dev.versi3.MoreActivity;

import id.co.fwd.max.R;

public class DeleteAccountActivity  extends AppCompatActivity {

    ImageView backButton,refreshIcon;
    Button submitButton;
    TextView titleText,contentText;
    /**
     * Supplies the deletion reason that the submit handler shows.
     */
    Spinner reasonSpinner;

    /**
     * super.onBackPressed finishes this activity first. MoreActivity is then started explicitly,
     * so back lands there rather than on the screen that opened this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(DeleteAccountActivity.this, MoreActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Expects a CheckBox, so any other view makes the cast throw ClassCastException. Clicks from
     * views with other ids are ignored.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if (view.getId() == R.id.checkbox_Delete_account) {
            if (checked) {
                submitButton.setEnabled(true);
                // A new listener is attached on every check and replaces the previous one. While
                // the box is unchecked the button is disabled and cannot fire.
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the spinner's selected item. With no selection, getSelectedItem
                        // returns null and the text ends in null.
                        Toast.makeText(getApplicationContext(), "Alasan Delete Account Karena " + reasonSpinner.getSelectedItem(), Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                submitButton.setEnabled(false);
                Toast.makeText(this.getApplicationContext(), "Belum di centang ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        reasonSpinner = (Spinner) findViewById(R.id.listItemSpinner);
        submitButton = (Button) findViewById(R.id.btn_kirim_delete_account);
        titleText = (TextView) findViewById(R.id.textView_action_bar);
        titleText.setText("Delete Account");
        contentText = (TextView) findViewById(R.id.isi_text);
        // ScrollingMovementMethod lets the TextView scroll its own text when the text is longer
        // than the view.
        contentText.setMovementMethod(new ScrollingMovementMethod());
        String contentHtml = "<html>\n" +
                "<head>\n" +
                "</head>\n" +
                "<body style=\"font-size: 12px;\">\n" +
                "<p>Kamu yakin ingin menghapus akunmu?</p>\n" +
                "  <b>Penting untuk diketahui jika kamu ingin menghapus akun Orbit Plus:</b>\n" +
                "       <p>&#8226;  Dengan melakukan penghapusan akun Orbit Plus, maka kamu tidak akan mendapatkan akses ke layanan yang diberikan oleh Orbit Plus termasuk layanan asuransi (eServices dan/atau eFriend).</p>\n" +
                "       <p>&#8226; Poin Orbit Plus yang kamu miliki juga akan hangus sebagai akibat dari penghapusan akun Orbit Plus. Setelah akun berhasil dihapuskan, kamu tidak dapat menggunakan Orbit Plus points kembali atau mengakses riwayat transaksi kamu sebelumnya.</p>\n" +
                "          <p>&#8226; Jika kamu ingin menghapus akun Orbit Plus kamu, kami anjurkan untuk memastikan bahwa kamu tidak memiliki poin Orbit Plus tersisa atau transaksi asuransi (seperti klaim) dengan status pending.</p>\n" +
                "          <p>&#8226; Akun Orbit Plus kamu tidak dapat dipulihkan jika kamu menyetujui penghapusan akun yang kamu miliki.</p>\n" +
                "          <p>&#8226; Setelah penghapusan akun berhasil dilakukan, Orbit Assurance akan menyimpan seluruh data yang berkaitan dengan polis yang kamu miliki.</p>\n" +
                "      Jika kamu masih ingin menghapus akun Orbit Plus, mohon berikan alasan penghapusan akun untuk membantu kami memberikan pelayanan lebih baik.\n" +
                "</body>\n" +
                "</html>";
        // The html and head tags render as nothing, and &#8226; renders as a bullet character.
        contentText.setText(Html.fromHtml(contentHtml));
        refreshIcon = (ImageView) findViewById(R.id.imageView_refresh);
        // Resource id 0 clears the image, so the shared toolbar shows no refresh icon on this
        // screen.
        refreshIcon.setImageResource(0);
        backButton = (ImageView) findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the icon and the system back key both land on
                // MoreActivity.
                onBackPressed();
            }
        });
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "", "3");
    }
}

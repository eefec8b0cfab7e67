/*
 * Shows a member card when the profile's merchant id is "10047" or "10049". It loads the card
 * image and fills the card fields from the launching intent's extras; the labels are set in code
 * when the member type is "PH" and taken from the layout otherwise. The barcode and QR buttons
 * open a CardDialogFragment with the participant name and card number, and tapping the card
 * container closes the screen. Any exception in onCreate finishes the activity. For other
 * merchants no layout is set, the button lookups return null, and that path ends in finish() too.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.coupon.Session;

import app.fragments.CardDialogFragment;

import com.google.zxing.BarcodeFormat;

import com.bumptech.glide.Glide;

import id.co.fwd.max.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MenuAdmedikaShowCardActivity extends AppCompatActivity implements View.OnClickListener {
    Button buttonBarcode,buttonQrcode;
    ImageView imageCard;
    LinearLayout  containerCard;
    /**
     * Read from the intent extras in onCreate. onClick passes participantName and cardNumber to
     * the dialog, and actvtType decides whether ketPengunjung is hidden.
     */
    String actvtType, cardNumber, policyNumber, policyHolder, participantNumber, participantName;

    @Override
    public void onClick(View v) {
        // The button id picks the code format: CODE_128 for the barcode button and QR_CODE for the
        // QR button. Any other view returns before a dialog is built, and the dialog is shown with
        // an empty tag.
        BarcodeFormat format = null;
        switch(v.getId())
        {
            case R.id.button_barcode_show_card:
                format = BarcodeFormat.CODE_128;
                break;
            case R.id.button_qrcode_show_card:
                format = BarcodeFormat.QR_CODE;
                break;
            default:
                return;
        }

        CardDialogFragment.newInstance(format, this.participantName, this.cardNumber)
                .show(getSupportFragmentManager(), "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null Session.profile or merchant id throws here and lands in the catch, which finishes
        // the screen.
        try {
            // Check the merchant
            if(Session.profile.getMerchantId().equals("10047") ||
               Session.profile.getMerchantId().equals("10049"))
            {
                // Retrieve intent parameters
                Bundle data = getIntent().getExtras();

                setContentView(R.layout.activity_show_card_admedika_new);

                // The profile's small card image is loaded by Glide with both disk and memory
                // caching off, so each visit fetches it again.
                imageCard = findViewById(R.id.imageView_card);

                final LinearLayout border = findViewById(R.id.border);

                // Load the image
                Glide.with(this)
                        .load(Session.profile.getCardImageSmall())
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageCard);

                // For member type "PH" the four fields hold card, policy, participant name and
                // participant number, and linear_hapus is hidden. The other branch fills policy,
                // holder, participant number, name and card into five fields.
                if(Session.profile.getMemberType().equals("PH"))
                {
                    ((TextView) findViewById(R.id.showcardtitle_1)).setText("No. Kartu");
                    ((TextView) findViewById(R.id.showcardtitle_2)).setText("No. Polis");
                    ((TextView) findViewById(R.id.showcardtitle_3)).setText("Nama Peserta");
                    ((TextView) findViewById(R.id.showcardtitle_4)).setText("Tanggal Lahir /Jk");
                    if (data != null) {
                        actvtType = data.getString("actvt");
                        cardNumber = data.getString("Nmrkrtu");
                        policyNumber = data.getString("NmrPolis");
                        policyHolder = data.getString("PemegangPolis");
                        participantNumber = data.getString("NmrPserta");
                        participantName = data.getString("Nama");
                    }
                    ((TextView) findViewById(R.id.showcardfill_1)).setText(cardNumber);
                    ((TextView) findViewById(R.id.showcardfill_2)).setText(policyNumber);
                    ((TextView) findViewById(R.id.showcardfill_3)).setText(participantName);
                    ((TextView) findViewById(R.id.showcardfill_4)).setText(participantNumber);
                    ((LinearLayout) findViewById(R.id.linear_hapus)).setVisibility(View.GONE);
                    TextView ketPengunjung = findViewById(R.id.textView_ket_pengunjung);
                    // When extras are missing, actvtType stays null, so this call throws and the
                    // catch finishes the screen. "0" hides ketPengunjung, and any other value
                    // leaves it visible.
                    if (actvtType.equals("0")) {
                        ketPengunjung.setVisibility(View.GONE);
                    }

                }else{
                    TextView showCardfill1 = findViewById(R.id.showcardfill_1);
                    TextView showCardfill2 = findViewById(R.id.showcardfill_2);
                    TextView showCardfill3 = findViewById(R.id.showcardfill_3);
                    TextView showCardfill4 = findViewById(R.id.showcardfill_4);
                    TextView showCardfill5 = findViewById(R.id.showcardfill_5);
                    if (data != null) {
                        actvtType = data.getString("actvt");
                        cardNumber = data.getString("Nmrkrtu");
                        policyNumber = data.getString("NmrPolis");
                        policyHolder = data.getString("PemegangPolis");
                        participantNumber = data.getString("NmrPserta");
                        participantName = data.getString("Nama");
                    }

                    showCardfill1.setText(policyNumber);
                    showCardfill2.setText(policyHolder);
                    showCardfill3.setText(participantNumber);
                    showCardfill5.setText(cardNumber);
                    showCardfill4.setText(participantName);
                    TextView ketPengunjung = (TextView) findViewById(R.id.textView_ket_pengunjung);
                    if (actvtType.equals("0")) {
                        ketPengunjung.setVisibility(View.GONE);
                    }
                }
            }
            // Wired after the merchant check, so both layout branches share the same buttons and
            // click handler.
            buttonBarcode = findViewById(R.id.button_barcode_show_card);
            buttonQrcode = findViewById(R.id.button_qrcode_show_card);
            buttonQrcode.setOnClickListener(this);
            buttonBarcode.setOnClickListener(this);
            containerCard = (LinearLayout) findViewById(R.id.container_show_card);

        } catch(Exception e) {
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        // Reached only when onCreate did not finish, since finish() inside onCreate goes straight
        // to onDestroy. The listener is set again on every resume, replacing the previous one.
        containerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

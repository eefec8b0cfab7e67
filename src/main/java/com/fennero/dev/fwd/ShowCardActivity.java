/*
 * Shows the member card screen filled from Session.profile. Two fixed merchant ids get a layout
 * whose field labels and values depend on the member type, and every other merchant gets a
 * name-and-member-id layout. Both paths load the card image with Glide with caching off and hide
 * textView_ket_pengunjung when the "actvt" extra is "0". Both also wire the barcode and QR buttons
 * to open CardDialogFragment in the matching format. A tap on the container, whose listener is
 * installed in onPostResume, closes the activity.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;

import app.coupon.Session;

import app.fragments.CardDialogFragment;

import id.co.fwd.max.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ShowCardActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout container;
    Button barcodeButton;
    Button qrButton;
    ImageView cardImage;
    String actionType;

    /**
     * Each button opens CardDialogFragment with its BarcodeFormat, passing empty strings as the
     * other two arguments and as the fragment tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_barcode_show_card:
                CardDialogFragment.newInstance(BarcodeFormat.CODE_128, "", "").show(getSupportFragmentManager(), "");
                break;
            case R.id.button_qrcode_show_card:
                CardDialogFragment.newInstance(BarcodeFormat.QR_CODE, "", "").show(getSupportFragmentManager(), "");
                break;
            default:
                return;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only these two merchant ids use the admedika layout; any other id, including a different
        // format of the same number, takes the else branch.
        if(Session.profile.getMerchantId().equals("10047") || Session.profile.getMerchantId().equals("10049")){
            setContentView(R.layout.activity_show_card_admedika_new);

            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // Left null when the intent has no extras; the "0".equals checks below then keep
                // the view visible.
                actionType = extras.getString("actvt");
            }
            cardImage = (ImageView)findViewById(R.id.imageView_card);
            LinearLayout border =(LinearLayout)findViewById(R.id.border);

            // With the disk cache strategy NONE and the memory cache skipped, the card image is
            // fetched fresh on every onCreate instead of served from a cache.
            Glide.with(ShowCardActivity.this).load(Session.profile.getCardImage()).fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            .into(cardImage);

            // Member type "PH" gets four labelled rows and hides linear_hapus; every other type
            // gets five rows.
            if(Session.profile.getMemberType().equals("PH")){
                ((TextView)findViewById(R.id.showcardtitle_1)).setText("No. Kartu");
                ((TextView)findViewById(R.id.showcardtitle_2)).setText("No. Polis");
                ((TextView)findViewById(R.id.showcardtitle_3)).setText("Nama Peserta");
                ((TextView)findViewById(R.id.showcardtitle_4)).setText("Tanggal Lahir /Jk");

                ((TextView)findViewById(R.id.showcardfill_1)).setText(Session.profile.getAdMedikaNoKartu());
                ((TextView)findViewById(R.id.showcardfill_2)).setText(Session.profile.getAdMedikaNoPolis());
                ((TextView)findViewById(R.id.showcardfill_3)).setText(Session.profile.getName());
                TextView birthDateGenderTV = ((TextView)findViewById(R.id.showcardfill_4));
                // The birth date is written first and then replaced with "date /gender" when
                // gender is non-empty. For example, "01-01-1990" and "M" give "01-01-1990 /M". An
                // empty gender leaves just the date.
                birthDateGenderTV.setText(Session.profile.getAdMedikaDob());

                if(!Session.profile.getAdMedikaGender().equalsIgnoreCase("")){
                    birthDateGenderTV.setText(Session.profile.getAdMedikaDob()+" /"+Session.profile.getAdMedikaGender());
                }
                ((LinearLayout)findViewById(R.id.linear_hapus)).setVisibility(View.GONE);

                TextView ket = (TextView)findViewById(R.id.textView_ket_pengunjung);

                // Writing "0".equals(actionType) rather than actionType.equals("0") makes a null
                // actionType fall through instead of throwing.
                if("0".equals(actionType)){
                    ket.setVisibility(View.GONE);
                }
            }
            else{
                ((TextView)findViewById(R.id.showcardtitle_1)).setText("Nomor Polis");
                ((TextView)findViewById(R.id.showcardtitle_2)).setText("Pemegang Polis");
                ((TextView)findViewById(R.id.showcardtitle_3)).setText("Nomor Peserta");
                ((TextView)findViewById(R.id.showcardtitle_4)).setText("Nama Peserta");
                ((TextView)findViewById(R.id.showcardtitle_5)).setText("Nomor Kartu");

                TextView polis = ((TextView)findViewById(R.id.showcardfill_1));
                TextView peserta = ((TextView)findViewById(R.id.showcardfill_3));
                TextView pemegang = ((TextView)findViewById(R.id.showcardfill_2));
                TextView name = ((TextView)findViewById(R.id.showcardfill_4));
                TextView kartu = ((TextView)findViewById(R.id.showcardfill_5));

                polis.setText(Session.profile.getAdMedikaNoPolis());
                peserta.setText(Session.profile.getAdMedikaDob());
                pemegang.setText(Session.profile.getAdMedikaPemegangPolis());
                kartu.setText(Session.profile.getAdMedikaNoKartu());
                name.setText(Session.profile.getName());

                TextView ket = (TextView)findViewById(R.id.textView_ket_pengunjung);

                if("0".equals(actionType)){
                    ket.setVisibility(View.GONE);
                }
            }
        }
        else{
            setContentView(R.layout.activity_show_card_new);

            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                actionType = extras.getString("actvt");
            }

            cardImage = (ImageView)findViewById(R.id.imageView_card);
            TextView nameText = (TextView) findViewById(R.id.textView_nama_member_show);
            TextView memberCode = (TextView) findViewById(R.id.textView_code_member_show);
            TextView memberId = (TextView) findViewById(R.id.textView_member_id_show);
            TextView ket = (TextView)findViewById(R.id.textView_ket_pengunjung);

            if("0".equals(actionType)){
                ket.setVisibility(View.GONE);
            }

            Glide.with(ShowCardActivity.this).load(Session.profile.getCardImage()).fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(cardImage);

            // Names longer than 15 characters are cut to 15 and marked with "...". For example,
            // "Abcdefghijklmnopqr" (18 characters) shows as "Abcdefghijklmno...".
            if(Session.profile.getName().length() > 15)
                nameText.setText(Session.profile.getName().substring(0, 15)+"...");
            else
                nameText.setText(Session.profile.getName());

            memberId.setText(Session.profile.getMemberId());

        }

        // Both layouts must contain these two button ids, since they are looked up after either
        // branch.
        barcodeButton = (Button)findViewById(R.id.button_barcode_show_card);
        qrButton = (Button)findViewById(R.id.button_qrcode_show_card);
        qrButton.setOnClickListener(this);
        barcodeButton.setOnClickListener(this);

        container = (LinearLayout)findViewById(R.id.container_show_card);
    }

    @Override
    protected void onPostResume() {
        // Reinstalled on every resume, so the new listener replaces the previous one instead of
        // adding a second.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowCardActivity.this.finish();
            }
        });

        super.onPostResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

    }
}

/*
 * Shows a membership card screen, but only for profiles whose product code is "10047" or "10049";
 * any other code leaves the activity with no content view. For those two codes it loads the
 * profile's card image with Glide and fills labelled text slots from intent extras. It renders the
 * card number as a CODE_128 barcode and as a QR code, and wires a button that opens qradsUrl in
 * another app. onCreate fills the string fields from the extras, and the same fields are read
 * again later by the button's click handler.
 */
package com.fennero.dev.fwd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import app.coupon.BarcodeBitmaps;
import app.coupon.Session;

import id.co.fwd.max.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.zxing.BarcodeFormat;

public class MenuAdmedikaShowCardQradsActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Filled only from the launching intent's extras. They stay null when there are no extras, and
   * qradsUrl is read at click time rather than copied into the listener.
   */
  String policyNumber, policyHolderName, memberNumber, memberName,cardNumber, activityType, qradsUrl;

  ImageView cardImageView;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Session.profile and its product code must be non-null, because equals is called on them
    // directly.
    if (Session.profile.getProductCode().equals("10047") || Session.profile.getProductCode().equals("10049")) {
      Bundle extras = getIntent().getExtras();
      setContentView(R.layout.activity_show_card_admedika_qrads);
      cardImageView = (ImageView) findViewById(R.id.imageView_card);
      LinearLayout border = (LinearLayout) findViewById(R.id.border);
      // With no disk cache and memory cache skipped, the card image is fetched again every time
      // the screen opens; override(1080) caps the decoded size at 1080 pixels.
      Glide.with(MenuAdmedikaShowCardQradsActivity.this)
              .load(Session.profile.getCardImage())
              .fitCenter()
              .override(1080)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .skipMemoryCache(true)
              .into(cardImageView);

      Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
      setSupportActionBar(toolbar);
      View actionBar = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
      toolbar.addView(actionBar, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
      actionBar.findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
      // INVISIBLE rather than GONE keeps the refresh icon's space, so the action bar layout does
      // not shift.
      actionBar.findViewById(R.id.imageView_refresh).setVisibility(View.INVISIBLE);

      if (extras != null) {
        activityType = extras.getString("actvt");
        cardNumber = extras.getString("Nmrkrtu");
        policyNumber = extras.getString("NmrPolis");
        policyHolderName = extras.getString("PemegangPolis");
        memberNumber = extras.getString("NmrPserta");
        memberName = extras.getString("Nama");
        qradsUrl = extras.getString("Qradsurl");
      }

      // For member type "PH" the first four captions are replaced, the fourth value slot is filled
      // from memberNumber, and the linear_gone row is hidden. The caption texts are kept in the
      // layout's own language.
      if (Session.profile.getMemberType().equals("PH")) {
        TextView card1Text = (TextView) findViewById(R.id.text_card_1);
        TextView card2Text = (TextView) findViewById(R.id.text_card_2);
        TextView card3Text = (TextView) findViewById(R.id.text_card_3);
        TextView card4Text = (TextView) findViewById(R.id.text_card_4);

        card1Text.setText("No. Kartu");
        card2Text.setText("No. Polis");
        card3Text.setText("Nama Peserta");
        card4Text.setText("Tanggal Lahir /Jk");

        TextView card1 = (TextView) findViewById(R.id.tv_card_1);
        TextView card2 = (TextView) findViewById(R.id.tv_card_2);
        TextView card3 = (TextView) findViewById(R.id.tv_card_3);
        TextView card4 = (TextView) findViewById(R.id.tv_card_4);

        card1.setText(cardNumber);
        card2.setText(policyNumber);
        card3.setText(memberName);
        card4.setText(memberNumber);


        LinearLayout layoutGone = (LinearLayout) findViewById(R.id.linear_gone);
        layoutGone.setVisibility(View.GONE);

      } else {
        // The layout's own captions are kept here, and all five value slots are used; note that
        // tv_card_2 gets the policy holder name and tv_card_3 gets the member number.
        TextView policyNumberText = (TextView) findViewById(R.id.tv_card_1);
        TextView memberNumberText = (TextView) findViewById(R.id.tv_card_3);
        TextView policyHolderNameText = (TextView) findViewById(R.id.tv_card_2);
        TextView memberNameText = (TextView) findViewById(R.id.tv_card_4);
        TextView cardNumberText = (TextView) findViewById(R.id.tv_card_5);

        policyNumberText.setText(policyNumber);
        memberNumberText.setText(memberNumber);
        policyHolderNameText.setText(policyHolderName);
        cardNumberText.setText(cardNumber);
        memberNameText.setText(memberName);
      }

      ImageView imageViewQrcode = (ImageView) findViewById(R.id.imageView_qrcode);
      ImageView imageViewBarcode = (ImageView) findViewById(R.id.imageView_barcode);
      // Both images encode the same card number and share one try. If the barcode step throws, for
      // example on a null cardNumber, the QR code is skipped too and both views keep their layout
      // content.
      try {
        imageViewBarcode.setImageBitmap(
                BarcodeBitmaps.createBarcodeBitmapSized(this.cardNumber, BarcodeFormat.CODE_128));
        imageViewQrcode.setImageBitmap(
                BarcodeBitmaps.createBarcodeBitmapSized(this.cardNumber, BarcodeFormat.QR_CODE));
      } catch (Exception e) {
      }

      Button buttonQrads = (Button) findViewById(R.id.btn_qrads);
      // Member type "CC" hides the button with INVISIBLE; a listener is still attached below, but
      // an invisible view receives no taps.
      if(Session.profile.getMemberType().equals("CC")){
        buttonQrads.setVisibility(View.INVISIBLE);
      }

      buttonQrads.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try{
            // If the URL is null or no app can open it, the exception is caught and the tap simply
            // does nothing.
            Intent qradsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(qradsUrl));
            startActivity(qradsIntent);
          }catch (Exception e){

          }
        }
      });

    }


  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
  }
}

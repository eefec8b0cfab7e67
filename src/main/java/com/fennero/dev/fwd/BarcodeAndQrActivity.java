/*
 * Shows the signed-in profile's name, tinted with the profile's theme colour, and draws a QR code
 * or a Code 128 barcode for a value passed in the intent. The "data" extra supplies the encoded
 * text and the "aksi" extra picks the format; the close button only finishes.
 */
package com.fennero.dev.fwd;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.coupon.BarcodeBitmaps;
import app.coupon.Session;

import com.google.zxing.BarcodeFormat;

import id.co.fwd.max.R;

public class BarcodeAndQrActivity extends Activity {
    LinearLayout rootLayout;
    ImageView barcodeImage;
    String barcodeData,action;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qrbrcode);
        barcodeImage = (ImageView) findViewById(R.id.textView22);
        TextView codeText = findViewById(R.id.textView23);
        TextView nameText = findViewById(R.id.textView18);
        rootLayout = findViewById(R.id.lin);
        nameText.setText(Session.profile.getName());
        // The theme colour string goes through Color.parseColor, which throws on a value it cannot
        // parse.
        rootLayout.setBackgroundColor(Color.parseColor(Session.profile.getThemeColor()));
        Button closeButton = findViewById(R.id.button_close_qrbr);
        closeButton.setBackgroundColor(Color.parseColor(Session.profile.getThemeColor()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
           barcodeData =  extras.getString("data");
           action = extras.getString("aksi");
        }
        codeText.setText("Kode : "+barcodeData);
        // "qrcode" draws a QR code and "barcode" a Code 128 barcode; any other value leaves the
        // image empty.
        if (action.equals("qrcode")) {
            barcodeImage.setImageBitmap(BarcodeBitmaps.createBarcodeBitmap(barcodeData, BarcodeFormat.QR_CODE));
        } else if(action.equals("barcode")) {
            barcodeImage.setImageBitmap(BarcodeBitmaps.createBarcodeBitmap(barcodeData, BarcodeFormat.CODE_128));
        }
    }
}

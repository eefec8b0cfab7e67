/*
 * Builds a dialog that shows a member card: a barcode image with the member's name and number,
 * tinted with the profile's card colour. newInstance stores the barcode format, name and number in
 * the fragment's arguments. onCreateDialog reads them back and inflates the layout. It then either
 * displays and encodes those values or, when the name is empty, takes name, number and barcode
 * content from the shared Session.profile. The close button only dismisses the dialog.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.coupon.BarcodeBitmaps;
import app.coupon.Session;

import id.co.fwd.max.R;

import com.google.zxing.BarcodeFormat;

public class CardDialogFragment extends DialogFragment
{
    /**
     * Filled from the arguments at the start of onCreateDialog; they stay null when getArguments()
     * returns null.
     */
    BarcodeFormat barcodeType;
    String memberNumber;
    String memberName;


    /**
     * The values go into the arguments Bundle because the framework restores a recreated
     * fragment's arguments. Each key written here must equal the key read back in onCreateDialog.
     */
    public static CardDialogFragment newInstance(BarcodeFormat barcodeType, String name, String number){
        CardDialogFragment fragment = new CardDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("com.fennero.dev.fwd.jenis_barcode", barcodeType);
        args.putSerializable("com.fennero.dev.fwd.Nama", name);
        args.putSerializable("com.fennero.dev.fwd.Nomor", number);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        if(getArguments() != null) {
            // If a key differs from the one used in newInstance, getSerializable returns null and
            // the cast yields null.
            barcodeType = (BarcodeFormat)getArguments().getSerializable("com.fennero.dev.fwd.jenis_barcode");
            memberName = (String)getArguments().getSerializable("com.fennero.dev.fwd.Nama");
            memberNumber = (String)getArguments().getSerializable("com.fennero.dev.fwd.Nomor");
        }

        final View view = View.inflate(getContext(), R.layout.barcode_member_dialog, null);

        TextView txtMemberNumber = (TextView) view.findViewById(R.id.textView_member_code);
        txtMemberNumber.setText(Session.profile.getMemberId());

        // set barcode background colour
        LinearLayout containerBarcode = view.findViewById(R.id.linearLayour_container_barcode);
        // Color.parseColor throws IllegalArgumentException when getCardColor() is not a parseable
        // colour string such as "#RRGGBB", so building the dialog would fail.
        containerBarcode.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

        // The image view is filled in one of two ways below. An empty memberName selects the
        // logged-in member's own card, built entirely from Session.profile. Any other name shows
        // the passed name and number and encodes that number.
        ImageView imageViewBarcode = (ImageView) view.findViewById(R.id.imageView_member_code);

        // member name
        if(memberName.equals("") && memberName.isEmpty()) {
            TextView txtMemberName = (TextView) view.findViewById(R.id.textView_full_name);
            txtMemberName.setText(Session.profile.getMemberFullName());

            // For these two merchant ids, the number shown and encoded is getAdMedikaNoKartu()
            // instead of the member id. Every other merchant id uses getMemberId().
            if(Session.profile.getMerchantId().equals("10047") || Session.profile.getMerchantId().equals("10049")) {
                Bitmap bitmap = BarcodeBitmaps.createBarcodeBitmap(Session.profile.getAdMedikaNoKartu(), barcodeType);
                imageViewBarcode.setImageBitmap(bitmap);
                txtMemberNumber = (TextView) view.findViewById(R.id.textView_member_code);
                txtMemberNumber.setText(Session.profile.getAdMedikaNoKartu());
            }
            else {
                Bitmap bitmap = BarcodeBitmaps.createBarcodeBitmap(Session.profile.getMemberId(), barcodeType);
                imageViewBarcode.setImageBitmap(bitmap);
                txtMemberNumber = (TextView) view.findViewById(R.id.textView_member_code);
                txtMemberNumber.setText(Session.profile.getMemberId());

                String number = Session.profile.getMemberId();
                Bitmap bm = BarcodeBitmaps.createBarcodeBitmap(number, barcodeType);
                imageViewBarcode.setImageBitmap(bm);
            }
        }


        else {
            TextView txtMemberName = (TextView) view.findViewById(R.id.textView_full_name);
            txtMemberName.setText(memberName);

            txtMemberNumber = (TextView) view.findViewById(R.id.textView_member_code);
            txtMemberNumber.setText(memberNumber);

            // The passed number is both the visible text and the barcode content, encoded in the
            // format given to newInstance.
            Bitmap bm = BarcodeBitmaps.createBarcodeBitmap(memberNumber, barcodeType);
            imageViewBarcode.setImageBitmap(bm);

        }



        Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dismiss();

            }
        });
        // The close button takes the same card colour as the barcode container, so both follow the
        // profile.
        closeButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

        final TextView txtMemberNumber2 = view.findViewById(R.id.textView_member_code);


        // The inflated view is wrapped in a plain AlertDialog with no title or buttons of its own,
        // so the close button in the layout is the dialog's only button.
        dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
        return dialog;
    }
}

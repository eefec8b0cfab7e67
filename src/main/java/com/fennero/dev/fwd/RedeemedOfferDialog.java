/*
 * Shows a confirmation dialog after an offer is redeemed. Its back button only dismisses the
 * dialog, and its open button leaves the host activity for the voucher list in SecondaryActivity.
 * Both buttons are painted with the profile's theme color.
 */
package com.fennero.dev.fwd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.coupon.Session;

import id.co.fwd.max.R;

public class RedeemedOfferDialog extends DialogFragment {

    public static RedeemedOfferDialog newInstance() {
        return new RedeemedOfferDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = View.inflate(getContext(), R.layout.redeemed_offer_dialog, null);

        TextView dialogDescription = (TextView) rootView.findViewById(R.id.description_dialog);
        dialogDescription.setText("Voucher kamu telah tersimpan di menu Payment Code");

        Button buttonOk = (Button) rootView.findViewById(R.id.button_back_offers);
        buttonOk.setText("Back to Payments");
        buttonOk.setTextColor(getResources().getColor(R.color.white));
        Button buttonOpen = (Button) rootView.findViewById(R.id.button_open_evoucher);

        // Color.parseColor throws IllegalArgumentException unless getThemeColor returns a string
        // it accepts, such as "#RRGGBB". Session.profile must therefore hold a valid color before
        // the dialog is created.
        buttonOk.setBackgroundColor(Color.parseColor(Session.profile.getThemeColor()));
        buttonOpen.setText("Open Payment Code");
        buttonOpen.setBackgroundColor(Color.parseColor(Session.profile.getThemeColor()));

        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();//Close dialog
            }
        });

        buttonOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // SecondaryActivity receives the VOUCHERS constant name as its data extra. The
                // host activity is then finished, which takes this dialog with it, so pressing
                // back does not return here.
                Intent i = new Intent(getActivity(), SecondaryActivity.class);
                i.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.VOUCHERS.toString());
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        return builder.create();
    }
}

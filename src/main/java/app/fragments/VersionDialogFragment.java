/*
 * Shows a dialog built from the dialog_version layout, whose close button dismisses it.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public class VersionDialogFragment extends DialogFragment {

    public static VersionDialogFragment newInstance() {
        return new VersionDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog.Builder.setView places it inside the dialog.
        View view = View.inflate(getContext(), id.co.fwd.max.R.layout.dialog_version, null);
        Button button = (Button) view.findViewById(id.co.fwd.max.R.id.button_close_version);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing through the DialogFragment removes the fragment together with its
                // dialog.
                VersionDialogFragment.this.dismiss();
            }
        });
        return new AlertDialog.Builder(getContext())
                .setView(view).create();
    }
}

/*
 * Shows a contact screen: it inflates a grid, sets the host's action bar title and asks
 * ContactItem.loadCards for the entries while a progress dialog is shown. The callback given to
 * loadCards fills the grid through SocialAdapter, shows an error dialog or shows a toast, and each
 * of those paths closes the progress dialog once the fragment is still added. SocialAdapter turns
 * each ContactItem into a row with its text and icon, and a tap on a row calls that item's open
 * method.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.ContactItem;

import com.fennero.dev.fwd.ThirdActivity;

import id.co.fwd.max.R;

import java.util.ArrayList;

public class ContactFragment2 extends Fragment {
    Double latitude = -7.967391, longitude = 112.687733;
    GridView contactGrid;


    public static ContactFragment2 newInstance() {
        return new ContactFragment2();
    }

    public ContactFragment2() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_contact_fwd, container, false);

        contactGrid = view.findViewById(R.id.gridView_contact);

        ((ThirdActivity)getActivity()).setActionBarTitle("Contact Us");

        // The dialog is shown before loadCards is called so it stays up until one of the callback
        // methods below dismisses it.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.mengambil_data));
        progress.show();

        // These callback methods may run after onCreateView has returned, which is why each one
        // checks isAdded before touching getContext or getString.
        ContactItem.loadCards(new ContactItem.ContactCallback() {
            @Override
            public void onContacts(ArrayList<ContactItem> contact) {
                if (!isAdded()) return; // the screen was left before the answer came
                // An empty list leaves the grid with no adapter, so the screen stays blank, but
                // the progress dialog is still dismissed.
                if (!contact.isEmpty()) {
                    contactGrid.setAdapter(new SocialAdapter(getContext(), contact));
                }
                progress.dismiss();
            }

            @Override
            public void onError(String msg) {
                if (!isAdded()) return;
                Dialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            // The listener body is empty, so pressing the button only closes the
                            // alert, as AlertDialog buttons do by default.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .create();
                // The progress dialog is dismissed first so the error alert is not left behind it.
                progress.dismiss();
                dialog.show();
            }

            @Override
            public void onMessage(String msg) {
                if (!isAdded()) return;
                progress.dismiss();
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }

        },getContext(),"");

        return view;
    }

    /**
     * The layout resource passed to super is 0 because getView below inflates its own row layout
     * rather than relying on ArrayAdapter's default views.
     */
    class SocialAdapter extends ArrayAdapter {
        public SocialAdapter(Context context, ArrayList<ContactItem> all) {
            super(context, 0, all);
        }

        @Override
        public View getView(final int position, View cView, ViewGroup parent) {
            // A fresh row is inflated on every call and cView is not reused.
            View socialV = View.inflate(getContext(), R.layout.social_list, null);
            TextView iconText = socialV.findViewById(R.id.textView_nama_social);
            ImageView iconImg = socialV.findViewById(R.id.imageView_icon_social);

            iconText.setText(((ContactItem) getItem(position)).getText());
            // The listener captures the final position, so a tap opens the item that was at that
            // index when the row was built.
            socialV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   ((ContactItem) getItem(position)).open(getContext());
                }
            });
            iconImg.setImageDrawable(((ContactItem) getItem(position)).getIcon(getContext()));
            return socialV;
        }
    }

}

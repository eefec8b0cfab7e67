/*
 * Shows a grid of contact entries above a banner carousel, filling each from its own asynchronous
 * load started in onCreateView. ContactItem.loadCards supplies the items that SocialAdapter turns
 * into clickable grid cells. OfferItem.loadOffers supplies the ads that
 * OfferFragment.BannerPagerAdapter turns into banner pages. Each load has its own progress dialog,
 * and each callback first checks isAdded() so it does nothing once the fragment has left its
 * activity. A load that answers with the invalid-token message finishes the host
 * SecondaryActivity.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.ContactItem;
import app.coupon.OfferItem;
import app.coupon.Session;

import id.co.fwd.max.R;

import java.util.ArrayList;

public class ContactFragment extends Fragment {

    GridView contactGrid;
    ViewPager bannerPager;
    TabLayout bannerTabs;
    /**
     * Fixed coordinates, boxed as Double, that are wrapped in a LatLng only for the offers request
     * below.
     */
    Double latitude = -7.967391;
    Double longitude = 112.687733;

    /**
     * Sets no arguments, so the fragment needs nothing restored from a Bundle when it is
     * re-created.
     */
    public static ContactFragment newInstance(){
        ContactFragment contactFragment = new ContactFragment();
        return contactFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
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
        View v = inflater.inflate(R.layout.fragment_contact, container, false);

        contactGrid = (GridView) v.findViewById(R.id.gridView_contact);
        // The contacts load gets its own dialog so that it dismisses only its own spinner,
        // whichever of the two loads finishes first.
        final ProgressDialog contactsDialog = new ProgressDialog(getContext());
        contactsDialog.setMessage(getString(R.string.mengambil_data));
        contactsDialog.show();

        ContactItem.loadCards(new ContactItem.ContactCallback() {
            @Override
            public void onContacts(ArrayList contacts) {
                if (!isAdded()) return; // the screen was left before the answer came
                // An empty list leaves the grid without an adapter, but the dialog below is still
                // dismissed.
                if (!contacts.isEmpty()) {
                    contactGrid.setAdapter(new SocialAdapter(getContext(), contacts));

                }
                contactsDialog.dismiss();
            }

            @Override
            public void onError(String msg) {
                if (!isAdded()) return;
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                // The spinner is dismissed before the alert appears, so the two dialogs never
                // stack.
                contactsDialog.dismiss();
                alertDialog.show();
            }

            @Override
            public void onMessage(String msg) {
                if (!isAdded()) return;
                contactsDialog.dismiss();
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        }, getContext(), "");


        bannerPager = (ViewPager) v.findViewById(R.id.viewPager_banner);
        bannerTabs = (TabLayout) v.findViewById(R.id.tabLayout_banner);

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.show();

        OfferItem.loadOffers(new OfferItem.OffersCallback() {
            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                progressDialog.dismiss();
                alertDialog.show();
            }

            @Override
            public void onOffers(ArrayList offers, ArrayList ads) {
                if (!isAdded()) return;
                // Only the ads list is used here and the offers list is ignored. The child
                // fragment manager is used because the banner pages are fragments nested inside
                // this one.
                OfferFragment.BannerPagerAdapter bannerAdapter = new OfferFragment.BannerPagerAdapter(getChildFragmentManager(), ads);
                bannerPager.setAdapter(bannerAdapter);
                // Passing true as autoRefresh makes the tabs rebuild their dots whenever the pager
                // adapter's data changes.
                bannerTabs.setupWithViewPager(bannerPager, true);
                progressDialog.dismiss();
            }

            @Override
            public void onMessage(String message) {
                if (!isAdded()) return;
                progressDialog.dismiss();
                // The exact server text is compared. On a match, the host is cast to
                // SecondaryActivity, so this screen must be hosted by that activity.
                if (message.equals("Invalid token, please logout and login again")) {
                    ((SecondaryActivity)getActivity()).finishWithResult(4, new Intent());
                } else
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();                            }
        }, Session.profile.getMerchantId(), getContext(), new LatLng(latitude, longitude));



        return v;
    }

    /**
     * The layout resource passed to super is 0 because getView inflates its own row layout.
     */
    class SocialAdapter extends ArrayAdapter<ContactItem> {

        public SocialAdapter(Context context, ArrayList<ContactItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A new row is inflated on every call rather than the passed view being refilled, so
            // each row gets its own listener bound to its position.
            convertView = View.inflate(getContext(), R.layout.social_list, null);
            TextView text = (TextView) convertView.findViewById(R.id.textView_nama_social);
            ImageView icon = (ImageView) convertView.findViewById(R.id.imageView_icon_social);
            text.setText(getItem(position).getText());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final position is captured by the listener, so a tap opens the item that
                    // was bound when the row was built.
                    getItem(position).open(getContext());
                }
            });

            // The item turns itself into a drawable using the adapter's context.
            icon.setImageDrawable(getItem(position).getIcon(getContext()));

            return convertView;
        }
    }

}

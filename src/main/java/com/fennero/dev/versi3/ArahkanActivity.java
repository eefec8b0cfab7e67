/*
 * Shows an outlet map for one detail id on a location screen, with a refresh button that rebuilds
 * the map and a back button that closes the screen. onCreate reads two extras from the launching
 * intent, puts the map fragment into target_content through replaceFragment, and wires both
 * buttons. A refresh click creates and shows a progress dialog before calling loadDetailFragment.
 * That method replaces the fragment and then dismisses the same dialog, so the dialog must be
 * created before the method runs.
 */
package com.fennero.dev.versi3;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.offer.OutletMapFragment;

import com.fennero.dev.fwd.HomeFragment;

import id.co.fwd.max.R;

public class ArahkanActivity extends AppCompatActivity {
    ImageView refreshButton,backButton;
    ProgressDialog progressDialog;
    String offerId,detailId;

    /**
     * Rebuilds the map from the current detailId and swaps it in with no back stack entry. It
     * dismisses progressDialog at the end, so callers must assign and show the dialog first. The
     * refresh listener does this; any other caller with a null dialog would throw.
     */
    public void loadDetailFragment() {
        Fragment outletMapFragment = OutletMapFragment.newInstance(detailId);
        Bundle argumentDetail = new Bundle();
        outletMapFragment.setArguments(argumentDetail);
        replaceFragment(outletMapFragment, false);
        progressDialog.dismiss();
    }

    /**
     * Any exception from commit is caught and ignored, so the caller gets no sign of whether the
     * swap happened. With addToBackStack true the entry is unnamed.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.target_content, fragment);
        if(addToBackStack)
            fragmentTransaction.addToBackStack(null);
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    public void setupViews() {

    }

    @Override
    public void onBackPressed(){
        // The detail intent is built but never started; this screen just closes.
        if(offerId!=null){
            Intent back =  new Intent(getApplicationContext(), DetailPromVouchActivity.class);
            back.putExtra("data",offerId);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arahkan);

        refreshButton = (ImageView) findViewById(R.id.imageView_refresh);
        backButton = (ImageView) findViewById(R.id.imageView_button_back);
        TextView actionBarTitle = (TextView) findViewById(R.id.textView_action_bar);
        actionBarTitle.setText("Lokasi");
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");
        // Assumes the launching intent carries extras, because getExtras returns null otherwise
        // and the next line would throw. A missing key just yields null, so detailId can reach
        // OutletMapFragment as null.
        Bundle extra = getIntent().getExtras();
        offerId = extra.getString("idoffer");
        detailId = extra.getString("id");

        Fragment outletMapFragment = OutletMapFragment.newInstance(detailId);
        Bundle argumentDetail = new Bundle();
        outletMapFragment.setArguments(argumentDetail);
        replaceFragment(outletMapFragment, false);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click rather than reused, and loadDetailFragment
                // dismisses it right after the synchronous fragment swap.
                progressDialog = new ProgressDialog(ArahkanActivity.this);
                progressDialog.setMessage(getString(R.string.mengambil_data));
                progressDialog.show();
                loadDetailFragment();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow goes through onBackPressed, so it behaves exactly like
                // the system back key.
                onBackPressed();
            }
        });
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

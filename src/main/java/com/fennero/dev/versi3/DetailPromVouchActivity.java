/*
 * Hosts one voucher or redeem detail fragment, chosen from the "informasi" extra and fed the
 * "data" extra. onCreate picks and installs the fragment in targetItem only when the intent has
 * extras. Back pops the fragment back stack while it has entries and otherwise closes the screen.
 */
package com.fennero.dev.versi3;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.RedeemFragment;
import app.fragments.VoucherInfoFragment;
import app.fragments.VoucherInformationFragment;

import com.fennero.dev.fwd.HomeFragment;

import id.co.fwd.max.R;

public class DetailPromVouchActivity extends AppCompatActivity {

    Bundle extras;

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.targetItem, fragment);
        if(addToBackStack)
            fragmentTransaction.addToBackStack(null);
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Pops back to the top entry by the name it was recorded under.
            // POP_BACK_STACK_INCLUSIVE also removes that entry itself, not just the ones above it.
            getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // Back closes the activity only when getBackStackEntryCount() reports zero.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_offer);
        extras = getIntent().getExtras();
        // Without extras no fragment is installed and the bottom navigation is not set up, which
        // leaves an empty screen.
        if(extras != null){
            Fragment fragment;
            // When extras exist, "informasi" must be present, because calling equals on a missing
            // value throws. For example, "voucher" gives VoucherInfoFragment, "voucherhis" gives
            // VoucherInformationFragment with "tagatas", and any other value gives RedeemFragment.
            if(extras.getString("informasi").equals("voucher")) {
                fragment = VoucherInfoFragment.newInstance(extras.getString("data"));
            } else if(extras.getString("informasi").equals("voucherhis")) {
                fragment = VoucherInformationFragment.newInstance(extras.getString("data"),extras.getString("tagatas"));
            } else {
                fragment = RedeemFragment.newInstance(extras.getString("data"));
            }
            replaceFragment(fragment, false);
            HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

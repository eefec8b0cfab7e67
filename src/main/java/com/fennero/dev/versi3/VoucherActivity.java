/*
 * Hosts two voucher tabs on one screen and swaps a new fragment into the targetItem container when
 * a tab is tapped or the refresh icon is pressed. The selectedTab field links the listeners: the
 * tab buttons set it, and refresh reads it to decide which fragment to rebuild. Coupon syncing
 * goes through Coupon.syncCoupons behind a non-cancelable progress dialog that every callback
 * dismisses. refreshData also re-attaches the shown fragment once a sync succeeds. Back goes
 * through popBackStackOrFinish, which finishes the activity when the back stack is empty.
 */
package com.fennero.dev.versi3;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.coupon.Coupon;

import app.fragments.VoucherFragment;

import app.offer.VoucherListFragment;

import com.fennero.dev.fwd.HomeFragment;

import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.List;

public class VoucherActivity extends AppCompatActivity {
    public static List vouchers = new ArrayList();
    /**
     * Both refreshData and the refresh button create a new dialog and overwrite this field, so a
     * callback from an earlier sync dismisses whichever dialog is current.
     */
    ProgressDialog progressDialog;
    LinearLayout pointButton;
    LinearLayout freeButton;
    ImageView refreshButton;
    /**
     * The point tab sets this to "voucher" and the free tab sets it to "". Refresh rebuilds the
     * VoucherFragment tab only for exactly "voucher" and the list tab for any other value.
     */
    String selectedTab = "voucher";

    public void refreshData(Fragment fragment, String memberId) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // This is an exact class match, so a subclass of VoucherFragment or any other fragment
        // skips the sync. In that case the dialog is created but never shown.
        if (fragment.getClass() == VoucherFragment.class) {
            progressDialog.setMessage(this.getString(R.string.mengambil_data));
            progressDialog.show();

            // Each callback dismisses the dialog before doing anything else. Only success reloads
            // the fragment; errors and messages leave the current view as it is and show a toast.
            Coupon.syncCoupons(new Coupon.SyncListener() {
                @Override
                public void onSynced() {

                    progressDialog.dismiss();
                    reloadFragment();
                }

                @Override
                public void onError(String error) {
                    progressDialog.dismiss();
                    Toast.makeText(VoucherActivity.this, VoucherActivity.this.getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMessage(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(VoucherActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }, this);

        }
    }

    /**
     * Works on the fragment found in targetItem, where showFragment places fragments.
     */
    public void reloadFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.targetItem);
        // Detaching and then attaching in two separate commits destroys the fragment's view and
        // builds it again. The fragment then redraws from current data without a new instance
        // being created.
        ft.detach(fragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        // commitAllowingStateLoss lets this run when the sync callback arrives after the activity
        // state is saved, where commit would throw IllegalStateException.
        ft.commitAllowingStateLoss();

        ft = getSupportFragmentManager().beginTransaction();
        ft.attach(fragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * The addToBackStack flag adds one extra call to the transaction; every call in this class
     * passes false.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container holds before adding the new one, so only
        // one tab fragment is present at a time.
        ft.replace(R.id.targetItem, fragment);
        if (addToBackStack == true)
            ft.addToBackStack(null);
        // commit throws IllegalStateException once the activity state is saved. The exception is
        // swallowed, so in that case the swap does not happen.
        try {
            ft.commit();
        } catch (Exception e) {

        }
    }

    public void finishWithResult(int code, Intent intent) {
        // The result must be set before finish so the calling activity receives this code and
        // intent.
        setResult(code, intent);
        finish();
    }

    public void popBackStackOrFinish() {

        // Every showFragment call here passes false, so the count stays 0 and Back finishes the
        // activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // pops the top entry inclusively
            getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        popBackStackOrFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);

        Bundle bundle = new Bundle();
        Fragment voucherFragment = VoucherFragment.newInstance();
        pointButton = findViewById(R.id.btn_redeem_poin);
        freeButton = findViewById(R.id.btn_redeem_free);

        voucherFragment.setArguments(bundle);
        // On recreation the FragmentManager restores the previous fragment itself, and showing a
        // new one here would replace that restored instance.
        if (savedInstanceState == null) showFragment(voucherFragment, false);

        TextView title_text = findViewById(R.id.textView_action_bar);
        title_text.setText("Voucher");

        ((ImageView) findViewById(R.id.targetItemImg)).setBackgroundResource(R.drawable.no_voucher2);

        refreshButton = findViewById(R.id.imageView_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync is started and, without waiting for it, the current tab is rebuilt
                // below with a new fragment while the dialog stays up until a callback. Unlike
                // refreshData, success reloads nothing afterwards.
                progressDialog = new ProgressDialog(VoucherActivity.this);
                progressDialog.setMessage(VoucherActivity.this.getString(R.string.mengambil_data));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The application context is used for the sync and its toasts, where refreshData
                // uses the activity itself.
                Coupon.syncCoupons(new Coupon.SyncListener() {
                    @Override
                    public void onSynced() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onMessage(String message) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }, getApplicationContext());

                // This repeats the tab click logic: the text colours, the targetItemImg background
                // and the fragment all follow selectedTab. For example, "" takes the else branch
                // and shows VoucherListFragment with no_voucher_history2.
                if (selectedTab.equals("voucher")) {
                    ((TextView) findViewById(R.id.txt_point)).setTextColor(getResources().getColor(R.color.color_corporate));
                    ((TextView) findViewById(R.id.txt_free)).setTextColor(getResources().getColor(R.color.fwd_10));
                    ((ImageView) VoucherActivity.this.findViewById(R.id.targetItemImg)).setBackgroundResource(R.drawable.no_voucher2);

                    Fragment voucherFragment = VoucherFragment.newInstance();
                    Bundle bundle = new Bundle();
                    voucherFragment.setArguments(bundle);
                    showFragment(voucherFragment, false);
                } else {
                    ((TextView) findViewById(R.id.txt_point)).setTextColor(getResources().getColor(R.color.fwd_10));
                    ((TextView) findViewById(R.id.txt_free)).setTextColor(getResources().getColor(R.color.color_corporate));
                    ((ImageView) VoucherActivity.this.findViewById(R.id.targetItemImg)).setBackgroundResource(R.drawable.no_voucher_history2);

                    Fragment voucherListFragment = VoucherListFragment.newInstance();
                    Bundle bundle = new Bundle();
                    voucherListFragment.setArguments(bundle);
                    showFragment(voucherListFragment, false);
                }
            }
        });

        ImageView backButton = findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt_point)).setTextColor(getResources().getColor(R.color.color_corporate));
        // txt_point was coloured as selected just above, which matches the starting selectedTab of
        // "voucher".
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedTab = "voucher";

                ((TextView) findViewById(R.id.txt_point)).setTextColor(getResources().getColor(R.color.color_corporate));
                ((TextView) findViewById(R.id.txt_free)).setTextColor(getResources().getColor(R.color.fwd_10));
                ((ImageView) VoucherActivity.this.findViewById(R.id.targetItemImg)).setBackgroundResource(R.drawable.no_voucher2);

                Bundle bundle = new Bundle();
                Fragment voucherFragment = VoucherFragment.newInstance();
                voucherFragment.setArguments(bundle);

                showFragment(voucherFragment, false);
            }
        });

        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any value other than "voucher" sends refresh to the list tab, and the empty
                // string is the value used here.
                selectedTab = "";
                ((TextView) findViewById(R.id.txt_point)).setTextColor(getResources().getColor(R.color.fwd_10));
                ((TextView) findViewById(R.id.txt_free)).setTextColor(getResources().getColor(R.color.color_corporate));
                ((ImageView) VoucherActivity.this.findViewById(R.id.targetItemImg)).setBackgroundResource(R.drawable.no_voucher_history2);

                Bundle bundle = new Bundle();
                Fragment voucherListFragment = VoucherListFragment.newInstance();
                voucherListFragment.setArguments(bundle);

                showFragment(voucherListFragment, false);
            }
        });

        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), VoucherActivity.this, "All", "");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}

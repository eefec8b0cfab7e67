/*
 * Hosts one of four fragments in a shared container, chosen once from a string extra, under a
 * custom toolbar whose back arrow closes the activity. The toolbar view is kept in actionBarView
 * so the title setters can change it later. finishWithResult and reattachFragment let the hosted
 * fragment either end the screen with a result or rebuild its view in place.
 */
package com.fennero.dev.fwd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.fragments.ContactFragment2;
import app.fragments.FeedbackFragment;
import app.fragments.StoreLocatorFragment;
import app.offer.RedeemFeedbackFragment;

import id.co.fwd.max.R;

/**
 * Hosts one screen chosen by the "versi3" extra: "LocatorFWD" (office locations), "contactus",
 * "feedback" (app feedback) and "ulasan" (rating of the redeemed voucher with extra "id").
 */
public class ThirdActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before any fragment is added; both title setters assume it is already
     * non-null.
     */
    View actionBarView;

    public void setActionBarTitle(String title) {
        ((TextView) actionBarView.findViewById(R.id.textView_action_bar)).setText(title);
    }

    /**
     * Has the same effect as setActionBarTitle; both names write the one title view.
     */
    public void setToolbarTitle(String title) {
        ((TextView) actionBarView.findViewById(R.id.textView_action_bar)).setText(title);
    }

    /** The office locator's invalid-token answer, as on SecondaryActivity. */
    public void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /** The office locator's "try again": the screen's fragment is detached and attached again. */
    public void reattachFragment() {
        // Detaching and then attaching in two commits destroys and recreates the fragment's view
        // while keeping the same instance and arguments. That reruns the fragment's view-creation
        // code.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
        getSupportFragmentManager().beginTransaction().detach(fragment).commitAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().attach(fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBarView.findViewById(R.id.imageView_refresh).setVisibility(View.GONE);
        actionBarView.findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs only on first creation. After a restore the fragment manager brings back the
        // existing fragment, and adding another would stack a second copy in konten_fragment.
        if (savedInstanceState == null) {
            String screen = getIntent().getStringExtra("versi3");
            Fragment fragment;
            if ("LocatorFWD".equals(screen)) {
                fragment = StoreLocatorFragment.newInstance();
            } else if ("contactus".equals(screen)) {
                fragment = ContactFragment2.newInstance();
            } else if ("feedback".equals(screen)) {
                fragment = FeedbackFragment.newInstance();
            } else if ("ulasan".equals(screen)) {
                // The "id" extra is passed on exactly as given; a missing extra is passed on as
                // null.
                fragment = RedeemFeedbackFragment.newInstance(getIntent().getStringExtra("id"));
            } else {
                // An unknown or missing versi3 closes the screen at once. The return skips the
                // transaction, which would otherwise have no fragment to add.
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.konten_fragment, fragment)
                    .commit();
        }
    }
}

/*
 * Shows the current member's photo, full name, member code and points from the in-memory
 * Session.profile. Only when the profile has no image does it fall back to an icon from
 * PrefsHelper. Glide loads the chosen image into the view, and the toolbar's back arrow just
 * finishes the activity.
 */
package com.fennero.dev.versi3;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import id.co.fwd.max.R;

/**
 * Profile screen, opened from the home avatar (HomeFragment) with no extras. Shows the signed-in
 * member's photo, name, member code and points as the app already holds them in Session.profile.
 */
public class NewProfileActivity extends AppCompatActivity {
    View customActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_profile);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(customActionBar, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title_text = customActionBar.findViewById(R.id.textView_action_bar);
        title_text.setText("Profile");
        // These views are found from the activity because the inflated bar was added to the
        // toolbar just above.
        findViewById(R.id.imageView_refresh).setVisibility(View.GONE);
        findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // As on the home: the card's profile image, or the saved icon when the card has none.
        String image = Session.profile.getProfileImage() != null ? Session.profile.getProfileImage() : PrefsHelper.getPpIcon(this);
        // Session.profile is read here and below without null checks, so this screen must open
        // only after a profile is loaded.
        Glide.with(this).load(image).into((ImageView) findViewById(R.id.imageView_profile));
        ((TextView) findViewById(R.id.textView_profile_name)).setText(Session.profile.getMemberFullName());
        ((TextView) findViewById(R.id.textView_profile_code)).setText(Session.profile.getMemberCode());
        // Groups thousands with the default locale's separator: 1500 points show as 1,500 where
        // the locale groups with commas.
        DecimalFormat formatter = new DecimalFormat("#,###");
        ((TextView) findViewById(R.id.textView_profile_point)).setText(formatter.format(Session.profile.getPoint()));
    }
}

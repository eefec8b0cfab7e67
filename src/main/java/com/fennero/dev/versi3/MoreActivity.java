/*
 * Shows a menu screen of account, help and sharing entries. onCreate binds the rows and sets up
 * the PIN row only when Session.profile exists. It registers the activity as the click listener
 * for the other rows and then decides whether the activate row is shown. onClick dispatches on the
 * view id: most entries log an analytics event, close this screen and open another activity.
 * Logout clears the session and restarts MainActivity in a fresh task.
 */
package com.fennero.dev.versi3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.coupon.AnalyticsLogger;
import app.coupon.LoginPrefs;
import app.coupon.LoyaltyCard;
import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.fragments.SignInFragment;
import app.fragments.VersionDialogFragment;

import com.fennero.dev.fwd.FaqActivity;
import com.fennero.dev.fwd.HelpActivitys;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.NewSignUpActivity;
import com.fennero.dev.fwd.ThirdActivity;
import com.fennero.dev.fwd.WebViewAdmedika_PIN;

import id.co.fwd.max.R;

public class MoreActivity extends AppCompatActivity implements View.OnClickListener {
    LinearLayout buttonActivate ,buttonAbout,buttonOpsiPin,buttonFaq,buttonShares ,buttonLokasi ,buttonContactus ,buttonFeedback ,buttonPromo,buttonCloseDrawer ,buttonHelp ,dividerActivate,dividerOpsi,buttonLogout;
    /**
     * Supplies the stored PIN status, where "1" means change and "0" or any other value means
     * create. It is read both in onCreate and again at click time.
     */
    LoginPrefs preferences;
    TextView pinActionText;
    /**
     * Calling finish first only marks the activity to close, so the statements after it still run.
     * The clear-task and new-task flags drop the existing back stack, so back cannot return to
     * signed-in screens. Both static logout flags are set before startActivity, so they already
     * hold their new values when MainActivity is launched.
     */
    private void logout() {
        finish();
        PrefsHelper.resetSession(MoreActivity.this);
        Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        SignInFragment.logoutFlag = "1";
        MainActivity.serverLogoutPending = true;
        startActivity(homeIntent);
    }

    /**
     * The activate row is hidden only when all three hold: canUpgrade is not "1", the offer type
     * is not PROMO, and the member code is not "-". For example, "0", a non-PROMO type and "A1"
     * hide it, while canUpgrade "1" shows it. With no profile the layout's own visibility stays.
     */
    public void updateActivateVisibility(){
        if(Session.profile != null) {
            if(!Session.profile.getCanUpgrade().equalsIgnoreCase("1") && Session.profile.getOfferType() != LoyaltyCard.OfferType.PROMO && !Session.profile.getMemberCode().equals("-")) {
                dividerActivate.setVisibility(View.GONE);
                buttonActivate.setVisibility(View.GONE);
            } else {
                dividerActivate.setVisibility(View.VISIBLE);
                buttonActivate.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences= new LoginPrefs(getApplicationContext());
        setContentView(R.layout.activity_more);
        buttonLogout = findViewById(R.id.button_logout);
        TextView txt_versioning = findViewById(R.id.txt_versioning);
        txt_versioning.setText("Version : 3.80");
        TextView txt_location = (TextView)findViewById(R.id.txt_location);
        try {
            txt_location.setText("FWD Office Location");
        }catch (Exception e){

        }

        HomeFragment.setupBottomNavigation(getWindow().getDecorView(),getApplicationContext(), this, "", "3");

        buttonAbout= (LinearLayout)findViewById(R.id.button_about);
        dividerOpsi= (LinearLayout)findViewById(R.id.divider_opsi);
        buttonOpsiPin= (LinearLayout)findViewById(R.id.button_opsiPIN);
        pinActionText = (TextView)findViewById(R.id.createOrChange);

        // Without a profile the PIN row keeps its layout visibility and gets no click listener.
        if(Session.profile != null) {
            // Both branches show the row and its divider. For merchant id "10046" the label stays
            // as laid out; otherwise the label follows the stored status, with "1" giving Change
            // Pin and anything else giving Create Pin.
            if(Session.profile.getMerchantId().equals("10046")){
                dividerOpsi.setVisibility(View.VISIBLE);
                buttonOpsiPin.setVisibility(View.VISIBLE);
            }else {
                dividerOpsi.setVisibility(View.VISIBLE);
                buttonOpsiPin.setVisibility(View.VISIBLE);
                if (preferences.getStatusPin().equals("0")){
                    pinActionText.setText("Create Pin");
                } else if (preferences.getStatusPin().equals("1")){
                    pinActionText.setText("Change Pin");
                } else {
                    pinActionText.setText("Create Pin");
                }
            }
            buttonOpsiPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    // Status is read again on each click, so the chosen page follows the current
                    // stored value even if the label set in onCreate is stale. "1" appends
                    // exc_manage_pin.php to the base link and any other value appends
                    // exc_create_pin.php; the result is passed as "urlexc".
                    Intent pinIntent = new Intent(getApplicationContext(), WebViewAdmedika_PIN.class);
                    String url;
                    if (preferences.getStatusPin().equals("0")){
                        url = getString(R.string.fwd_link_new)+"exc_create_pin.php";
                    } else if (preferences.getStatusPin().equals("1")) {
                        url = getString(R.string.fwd_link_new)+"exc_manage_pin.php";
                    }else {
                        url = getString(R.string.fwd_link_new)+"exc_create_pin.php";
                    }
                    pinIntent.putExtra("urlexc",url);
                    startActivity(pinIntent);
                }
            });
        }

        buttonFaq= (LinearLayout)findViewById(R.id.button_faq);
        buttonShares= (LinearLayout)findViewById(R.id.button_shares);
        buttonLokasi= (LinearLayout)findViewById(R.id.button_lokasi);
        buttonContactus= (LinearLayout)findViewById(R.id.button_contactus);
        buttonPromo= (LinearLayout)findViewById(R.id.button_promo);
        buttonCloseDrawer= (LinearLayout)findViewById(R.id.button_close_drawer);
        buttonHelp= (LinearLayout)findViewById(R.id.button_help);
        buttonActivate= (LinearLayout)findViewById(R.id.button_activate);
        dividerActivate= (LinearLayout)findViewById(R.id.divider_activate);
        buttonFeedback= (LinearLayout)findViewById(R.id.button_feedback);

        buttonPromo.setOnClickListener(this);
        buttonFeedback.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);
        buttonLokasi.setOnClickListener(this);
        buttonShares.setOnClickListener(this);
        buttonFaq.setOnClickListener(this);
        buttonContactus.setOnClickListener(this);
        buttonAbout.setOnClickListener(this);
        buttonLogout.setOnClickListener(this);
        buttonCloseDrawer.setOnClickListener(this);
        buttonActivate.setOnClickListener(this);

        // Must run after buttonActivate and dividerActivate are bound above, since it sets their
        // visibility directly.
        updateActivateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent in;
        switch (v.getId()){
            case R.id.button_logout:
                AnalyticsLogger.logSelectContent("More","Log Out", getApplicationContext());
                logout();
                break;
            case R.id.button_about:
                // The about dialog is the only entry that opens without finishing this screen.
                VersionDialogFragment versionDialogFragment= VersionDialogFragment.newInstance();
                versionDialogFragment.show(getSupportFragmentManager(), "");
                break;
            case R.id.button_faq:
                AnalyticsLogger.logSelectContent("More","Help & Support", getApplicationContext());
                in = new Intent(this, FaqActivity.class);
                // FAQ and the points entry both open FaqActivity and differ only by the "data"
                // extra, "FA" here and "F" below.
                in.putExtra("data","FA");
                // Finishing before startActivity still launches the next screen, because finish
                // does not end this method.
                finish();
                startActivity(in);
                break;
            case R.id.button_shares:
                AnalyticsLogger.logSelectContent("More","Share FWD MAX", getApplicationContext());
                this.finish();
                String queryParam = "";
                // The share code is appended as a query only when the stored value is not the text
                // "null", compared ignoring case. For example, code AB12 makes the message end
                // with the app link followed by "?q=AB12"; otherwise the link goes without a
                // query.
                if(!PrefsHelper.getShareCode(getApplicationContext()).equalsIgnoreCase("null")){
                    queryParam = "?q="+PrefsHelper.getShareCode(getApplicationContext());
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.body_share)+" "+getString(R.string.app_share)+queryParam);
                in = Intent.createChooser(share, getString(R.string.title_chooser));
                startActivity(in);
                break;
            case R.id.button_lokasi:
                AnalyticsLogger.logSelectContent("More","FWD Office Location", getApplicationContext());
                this.finish();
                in = new Intent(this, ThirdActivity.class);
                // Location, contact and feedback all open ThirdActivity, and the "versi3" extra
                // selects which content it shows.
                in.putExtra("versi3", "LocatorFWD");

                finish();
                startActivity(in);
                break;
            case R.id.button_contactus:
                AnalyticsLogger.logSelectContent("More","Contact US", getApplicationContext());
                this.finish();
                in = new Intent(this, ThirdActivity.class);
                in.putExtra("versi3", "contactus");
                startActivity(in);
                break;
            case R.id.button_promo:
                AnalyticsLogger.logSelectContent("More","How To Get Points", getApplicationContext());
                in = new Intent(this, FaqActivity.class);
                in.putExtra("data","F");
                finish();
                startActivity(in);
                break;
            case R.id.button_feedback:
                AnalyticsLogger.logSelectContent("More","Feedback", getApplicationContext());
                this.finish();
                in = new Intent(this, ThirdActivity.class);
                in.putExtra("versi3", "feedback");
                startActivity(in);
                finish();
                break;
            case R.id.button_activate:
                AnalyticsLogger.logSelectContent("More","Activate", getApplicationContext());
                in = new Intent(this, NewSignUpActivity.class);
                startActivity(in);
                finish();
                break;
            case R.id.button_help:
                in = new Intent(this, HelpActivitys.class);
                finish();
                startActivity(in);
                break;
            case R.id.button_close_drawer:
                finish();
                break;
        }
    }
}

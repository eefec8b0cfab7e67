/*
 * Hosts one fragment, chosen from the launching intent's extras, inside the konten_fragment
 * container, and supplies the custom toolbar whose back and refresh buttons all fragments share. A
 * fresh onCreate records the intent's code and time stamp in static lists and writes them to
 * default shared preferences as string sets. It then picks a fragment and action-bar layout from
 * the DATA_EXTRA_KEY value. A restored onCreate reuses the fragment the manager put back. Refresh
 * taps go through refreshFragment, which may reload data before reattachFragment rebuilds the
 * view, and onStop finishes the activity unless MainActivity.permissionsGranted was set.
 */
package com.fennero.dev.fwd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import app.coupon.Coupon;
import app.coupon.InboxMessage;
import app.coupon.LoyaltyCard;
import app.coupon.OfferItem;
import app.coupon.Session;

import app.fragments.CardListFragment;
import app.fragments.ContactFragment;
import app.fragments.DiabetesMenuFragment;
import app.fragments.EServicesFragment;
import app.fragments.MessageListFragment;
import app.fragments.MyCardsFragment;
import app.fragments.OfferFragment;
import app.fragments.PaymentFragment;
import app.fragments.PinChangeFragment;
import app.fragments.CreatePinFragment;
import app.fragments.PointHistoryFragment;
import app.fragments.VoucherDetailFragment2;
import app.fragments.VoucherFragment;
import app.fragments.StoreLocatorFragment2;

import app.offer.OfferListFragment;
import app.offer.VoucherSuccessFragment;

import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for the refresh and back buttons of whichever action-bar layout
 * onCreate inflated, so onClick dispatches on the view id.
 */
public class SecondaryActivity extends AppCompatActivity implements  View.OnClickListener {
    /**
     * Set to the running activity in onCreate and cleared to null in onStop when the activity
     * finishes; static, so it is reachable without a reference to the activity.
     */
    public  static Activity instance;
    /**
     * Holds the fragment created on a fresh launch or looked up after a restore; replaceFragment
     * does not update it.
     */
    Fragment currentFragment;
    /**
     * Taken from the "code" extra on a fresh launch and reset to "" on a restore.
     */
    public static String currentCode;
    /**
     * Static, so it outlives a single activity and keeps growing in the process: every onCreate
     * appends "akan", and each fresh launch also appends the intent's code.
     */
    public static List taskList = new ArrayList<String>();
    /**
     * Parallel to taskList: each onCreate adds "", and each fresh launch adds an entry of the form
     * "code|time_stamp".
     */
    public static List timeStampList = new ArrayList<String>();
    public static String senderId = "YOUR_SENDER_ID";
    ImageView backButton;
    String name;
    ImageView refreshButton;
    View actionBarView;
    /**
     * The value stored under this key selects the fragment onCreate builds on a fresh launch, so
     * the launching intent must carry it.
     */
    public static String DATA_EXTRA_KEY = "com.fennero.dev.fwd.data_secondary";
    public static String SAVED_FRAGMENT_KEY = "com.fennero.dev.fwd.saved_secondary_fragment";
    /**
     * Passed to HomeFragment.setupBottomNavigation at the end of onCreate.
     */
    String checkedTab = "";
    /**
     * Fixed coordinates, used only as the LatLng passed to OfferItem.loadOffers by the OFFERS
     * screen's refresh button.
     */
    Double latitude = -7.967391;
    Double longitude = 112.687733;

    /**
     * Snapshots of taskList and timeStampList, rebuilt as HashSets just before each preferences
     * write.
     */
    Set tasksSet;
    Set timeStampSet;

    /**
     * GONE removes the button from layout instead of only hiding it. This needs refreshButton to
     * have been assigned by one of onCreate's action-bar branches.
     */
    public void setRefreshButtonHidden(boolean hidden) {
        if (hidden) {
            refreshButton.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreate with Session.profile's push token once the fragment is set up.
     */
    public void onTokenReady(String token) {
    }

    /**
     * Looks the title view up inside actionBarView, so it only works after onCreate has inflated
     * an action bar.
     */
    public void setActionBarTitle(String title) {
        TextView textView = ((TextView) actionBarView.findViewById(R.id.textView_action_bar));
        textView.setText(title);
    }

    /**
     * Dispatches on the exact runtime class, because getClass() == does not match subclasses.
     * Vouchers, messages and point history start an asynchronous load behind a progress dialog,
     * and every callback path dismisses that dialog. Only the success callback rebuilds the view.
     * My cards, contact, store locator and card list rebuild at once. OfferFragment and any other
     * class return without doing anything.
     */
    void refreshFragment(Fragment fragment, String merchantId) {
        // Created on every call but shown only in the three asynchronous branches.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        final Activity activity = this;
        if (fragment.getClass() == OfferFragment.class) {
            return;

        } else if (fragment.getClass() == VoucherFragment.class) {
            progressDialog.setMessage(getString(R.string.mengambil_data));
            progressDialog.show();

            // onError shows a generic refresh-error toast, onMessage shows the server's text, and
            // only onSynced reattaches the fragment so that it redraws.
            Coupon.SyncListener syncListener = new Coupon.SyncListener() {
                @Override
                public void onError(String message){
                    progressDialog.dismiss();
                    Toast.makeText(activity, getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onMessage(String message){
                    progressDialog.dismiss();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                @Override
                public void onSynced(){
                    progressDialog.dismiss();
                    reattachFragment();
                }
            };

            // The activity is passed as the context; the listener's callbacks then dismiss the
            // dialog.
            Coupon.syncCoupons(syncListener, this);

        } else if (fragment.getClass() == MyCardsFragment.class) {

            // No fetch is needed here, so the fragment is simply rebuilt from the data it already
            // reads.
            reattachFragment();

        } else if (fragment.getClass() == MessageListFragment.class) {

            progressDialog.setMessage(getString(R.string.mengambil_data));
            progressDialog.show();

            // Same three-way contract as the coupon sync: the dialog is dismissed on every
            // outcome, and only onCached reattaches.
            InboxMessage.CacheCallback cacheCallback = new InboxMessage.CacheCallback() {
                @Override
                public void onError(String message){
                    progressDialog.dismiss();
                    Toast.makeText(activity, getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onMessage(String message){
                    progressDialog.dismiss();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                @Override
                public void onCached(){
                    progressDialog.dismiss();
                    reattachFragment();
                }
            };

            InboxMessage.fetchMessages(cacheCallback, this);

        } else if (fragment.getClass() == ContactFragment.class || fragment.getClass() == StoreLocatorFragment2.class) {

            reattachFragment();

        } else if (fragment.getClass() == PointHistoryFragment.class) {

            progressDialog.setMessage(getString(R.string.mengambil_data));
            progressDialog.show();

            // onTransactionsSaved is the success path; onError and onMessage only dismiss the
            // dialog and toast.
            LoyaltyCard.TransactionsSavedCallback listener = new LoyaltyCard.TransactionsSavedCallback() {
                @Override
                public void onError(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(activity, getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMessage(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onTransactionsSaved() {
                    progressDialog.dismiss();
                    reattachFragment();
                }
            };

            // Transactions are fetched through Session.profile, and the point history is
            // rebuilt only after onTransactionsSaved.
            Session.profile.fetchTransactionsAndCache(listener, this);

        } else if (fragment.getClass() == CardListFragment.class) {

            reattachFragment();

        } else {
            return;
        }
    }

    // detach and re-attach the current fragment so that its view is rebuilt
    public void reattachFragment() {

        // Detach and attach are committed as two separate transactions, so the detach destroys the
        // fragment's view and the attach creates a new one. commitAllowingStateLoss lets this run
        // from asynchronous callbacks that may arrive after the activity's state was saved, where
        // a plain commit would throw.
        FragmentTransaction detachTransaction = getSupportFragmentManager().beginTransaction();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);

        detachTransaction.detach(fragment);

        // On API 26+ reordering is turned off, so the framework runs the detach and attach as
        // written instead of optimising the pair away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            detachTransaction.setReorderingAllowed(false);
        }
        detachTransaction.commitAllowingStateLoss();


        FragmentTransaction attachTransaction = getSupportFragmentManager().beginTransaction();

        attachTransaction.attach(fragment);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            attachTransaction.setReorderingAllowed(false);
        }
        attachTransaction.commitAllowingStateLoss();
    }

    /**
     * Replaces whatever the container holds. Entries are pushed unnamed, and the back-button
     * handlers in onClick pop them one at a time. A plain commit throws IllegalStateException if
     * called after the activity saved its state.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.konten_fragment, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Sets the result and finishes; the caller sees resultCode and data in its activity-result
     * handling.
     */
    public void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onClick(View view) {

        // Cases that fully handle the tap return; a break falls through to finish() after the
        // switch, and unknown ids return untouched.
        switch(view.getId()) {
            case R.id.imageView_refresh:
                Fragment frg = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
                // Refreshes whichever fragment the container currently holds, which can differ
                // from currentFragment after replaceFragment.
                refreshFragment(frg, Session.profile.getMerchantId());
                return;

            case R.id.imageView_button_back:
            {
                Fragment frg1 = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
                // On the voucher detail screen, back asks for confirmation through the fragment's
                // dialog instead of navigating.
                if (frg1 instanceof VoucherDetailFragment2) {
                    VoucherDetailFragment2 vf = (VoucherDetailFragment2) frg1;
                    vf.showConfirmDialog();
                    return;
                }
                else {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        // Popping the top entry's id inclusively removes just that one entry.
                        getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        return;
                    } else {
                        // With nothing left to pop, break lets the activity finish.
                        break;
                    }
                }
            }

            case R.id.imageView_button_back_home:
                // The home-style back button used by the MYCARDS action bar: it pops one entry if
                // any exist. Otherwise it returns result code 6 with the app_id string as the
                // merchant id extra, then also reaches the finish() call below.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                } else {
                    Intent data = new Intent();
                    data.putExtra(HomeFragment.EXTRA_MERCHANT_ID, getApplicationContext().getResources().getString(R.string.app_id));
                    finishWithResult(6, data);
                }
                break;

            default:
                return;
        }
        // Reached only through a break in the back-button cases.
        SecondaryActivity.this.finish();

    }


    /**
     * Registered in onCreate before the activity starts, since registerForActivityResult must be
     * called before the STARTED state. The callback reads the result code and data.
     */
    public ActivityResultLauncher activityResultLauncher;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register a callback to activity
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleResult(result);
                    }

                    public void handleResult(final ActivityResult result)
                    {
                        result.getResultCode();
                        result.getData();
                    }
                });
        // Published before any fragment is built, so code running during fragment setup can
        // already reach this activity through instance.
        instance = SecondaryActivity.this;


        // Must precede every findViewById below, because the toolbar and container come from this
        // layout.
        setContentView(R.layout.activity_secondary_new);

        // menambah custom action bar
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mActionBarToolbar);
        // Runs on every onCreate, restores included, so taskList and timeStampList grow by one
        // entry each time.
        taskList.add("akan");
        timeStampList.add("");

        // Chooses the toolbar content from the fragment already in the container, which on a
        // restored start is the one the manager put back. When the container is still empty,
        // getClass throws and the catch leaves the toolbar alone, so fresh launches take their
        // action bar from the branches below.
        try {
            Fragment frg = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
            if (frg.getClass() == OfferFragment.class) {
                // The promo layout gets no listeners, so refreshButton and backButton stay
                // unassigned on this path.
                actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_promo, null);
                mActionBarToolbar.addView(actionBarView);
                getSupportActionBar().setDisplayShowTitleEnabled(false);

            } else {
                actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                refreshButton.setOnClickListener(this);
                backButton.setOnClickListener(this);
            }
        }
        catch (Exception e) {
        }

        // A null bundle means a fresh launch built from the intent extras. Otherwise the saved
        // fragment, already restored, is picked up further down.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            if (i != null) {
                // A missing extra is added as null; in the next line it becomes text, e.g. code
                // "A1" with time_stamp "900" gives "A1|900", and both missing gives "null|null".
                taskList.add(i.getStringExtra("code"));
                timeStampList.add(i.getStringExtra("code") + "|" + i.getStringExtra("time_stamp"));
                currentCode = i.getStringExtra("code");
                name = i.getStringExtra("name");
                // This value must be non-null and equal one of the branch keys below. Otherwise
                // extra.equals throws, or currentFragment stays null and the add transaction
                // fails.
                String extra = i.getStringExtra(DATA_EXTRA_KEY);
                String title = i.getStringExtra("fwd3");
                Set extraKeys = i.getExtras().keySet();
                // The HashSet drops duplicates, so repeated codes and the repeated "akan" entries
                // are stored once. commit() writes synchronously before onCreate continues.
                tasksSet = new HashSet(taskList);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putStringSet("tasks_set", tasksSet)
                        .commit();
                extraKeys = i.getExtras().keySet();
                // The same applies to the time stamps, so each is stored with its code as "code|time".
                timeStampSet = new HashSet(timeStampList);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putStringSet("time_stamp", timeStampSet)
                        .commit();
                // PART 1: instantiate fragment according to argument
                if (extra.equals("eservices")) {
                    // The fragment receives the "data" and "title" extras as given, including null
                    // if they are absent.
                    String dataString = i.getStringExtra("data");
                    String titleString = i.getStringExtra("title");
                    currentFragment = EServicesFragment.newInstance(dataString, titleString);
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView) actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView) actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.TRANSACTION_HISTORY.toString())) {
                    currentFragment = PointHistoryFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.OFFERS.toString())) {
                    currentFragment = OfferListFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    TextView titleText = (TextView)actionBarView.findViewById(R.id.textView_action_bar);
                    // Sets the title on actionBarView directly, while several other branches
                    // search the whole window with findViewById.
                    titleText.setText("Promo");
                    backButton.setOnClickListener(this);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    // This screen's refresh button gets its own listener instead of this, so
                    // refreshFragment is bypassed. The tap calls OfferItem.loadOffers with the
                    // session's merchant id and the fixed latitude and longitude fields.
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OfferItem.loadOffers(new OfferItem.OffersCallback() {
                                @Override
                                public void onError(String message) {

                                }

                                @Override
                                public void onOffers(ArrayList offers, ArrayList banners) {

                                }

                                @Override
                                public void onMessage(String message) {

                                }
                            }, Session.profile.getMerchantId(), getApplicationContext(), new LatLng(latitude, longitude ));
                        }
                    });
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                else if (extra.equals("ULASAN_V")) {
                    // Forwards the "dataku" extra unchanged to the fragment.
                    currentFragment = VoucherSuccessFragment.newInstance(i.getStringExtra("dataku"));
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    // Searches the activity's whole view hierarchy, not just actionBarView, for
                    // the title view.
                    TextView titleText = (TextView)findViewById(R.id.textView_action_bar);
                    titleText.setText("Ulasan");
                    refreshButton.setOnClickListener(this);
                    backButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.VOUCHERS.toString())) {
                    // Before the fragment is added, the container's layout params are replaced
                    // with FrameLayout params that have 150-pixel top and bottom margins. These
                    // are raw pixels, not dp, and they take effect only if the container's parent
                    // is a FrameLayout.
                    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.konten_fragment);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                    params.setMargins(0, 150, 0,150);
                    contentLayout.setLayoutParams(params);

                    currentFragment = VoucherFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.MESSAGES.toString())) {
                    currentFragment = MessageListFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    TextView titleText = (TextView)findViewById(R.id.textView_action_bar);
                    titleText.setText("Notifikasi");
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.LOCATOR.toString())){
                    currentFragment = StoreLocatorFragment2.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The whole toolbar is hidden, yet its buttons are still wired and its title
                    // is set to the "name" extra.
                    mActionBarToolbar.setVisibility(View.GONE);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    refreshButton.setOnClickListener(this);
                    backButton.setOnClickListener(this);
                    ((TextView)findViewById(R.id.textView_action_bar)).setText(name);
                }
                else if (extra.equals(MenuItem2.MenuType.MYCARDS.toString())){
                    currentFragment = MyCardsFragment.newInstance();
                    // Uses a separate layout whose back button is imageView_button_back_home, so
                    // onClick's home case handles it; the view is added without explicit layout
                    // params.
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary_listcard, null);
                    mActionBarToolbar.addView(actionBarView);
                    // checkedTab is passed to setupBottomNavigation at the end of onCreate. Every
                    // other screen leaves it as "".
                    checkedTab = "2";
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back_home);
                    refreshButton.setOnClickListener(this);
                    backButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.CONTACT.toString())) {
                    currentFragment = ContactFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);

                }else if (extra.equals(MenuItem2.MenuType.EXCELSO.toString())) {
                    currentFragment = PaymentFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);

                }
                else if (extra.equals("OPTION")) {
                    // Both this key and EXCELSOChange open the same PIN-change fragment.
                    currentFragment = PinChangeFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.EXCELSOChange.toString())) {
                    currentFragment = PinChangeFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.EXCELSOCreate.toString())) {
                    currentFragment = CreatePinFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);
                }
                else if (extra.equals(MenuItem2.MenuType.DIABETES.toString())) {
                    currentFragment = DiabetesMenuFragment.newInstance();
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    TextView titleText = (TextView)findViewById(R.id.textView_action_bar);
                    titleText.setText("Teman Diabetes");
                    backButton.setOnClickListener(this);
                    refreshButton.setOnClickListener(this);

                }
                else if (extra.equals("ACTIVATE")){
                    // Opens the session's activation URL with the merchant id and "0" as the third
                    // argument. The refresh button is INVISIBLE, keeping its space, and gets no
                    // listener.
                    currentFragment = WebViewFragment.newInstance(Session.profile.getActivationUrl(), Session.profile.getMerchantId(), "0");
                    actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
                    mActionBarToolbar.addView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    refreshButton = (ImageView)actionBarView.findViewById(R.id.imageView_refresh);
                    refreshButton.setVisibility(View.INVISIBLE);
                    backButton = (ImageView)actionBarView.findViewById(R.id.imageView_button_back);
                    TextView titleText = (TextView)findViewById(R.id.textView_action_bar);
                    titleText.setText("Customer Activation");
                    backButton.setOnClickListener(this);

                }

                // PART 2: attach fragment with activity
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.konten_fragment, currentFragment)
                        .commit();

                try {
                    // The push token is handed over inside a try block that discards any
                    // exception.
                    onTokenReady(Session.profile.getPushToken());
                } catch (Exception e) {}
            }

        }
        else {
            // A restored start does not re-read the intent, so taskList gains only the "akan"
            // entry from earlier and nothing is written to preferences.
            currentCode = "";

            // The fragment manager has already put the last fragment back in the container.
            currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.konten_fragment);

            // Unlike the fresh-launch path, this call has no surrounding try block.
            onTokenReady(Session.profile.getPushToken());
        }
        // This runs for both fresh and restored starts. checkedTab is "" unless the MYCARDS branch
        // set it to "2".
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", checkedTab);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag works as a one-shot pass. If it is true, the first onStop clears it and the
        // activity stays; the next onStop, unless the flag is set again, finishes the activity and
        // clears instance.
        if (!MainActivity.permissionsGranted) {
            finish();
            instance = null;
        }
        else {
            MainActivity.permissionsGranted = false;
        }
    }

}

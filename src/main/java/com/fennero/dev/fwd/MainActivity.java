/*
 * Runs the app's main screen, which swaps one fragment at a time into the konten_fragment
 * container through showFragment: auth, sign-in, home and web pages. onCreate builds the layout,
 * starts the in-app review request, registers the result launcher and reads push extras. It then
 * either requests a permission set with code 48 and stops, or calls showHomeFragment at once;
 * onRequestPermissionsResult resumes that path when nothing is denied. Child-activity results are
 * mostly stored as pending intents or flags, and onPostResume acts on them in a fixed order.
 * Public static fields such as activeInstance, promoFlag and the review state outlive any one
 * instance and can be read from other classes.
 */
package com.fennero.dev.fwd;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.coupon.AnalyticsLogger;
import app.coupon.FormPostRequest;
import app.coupon.LoginPrefs;
import app.coupon.LoyaltyCard;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import app.fragments.AuthFragment;
import app.fragments.Selectable;
import app.fragments.SignInFragment;
import app.fragments.SignUpFragment;
import app.fragments.WebViewFragment;

import com.pritanor.android.Smartech;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.ReviewManager;

import id.co.fwd.max.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.security.ProviderInstaller;

import com.google.android.gms.tasks.Task;

public class MainActivity extends AppCompatActivity {

    public static ReviewManager reviewManager;
    public static ReviewInfo reviewInfo;
    Context activityContext;
    /**
     * Bundle keys under which showHomeFragment looks up the serialized Session and the saved
     * content fragment in restoredState.
     */
    public static String savedFragmentKey = "com.fennero.dev.fwd.saved_fragment";
    public static String savedUserKey = "com.fennero.dev.fwd.saved_user";
    public static boolean permissionsGranted = false;
    /**
     * Starts empty. updatePromoFlag sets "1" or "0" from Session.profile and otherwise leaves it
     * alone, so a value from an earlier profile can persist.
     */
    public static String promoFlag = "";
    /**
     * Static, so it survives this instance. onPostResume clears it before calling
     * requestServerLogout, so one raise sends one logout.
     */
    public static boolean serverLogoutPending = false;
    /**
     * onPostResume resets this flag before calling showLogoutPage, so each raise shows the page
     * once.
     */
    public static boolean logoutPending = false;
    public static String currentPage = "0";
    /**
     * Points to the most recently created MainActivity; onCreate assigns it.
     */
    public static FragmentActivity activeInstance;
    public DrawerLayout drawerLayout;
    /**
     * Filled from the launching intent in onCreate and from onNewIntent, and only when the
     * push-type extra is present; otherwise the earlier values stay.
     */
    public String pushType, pushTitle, pushContent, pushMerchantId, pushNotifId;
    ImageView refreshImage;
    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity is started. Its callback maps result codes 2 to 6 to pending work.
     */
    public ActivityResultLauncher activityResultLauncher;
    LoginPrefs preferences;
    /**
     * Result data held until onPostResume, which opens the matching page and sets the field back
     * to null so the page is shown once.
     */
    Intent pendingClaimIntent = null, pendingNotifIntent=null;
    /**
     * When non-null, showHomeFragment restores the session and fragment from it and clears it only
     * after both reads succeed.
     */
    Bundle restoredState = null;
    /**
     * Raised by result code 4; onPostResume clears it and then runs handleInvalidToken.
     */
    boolean pendingLogout = false;

    /**
     * reviewInfo changes only when a load succeeds. It stays null until the first success.
     */
    private static void storeReviewInfo(Task task)
    {
        if (task.isSuccessful()) {
            reviewInfo = (ReviewInfo) task.getResult();
        }
    }

    /**
     * Completion listener for the launched review flow; the task's outcome is not read.
     */
    private static void onReviewFlowDone(Task task)
    {
    }

    public void setDrawerEnabled(boolean enabled) {
    }

    public void showLoading(boolean show, boolean cancelable, String message) {
    }

    /**
     * Picks the fragment to show: the saved one from restoredState when both reads succeed,
     * otherwise a fresh AuthFragment. An empty container gets it added with
     * commitAllowingStateLoss. An occupied one gets it through showFragment without a back-stack
     * entry, and any exception from that replace is swallowed.
     */
    public void showHomeFragment() {
        HomeFragment.showOfferOnResume = true;
        Fragment fragment = null;
        boolean restored = false;

        if (restoredState != null) {
            try {
                // If either read throws, the catch skips the next two lines. restoredState is then
                // kept for a later try and restored stays false, yet Session.instance may already
                // hold the restored value if only the fragment read failed.
                Session.instance = (Session) restoredState.getSerializable(savedUserKey);
                fragment = getSupportFragmentManager().getFragment(restoredState, savedFragmentKey);
                restoredState = null;
                restored = true;
            } catch (Exception e) { /* Ignore */ }
        }

        if (!restored) {
            fragment = AuthFragment.newInstance();
        }

        // showFragment uses commit(), which throws IllegalStateException once state has been
        // saved; the catch around that call absorbs it, while the add path here allows state loss.
        if (getSupportFragmentManager().findFragmentById(R.id.konten_fragment) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.konten_fragment, fragment).commitAllowingStateLoss();
        } else {
            try{
            showFragment(fragment, false);
            }catch (Exception p){
            }
        }
    }

    /**
     * reviewManager is static, so each new MainActivity replaces it.
     */
    public void initReviewManager()
    {
        this.reviewManager = ReviewManagerFactory.create(this);

        // requestReviewFlow is asynchronous, so reviewInfo is filled later by storeReviewInfo, and
        // only when that request succeeds.
        this.reviewManager.requestReviewFlow().addOnCompleteListener(task -> storeReviewInfo(task));
    }

    /**
     * Call this only after initReviewManager. reviewInfo may still be null if the first load has
     * not succeeded.
     */
    public void showInAppReview() {
        reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task -> onReviewFlowDone(task));
    }

    /**
     * Worked cases: offer type PROMO gives "1". Another offer type with member code "-" leaves the
     * flag as it was, for example the initial "". Any other member code gives "0", and a null
     * profile changes nothing.
     */
    public void updatePromoFlag() {
        if (Session.profile != null) {
            if (Session.profile.getOfferType() == LoyaltyCard.OfferType.PROMO) {
                promoFlag = "1";
            } else if (!Session.profile.getMemberCode().equals("-")) {
                promoFlag = "0";
            }
        }
    }

    /**
     * Before showing sign-in with logout "1", this clears the Facebook session (only when
     * AccessToken.getCurrentAccessToken() is non-null), the analytics user, the Smartech identity, the stored
     * status and the session prefs.
     */
    public void handleInvalidToken() {
        if(com.facebook.AccessToken.getCurrentAccessToken()!=null) {
            LoginManager.getInstance().logOut();
        }
        AnalyticsLogger.clearUser(activityContext);
        // Each Smartech call looks up the instance with a new weak reference to this activity. The
        // identity is first logged out with clearing and then cleared again.
        Smartech.getInstance(new WeakReference<>(activityContext)).logoutAndClearUserIdentity(true);
        Smartech.getInstance(new WeakReference<>(activityContext)).clearUserIdentity();
        Toast.makeText(this, getString(R.string.invalid_token), Toast.LENGTH_LONG).show();
        Fragment fragment = SignInFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("logout", "1");
        // These are the same status values written by the logout-extra path in onPostResume and by
        // showLogoutFragment, so all these paths leave the stored prefs alike.
        preferences.setStatus("logout");
        preferences.setStatusPin("3");
        fragment.setArguments(bundle);
        PrefsHelper.resetSession(this);
        // The sign-in fragment replaces the content without a back-stack entry, so back from it
        // finishes the activity unless older entries remain.
        showFragment(fragment, false);
    }

    /**
     * Rebuilds the current content fragment in place. Detaching and then attaching in two separate
     * transactions makes the same fragment instance tear down and recreate its view. It expects
     * konten_fragment to hold a fragment, and both commits allow state loss so it can run after
     * state is saved.
     */
    public void swapKontenFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
        ft.detach(fragment);
        // Reordering is turned off explicitly on API 26 and above so each transaction runs exactly
        // as written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        ft.commitAllowingStateLoss();

        ft = getSupportFragmentManager().beginTransaction();
        ft.attach(fragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        ft.commitAllowingStateLoss();
    }

    public void onMenuSelected(String menu) {
    }

    public void updateActivateVisibility(String canUpgrade) {
    }

    /**
     * Replaces whatever the container holds. When addToBackStack is true the entry gets no name,
     * which is why onBackPressed pops entries by id. commit() here does not allow state loss.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.konten_fragment, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Posts member id, token, app id and a fixed version "3.80" to the check_pin.php path under
     * app_link. Both Session.profile and Session.instance are dereferenced, so a session must
     * exist first.
     */
    public void checkPin() {
        String url = getString(R.string.app_link) + "fwd/excelso/check_pin.php";
        Map<String, String> postData = new HashMap<>();
        postData.put("MemberID", Session.profile.getMemberId());
        postData.put("token", Session.instance.getToken());
        postData.put("appid", getString(R.string.app_id));
        postData.put("app_ver", "3.80");

        new FormPostRequest(url, postData, this.getApplicationContext()) {
            @Override
            public void onError(String error) {
                // Errors only show a toast; the stored pin status is left as it was.
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String rawJson) {
                try {
                    JSONObject json = new JSONObject(rawJson);
                    // Code "1" stores pin status "1"; any other code, such as "0" or "2", stores
                    // "0". Bad JSON or a missing code field jumps to the catch, leaving the pin
                    // status unchanged and showOfferOnResume unset.
                    if (json.getString("code").equals("1")){
                        preferences.setStatusPin("1");
                    }else{
                        preferences.setStatusPin("0");
                    }
                    HomeFragment.showOfferOnResume = true;
                }catch (JSONException jsonex){
                }
                return null;
            }
        };
    }

    /**
     * Acts only when the fragment's class is exactly HomeFragment, so subclasses and other
     * fragments get nothing. For a home fragment it starts checkPin alongside the card fetch for
     * the given merchant and blocks the screen with a non-cancelable dialog. Each of the three
     * callbacks dismisses the dialog, and only a successful fetch rebuilds the content through
     * swapKontenFragment.
     */
    void refreshClaimData(Fragment fragment, String merchant) {
        ProgressDialog dialog = new ProgressDialog(this);
        // Captured because inside the anonymous callback, this would refer to the callback, not to
        // the activity.
        MainActivity activity = this;

        if (fragment.getClass() == HomeFragment.class) {
            checkPin();
            dialog.setMessage(getString(R.string.mengambil_data));

            dialog.setCancelable(false);
            dialog.show();

            LoyaltyCard.fetchCardAndCache(new LoyaltyCard.CardFetchCallback() {
                @Override
                public void onCardFetched() {
                    dialog.dismiss();
                    activity.swapKontenFragment();
                }

                @Override
                public void onError(String desc) {
                    dialog.dismiss();
                    Toast.makeText(activity, getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMessage(String desc) {
                    dialog.dismiss();
                    Toast.makeText(activity, desc, Toast.LENGTH_LONG).show();
                }
            }, merchant, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null rather than savedInstanceState keeps the fragment manager from restoring
        // earlier fragments after recreation, so the content is rebuilt by this class instead of
        // restored.
        super.onCreate(null);

        setContentView(R.layout.activity_main_new);

        // The review request starts before the permission checks, so it runs even when onCreate
        // returns early.
        initReviewManager();

        Smartech.getInstance(new WeakReference<>(this)).trackAppInstallUpdateBySmartech();

        // Codes 2 to 5 only store data or raise flags for onPostResume, while code 6 shows the
        // home fragment for merchant "10042" right away. Any other code, including the standard OK
        // (-1) and canceled (0), is ignored.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Integer resultCode = result.getResultCode();
                        Intent data = result.getData();
                        if (resultCode == 2) {
                            pendingClaimIntent = data;
                        } else if (resultCode == 3) {
                            pendingNotifIntent = data;
                        } else if (resultCode == 4) {
                            pendingLogout = true;
                        } else if (resultCode == 5) {
                            serverLogoutPending = true;
                        } else if (resultCode == 6){
                            Fragment fragment = HomeFragment.newInstance("10042");
                            showFragment(fragment, false);
                        }
                    }
                });
        try {
            // Updates the security provider through Google Play services; a failure such as
            // missing Play services is ignored and startup continues.
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
        }

        preferences = new LoginPrefs(getApplicationContext());
        // Any running SecondaryActivity held in its static instance is finished before this
        // activity becomes activeInstance.
        if (SecondaryActivity.instance!=null)
            SecondaryActivity.instance.finish();
        activeInstance = this;
        // activityContext refers to this activity, not to the application context.
        activityContext = this;

        // All five push extras are read only when the type extra exists; the other four can still
        // be null.
        if (getIntent().getStringExtra("com.fennero.dev.fwd.tipe_push")!=null){
            pushType = getIntent().getStringExtra("com.fennero.dev.fwd.tipe_push");
            pushTitle = getIntent().getStringExtra("com.fennero.dev.fwd.title_push");
            pushMerchantId = getIntent().getStringExtra("com.fennero.dev.fwd.mID_push");
            pushContent = getIntent().getStringExtra("com.fennero.dev.fwd.mContent_push");
            pushNotifId = getIntent().getStringExtra("com.fennero.dev.fwd.NotifID_push");
        }

        drawerLayout = findViewById(R.id.kontainer_utama);
        showLoading(true, true, "");
        refreshImage=findViewById(R.id.imageView_refresh);

        // API 33 and above checks the notification permission and the three media-read permissions
        // in place of external-storage writing. If any one in the set is missing, the whole set is
        // requested with code 48 and onCreate returns. The container then stays empty until
        // onRequestPermissionsResult calls showHomeFragment.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) !=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) !=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) !=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) !=PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.INTERNET,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.POST_NOTIFICATIONS,
                                Manifest.permission.READ_MEDIA_AUDIO,
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO

                        },
                        48);
                return;
            }
        }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) !=PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.INTERNET,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION

                    },
                    48);
            return;

        }

        // Reached only when every permission in the set is already granted.
        showHomeFragment();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishes SecondaryActivity as well, so it does not outlive this activity.
        if (SecondaryActivity.instance!=null)
            SecondaryActivity.instance.finish();
    }

    /**
     * The push fields are updated, but setIntent is not called, so getIntent in onPostResume still
     * returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent.getStringExtra("com.fennero.dev.fwd.tipe_push")!=null){
            pushType = intent.getStringExtra("com.fennero.dev.fwd.tipe_push");
            pushTitle = intent.getStringExtra("com.fennero.dev.fwd.title_push");
            pushMerchantId = intent.getStringExtra("com.fennero.dev.fwd.mID_push");
            pushContent = intent.getStringExtra("com.fennero.dev.fwd.mContent_push");
            pushNotifId = intent.getStringExtra("com.fennero.dev.fwd.NotifID_push");
        }
    }

    /**
     * Opens the auth screen with logout "" and gone "1", unlike handleInvalidToken, which opens
     * sign-in with logout "1". The Facebook session is closed first only when a token exists.
     */
    private void showLogoutFragment() {
        if(com.facebook.AccessToken.getCurrentAccessToken()!=null) {
            LoginManager.getInstance().logOut();
        }
        Fragment fragment = AuthFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("logout","");
        bundle.putString("gone", "1");
        preferences.setStatusPin("3");
        preferences.setStatus("logout");
        fragment.setArguments(bundle);
        showFragment(fragment,false);
    }

    /**
     * Same steps as showLogoutFragment; this public copy is the one run when logoutPending is
     * raised.
     */
    public void showLogoutPage() {
        if(com.facebook.AccessToken.getCurrentAccessToken()!=null) {
           LoginManager.getInstance().logOut();
        }
        Fragment fragment = AuthFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("logout","");
        bundle.putString("gone", "1");
        preferences.setStatusPin("3");
        preferences.setStatus("logout");
        fragment.setArguments(bundle);
        showFragment(fragment,false);
    }

    /**
     * Posts the token and app id to logout.php. Any reply first clears the analytics user and the
     * Smartech identity, even if it then fails to parse. Code "0" opens the logout screen, and
     * code "1" with exactly the invalid-token text runs handleInvalidToken. Anything else, such as
     * code "1" with another text, shows desc as a toast. onError does nothing, so a failed request
     * leaves local state as it was.
     */
    private void requestServerLogout() {
        String url = getString(R.string.app_link) + "logout.php";
        Map<String, String> postData = new HashMap<>();
        postData.put("token", Session.instance.getToken());
        postData.put("appid", getString(R.string.app_id));

        new FormPostRequest(url, postData, this) {
            @Override
            public void onError(String error) {
            }

            @Override
            public String onResponse(String rawJson) {
                try {
                    AnalyticsLogger.clearUser(activityContext);
                    Smartech.getInstance(new WeakReference<>(activityContext)).logoutAndClearUserIdentity(true);
                    JSONObject json = new JSONObject(rawJson);
                    if (json.getString("code").equals("0")) {
                        showLogoutFragment();
                    } else if (json.getString("code").equals("1") && json.getString("desc").equals("Invalid token, please logout and login again")) {
                        handleInvalidToken();
                    } else {
                        Toast.makeText(MainActivity.this, json.getString("desc"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
                return null;
            }
        };
    }

    @Override
    protected void onPostResume() {
        // Without a logout extra, getStringExtra returns null and the equals call throws into the
        // empty catch, so nothing happens. Only the exact value "true" opens the auth screen with
        // logout "1".
        String logout = "";
        try {
            logout = getIntent().getStringExtra("logout");
            if (logout.equals("true")){
                Fragment fragment = AuthFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("logout", "1");
                preferences.setStatus("logout");
                preferences.setStatusPin("3");
                fragment.setArguments(args);
                showFragment(fragment, false);
            }
        } catch (Exception e) {}

        // Each pending item replaces the content in turn, so when several are set the last one
        // wins. For example, a claim followed by pendingLogout ends on the sign-in screen from
        // handleInvalidToken. Every flag or intent is cleared so it runs once.
        if (pendingClaimIntent != null) {
            String merchant = pendingClaimIntent.getStringExtra(HomeFragment.EXTRA_MERCHANT_ID);
            Fragment fragment = HomeFragment.newInstance(merchant);
            showFragment(fragment, false);

            pendingClaimIntent = null;
        }

        if(pendingNotifIntent!= null){
            // This is the WebViewFragment in this package, named in full because the imported
            // app.fragments.WebViewFragment used in onBackPressed is a different class.
            String url = pendingNotifIntent.getStringExtra(com.fennero.dev.fwd.WebViewFragment.DATA_URL_KEY);
            String merchantId = pendingNotifIntent.getStringExtra(com.fennero.dev.fwd.WebViewFragment.DATA_MERCHANT_ID_KEY);
            Fragment fragment = com.fennero.dev.fwd.WebViewFragment.newInstance(url,merchantId,"1");
            showFragment(fragment, false);

            pendingNotifIntent = null;
        }

        if (pendingLogout) {
            pendingLogout = false;
            handleInvalidToken();
        }

        // serverLogoutPending is raised by result code 5. It signs out of Facebook and then asks the
        // server to log out.
        if (serverLogoutPending) {
            if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }

            serverLogoutPending = false;

            requestServerLogout();
        }

        if (logoutPending) {
            logoutPending = false;

            showLogoutPage();
        }

        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied entry clears the flag and shows its own dialog whose OK finishes the
        // activity, so two denials stack two dialogs. A cancelled request gives empty arrays, so
        // the flag stays true and showHomeFragment runs.
        if (requestCode == 48) {
            // If request is cancelled, the result arrays are empty.
            boolean permissionGranted = true;

            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;

                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.warning_permission))
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }

            if (permissionGranted) {
                showHomeFragment();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        Fragment top_fragment = getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
        Fragment web_fragment = getSupportFragmentManager().findFragmentById(R.id.kontenwebview_fragment);

        // On the sign-in or sign-up screen, back pops the last back-stack entry by its id, or
        // finishes the activity when the stack is empty.
        if(top_fragment instanceof SignInFragment ||
           top_fragment instanceof SignUpFragment)
        {
            if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Pop the authentication fragments' backstack
                int lastEntryIndex = getSupportFragmentManager().getBackStackEntryCount() - 1;

                // Retrieve the id of the entry to pop (entries are added without a name)
                int tag = getSupportFragmentManager().getBackStackEntryAt(lastEntryIndex).getId();

                // Pop the back stack
                getSupportFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            else {
                finish();
            }
        }
        else if(web_fragment instanceof WebViewFragment && web_fragment.getView().isShown())
        {
            if (web_fragment instanceof  Selectable && ((Selectable)web_fragment).isSelected()) {

            } else {
                super.onBackPressed();
            }
        }
        else
        {
            // Go to the home screen
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            // On every other screen, the home launcher is started, this activity finishes and
            // System.exit ends the process. Static fields such as promoFlag and the pending flags
            // therefore start fresh on the next launch.
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
            finish();
            System.exit(0);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Called only for configuration changes the manifest declares as handled; for other
        // changes Android recreates the activity instead.
        Window window = getWindow();
        View decor = window.getDecorView();
        String statusBarColor;

        super.onConfigurationChanged(newConfig);
        // setSystemUiVisibility replaces the whole flag set, so portrait's light-status flag
        // removes the fullscreen flags.
        if ( Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ) {
            // Landscape hides the status and navigation bars with sticky immersive mode and uses a
            // translucent black status bar (#AARRGGBB with alpha 0x55). Portrait uses dark status
            // icons on an opaque light gray.
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
            statusBarColor = "#55000000";
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            statusBarColor = "#fffafafa";
        }

        window.setStatusBarColor(Color.parseColor(statusBarColor));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}

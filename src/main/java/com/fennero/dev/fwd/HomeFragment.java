/*
 * Builds the home screen for one merchant id and keeps the shared Session.profile card in step
 * with it. onCreateView picks one of three layouts by merchant id, shows a progress dialog and
 * starts a card load: a server fetch when the CARD section is stale, otherwise a read of the
 * stored card. A chain of static callback classes sets Session.profile and Session.merchantInfo
 * and, on success, calls loadHomeData, which fills the header, card, promo rows, menu grid and
 * promo web view. onResume consumes static one-shot flags, push data held on MainActivity and a
 * stored open-params value, and static helpers reuse the bottom bar elsewhere.
 */
package com.fennero.dev.fwd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationBarMenuView;
import com.fennero.dev.versi3.DetailPromVouchActivity;
import com.fennero.dev.versi3.MoreActivity;
import com.fennero.dev.versi3.NewProfileActivity;
import com.fennero.dev.versi3.VoucherActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.coupon.AnalyticsLogger;
import app.coupon.Session;
import app.coupon.VoucherSummary;
import app.coupon.LocationTracker;
import app.coupon.LoginPrefs;
import app.coupon.LoyaltyCard;
import app.coupon.OfferItem;
import app.coupon.OfferSummary;
import app.coupon.PrefsHelper;
import app.coupon.SevenValueRecord;
import app.coupon.SimplePostRequest;

import app.fragments.AuthFragment;
import app.fragments.BaseScreen;
import app.fragments.MenuItemView;
import app.fragments.WebViewFragment;

import id.co.fwd.max.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many callbacks cast getActivity() to MainActivity, so the hosting activity must be MainActivity;
 * under any other host those casts throw ClassCastException. Card and offer results arrive later
 * and still call getContext() and getActivity(), so they expect the fragment to be attached when
 * they come back.
 */
public class HomeFragment extends Fragment {

    View rootView;

    /**
     * Merchant id taken from the arguments, or the app's own id. It picks the layout, the card to
     * load, the highlighted tab and, in loadHomeData, the split between the 10047/10049 card
     * screen and the other screens. It is not always equal to Session.profile.getMerchantId(),
     * which some branches read instead.
     */
    String merchantId;
    CircleImageView avatarImage;
    RecyclerView promoRecycler;
    RecyclerView insuranceRecycler;
    RecyclerView passionRecycler;
    RecyclerView menuRecycler;
    private LinearLayoutManager promoLayoutManager;
    private LinearLayoutManager insuranceLayoutManager;
    private LinearLayoutManager passionLayoutManager;
    private LinearLayoutManager menuLayoutManager;
    private Context context;
    /**
     * Created in onCreateView; buildMenuItems reads its PIN status for category ids 105 and 106,
     * where "0", "1" and any other value choose different menu types.
     */
    LoginPrefs configStore;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Only the value "ok", compared without case, makes loadHomeData show the promo web view and
     * hide the fragment in konten_fragment; any other value, null included, hides the web view.
     */
    String showWelcome;
    public static String EXTRA_MERCHANT_ID = "com.fennero.dev.fwd.ID_MERCHANT_USED";
    public static String EXTRA_SOURCE = "";
    public static int REQUEST_CODE = 11;
    /**
     * Static one-shot flags that other code sets before this fragment resumes. onResume reads and
     * clears them only when Session.profile is already loaded; with no profile they stay set until
     * a later resume. handleBottomMenuClick sets openMyCardOnResume before finishing its activity,
     * so the next resume of the home screen opens My Cards.
     */
    public static boolean openClaimOnResume = false;
    public static boolean openMyCardOnResume = false;
    /**
     * Read only by RefreshedCardCallback, and only when the freshly fetched card's merchant id
     * equals the app id; it is cleared before swapKontenFragment is called so the swap happens
     * once per setting.
     */
    public static boolean swapContentOnCardLoad = false;
    public static boolean showOfferOnResume = false;
    public static boolean showRatingOnResume = false;

    /**
     * Created on every onCreateView call. Nothing later in this class reads a position from it;
     * offer requests use defaultLatitude and defaultLongitude instead.
     */
    LocationTracker locationTracker;

    // Default coordinates sent with offer requests
    Double defaultLatitude = -7.967391;
    Double defaultLongitude = 112.687733;

    /**
     * Loaded in onCreate only when a session exists; loadHomeData applies it to the three "see
     * all" labels.
     */
    Typeface circularTypeface;

    GridView menuGrid;
    ImageView backButton;
    ImageView refreshButton;
    private String feedbackRating;

    /**
     * Static, so it is shared by every HomeFragment and by setupBottomNavigation calls from other
     * activities, and holds whichever bar was set up last. onResume checks tabs on that bar, which
     * can belong to another screen if setupBottomNavigation ran more recently.
     */
    private static BottomNavigationView bottomNavigation;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The GPS dialog is shown only when no provider is available; view creation goes on either
        // way.
        locationTracker = new LocationTracker(getContext());
        if (!locationTracker.isProviderAvailable()) {
            locationTracker.showGpsDialog();
        }

        // newInstance always puts EXTRA_MERCHANT_ID. The branches below call merchantId.equals and
        // need it non-null. Without arguments the app's own id is used and showWelcome is "no".
        if (getArguments() != null) {
            merchantId = getArguments().getString(EXTRA_MERCHANT_ID);
            try {
                // Bundle.getString returns null for a missing key rather than throwing, so
                // showWelcome can end up null here; loadHomeData treats null like any value other
                // than "ok".
                showWelcome = getArguments().getString(EXTRA_SOURCE);
            } catch (Exception x) {
                showWelcome = "no";
            }
        } else {
            merchantId = getString(R.string.app_id);
            showWelcome = "no";
        }

        View layoutResource;
        configStore = new LoginPrefs(getContext());

        // Three layouts are chosen by merchant id: 10047 and 10049 share one, 10042 has its own,
        // and every other id uses a third. Each branch wires its own header buttons and swipe
        // refresh, and later code must only look up views that exist in the layout inflated here.
        if (merchantId.equals("10047") || merchantId.equals("10049")) {
            // Admedika QRADS layout
            layoutResource = inflater.inflate(R.layout.fragment_home_admedika_qrads, container, false);
            refreshButton = layoutResource.findViewById(R.id.imageView_refresh);
            backButton = layoutResource.findViewById(R.id.imageView_button_back);
            menuLayoutManager = new LinearLayoutManager(getContext());
            menuLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            swipeRefresh = layoutResource.findViewById(R.id.swiperefresh);
            // Swipe refresh hands the fragment currently in konten_fragment and Session.profile's
            // merchant id to MainActivity.refreshClaimData, so Session.profile must be set by the
            // time the user swipes.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Fragment kontenFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
                    ((MainActivity) getActivity()).refreshClaimData(kontenFragment, Session.profile.getMerchantId());
                }
            });
            // Opens My Cards in SecondaryActivity through MainActivity's result launcher, so the
            // result is delivered to MainActivity rather than to this fragment.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myCardIntent = new Intent(getContext(), SecondaryActivity.class);
                    myCardIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MYCARDS.toString());
                    ((MainActivity) getActivity()).activityResultLauncher.launch(myCardIntent);
                }
            });
            // Logs a Notification selection before opening the messages list through the same
            // launcher.
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logSelectContent("Menu", "Notification", getContext());
                    Intent messagesIntent = new Intent(getContext(), SecondaryActivity.class);
                    messagesIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MESSAGES.toString());
                    ((MainActivity) getActivity()).activityResultLauncher.launch(messagesIntent);
                }
            });
        } else if (merchantId.equals("10042")) {
            // Layout for merchant 10042
            layoutResource = inflater.inflate(R.layout.content_home_new, container, false);
            refreshButton = layoutResource.findViewById(R.id.imageView_refresh);
            // In this layout the imageView_button_back view serves as the profile avatar; this is
            // the only branch that assigns avatarImage, which the avatar code below and
            // loadHomeData load images into.
            avatarImage = layoutResource.findViewById(R.id.imageView_button_back);

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logSelectContent("Menu", "Notification", getContext());
                    Intent messagesIntent = new Intent(getContext(), SecondaryActivity.class);
                    messagesIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MESSAGES.toString());
                    ((MainActivity) getActivity()).activityResultLauncher.launch(messagesIntent);
                }
            });

            // Opens the profile screen with a plain startActivity, so no result comes back.
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logSelectContent("Menu", "Profile", getContext());
                    Intent profileIntent = new Intent(getContext(), NewProfileActivity.class);
                    startActivity(profileIntent);
                }
            });

            swipeRefresh = layoutResource.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Fragment kontenFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
                    ((MainActivity) getActivity()).refreshClaimData(kontenFragment, Session.profile.getMerchantId());
                    // Besides the claim refresh, merchant 10042 re-fetches offers at the default
                    // coordinates; errors and messages each show a dialog whose button only closes
                    // it, and a successful cache does nothing further here.
                    OfferItem.fetchOffers(new OfferItem.CacheCallback() {
                        @Override
                        public void onError(String message) {
                            new AlertDialog.Builder(getContext()).setMessage(message)
                                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create().show();
                        }

                        @Override
                        public void onMessage(String message) {
                            new AlertDialog.Builder(getContext()).setMessage(message)
                                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create().show();
                        }

                        @Override
                        public void onCached() {
                        }
                    }, getContext(), new LatLng(defaultLatitude, defaultLongitude));
                }
            });
        } else {
            // Layout for other merchants
            layoutResource = inflater.inflate(R.layout.fragment_home_other_new, container, false);
            // Other merchants get the same messages and My Cards buttons as the 10047/10049
            // layout, but without analytics logging.
            refreshButton = layoutResource.findViewById(R.id.imageView_refresh);
            backButton = layoutResource.findViewById(R.id.imageView_button_back);

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent messagesIntent = new Intent(getContext(), SecondaryActivity.class);
                    messagesIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MESSAGES.toString());
                    ((MainActivity) getActivity()).activityResultLauncher.launch(messagesIntent);
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myCardsIntent = new Intent(getContext(), SecondaryActivity.class);
                    myCardsIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MYCARDS.toString());
                    ((MainActivity) getActivity()).activityResultLauncher.launch(myCardsIntent);
                }
            });

            swipeRefresh = layoutResource.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Fragment kontenFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
                    ((MainActivity) getActivity()).refreshClaimData(kontenFragment, Session.profile.getMerchantId());
                }
            });
        }

        // rootView keeps the inflated layout; the same view object is also passed down the card
        // callbacks and into loadHomeData.
        rootView = layoutResource;
        menuGrid = (GridView) layoutResource.findViewById(R.id.gridView_menu);

        // The dialog is shown before any load starts and handed to the callback chain; each end of
        // that chain, success or failure, is where it gets dismissed.
        final ProgressDialog loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.mengambil_data));

        // A stale CARD section fetches the card from the server and caches it before reading it
        // back (CardRefreshCallback); otherwise the stored card is read directly
        // (StoredCardCallback). Both routes end in loadHomeData on success.
        if (PrefsHelper.isUpdateStale(getContext(), merchantId, PrefsHelper.PrefSection.CARD.toString())) {
            context = getActivity();
            LoyaltyCard.fetchCardAndCache(new CardRefreshCallback(this, loadingDialog, layoutResource), merchantId, getContext());
        } else {
            LoyaltyCard.loadCard(new StoredCardCallback(this, loadingDialog, layoutResource), merchantId, getContext());
        }

        // For 10042 the avatar is shown at once from the saved icon, using whatever
        // Session.profile the previous load left. A null profile or a missing avatar view throws
        // inside these try blocks and is ignored.
        if (merchantId.equals("10042")) {
            try {
                if (Session.profile.getProfileImage() != null) {
                    PrefsHelper.savePpIcon(getContext(), Session.profile.getProfileImage());
                }
            } catch (Exception x) {
                // ignore
            }
            try {
                Glide.with(getContext()).load(PrefsHelper.getPpIcon(getContext())).into(avatarImage);
            } catch (Exception x) {
                // ignore
            }
        }

        // Bottom navigation setup
        bottomNavigation = layoutResource.findViewById(R.id.bottomBar);
        // Styling runs on the bar before the text appearances and listener are set;
        // styleBottomNavigation expects the bar's first child to be its menu view.
        styleBottomNavigation(bottomNavigation);

        bottomNavigation.setItemTextAppearanceActive(R.style.TabTextStyle);
        bottomNavigation.setItemTextAppearanceInactive(R.style.TabTextStyle);
        // The lambda returns onBottomMenuItemSelected's result; true lets the bar mark the tapped
        // item as selected, false leaves the selection as it was.
        bottomNavigation.setOnItemSelectedListener(item -> onBottomMenuItemSelected(item));

        // The tab selection matches the rule used in onResume; any exception, such as a menu with
        // fewer items than the indexes used, is ignored.
        try {
            bottomNavigation.getMenu().getItem(1).setChecked(false);
            if (merchantId.equals("10042")) {
                bottomNavigation.getMenu().getItem(0).setChecked(true);
            } else {
                bottomNavigation.getMenu().getItem(2).setChecked(true);
            }
        } catch (Exception x) {
            // ignore
        }

        return layoutResource;
    }

    /**
     * Handles taps on this fragment's bar. The four known item ids return true; any other id
     * returns false.
     */
    private boolean onBottomMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bot_home:
                AnalyticsLogger.logSelectContent("Menu", "Home", getContext());
                // Home always rebuilds the fragment for the app's own id, not for the current
                // merchantId.
                HomeFragment newHome = HomeFragment.newInstance(getContext().getResources().getString(R.string.app_id));
                ((MainActivity) getActivity()).showFragment(newHome, false);
                return true;
            case R.id.bot_insurance:
                AnalyticsLogger.logSelectContent("Menu", "Buy Insurance", getContext());
                // The URL template can hold <token> and <appid> either raw or percent-encoded, so
                // both spellings are replaced. Example: a template ending in
                // ?t=%3Ctoken%3E&a=%3Cappid%3E becomes ?t= followed by the session token and &a=
                // followed by the app_id string. The same four replacements are used for every
                // link built in this class, and Session.profile and Session.instance must both be
                // set.
                String insuranceUrl = Session.profile.getBuyInsuranceUrl()
                        .replace("<token>", Session.instance.getToken())
                        .replace("<appid>", getContext().getString(R.string.app_id))
                        .replace("%3Ctoken%3E", Session.instance.getToken())
                        .replace("%3Cappid%3E", getContext().getString(R.string.app_id));
                Intent insuranceIntent = new Intent(getContext(), MenuTambahanActivity.class);
                insuranceIntent.putExtra("data", insuranceUrl);
                insuranceIntent.putExtra("title", "Buy Insurance");
                // FLAG_ACTIVITY_NO_HISTORY keeps the insurance screen out of the back stack once
                // the user leaves it; OR-ing keeps any flags already on the intent.
                insuranceIntent.setFlags(insuranceIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                getContext().startActivity(insuranceIntent);
                return true;
            case R.id.bot_mycard:
                AnalyticsLogger.logSelectContent("Menu", "My Card", getContext());
                Intent myCardsIntent = new Intent(getContext(), SecondaryActivity.class);
                myCardsIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MYCARDS.toString());
                ((MainActivity) getActivity()).activityResultLauncher.launch(myCardsIntent);
                return true;
            case R.id.bot_more:
                AnalyticsLogger.logSelectContent("Menu", "More", getContext());
                Intent moreIntent = new Intent(getContext(), MoreActivity.class);
                moreIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | moreIntent.getFlags());
                startActivity(moreIntent);
                // The custom transition is applied right after startActivity so it replaces the
                // default animation for this launch.
                getActivity().overridePendingTransition(R.anim.animation_enter, R.anim.animation_exit);
                return true;
        }
        return false;
    }

    /**
     * Called once the card has been fetched from the server;
     * then loads the stored card.
     */
    private static class CardRefreshCallback implements LoyaltyCard.CardFetchCallback {
        /**
         * These hold the fragment, the progress dialog and the inflated view from onCreateView.
         * Being a static nested class, the callback reaches the fragment only through this field.
         */
        final HomeFragment fragment;
        final ProgressDialog progressDialog;
        final View view;

        CardRefreshCallback(HomeFragment fragment, ProgressDialog progressDialog, View view) {
            this.fragment = fragment;
            this.progressDialog = progressDialog;
            this.view = view;
        }

        @Override
        public void onCardFetched() {
            // Once the server copy is cached, the card is read back from storage, so the rest of
            // the flow works from the stored card.
            LoyaltyCard.loadCard(new RefreshedCardCallback(this), fragment.merchantId, fragment.getContext());
        }

        @Override
        public void onError(String message) {
            // The progress dialog is dismissed before the error dialog is shown; the try-again
            // button goes through RetryClickListener.
            Dialog errorDialog = new AlertDialog.Builder(fragment.getContext())
                    .setMessage(message)
                    .setPositiveButton(fragment.getString(R.string.try_again), new RetryClickListener(this))
                    .create();
            progressDialog.dismiss();
            errorDialog.show();
        }

        @Override
        public void onMessage(String message) {
            progressDialog.dismiss();
            // Only this exact server text is treated as an expired session and sent to
            // handleInvalidToken; any other message is shown as a long toast. The other card
            // callbacks use the same rule.
            if (message.equals("Invalid token, please logout and login again")) {
                ((MainActivity) fragment.getActivity()).handleInvalidToken();
            } else {
                Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The try-again button does not repeat the fetch itself; it asks MainActivity to swap the
     * content fragment.
     */
    private static class RetryClickListener implements DialogInterface.OnClickListener {
        final CardRefreshCallback outer;

        RetryClickListener(CardRefreshCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((MainActivity) outer.fragment.getActivity()).swapKontenFragment();
        }
    }

    /**
     * Handles the card loaded after a server fetch and fills the home screen.
     */
    private static class RefreshedCardCallback implements LoyaltyCard.CardCallback {
        final CardRefreshCallback outer;

        RefreshedCardCallback(CardRefreshCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onCardParsed(LoyaltyCard card) {
            // Session.profile is replaced first, so the rating dialog, the merchant check and
            // loadHomeData all read this card.
            Session.profile = card;
            // The rating status must parse as an integer. 1 shows the rating sheet in mode "1", 2
            // shows the in-app review, and any other number does nothing.
            int ratingStatus = Integer.parseInt(card.getShowRating());

            if (ratingStatus == 1) {
                outer.fragment.showRatingDialog("1");
            } else if (ratingStatus == 2) {
                ((MainActivity) outer.fragment.getActivity()).showInAppReview();
            }

            // The dialog is closed before loadHomeData runs; loadHomeData's offer callbacks
            // dismiss the same dialog again, which has no effect on a dialog that is no longer
            // showing.
            outer.progressDialog.dismiss();
            String appId = outer.fragment.getString(R.string.app_id);
            // Only a card whose merchant id equals the app's own id becomes merchantCard and can
            // trigger the pending content swap.
            if (card.getMerchantId().equals(appId)) {
                Session.merchantInfo = card;
                Session.profile.getName();

                if (swapContentOnCardLoad) {
                    swapContentOnCardLoad = false;
                    ((MainActivity) outer.fragment.getActivity()).swapKontenFragment();
                }
            }

            // Merchant 10046 also refreshes claim data, passing this fragment.
            if (Session.profile.getMerchantId().equals("10046")) {
                ((MainActivity) outer.fragment.getActivity()).refreshClaimData(outer.fragment, Session.profile.getMerchantId());
            }

            // This runs after the merchant checks above, so any swapKontenFragment or
            // refreshClaimData call is made before the home screen is filled into the view from
            // onCreateView.
            outer.fragment.loadHomeData(outer.progressDialog, outer.view);
        }

        @Override
        public void onMessage(String message) {
            outer.progressDialog.dismiss();
            if (message.equals("Invalid token, please logout and login again")) {
                ((MainActivity) outer.fragment.getActivity()).handleInvalidToken();
            } else {
                Toast.makeText(outer.fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message) {
            outer.progressDialog.dismiss();
            if (message.equals("Invalid token, please logout and login again")) {
                ((MainActivity) outer.fragment.getActivity()).handleInvalidToken();
            } else {
                Toast.makeText(outer.fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the stored card; fetches it again from the server
     * when it does not belong to the current session.
     */
    private static class StoredCardCallback implements LoyaltyCard.CardCallback {
        /**
         * Holds the same three references as CardRefreshCallback; CardUpdateCallback and
         * PromoLoadCallback reach the fragment and the dialog through it.
         */
        final HomeFragment fragment;
        final ProgressDialog progressDialog;
        final View view;

        StoredCardCallback(HomeFragment fragment, ProgressDialog progressDialog, View view) {
            this.fragment = fragment;
            this.progressDialog = progressDialog;
            this.view = view;
        }

        @Override
        public void onCardParsed(LoyaltyCard card) {
            // Session.profile takes the stored card whether or not it belongs to the current user;
            // the user check further down decides whether a fresh fetch follows.
            Session.profile = card;
            String appId = fragment.getString(R.string.app_id);
            if (card.getMerchantId().equals(appId)) {
                Session.merchantInfo = card;

                // Unlike the refreshed path, the rating status is checked only when the card's
                // merchant id is the app id, mode "2" is passed instead of "1", and a status that
                // is not a number is caught and ignored.
                try {
                    int ratingStatus = Integer.parseInt(card.getShowRating());
                    if (ratingStatus == 1) {
                        fragment.showRatingDialog("2");
                    } else if (ratingStatus == 2) {
                        ((MainActivity) fragment.getActivity()).showInAppReview();
                    }
                } catch (Exception x) {
                    // ignore
                }
            }

            // A stored card whose user id differs from the session's id, for example one cached
            // under an earlier login, is not shown; offers are re-cached and the card is fetched
            // again, with loadHomeData reached later through UpdatedCardCallback.
            if (card.getUserId().equals(Session.instance.getId())) {
                fragment.loadHomeData(progressDialog, view);
            } else {
                // Cache promo offers before loading card data
                OfferItem.fetchOffers(new PromoLoadCallback(this), fragment.getContext(),
                        new LatLng(fragment.defaultLatitude, fragment.defaultLongitude));

                // Both requests start without waiting for each other. Offer errors only raise a
                // dialog and do not stop the card update, and the progress dialog stays open until
                // the card chain ends.
                LoyaltyCard.fetchCardAndCache(new CardUpdateCallback(this), fragment.merchantId, fragment.getContext());
            }
        }

        @Override
        public void onMessage(String message) {
            progressDialog.dismiss();
            if (message.equals("Invalid token, please logout and login again")) {
                ((MainActivity) fragment.getActivity()).handleInvalidToken();
            } else {
                Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message) {
            // Same pattern as CardRefreshCallback.onError: the progress dialog closes first, and
            // try again swaps the content fragment through StoredCardRetryListener.
            Dialog errorDialog = new AlertDialog.Builder(fragment.getContext())
                    .setMessage(message)
                    .setPositiveButton(fragment.getString(R.string.try_again), new StoredCardRetryListener(this))
                    .create();
            progressDialog.dismiss();
            errorDialog.show();
        }
    }

    /**
     * Try again here also only swaps the content fragment; it does not reload the stored card.
     */
    private static class StoredCardRetryListener implements DialogInterface.OnClickListener {
        final StoredCardCallback outer;

        StoredCardRetryListener(StoredCardCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((MainActivity) outer.fragment.getActivity()).swapKontenFragment();
        }
    }

    /**
     * Callback for promo/offer caching.
     */
    private static class PromoLoadCallback implements OfferItem.CacheCallback {
        /**
         * Nothing happens after a successful cache; error and message texts appear in a dialog
         * whose button just closes it.
         */
        final StoredCardCallback outer;

        PromoLoadCallback(StoredCardCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onCached() {
        }

        @Override
        public void onError(String message) {
            new AlertDialog.Builder(outer.fragment.getContext())
                    .setMessage(message)
                    .setPositiveButton(outer.fragment.getString(R.string.try_again), new DismissClickListener(this))
                    .create()
                    .show();
        }

        @Override
        public void onMessage(String message) {
            new AlertDialog.Builder(outer.fragment.getContext())
                    .setMessage(message)
                    .setPositiveButton(outer.fragment.getString(R.string.try_again), new DismissClickListener(this))
                    .create()
                    .show();
        }
    }

    /**
     * The empty onClick leaves closing to the dialog itself, which is dismissed when its button is
     * tapped.
     */
    private static class DismissClickListener implements DialogInterface.OnClickListener {
        final PromoLoadCallback outer;

        DismissClickListener(PromoLoadCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Called once the card has been fetched again from the server;
     * then loads the updated card.
     */
    private static class CardUpdateCallback implements LoyaltyCard.CardFetchCallback {
        /**
         * Second stage of the user-mismatch path: after the server fetch and cache, the updated
         * card is read back from storage.
         */
        final StoredCardCallback outer;

        CardUpdateCallback(StoredCardCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onCardFetched() {
            LoyaltyCard.loadCard(new UpdatedCardCallback(this), outer.fragment.merchantId, outer.fragment.getContext());
        }

        @Override
        public void onError(String message) {
            // The button text comes from the resource id directly rather than through getString;
            // the progress dialog is closed before the error dialog appears.
            Dialog errorDialog = new AlertDialog.Builder(outer.fragment.getContext())
                    .setMessage(message)
                    .setPositiveButton(R.string.try_again, new UpdateRetryListener(this))
                    .create();
            outer.progressDialog.dismiss();
            errorDialog.show();
        }

        @Override
        public void onMessage(String message) {
            outer.progressDialog.dismiss();
            if (message.equals("Invalid token, please logout and login again")) {
                ((MainActivity) outer.fragment.getActivity()).handleInvalidToken();
            } else {
                Toast.makeText(outer.fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * outer.outer is the StoredCardCallback, through which the fragment is reached.
     */
    private static class UpdateRetryListener implements DialogInterface.OnClickListener {
        final CardUpdateCallback outer;

        UpdateRetryListener(CardUpdateCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((MainActivity) outer.outer.fragment.getActivity()).swapKontenFragment();
        }
    }

    /**
     * Handles the updated card and fills the home screen.
     */
    private static class UpdatedCardCallback implements LoyaltyCard.CardCallback {
        /**
         * Last stage of the user-mismatch path. It sets Session.profile and merchantInfo like the
         * other card callbacks but skips the rating check and the swapContentOnCardLoad flag.
         */
        final CardUpdateCallback outer;

        UpdatedCardCallback(CardUpdateCallback outer) {
            this.outer = outer;
        }

        @Override
        public void onCardParsed(LoyaltyCard card) {
            Session.profile = card;
            String appId = outer.outer.fragment.getString(R.string.app_id);
            if (card.getMerchantId().equals(appId)) {
                Session.merchantInfo = card;
            }
            // loadHomeData receives the progress dialog from StoredCardCallback, which has stayed
            // open through the whole fetch.
            outer.outer.fragment.loadHomeData(outer.outer.progressDialog, outer.outer.view);
        }

        @Override
        public void onMessage(String message) {
            outer.outer.progressDialog.dismiss();
            if (message.equals("Invalid token, please logout and login again")) {
                ((MainActivity) outer.outer.fragment.getActivity()).handleInvalidToken();
            } else {
                Toast.makeText(outer.outer.fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message) {
            // Errors are handled exactly like messages: close the dialog, then either the
            // invalid-token route or a toast.
            onMessage(message);
        }
    }

    /**
     * Fills the home screen from Session.profile, which must be set. Offers load
     * asynchronously, and everything after loadOffers runs right away without waiting for them.
     * The lists handed to onOffersLoaded are not read; the rows take their data from AppSettings.
     */
    public void loadHomeData(final ProgressDialog progressDialog, final View layoutResource) {
        // Offers are requested for the loaded card's merchant id, not the fragment's merchantId,
        // at the default coordinates. Every callback closes the progress dialog, so the dialog
        // lasts until the offer request answers even though the rest of this method runs straight
        // away.
        OfferItem.loadOffers(new OfferItem.OffersCallback() {
            @Override
            public void onError(String message) {
                // Apart from the invalid-token text, errors and messages close the dialog without
                // telling the user.
                progressDialog.dismiss();
                if (message.equals("Invalid token, please logout and login again")) {
                    ((MainActivity) getActivity()).handleInvalidToken();
                }
            }

            @Override
            public void onOffers(ArrayList offers, ArrayList banners) {
                progressDialog.dismiss();
                // Only merchant 10042 has the promo, passion, insurance and menu rows.
                if (Session.profile.getMerchantId().equals("10042")) {
                    promoRecycler = (RecyclerView) layoutResource.findViewById(R.id.recycle_view_promo);
                    menuRecycler = (RecyclerView) layoutResource.findViewById(R.id.rcy_menu);
                    passionRecycler = (RecyclerView) layoutResource.findViewById(R.id.recycle_passion);
                    insuranceRecycler = (RecyclerView) layoutResource.findViewById(R.id.recycle_insurance);
                    insuranceLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                    promoLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                    passionLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                    menuLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                    passionRecycler.setLayoutManager(passionLayoutManager);
                    promoRecycler.setLayoutManager(promoLayoutManager);
                    insuranceRecycler.setLayoutManager(insuranceLayoutManager);
                    menuRecycler.setLayoutManager(menuLayoutManager);
                    try {
                        // The three rows are filled only when the passion story list is non-empty;
                        // an empty list leaves all three rows without adapters. Any exception
                        // inside, for example a row view missing from the layout, stops the
                        // remaining setup and is swallowed.
                        if (!Session.profile.getPassionStories().isEmpty()) {
                            PromoAdapter promoAdapter = new PromoAdapter(getContext(), Session.profile.getOffers());
                            promoAdapter.notifyDataSetChanged();
                            promoRecycler.setAdapter(promoAdapter);
                            promoRecycler.setVisibility(View.VISIBLE);
                            PassionAdapter passionAdapter = new PassionAdapter(getContext(), Session.profile.getPassionStories());
                            passionAdapter.notifyDataSetChanged();
                            passionRecycler.setAdapter(passionAdapter);
                            passionRecycler.invalidate();
                            // Promo rows use Session.profile.getOffers() and insurance rows
                            // getBuyInsuranceList(), not the lists passed to onOffers.
                            InsuranceAdapter insuranceAdapter = new InsuranceAdapter(getContext(), Session.profile.getBuyInsuranceList());
                            insuranceRecycler.setAdapter(insuranceAdapter);
                            insuranceRecycler.invalidate();
                            insuranceAdapter.notifyDataSetChanged();
                            TextView passionAllText = (TextView) layoutResource.findViewById(R.id.txt_passion_all);
                            TextView promoAllText = (TextView) layoutResource.findViewById(R.id.txt_promo_all);
                            TextView insuranceAllText = (TextView) layoutResource.findViewById(R.id.txt_insurance_all);
                            passionAllText.setTypeface(circularTypeface);
                            promoAllText.setTypeface(circularTypeface);
                            insuranceAllText.setTypeface(circularTypeface);
                            // Unlike the bottom-bar insurance entry, this link opens
                            // MenuTambahanActivity without FLAG_ACTIVITY_NO_HISTORY.
                            insuranceAllText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsLogger.logSelectContent("Menu", "Buy Insurance Online See All", getContext());
                                    String insuranceUrl = Session.profile.getBuyInsuranceUrl()
                                            .replace("<token>", Session.instance.getToken())
                                            .replace("<appid>", getContext().getString(R.string.app_id))
                                            .replace("%3Ctoken%3E", Session.instance.getToken())
                                            .replace("%3Cappid%3E", getContext().getString(R.string.app_id));
                                    Intent insuranceIntent = new Intent(getContext(), MenuTambahanActivity.class);
                                    insuranceIntent.putExtra("data", insuranceUrl);
                                    insuranceIntent.putExtra("title", "Buy Insurance");
                                    getContext().startActivity(insuranceIntent);
                                }
                            });
                            // The full offer list opens in SecondaryActivity through
                            // MainActivity's result launcher.
                            promoAllText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsLogger.logSelectContent("Menu", "Hot Promo See All", getContext());
                                    Intent offersIntent = new Intent(getContext(), SecondaryActivity.class);
                                    offersIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.OFFERS.toString());
                                    ((MainActivity) getActivity()).activityResultLauncher.launch(offersIntent);
                                }
                            });
                            // The passion story URL template goes through the same four
                            // placeholder replacements as the insurance link.
                            passionAllText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsLogger.logSelectContent("Menu", "Passion Story See All", getContext());
                                    String passionUrl = Session.profile.getPassionUrl()
                                            .replace("<token>", Session.instance.getToken())
                                            .replace("<appid>", getContext().getString(R.string.app_id))
                                            .replace("%3Ctoken%3E", Session.instance.getToken())
                                            .replace("%3Cappid%3E", getContext().getString(R.string.app_id));
                                    Intent passionIntent = new Intent(getContext(), MenuTambahanActivity.class);
                                    passionIntent.putExtra("data", passionUrl);
                                    passionIntent.putExtra("title", "Passion Story");
                                    getContext().startActivity(passionIntent);
                                }
                            });
                        }
                    } catch (Exception x) {
                        // ignore
                    }
                }
            }

            @Override
            public void onMessage(String message) {
                progressDialog.dismiss();
                if (message.equals("Invalid token, please logout and login again")) {
                    ((MainActivity) getActivity()).handleInvalidToken();
                }
            }
        }, Session.profile.getMerchantId(), getContext(), new LatLng(defaultLatitude, defaultLongitude));

        // Caching is turned off in memory and on disk so a changed profile image is downloaded
        // again instead of a cached copy showing. avatarImage is only assigned in the 10042
        // layout; for other layouts the load fails and the exception is ignored.
        try {
            Glide.with(getContext())
                    .load(Session.profile.getProfileImage())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(avatarImage);
        } catch (Exception e) {
            // ignore
        }

        // This split reads the fragment's merchantId, while the row filling above read
        // Session.profile's merchant id.
        if (!merchantId.equals("10047") && !merchantId.equals("10049")) {
            TextView nameText;
            TextView pointText;
            if (merchantId.equals("10042")) {
                nameText = layoutResource.findViewById(R.id.textname);
                pointText = layoutResource.findViewById(R.id.textpoint);

                // Only the first whitespace-separated word follows "Hello": a two-word full name
                // shows as "Hello" plus its first word, and a name starting with whitespace gives
                // an empty first word.
                nameText.setText("Hello " + Session.profile.getMemberFullName().split("\\s")[0]);

                // isNeedCallScript decides whether points are shown. DecimalFormat "#,###" groups
                // thousands with the default locale's separator, so 1234567 shows as 1,234,567 in
                // an English locale. Tapping the points opens the transaction history.
                if (Session.profile.isNeedCallScript()) {
                    pointText.setVisibility(View.VISIBLE);
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    pointText.setText(formatter.format(Session.profile.getPoint()));
                    pointText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsLogger.logSelectContent("Menu", "Transaction History", getContext());
                            Intent historyIntent = new Intent(getContext(), SecondaryActivity.class);
                            historyIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.TRANSACTION_HISTORY.toString());
                            ((MainActivity) getActivity()).activityResultLauncher.launch(historyIntent);
                        }
                    });
                } else {
                    pointText.setVisibility(View.GONE);
                }
            } else {
                // Other merchants show a card image that is reloaded from the network each time,
                // fitted inside the view; tapping it opens ShowCardActivity with
                // MainActivity.promoFlag under "actvt".
                ImageView cardImage = layoutResource.findViewById(R.id.imageView_card_home);
                Glide.with(getContext())
                        .load(Session.profile.getCardImage())
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(cardImage);

                cardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent showCardIntent = new Intent(getContext(), ShowCardActivity.class);
                        showCardIntent.putExtra("actvt", MainActivity.promoFlag);
                        startActivity(showCardIntent);
                    }
                });

                nameText = layoutResource.findViewById(R.id.textView_full_name);
                pointText = layoutResource.findViewById(R.id.textView_balance_card);
                TextView memberIdText = layoutResource.findViewById(R.id.textView_member_code);

                // Names longer than 15 characters are cut to their first 15 plus "...", so a
                // 20-character name shows 18 characters; a name of exactly 15 stays whole.
                String fullName = Session.profile.getMemberFullName().length() > 15
                        ? Session.profile.getMemberFullName().substring(0, 15) + "..."
                        : Session.profile.getMemberFullName();
                nameText.setText(fullName);
                memberIdText.setText(Session.profile.getMemberCode());

                if (Session.profile.isNeedCallScript()) {
                    pointText.setVisibility(View.VISIBLE);
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    pointText.setText(formatter.format(Session.profile.getPoint()));
                } else {
                    pointText.setVisibility(View.GONE);
                }
            }

            ((MainActivity) getActivity()).updatePromoFlag();
            ((MainActivity) getActivity()).showLoading(false, false, Session.profile.getName());
            ((MainActivity) getActivity()).updateActivateVisibility(Session.profile.getCanUpgrade());
            // Before this, MainActivity gets the promo flag update, the loading state with the
            // profile name and the activation visibility from getCanUpgrade, so these header parts
            // follow the card that was just loaded.
            nameText.invalidate();
        } else {
            // The 10047 and 10049 layout shows a card image plus up to five text fields instead of
            // name and points.
            ImageView qrImage = layoutResource.findViewById(R.id.imageView_card_home);
            LinearLayout mainLayout = layoutResource.findViewById(R.id.border);

            // override(1080) asks Glide for a 1080-pixel target size, and caching is off so a new
            // card image is fetched each time.
            Glide.with(getContext())
                    .load(Session.profile.getCardImage())
                    .override(1080)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(qrImage);

            // For member type "PH" the four label views get fixed captions and the values are card
            // number, policy number, full name and date of birth; linear_gone is hidden. Any other
            // type leaves the captions from the layout and fills five value views instead.
            if (Session.profile.getMemberType().equals("PH")) {
                TextView tvCard1 = layoutResource.findViewById(R.id.text_card_1);
                tvCard1.setText("No. Kartu");
                TextView tvCard2 = layoutResource.findViewById(R.id.text_card_2);
                tvCard2.setText("No. Polis");
                TextView tvCard3 = layoutResource.findViewById(R.id.text_card_3);
                tvCard3.setText("Nama Peserta");
                TextView tvCard4 = layoutResource.findViewById(R.id.text_card_4);
                tvCard4.setText("Tanggal Lahir /Jk");

                TextView tvValue1 = layoutResource.findViewById(R.id.tv_card_1);
                tvValue1.setText(Session.profile.getAdMedikaNoKartu());
                TextView tvValue2 = layoutResource.findViewById(R.id.tv_card_2);
                tvValue2.setText(Session.profile.getAdMedikaNoPolis());
                TextView tvValue3 = layoutResource.findViewById(R.id.tv_card_3);
                tvValue3.setText(Session.profile.getMemberFullName());
                TextView tvValue4 = layoutResource.findViewById(R.id.tv_card_4);
                tvValue4.setText(Session.profile.getAdMedikaDob());

                LinearLayout goneLayout = layoutResource.findViewById(R.id.linear_gone);
                goneLayout.setVisibility(View.GONE);
            } else {
                // The order here differs from the PH branch: tv_card_1 gets the policy number,
                // tv_card_2 the policy holder, tv_card_3 the date of birth, tv_card_4 the full
                // name and tv_card_5 the card number.
                TextView tvCard1 = layoutResource.findViewById(R.id.tv_card_1);
                TextView tvCard2 = layoutResource.findViewById(R.id.tv_card_2);
                TextView tvCard3 = layoutResource.findViewById(R.id.tv_card_3);
                TextView tvCard4 = layoutResource.findViewById(R.id.tv_card_4);
                TextView tvCard5 = layoutResource.findViewById(R.id.tv_card_5);

                tvCard1.setText(Session.profile.getAdMedikaNoPolis());
                tvCard2.setText(Session.profile.getAdMedikaPemegangPolis());
                tvCard3.setText(Session.profile.getAdMedikaDob());
                tvCard5.setText(Session.profile.getAdMedikaNoKartu());
                tvCard4.setText(Session.profile.getMemberFullName());
            }

            qrImage.invalidate();

            // For 10047 the tap opens the dedicated card screen with the card fields, including
            // the date of birth under "NmrPserta" and the QRADS URL; 10049 opens ShowCardActivity
            // with only the promo flag.
            qrImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qrIntent;
                    if (merchantId.equals("10047")) {
                        qrIntent = new Intent(getContext(), MenuAdmedikaShowCardQradsActivity.class);
                        qrIntent.putExtra("actvt", MainActivity.promoFlag);
                        qrIntent.putExtra("Nmrkrtu", Session.profile.getAdMedikaNoKartu());
                        qrIntent.putExtra("NmrPserta", Session.profile.getAdMedikaDob());
                        qrIntent.putExtra("NmrPolis", Session.profile.getAdMedikaNoPolis());
                        qrIntent.putExtra("PemegangPolis", Session.profile.getAdMedikaPemegangPolis());
                        qrIntent.putExtra("Nama", Session.profile.getMemberFullName());
                        qrIntent.putExtra("Qradsurl", Session.profile.getQrAdsUrl());
                    } else {
                        qrIntent = new Intent(getContext(), ShowCardActivity.class);
                        qrIntent.putExtra("actvt", MainActivity.promoFlag);
                    }
                    startActivity(qrIntent);
                }
            });
        }

        // The menu grid is rebuilt from the card's category JSON array on every load.
        buildMenuItems(layoutResource, Session.profile.getJsonArray());

        // The promo web view URL gets the same placeholder filling; the icon text is passed along
        // with it to WebViewFragment.newInstance.
        String promoUrl = Session.profile.getPromoIconUrl()
                .replace("<token>", Session.instance.getToken())
                .replace("<appid>", getContext().getString(R.string.app_id))
                .replace("%3Ctoken%3E", Session.instance.getToken())
                .replace("%3Cappid%3E", getContext().getString(R.string.app_id));
        String promoCode = Session.profile.getPromoIconText();

        // A new WebViewFragment replaces whatever sits in kontenwebview_fragment each time home
        // data loads. kontenFragment is looked up before the transaction so it can be hidden when
        // the welcome web view is shown.
        FragmentTransaction webviewTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        WebViewFragment webviewFragment = WebViewFragment.newInstance(promoUrl, promoCode);
        Fragment kontenFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
        webviewTransaction.replace(R.id.kontenwebview_fragment, webviewFragment);

        if ("ok".equalsIgnoreCase(showWelcome)) {
            webviewTransaction.show(webviewFragment);
            webviewTransaction.hide(kontenFragment);
        } else {
            webviewTransaction.hide(webviewFragment);
        }

        // commit schedules the transaction on the main thread rather than applying it at once, so
        // the show or hide takes effect after this method returns.
        webviewTransaction.commit();
    }

    /**
     * Turns each JSON category entry into one grid item: known ids become typed MenuItem2 entries,
     * unknown ids become generic MenuItemView entries. finalList keeps the JSON order, and an
     * entry that throws a JSONException is skipped.
     */
    void buildMenuItems(View layoutResource, JSONArray offerCategories) {
        // Build menu grid items from offer categories
        ArrayList<MenuItem2> tempList = new ArrayList<>();
        ArrayList<BaseScreen> finalList = new ArrayList<>();

        // Each entry gets its own try, so one bad entry does not stop the rest.
        for (int i = 0; i < offerCategories.length(); i++) {
            try {
                JSONObject menuObj = offerCategories.getJSONObject(i);
                // icon_image is required; icon_type and the entry-level QRADS_URL fall back to an
                // empty string when absent.
                String iconUrl = menuObj.getString("icon_image");
                String iconTitle = "";
                try {
                    iconTitle = menuObj.getString("icon_type");
                } catch (Exception x) {
                    iconTitle = "";
                }
                String qrUrl = "";
                try {
                    qrUrl = menuObj.getString("QRADS_URL");
                } catch (Exception x) {
                    qrUrl = "";
                }

                MainActivity mainActivity = (MainActivity) getActivity();

                // Special case for EXCELSO
                if (menuObj.getString("id").equals("105")) {
                    // Id 105 becomes EXCELSO only when the stored PIN status is "1"; "0" and any
                    // other value give EXCELSOCreate. The constructor titles are replaced by
                    // icon_text further down.
                    if (configStore.getStatusPin().equals("0")) {
                        tempList.add(new MenuItem2("Setting", getContext(), MenuItem2.MenuType.EXCELSOCreate, null, mainActivity, "", "", "", "", iconTitle, ""));
                    } else if (configStore.getStatusPin().equals("1")) {
                        tempList.add(new MenuItem2("Excelco", getContext(), MenuItem2.MenuType.EXCELSO, null, mainActivity, "", "", "", "", iconTitle, ""));
                    } else {
                        tempList.add(new MenuItem2("Setting", getContext(), MenuItem2.MenuType.EXCELSOCreate, null, mainActivity, "", "", "", "", iconTitle, ""));
                    }
                } else if (menuObj.getString("id").equals("106")) {
                    // Id 106 maps status "1" to EXCELSOChange instead; other statuses again give
                    // EXCELSOCreate.
                    if (configStore.getStatusPin().equals("0")) {
                        tempList.add(new MenuItem2("Setting", getContext(), MenuItem2.MenuType.EXCELSOCreate, null, mainActivity, "", "", "", "", iconTitle, ""));
                    } else if (configStore.getStatusPin().equals("1")) {
                        tempList.add(new MenuItem2("Setting", getContext(), MenuItem2.MenuType.EXCELSOChange, null, mainActivity, "", "", "", "", iconTitle, "0"));
                    } else {
                        tempList.add(new MenuItem2("Setting", getContext(), MenuItem2.MenuType.EXCELSOCreate, null, mainActivity, "", "", "", "", iconTitle, ""));
                    }
                }

                // Admedika QRADS menu items
                if (Integer.parseInt(menuObj.getString("id")) >= 300 && Integer.parseInt(menuObj.getString("id")) <= 320) {
                    // Ids 300 to 320 inclusive become ADMEDIKA items carrying the entry's
                    // QRADS_URL, so 305 qualifies and 321 does not. A non-numeric id makes
                    // Integer.parseInt throw NumberFormatException, which the JSONException catch
                    // does not handle.
                    MenuItem2 admedikaItem = new MenuItem2("Balance", getContext(), MenuItem2.MenuType.ADMEDIKA, null, mainActivity, "", "", "", "", iconTitle, "20", qrUrl);
                    tempList.add(admedikaItem);
                }

                // Main menu items by category ID
                if (menuObj.getString("id").equals("1")) {
                    // Known category ids each map to one menu type and a fixed last argument; only
                    // the first matching branch runs, and none of these ids falls in the 300 to
                    // 320 range, so an entry never adds two items.
                    MenuItem2 item = new MenuItem2("Balance", getContext(), MenuItem2.MenuType.TRANSACTION_HISTORY, iconUrl, mainActivity, "", "", "", "", iconTitle, "0");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("2")) {
                    MenuItem2 item = new MenuItem2("OfferFacts", getContext(), MenuItem2.MenuType.OFFERS, iconUrl, mainActivity, "", "", "", "", iconTitle, "0");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("3")) {
                    MenuItem2 item = new MenuItem2("e-Voucher", getContext(), MenuItem2.MenuType.VOUCHERS, iconUrl, mainActivity, "", "", "", "", iconTitle, "90");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("4")) {
                    MenuItem2 item = new MenuItem2("My Cards", getContext(), MenuItem2.MenuType.MYCARDS, iconUrl, mainActivity, "", "", "", "", iconTitle, "0");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("600")) {
                    MenuItem2 item = new MenuItem2("Menu Diabetes", getContext(), MenuItem2.MenuType.DIABETES, iconUrl, mainActivity, "", "", "", "", iconTitle, "21");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("5")) {
                    MenuItem2 item = new MenuItem2("Message", getContext(), MenuItem2.MenuType.MESSAGES, iconUrl, mainActivity, "", "", "", "", iconTitle, "0");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("6")) {
                    MenuItem2 item = new MenuItem2("Contact", getContext(), MenuItem2.MenuType.CONTACT, iconUrl, mainActivity, "", "", "", "", iconTitle, "0");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("7")) {
                    MenuItem2 item = new MenuItem2("Locator", getContext(), MenuItem2.MenuType.LOCATOR, iconUrl, mainActivity, "", "", "", "", iconTitle, "0");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("8")) {
                    MenuItem2 item = new MenuItem2("Share", getContext(), MenuItem2.MenuType.SHARE, iconUrl, mainActivity, "", "", "", "", iconTitle, "95");
                    tempList.add(item);
                } else if (menuObj.getString("id").equals("21")) {
                    MenuItem2 item = new MenuItem2(menuObj.getString("icon_text"), getContext(), MenuItem2.MenuType.HALLODOK, iconUrl, mainActivity, "", "", "", "", iconTitle, "100");
                    tempList.add(item);
                }

                // Each category entry adds at most one MenuItem2, so tempList.get(i) belongs to
                // this entry. An entry that produces none gets a null placeholder, which keeps
                // tempList in step with i, and becomes a generic MenuItemView built straight from
                // its own JSON. Example: ids 1, 99, 2 give Balance, a generic 99, then OfferFacts.
                if (i >= tempList.size()) {
                    tempList.add(null);
                    // The generic item needs icon_text, icon_image and icon_url; if one is
                    // missing, the JSONException skips it after the null placeholder was added, so
                    // the index still lines up for later entries.
                    finalList.add(new MenuItemView(
                            menuObj.getString("icon_text").trim(),
                            getContext(),
                            (MainActivity) getActivity(),
                            menuObj.getString("icon_image"),
                            menuObj.getString("icon_url"),
                            iconTitle));
                    continue;
                }

                // This test reads the merchant id of the card held in Session.profile, not the
                // fragment's merchantId field. The two differ when the loaded card belongs to
                // another merchant.
                if (Session.profile.getMerchantId().equals("10047") || Session.profile.getMerchantId().equals("10049")) {
                    // Titles from the constructors are overwritten with icon_text here, and image
                    // and subtitle with icon_image and icon_type, in both branches.
                    tempList.get(i).setTitle(menuObj.getString("icon_text"));
                    tempList.get(i).setImageUrl(menuObj.getString("icon_image"));
                    tempList.get(i).setSubtitle(iconTitle);
                    finalList.add(tempList.get(i));

                    // Parse Admedika-specific fields
                    JSONObject iconData = new JSONObject();
                    // An entry without icon_data keeps only title, image and subtitle; it is
                    // already in finalList, so continue just skips the extra fields.
                    if (menuObj.isNull("icon_data")) {
                        continue;
                    }
                    iconData = menuObj.getJSONObject("icon_data");
                    String hospitalUrl = "";
                    try {
                        hospitalUrl = iconData.getString("QRADS_URL");
                    } catch (Exception x) {
                        hospitalUrl = "";
                    }

                    try {
                        // The fields are set one by one inside a single try, so a missing key
                        // keeps the fields set before it and skips the rest.
                        tempList.get(i).setCardNumber(iconData.getString("AdMedikaNoKartu"));
                        tempList.get(i).setPolicyNumber(iconData.getString("AdMedikaNoPolis"));

                        // For member type "PH" the participant number field takes AdMedikaDOB;
                        // other types take AdMedikaNoPeserta.
                        if (Session.profile.getMemberType().equals("PH")) {
                            tempList.get(i).setParticipantNumber(iconData.getString("AdMedikaDOB"));
                        } else {
                            tempList.get(i).setParticipantNumber(iconData.getString("AdMedikaNoPeserta"));
                        }

                        tempList.get(i).setPolicyHolder(iconData.getString("AdMedikaPemegangPolis"));

                        // Only 10047 keeps the QRADS URL from icon_data; 10049 gets an empty URL.
                        if (Session.profile.getMerchantId().equals("10047")) {
                            tempList.get(i).setQradsUrl(hospitalUrl);
                        } else {
                            tempList.get(i).setQradsUrl("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    tempList.get(i).setTitle(menuObj.getString("icon_text"));
                    tempList.get(i).setImageUrl(menuObj.getString("icon_image"));
                    tempList.get(i).setSubtitle(iconTitle);
                    finalList.add(tempList.get(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assign adapter to grid
        menuGrid.setAdapter(new MenuAdapter(getContext(), finalList));

        // Adjust grid width based on screen size
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // On large screens the grid width is left as the layout sets it; small screens also
            // fall through without a change.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                ViewGroup.LayoutParams lp = menuGrid.getLayoutParams();
                // Normal screens give each item 84 dp. Example: at density 2.625, dpToPx(84) is
                // 221 px, so five items make the grid 1105 px wide.
                lp.width = dpToPx(84) * finalList.size();
                menuGrid.setLayoutParams(lp);
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                ViewGroup.LayoutParams lp = menuGrid.getLayoutParams();
                // Extra-large screens multiply the grid's requested column width, passed through
                // dpToPx, by the item count.
                lp.width = dpToPx(menuGrid.getRequestedColumnWidth()) * finalList.size();
                menuGrid.setLayoutParams(lp);
            }
        }

        // Setting the column count to the item count puts every item in one row.
        menuGrid.setNumColumns(finalList.size());
    }

    /**
     * Adds 0.5 before the int cast so positive results round to the nearest pixel: 10 dp at
     * density 1.5 is 15.0 + 0.5, giving 15, and 3 dp at 1.5 is 4.5 + 0.5, giving 5.
     */
    protected int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Highlight the correct bottom navigation tab based on merchant ID
        try {
            bottomNavigation.getMenu().getItem(1).setChecked(false);
            // Merchant 10042 highlights the first tab and every other id the third; the second tab
            // is always cleared first.
            if (merchantId.equals("10042")) {
                bottomNavigation.getMenu().getItem(0).setChecked(true);
            } else {
                bottomNavigation.getMenu().getItem(2).setChecked(true);
            }
        } catch (Exception x) {
            // ignore
        }

        // With no card in Session, the stored card is read and only Session.profile and
        // merchantInfo are set; the screen is not refilled, and the one-shot flags below wait for
        // a later resume.
        if (Session.profile == null) {
            // Card not loaded yet
            LoyaltyCard.loadCard(new LoyaltyCard.CardCallback() {
                @Override
                public void onError(String message) {
                    new AlertDialog.Builder(getContext()).setMessage(message)
                            .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).swapKontenFragment();
                                }
                            }).create().show();
                }

                @Override
                public void onCardParsed(LoyaltyCard card) {
                    Session.profile = card;
                    if (card.getMerchantId().equals(getContext().getString(R.string.app_id))) {
                        Session.merchantInfo = card;
                    }
                }

                @Override
                public void onMessage(String message) {
                    if (message.equals("Invalid token, please logout and login again")) {
                        ((MainActivity) getActivity()).handleInvalidToken();
                    } else {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }, merchantId, getContext());
        } else {
            // Each flag is cleared before its action so it fires once. The claim refresh passes
            // this fragment itself.
            if (openMyCardOnResume) {
                openMyCardOnResume = false;
                Intent myCardsIntent = new Intent(getContext(), SecondaryActivity.class);
                myCardsIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MYCARDS.toString());
                ((MainActivity) getActivity()).activityResultLauncher.launch(myCardsIntent);
            }

            // The claim refresh always passes merchant id 10042, whatever merchantId this fragment
            // holds.
            if (openClaimOnResume) {
                openClaimOnResume = false;
                ((MainActivity) getActivity()).refreshClaimData(this, "10042");
            }
        }

        ((MainActivity) getActivity()).setDrawerEnabled(false);
        ((MainActivity) getActivity()).updatePromoFlag();

        // Push fields are copied to locals before pushType on MainActivity is cleared, so the push
        // is handled once even if later steps fail.
        if (((MainActivity) getActivity()).pushType != null) {
            String pushType = ((MainActivity) getActivity()).pushType;
            String pushId = ((MainActivity) getActivity()).pushNotifId;
            String pushContent = ((MainActivity) getActivity()).pushContent;
            String pushTitle = ((MainActivity) getActivity()).pushTitle;
            String pushMerchantId = ((MainActivity) getActivity()).pushMerchantId;
            ((MainActivity) getActivity()).pushType = null;

            // The push type is an index into this list: "0" is OFFER, "1" MESSAGE, "5" WEB LINK
            // and "7" FIND HOSPITAL.
            String[] typeNames = {"OFFER", "MESSAGE", "HOME", "VOUCHER", "REFRESH", "WEB LINK", "BANNER", "FIND HOSPITAL"};

            try {
                // A type that is not a number or lies outside 0 to 7 makes the lookup throw, which
                // only skips the analytics event; the dispatch below still runs.
                AnalyticsLogger.logOpenPush(pushId, pushContent, typeNames[Integer.parseInt(pushType)], com.facebook.FacebookSdk.getApplicationContext());
                if (!pushType.equals("5")) {
                    pushType.equals("3");
                }
            } catch (Exception x) {
                // ignore
            }

            // Dispatch by type: "1" messages, "0" offers, "2" card refresh via swapKontenFragment,
            // "3" vouchers, "4" full refresh, "5" web link and "7" openHalloDokter. "6" and
            // unknown types do nothing beyond the cleared pushType. For types 0 to 4 the matching
            // sections' update stamps are removed for this merchantId first.
            if (pushType.equals("1")) {
                PrefsHelper.removeUpdateStamps(getContext(), merchantId, new String[]{PrefsHelper.PrefSection.MESSAGES.toString()});
                ((MainActivity) getActivity()).pushType = null;

                Intent messagesIntent = new Intent(getContext(), SecondaryActivity.class);
                messagesIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.MESSAGES.toString());
                startActivity(messagesIntent);
            } else {
                if (pushType.equals("0")) {
                    PrefsHelper.removeUpdateStamps(getContext(), merchantId, new String[]{PrefsHelper.PrefSection.OFFERS.toString()});
                    ((MainActivity) getActivity()).pushType = null;

                    Intent offersIntent = new Intent(getContext(), SecondaryActivity.class);
                    offersIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.OFFERS.toString());
                    startActivity(offersIntent);
                } else {
                    if (pushType.equals("2")) {
                        PrefsHelper.removeUpdateStamps(getContext(), merchantId, new String[]{PrefsHelper.PrefSection.CARD.toString()});
                        ((MainActivity) getActivity()).pushType = null;
                        ((MainActivity) getActivity()).swapKontenFragment();
                    } else {
                        // Voucher pushes open VoucherActivity, still passing the VOUCHERS menu
                        // type under SecondaryActivity's extra key.
                        if (pushType.equals("3")) {
                            PrefsHelper.removeUpdateStamps(getContext(), merchantId, new String[]{PrefsHelper.PrefSection.VOUCHERS.toString()});
                            ((MainActivity) getActivity()).pushType = null;

                            Intent voucherIntent = new Intent(getContext(), VoucherActivity.class);
                            voucherIntent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.VOUCHERS.toString());
                            startActivity(voucherIntent);
                        } else if (!pushType.equals("4")) {
                            if (pushType.equals("5")) {
                                // The push content is the URL template; it is read again from
                                // MainActivity rather than from the local copy, filled with token
                                // and app id and opened in ClaimWebActivity.
                                String webUrl = ((MainActivity) getActivity()).pushContent
                                        .replace("<token>", Session.instance.getToken())
                                        .replace("<appid>", getString(R.string.app_id))
                                        .replace("%3Ctoken%3E", Session.instance.getToken())
                                        .replace("%3Cappid%3E", getString(R.string.app_id));
                                ((MainActivity) getActivity()).pushType = null;

                                Intent webIntent = new Intent(getContext(), ClaimWebActivity.class);
                                webIntent.putExtra("data", webUrl);
                                getContext().startActivity(webIntent);
                            } else if (pushType.equals("7")) {
                                // Type "7" opens the doctor menu in mode "1", subject to
                                // openHalloDokter's member type check.
                                openHalloDokter("1");
                            }
                        } else {
                            // Type "4" clears stamps for card, vouchers, offers, messages and
                            // transaction history together, then swaps the content fragment.
                            PrefsHelper.removeUpdateStamps(getContext(), merchantId, new String[]{
                                    PrefsHelper.PrefSection.CARD.toString(),
                                    PrefsHelper.PrefSection.VOUCHERS.toString(),
                                    PrefsHelper.PrefSection.OFFERS.toString(),
                                    PrefsHelper.PrefSection.MESSAGES.toString(),
                                    PrefsHelper.PrefSection.HISTORYTRANS.toString()
                            });
                            ((MainActivity) getActivity()).pushType = null;
                            ((MainActivity) getActivity()).swapKontenFragment();
                        }
                    }
                }
            }
        }

        // A non-empty stored open-params value is logged and reset to an empty value before
        // acting, so it is handled only once; only "alodokter" leads to a screen.
        if (PrefsHelper.getOpenParamsUrl(getContext()) != null) {
            String openParams = PrefsHelper.getOpenParamsUrl(getContext());
            if (!openParams.equals("")) {
                AnalyticsLogger.logOpenFromLink("ads", openParams, getContext());
                PrefsHelper.saveOpenParamsUrl(getContext(), "");

                if (openParams.equals("alodokter")) {
                    openHalloDokter("1");
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Static setup for bottom bars in other activities. uncheckTabs lists the tabs to uncheck and
     * checkTabs the tabs to check. Each is "", "All" in any case for tabs 0–3, one index, or
     * comma-separated indexes such as "0,2".
     */
    public static void setupBottomNavigation(View rootView, Context context, Activity activity, String uncheckTabs, String checkTabs) {
        // Replaces the shared static bar with the one in rootView; the given view must contain a
        // bottomBar.
        bottomNavigation = (BottomNavigationView) rootView.findViewById(R.id.bottomBar);
        styleBottomNavigation(bottomNavigation);

        bottomNavigation.setItemTextAppearanceActive(R.style.TabTextStyle);
        bottomNavigation.setItemTextAppearanceInactive(R.style.TabTextStyle);

        // "All" in any case touches items 0 to 3, so the menu must have at least four items. A
        // value with a comma is split, for example "0,2" affects items 0 and 2; otherwise the
        // whole value is parsed as one index. A non-numeric part or an out-of-range index throws
        // out of this method.
        if (!uncheckTabs.equalsIgnoreCase("")) {
            if (uncheckTabs.equalsIgnoreCase("All")) {
                bottomNavigation.getMenu().getItem(0).setChecked(false);
                bottomNavigation.getMenu().getItem(1).setChecked(false);
                bottomNavigation.getMenu().getItem(2).setChecked(false);
                bottomNavigation.getMenu().getItem(3).setChecked(false);
            } else if (uncheckTabs.contains(",")) {
                String[] menuIds = uncheckTabs.split(",");
                for (String id : menuIds) {
                    bottomNavigation.getMenu().getItem(Integer.parseInt(id)).setChecked(false);
                }
            } else {
                bottomNavigation.getMenu().getItem(Integer.parseInt(uncheckTabs)).setChecked(false);
            }
        }

        // Checking uses the same format as unchecking and runs after it, so a tab named in both
        // lists ends up checked.
        if (!checkTabs.equalsIgnoreCase("")) {
            if (checkTabs.equalsIgnoreCase("All")) {
                bottomNavigation.getMenu().getItem(0).setChecked(true);
                bottomNavigation.getMenu().getItem(1).setChecked(true);
                bottomNavigation.getMenu().getItem(2).setChecked(true);
                bottomNavigation.getMenu().getItem(3).setChecked(true);
            } else if (checkTabs.contains(",")) {
                String[] menuIds = checkTabs.split(",");
                for (String id : menuIds) {
                    bottomNavigation.getMenu().getItem(Integer.parseInt(id)).setChecked(true);
                }
            } else {
                bottomNavigation.getMenu().getItem(Integer.parseInt(checkTabs)).setChecked(true);
            }
        }

        try {
            // Taps are routed to handleBottomMenuClick with the caller's context and activity.
            bottomNavigation.setOnItemSelectedListener(item -> handleBottomMenuClick(context, activity, item));
        } catch (Exception x) {
            // ignore
        }
    }

    /**
     * Variant for other activities: instead of swapping fragments it finishes the activity, with a
     * result or a flag that the home screen acts on.
     */
    private static boolean handleBottomMenuClick(Context context, Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bot_home:
                AnalyticsLogger.logSelectContent("Menu", "Home", context);
                Intent homeIntent = new Intent();
                homeIntent.putExtra(EXTRA_MERCHANT_ID, context.getResources().getString(R.string.app_id));
                // Result code 2 with the app id under EXTRA_MERCHANT_ID goes back to whoever
                // started this activity.
                finishWithResult(2, homeIntent, activity);
                return true;
            case R.id.bot_insurance:
                AnalyticsLogger.logSelectContent("Menu", "Buy Insurance", context);
                // Needs Session.profile and Session.instance set, like the fragment's own
                // insurance entry.
                String insuranceUrl = Session.profile.getBuyInsuranceUrl()
                        .replace("<token>", Session.instance.getToken())
                        .replace("<appid>", context.getString(R.string.app_id))
                        .replace("%3Ctoken%3E", Session.instance.getToken())
                        .replace("%3Cappid%3E", context.getString(R.string.app_id));
                Intent insuranceIntent = new Intent(context, MenuTambahanActivity.class);
                insuranceIntent.putExtra("data", insuranceUrl);
                insuranceIntent.putExtra("title", "Buy Insurance");
                insuranceIntent.setFlags(insuranceIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(insuranceIntent);
                return true;
            case R.id.bot_mycard:
                AnalyticsLogger.logSelectContent("Menu", "My Card", context);
                // The flag is set before finish so the resuming HomeFragment opens My Cards,
                // provided Session.profile is loaded at that point.
                openMyCardOnResume = true;
                activity.finish();
                return true;
            case R.id.bot_more:
                AnalyticsLogger.logSelectContent("Menu", "More", context);
                Intent moreIntent = new Intent(context, MoreActivity.class);
                moreIntent.setFlags(moreIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(moreIntent);
                activity.overridePendingTransition(R.anim.animation_enter, R.anim.animation_exit);
                return true;
        }
        return false;
    }

    /**
     * setResult must come before finish for the result to reach the caller.
     */
    public static void finishWithResult(int resultCode, Intent data, Activity activity) {
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * Only the merchant id is stored in the arguments; onCreateView reads it back under
     * EXTRA_MERCHANT_ID.
     */
    public static HomeFragment newInstance(String merchantId) {
        HomeFragment homeFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MERCHANT_ID, merchantId);
        homeFragment.setArguments(args);
        return homeFragment;
    }

    public static void styleBottomNavigation(BottomNavigationView navView) {
        // Assumes the bar's first child is its BottomNavigationMenuView. Labels are forced visible
        // on every item, and buildMenuView rebuilds the item views so the new mode takes effect.
        NavigationBarMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);
        menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        menuView.buildMenuView();
    }

    /**
     * Shows the rating sheet. It cannot be cancelled by tapping outside or pressing back, so it
     * closes only through its submit or cancel button.
     */
    final void showRatingDialog(String ratingMode) {
        final BottomSheetDialog ratingDialog = new BottomSheetDialog(getContext());
        ratingDialog.setContentView(R.layout.dialog_rating);
        ratingDialog.setCancelable(false);

        RatingBar ratingBar = ratingDialog.findViewById(R.id.dialog_ratingbar);
        Button submitButton = ratingDialog.findViewById(R.id.button_submit);
        Button cancelButton = ratingDialog.findViewById(R.id.button_cancel);
        ratingDialog.show();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();

                // getRating returns a float, so four stars are sent as "4.0" and three and a half
                // as "3.5"; the value is also kept in feedbackRating.
                feedbackRating = String.valueOf(ratingBar.getRating());
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.proceed_rating));
                progressDialog.show();

                // The feedback endpoint is the app_link string with feedback.php appended
                // directly.
                String ratingUrl = getContext().getString(R.string.app_link) + "feedback.php";

                Map<String, String> params = new HashMap<>();
                params.put("token", Session.instance.getToken());
                params.put("rating", feedbackRating);
                params.put("feedback", "");
                params.put("type", "rating");
                params.put("appid", getContext().getString(R.string.app_id));

                // The request object carries the URL, the form parameters and a context; its
                // overrides close the progress dialog on every outcome.
                new SimplePostRequest(ratingUrl, params, getContext()) {
                    @Override
                    public void onError(String error) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public String onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Only code "0" counts as success: the CARD section is marked updated
                            // for this merchantId and the store page opens. Other codes and
                            // unparsable responses just close the dialog.
                            if (jsonResponse.getString("code").equals("0")) {
                                progressDialog.dismiss();
                                PrefsHelper.markUpdated(HomeFragment.this.getContext(), HomeFragment.this.merchantId, PrefsHelper.PrefSection.CARD.toString());
                                HomeFragment.this.openAppStore();
                            } else {
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                        return null;
                    }
                };
            }
        });

        // Cancel refreshes claim data for the content fragment before closing the sheet, so
        // Session.profile must be set.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment kontenFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.konten_fragment);
                ((MainActivity) getActivity()).refreshClaimData(kontenFragment, Session.profile.getMerchantId());
                ratingDialog.dismiss();
            }
        });
    }

    /**
     * The market: link opens the store app; when no activity can handle it,
     * ActivityNotFoundException switches to the web store page. The fallback URL uses a fixed
     * package id rather than packageName.
     */
    public void openAppStore() {
        String packageName = getContext().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=id.co.fwd.max")));
        }
    }

    public void openHalloDokter(String type) {
        try {
            // Only member types "CC" and "PH" may open the doctor menu; the type argument is
            // passed under "data". Any other member type, or an exception such as a null
            // Session.profile, shows the same toast.
            if (Session.profile.getMemberType().equals("CC") || Session.profile.getMemberType().equals("PH")) {
                Intent halloDokterIntent = new Intent(getContext(), HalloDokterActivity.class);
                halloDokterIntent.putExtra("data", type);
                ((MainActivity) getActivity()).activityResultLauncher.launch(halloDokterIntent);
            } else {
                Toast.makeText(getContext(), "Menu not available", Toast.LENGTH_LONG).show();
            }
        } catch (Exception x) {
            Toast.makeText(getContext(), "Menu not available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the fragment asks MainActivity to show the login fragment and skips
        // the typeface, leaving circularTypeface null. With a session the keyboard is kept from
        // resizing the window.
        if (Session.instance == null) {
            ((MainActivity) getActivity()).showFragment(AuthFragment.newInstance(), false);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            circularTypeface = Typeface.createFromAsset(getContext().getAssets(), "CircularStd-Book.otf");
        }
    }

    /**
     * Each BaseScreen builds its own view through createView on every getView call; convertView is
     * not reused.
     */
    class MenuAdapter extends ArrayAdapter {
        public MenuAdapter(Context context, ArrayList<BaseScreen> screenList) {
            super(context, 0, screenList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ((BaseScreen) getItem(position)).createView();
        }
    }

    /**
     * Binds OfferSummary items into horizontal promo cards; the raw list must hold only
     * OfferSummary objects or the casts fail.
     */
    class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.PromoViewHolder> {
        private ArrayList items;
        private Context context;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PromoViewHolder holder, int position) {
            bind(holder, position);
        }

        public void bind(final PromoViewHolder holder, int position) {
            DecimalFormat decimalFormat = new DecimalFormat("#,###");
            // The adapter position read at bind time is captured for the click listener, which
            // looks the item up again when tapped.
            final Integer adapterPosition = holder.getAdapterPosition();

            // A "free" label, in any case, is shown as is. Any other label keeps only its digits
            // and is grouped with "#,###": "1.500 pts" becomes 1500 and shows as 1,500 Points in
            // an English locale. The label must hold at least one digit and fit in an int, or
            // Integer.valueOf throws.
            if (((OfferSummary) this.items.get(adapterPosition)).getPointsLabel().equalsIgnoreCase("free")) {
                holder.pointsText.setText(((OfferSummary) this.items.get(adapterPosition)).getPointsLabel());
            } else {
                String formattedPoints = decimalFormat.format(Integer.valueOf(((OfferSummary) this.items.get(adapterPosition)).getPointsLabel().replaceAll("\\D+", "")));
                holder.pointsText.setText(formattedPoints + " Points");
            }

            holder.descriptionText.setText(((OfferSummary) this.items.get(adapterPosition)).getDescription());

            Glide.with(HomeFragment.this.getContext())
                    .load(((OfferSummary) this.items.get(adapterPosition)).getTypeImage())
                    .skipMemoryCache(false)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            // Both outcomes hide the row's progress bar; returning false lets
                            // Glide carry on with its normal handling of the target.
                            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }

                        public boolean handleReady(Drawable resource, Object model, Target target,
                                                   DataSource dataSource, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.image);

            DecimalFormat decimalFormat2 = new DecimalFormat("#,###");
            if (((OfferSummary) this.items.get(adapterPosition)).getPointsLabel().equalsIgnoreCase("free")) {
                holder.pointsText.setText(((OfferSummary) this.items.get(adapterPosition)).getPointsLabel());
            } else {
                String formattedPoints2 = decimalFormat2.format(Integer.valueOf(((OfferSummary) this.items.get(adapterPosition)).getPointsLabel().replaceAll("\\D+", "")));
                holder.pointsText.setText(formattedPoints2 + " Points");
            }

            // The offer rating string must parse as a float; it sets the stars directly.
            holder.ratingBar.setRating(Float.parseFloat(((OfferSummary) this.items.get(adapterPosition)).getOfferRating()));
            holder.descriptionText.setText(((OfferSummary) this.items.get(adapterPosition)).getDescription());

            // Tapping logs the offer and opens DetailPromVouchActivity with the redemption id as a
            // string under "data" and "promo" under "informasi".
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logSelectContent("Menu", "Hot Promo per Item", getContext());
                    AnalyticsLogger.logPromo("" + ((OfferSummary) items.get(adapterPosition)).getRedemptionId(),
                            ((OfferSummary) items.get(adapterPosition)).getDescription(), getContext());

                    Intent detailIntent = new Intent(getContext(), DetailPromVouchActivity.class);
                    detailIntent.putExtra("data", String.valueOf(((OfferSummary) items.get(adapterPosition)).getRedemptionId()));
                    detailIntent.putExtra("informasi", "promo");
                    startActivity(detailIntent);
                }
            });
        }

        @Override
        public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_promo_terbaru, parent, false);
            return new PromoViewHolder(itemView);
        }

        public PromoAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
        }

        public class PromoViewHolder extends RecyclerView.ViewHolder {
            TextView descriptionText;
            TextView pointsText;
            RatingBar ratingBar;
            ImageView image;
            LinearLayout itemLayout;
            FrameLayout imageFrame;
            ProgressBar progress;

            public PromoViewHolder(View itemView) {
                super(itemView);
                descriptionText = (TextView) itemView.findViewById(R.id.textView_description_offer);
                pointsText = (TextView) itemView.findViewById(R.id.textView_point_offer);
                ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar_feedback);
                image = (ImageView) itemView.findViewById(R.id.imageView_offer);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.container_list_offer);
                imageFrame = (FrameLayout) itemView.findViewById(R.id.linearLayout_gambar_offer);
                progress = (ProgressBar) itemView.findViewById(R.id.progress);
            }
        }
    }

    /**
     * Binds VoucherSummary items as insurance cards with title, description, image and a link.
     */
    class InsuranceAdapter extends RecyclerView.Adapter<InsuranceAdapter.InsuranceViewHolder> {
        private ArrayList items;
        private Context context;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(InsuranceViewHolder holder, int position) {
            bind(holder, position);
        }

        public void bind(final InsuranceViewHolder holder, int position) {
            final Integer adapterPosition = holder.getAdapterPosition();
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");

            // The title goes to categoryText and the description to the view held as dateLabel.
            holder.categoryText.setText(((VoucherSummary) items.get(adapterPosition)).getTitle());
            holder.dateLabel.setText(((VoucherSummary) items.get(adapterPosition)).getDescription());

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logSelectContent("Menu", "Buy Insurance Online per Item", getContext());
                    AnalyticsLogger.logBuyInsurance(((VoucherSummary) items.get(adapterPosition)).getId(),
                            ((VoucherSummary) items.get(adapterPosition)).getTitle(), getContext());

                    // The link template is read from getLinkUrl() and gets the same placeholder
                    // filling as the other links.
                    String insuranceUrl = ((VoucherSummary) items.get(adapterPosition)).getLinkUrl()
                            .replace("<token>", Session.instance.getToken())
                            .replace("<appid>", getContext().getString(R.string.app_id))
                            .replace("%3Ctoken%3E", Session.instance.getToken())
                            .replace("%3Cappid%3E", getContext().getString(R.string.app_id));

                    Intent insuranceIntent = new Intent(getContext(), MenuTambahanActivity.class);
                    insuranceIntent.putExtra("data", insuranceUrl);
                    insuranceIntent.putExtra("title", "Buy Insurance");
                    getContext().startActivity(insuranceIntent);
                }
            });

            // fitCenter scales the image inside the view without cropping; memory caching is
            // skipped so each bind loads it afresh.
            Glide.with(HomeFragment.this.getContext())
                    .load(((VoucherSummary) items.get(adapterPosition)).getImageUrl())
                    .fitCenter()
                    .skipMemoryCache(true)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }

                        public boolean handleReady(Drawable resource, Object model, Target target,
                                                   DataSource dataSource, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.image);
        }

        @Override
        public InsuranceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_layout_insurance, parent, false);
            return new InsuranceViewHolder(itemView);
        }

        public InsuranceAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
        }

        public class InsuranceViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView image;
            TextView categoryText;
            FrameLayout imageFrame;
            TextView dateLabel;
            ProgressBar progress;

            public InsuranceViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.containercardview);
                image = (ImageView) itemView.findViewById(R.id.imageView_offer);
                categoryText = (TextView) itemView.findViewById(R.id.txt_category);
                imageFrame = (FrameLayout) itemView.findViewById(R.id.gambarrow);
                dateLabel = (TextView) itemView.findViewById(R.id.textView_description_date);
                progress = (ProgressBar) itemView.findViewById(R.id.progress);
            }
        }
    }

    /**
     * Binds SevenValueRecord items as passion story cards with title, formatted date, category,
     * image and link.
     */
    class PassionAdapter extends RecyclerView.Adapter<PassionAdapter.PassionViewHolder> {
        private ArrayList items;
        private Context context;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PassionViewHolder holder, int position) {
            bind(holder, position);
        }

        public void bind(final PassionViewHolder holder, int position) {
            final Integer adapterPosition = holder.getAdapterPosition();
            holder.descriptionText.setText(((SevenValueRecord) this.items.get(adapterPosition)).getTitle());

            // Dates move from yyyy-MM-dd to dd-MMM-yyyy, with the month name abbreviated in the
            // default locale. When parsing fails the date label is left as it was.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                Date parsedDate = inputFormat.parse(((SevenValueRecord) this.items.get(adapterPosition)).getCreateDate());
                holder.dateLabel.setText(outputFormat.format(parsedDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logSelectContent("Menu", "Passion Story per Item", getContext());
                    AnalyticsLogger.logPassionStory(((SevenValueRecord) items.get(adapterPosition)).getId(),
                            ((SevenValueRecord) items.get(adapterPosition)).getTitle(), getContext());

                    // The story link gets the same token and app id filling as the other links
                    // before opening in MenuTambahanActivity.
                    String passionUrl = ((SevenValueRecord) items.get(adapterPosition)).getLink()
                            .replace("<token>", Session.instance.getToken())
                            .replace("<appid>", getContext().getString(R.string.app_id))
                            .replace("%3Ctoken%3E", Session.instance.getToken())
                            .replace("%3Cappid%3E", getContext().getString(R.string.app_id));

                    Intent passionIntent = new Intent(getContext(), MenuTambahanActivity.class);
                    passionIntent.putExtra("data", passionUrl);
                    passionIntent.putExtra("title", "Passion Story");
                    getContext().startActivity(passionIntent);
                }
            });

            // categoryText (txt_category) shows the category.
            holder.categoryText.setText(((SevenValueRecord) this.items.get(adapterPosition)).getCategory());

            // Same load pattern as the promo row: memory cache allowed, progress bar hidden on
            // success or failure.
            Glide.with(HomeFragment.this.getContext())
                    .load(((SevenValueRecord) this.items.get(adapterPosition)).getImage())
                    .skipMemoryCache(false)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }

                        public boolean handleReady(Drawable resource, Object model, Target target,
                                                   DataSource dataSource, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.image);
        }

        @Override
        public PassionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_layout_passion, parent, false);
            return new PassionViewHolder(itemView);
        }

        public PassionAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
        }

        public class PassionViewHolder extends RecyclerView.ViewHolder {
            TextView descriptionText;
            LinearLayout container;
            ImageView image;
            FrameLayout imageFrame;
            TextView dateLabel;
            TextView categoryText;
            ProgressBar progress;

            public PassionViewHolder(View itemView) {
                super(itemView);
                descriptionText = (TextView) itemView.findViewById(R.id.textView_description_offer);
                container = (LinearLayout) itemView.findViewById(R.id.containercardview);
                image = (ImageView) itemView.findViewById(R.id.imageView_offer);
                imageFrame = (FrameLayout) itemView.findViewById(R.id.gambarrow);
                dateLabel = (TextView) itemView.findViewById(R.id.textView_description_date);
                categoryText = (TextView) itemView.findViewById(R.id.txt_category);
                progress = (ProgressBar) itemView.findViewById(R.id.progress);
            }
        }
    }
}

/*
 * Prepares an offer screen with a vertical list and a banner pager, and shows a progress dialog
 * while the view exists. The dialog is created in onCreateView and dismissed in onDestroyView. It
 * also defines BannerPagerAdapter, which other screens reuse and which turns a list of
 * MemberRecord ads into pages. Each page is a BannerFragment. It loads the ad image over https
 * with Glide and, on tap, logs the click and opens the ad as a message detail in the host
 * SecondaryActivity.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.AnalyticsLogger;
import app.coupon.InboxMessage;
import app.coupon.MemberRecord;

import id.co.fwd.max.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OfferFragment extends Fragment {
    RecyclerView offerList;
    ViewPager bannerPager;
    TabLayout bannerTabs;
    /**
     * Vertical and not reversed, so the first offer appears at the top.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Kept in a field so that onDestroyView can dismiss the dialog that onCreateView opened.
     */
    ProgressDialog progressDialog;

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public OfferFragment(){

    }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer, container, false);
        offerList = (RecyclerView) view.findViewById(R.id.listView_offer);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        offerList.setLayoutManager(layoutManager);
        bannerPager = (ViewPager) view.findViewById(R.id.viewPager_banner);
        bannerTabs = (TabLayout) view.findViewById(R.id.tabLayout_banner);

        // A new dialog is made on each view creation and replaces the previous one in the field.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.show();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog window from outliving the view it was shown for.
        progressDialog.dismiss();
    }

    /**
     * The list is raw, so each element must be a MemberRecord, otherwise getItem throws
     * ClassCastException. A FragmentPagerAdapter keeps the pages it has created in the fragment
     * manager.
     */
    public static class BannerPagerAdapter extends FragmentPagerAdapter {
        ArrayList banners;

        public BannerPagerAdapter(FragmentManager fm, ArrayList banners) {
            super(fm);
            this.banners = banners;
        }

        @Override
        public int getCount() {
            // The page count follows the list, so an empty ads list yields a pager with no pages.
            return banners.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the pager has no existing fragment for this position, and builds a
            // fresh page from that ad.
            return BannerFragment.newInstance((MemberRecord) this.banners.get(position));
        }
    }

    public static class BannerFragment extends Fragment{

        MemberRecord banner;
        String imageUrl;

        /**
         * The record goes into the arguments as a Serializable, so the page can be rebuilt after
         * re-creation. This requires MemberRecord to be serializable.
         */
        public static BannerFragment newInstance(MemberRecord data) {
            BannerFragment fragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putSerializable("com.fennero.dev.fwd.data_ads", data);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments, banner stays null, yet onCreateView requires it.
            if(getArguments() != null) {
                this.banner = (MemberRecord) getArguments().getSerializable("com.fennero.dev.fwd.data_ads");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pager_banner_offer, container, false);
            ImageView imageBanner = (ImageView) view.findViewById(R.id.imageView_banner);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            // Force the banner image to be loaded over https
            try {
                URL url = new URL(banner.getImageUrl());
                imageUrl = new URL("https", url.getHost(), url.getPort(), url.getFile()).toString();
            } catch (MalformedURLException ex){
                // A malformed address is rethrown unchecked, so creating this page fails instead
                // of showing an empty banner.
                throw new RuntimeException(ex);
            }
            // override(1080) asks for a 1080 by 1080 target size. With both disk and memory
            // caching turned off, the image is downloaded again each time the page is built.
            Glide.with(getContext())
                    .load(imageUrl)
                    .override(1080)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The spinner is hidden on failure as on success. Returning false lets
                            // Glide go on with its normal handling of the target.
                            progress.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageBanner);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is logged with the ad id and short description before navigation
                    // happens.
                    AnalyticsLogger.logBannerClick(banner.getAdId(), banner.getShortDescription(), getContext());
                    // The ad is wrapped in an InboxMessage so the message detail screen can
                    // display it. The host must be a SecondaryActivity for the cast below to
                    // succeed.
                    Fragment fragment = MessageDetailFragment.newInstance(new InboxMessage(banner));
                    ((SecondaryActivity) getActivity()).replaceFragment(fragment, true);
                }
            });

            return view;
        }
    }
}

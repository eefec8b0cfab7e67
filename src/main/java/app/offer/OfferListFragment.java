/*
 * Builds a screen with three parts: a banner pager filled through a callback from
 * OfferItem.loadOffers, a grid of three fixed menu cells, and a grid of offer categories taken
 * from Session.profile. onCreateView finds the views first and then starts loadBanners, so the
 * offers callback can use bannerPager and tabLayout. Tapping a menu icon or a category icon logs a
 * select-content event through AnalyticsLogger and starts OfferActivity with extras that name the
 * choice.
 */
package app.offer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.fennero.dev.versi3.OfferActivity;
import com.viewpagerindicator.CirclePageIndicator;

import app.coupon.AnalyticsLogger;
import app.coupon.FourValueBean;
import app.coupon.MemberRecord;
import app.coupon.OfferItem;
import app.coupon.Session;

import app.fragments.OfferFragment;

import id.co.fwd.max.R;

import java.util.ArrayList;

public class OfferListFragment extends Fragment  {
    TabLayout tabLayout;
    GridView promoGrid;
    GridView menuGrid;
    ViewPager bannerPager;
    CirclePageIndicator bannerIndicator;
    /**
     * Fixed coordinates passed as the location argument to loadOffers; the device position is not
     * read for this request.
     */
    Double defaultLatitude = -7.967391;
    Double defaultLongitude = 112.687733;
    /**
     * Parallel to menuIcons: index i of each array makes one menu cell. MenuAdapter counts cells
     * by menuTitles, so menuIcons needs at least as many entries.
     */
    String[] menuTitles =
            {
                    "Near me",
                    "All promo",
                    "Wishlist"
            };

    int[] menuIcons =
            {
                    R.drawable.ic_nearme,
                    R.drawable.ic_allpromo,
                    R.drawable.ic_wishlist
            };

    private int[] bannerImages = {
            R.drawable.slider1
    };

    public static OfferListFragment newInstance() {
        return new OfferListFragment();
    }

    public OfferListFragment() {
    }

    /**
     * Requests offers with a callback and shows any returned banners in bannerPager; the offers
     * list itself is not used here. The callback uses bannerPager and tabLayout, so both must be
     * bound before this is called.
     */
    public void loadBanners() {
        OfferItem.OffersCallback offersCallback = new OfferItem.OffersCallback() {
            @Override
            public void onMessage(String keterangan) {

            }

            @Override
            public void onOffers(ArrayList offers, ArrayList banners) {
                // With an empty banner list the pager gets no adapter and the tab layout is left
                // unlinked.
                if (!banners.isEmpty()) {
                    BannerPagerAdapter pagerAdapter = new BannerPagerAdapter(getChildFragmentManager(), banners);
                    bannerPager.setAdapter(pagerAdapter);
                    // Passing true keeps the tabs in step with the adapter, so tabLayout shows one
                    // tab per banner page.
                    tabLayout.setupWithViewPager(bannerPager, true);
                }
            }

            @Override
            public void onError(String errormessage) {

            }

        };

        // The merchant id is read from the static Session.profile, which must already be set when
        // this runs.
        OfferItem.loadOffers(offersCallback, Session.profile.getMerchantId(), getContext(), new LatLng(defaultLatitude, defaultLongitude));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_offer, container, false);

        bannerPager = (ViewPager) view.findViewById(R.id.viewPager_banner);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_banner);
        bannerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        TelephonyManager tMgr = null;
        tMgr =(TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);

        loadBanners();

        MenuAdapter menuAdapter = new MenuAdapter(getContext(), menuTitles, menuIcons);
        // The category list comes straight from the session profile; PromoAdapter keeps this same
        // list object and casts each entry to FourValueBean.
        PromoAdapter promoAdapter = new PromoAdapter(getContext(), Session.profile.getOfferCategories());

        menuGrid = (GridView) view.findViewById(R.id.grid_view_image);
        menuGrid.setAdapter(menuAdapter);

        promoGrid = (GridView) view.findViewById(R.id.grid_view_image_text);
        promoGrid.setAdapter(promoAdapter);
        promoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        return view;
    }

    /**
     * Serves one cell per title, built from the row_menu layout with the icon at the same index.
     */
    class MenuAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private final String[] titles;
        private final int[] icons;

        public MenuAdapter(Context context, String[] titles, int[] icons) {
            this.context = context;
            this.icons = icons;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Label, icon and click listener are set only when a new cell is inflated here; a view
            // passed back in is returned as it came.
            if (view == null) {

                new View(context);

                view = inflater.inflate(R.layout.row_menu, null);
                TextView textView = (TextView) view
                        .findViewById(R.id.textView_nama_menu);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.imageView_icon_menu);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured when the cell is built, so this listener always
                        // refers to that cell's title.
                        AnalyticsLogger.logSelectContent("Promo", titles[position], getContext());

                        Intent i = new Intent(getContext(), OfferActivity.class);
                        // For menu cells the data extra is the literal "-" and data3 carries the
                        // title; tapping the second cell sends "All promo".
                        i.putExtra("data", "-");
                        i.putExtra("data2", "");
                        i.putExtra("data3", titles[position]);
                        startActivity(i);
                    }
                });

                // set value into textview
                textView.setText(titles[position]);

                imageView.setImageResource(icons[position]);

            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }

    /**
     * Makes one BannerFragment page per banner. Each entry must be a MemberRecord, since getItem
     * casts it, and the pages are kept in the child fragment manager passed in.
     */
    public static class BannerPagerAdapter extends FragmentPagerAdapter
    {
        ArrayList items;

        public BannerPagerAdapter(FragmentManager fm, ArrayList items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            return OfferFragment.BannerFragment.newInstance((MemberRecord) items.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    /**
     * One cell per offer category, using the same row_menu layout as the menu grid.
     */
    class PromoAdapter extends BaseAdapter implements Filterable{
        private Context context;
        private ArrayList promos;

        public PromoAdapter(Context context, ArrayList promos){
            this.context = context;
            this.promos = promos;
        }

        @Override
        public int getCount() {
            // The size is read on each call from the list object taken from the session, not from
            // a copy, so that list must not be null.
            return promos.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Unlike MenuAdapter, this binds recycled views too. getName gives the label,
         * getImage the image source for Glide, and getId the data extra.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(view == null){
                new View(context);
                view = inflater.inflate(R.layout.row_menu, null);
            }
                TextView textView = (TextView) view.findViewById(R.id.textView_nama_menu);

                ImageView imageView = (ImageView) view.findViewById(R.id.imageView_icon_menu);

                textView.setText(((FourValueBean)promos.get(position)).getName());

                // Glide loads each category image into the cell, replacing whatever a recycled
                // cell showed; skipMemoryCache(false) leaves the memory cache in use.
                Glide.with(getContext())
                        .load(((FourValueBean)promos.get(position)).getImage())
                        .skipMemoryCache(false)
                        .into(imageView);


                // Each bind sets a fresh listener, replacing the one a recycled cell had, so a
                // click uses the cell's current position.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logSelectContent("Promo", ((FourValueBean)promos.get(position)).getName(), getContext());

                        // The arrayke extra is one-based: the first category (position 0) sends
                        // "1", the third sends "3".
                        int tabPosition = position+1;
                        Intent i = new Intent(getContext(), OfferActivity.class);
                        // data carries the category id, while data2 and data3 are the literal "?".
                        i.putExtra("data", ((FourValueBean)promos.get(position)).getId());
                        i.putExtra("data2", "?");
                        i.putExtra("arrayke", tabPosition+"");
                        i.putExtra("data3", "?");
                        startActivity(i);
                    }
                });
            return view;
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }
}

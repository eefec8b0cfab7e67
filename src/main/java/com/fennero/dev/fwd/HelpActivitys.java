/*
 * Shows a help screen as a ViewPager of banner images, with a done button that closes it.
 * createBanners builds the banner list from bannerImages. setupViewPager then attaches
 * BannerPagerAdapter and a hidden page indicator whose listener keeps currentPage in step with the
 * shown page. currentPage, pageCount and viewPager are static, so every instance of this activity
 * shares them.
 */
package com.fennero.dev.fwd;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import id.co.fwd.max.R;

import java.util.ArrayList;

public class HelpActivitys extends AppCompatActivity {

    // variable untuk data images pada view pager
    private int[] bannerImages = new int[] { R.drawable.new_fwd_help};
    /**
     * Raw list of BannerItem objects, so the adapter casts each element back.
     */
    private ArrayList banners;
    private static int currentPage;
    private static int pageCount;
    private static ViewPager viewPager;
    /**
     * Needs viewPager and banners to be set first, as onCreate does before calling it.
     */
    private void setupViewPager () {
        viewPager.setAdapter(new BannerPagerAdapter(this, banners));
        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        final float density = getResources().getDisplayMetrics().density;
        // The indicator dot radius of 5 dp is converted to pixels, e.g. density 2.0 gives 10 px.
        indicator.setRadius(5 * density);

        // Variable to count the pages

        pageCount = banners.size();
        // Page auto-advance runnable; it is never posted.
        final Handler handler = new Handler();
        final Runnable autoAdvance = new Runnable() {
            public void run() {
                // Wraps to the first page after the last one. With one banner, a run shows page 0
                // and leaves currentPage at 1, so the next run resets it to 0.
                if (currentPage == pageCount) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
            }
        };
        // The indicator stays hidden but still passes page changes to the listener below.
        indicator.setVisibility(View.GONE);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                currentPage = pos;
            }

            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });
    }

    /**
     * Builds one BannerItem from the first entry of bannerImages, whatever the array length.
     */
    private ArrayList createBanners () {
        ArrayList result = new ArrayList();
        BannerItem bannerItem = new BannerItem();

        int imgRes = bannerImages[0];
        bannerItem.setImageRes(imgRes);
        result.add(bannerItem);
        return result;
    }

    /**
     * Holds the drawable resource id for one banner page.
     */
    class BannerItem {
        private int imageRes;

        public int getImageRes() {
            return imageRes;
        }

        public void setImageRes(int imageRes) {
            this.imageRes = imageRes;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        ImageView done_btn = (ImageView)findViewById(R.id.btn_done);
        banners = new ArrayList();
        banners = createBanners();
        viewPager = (ViewPager) findViewById(R.id.imageView_voucher);

        done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setupViewPager();
    }

    /**
     * Inflates one help_banner view per page and uses that view itself as the page key.
     */
    class BannerPagerAdapter extends PagerAdapter {

        private ArrayList banners;
        private LayoutInflater inflater;
        private Context context;

        public BannerPagerAdapter(Context ctx, ArrayList banners) {
            this.context = ctx;
            this.banners = banners;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The view is inflated without attaching so it can be added explicitly below.
            // isViewFromObject matches it by equality.
            View itemView = inflater.inflate(R.layout.help_banner, view, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            int imgRes = ((BannerItem) (banners.get(position))).getImageRes();

            imageView.setImageResource(imgRes);

            view.addView(itemView, 0);
            // The returned view is the key that destroyItem later removes from the container.
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * saveState returns null and restoreState ignores its input, so the adapter keeps no state
         * across recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}

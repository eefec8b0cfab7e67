/*
 * Shows one menu entry as a list row with a title and a remotely loaded icon, and sends a tap to
 * the right destination. BaseScreen supplies the title, context and activity, while this class
 * keeps the link, the icon and the category, which it stores through the overridden setSubtitle.
 * openMenuItem logs the selection and fills the token and app id placeholders into the link. It
 * then picks an external view, SecondaryActivity, an in-place fragment swap or
 * MenuTambahanActivity, based on category and title.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.MenuTambahanActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.AnalyticsLogger;
import app.coupon.Session;

import id.co.fwd.max.R;

public class MenuItemView extends BaseScreen  {
    private String url;
    private String icon;
    private String category;

    /**
     * The category is passed to the base constructor and also to setSubtitle, which here stores it
     * as this row's category.
     */
    public MenuItemView(String title, Context context, FragmentActivity activity, String icon, String url, String category) {
        super(title, context, activity, category);
        setSubtitle(category);
        setIcon(icon);
        setUrl(url);


    }
    private void openMenuItem(View view) {
        AnalyticsLogger.logSelectContent("Menu", getTitle().trim(), getContext());
        // Both the literal and the percent-encoded placeholder forms are replaced, so a link works
        // whether or not it was URL-encoded. String.replace rejects a null replacement, so
        // Session.instance must already hold a token.
        String cleanUrl = getUrl().replace("<token>", Session.instance.getToken()).replace("<appid>",getContext().getString(R.string.app_id)).replace("%3Ctoken%3E", Session.instance.getToken()).replace("%3Cappid%3E",getContext().getString(R.string.app_id));
        Intent intent;
        String title = getTitle().trim();
        // A DLINK category takes precedence over every title check, and the cleaned link is opened
        // by whatever app handles it.
        if ("DLINK".equalsIgnoreCase(getCategory().trim())) {
            if ("Halodoc".equalsIgnoreCase(title) ) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cleanUrl));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cleanUrl));
            }
            getActivity().startActivity(intent);
        } else if ("eServices".equalsIgnoreCase(title)) {
            intent = new Intent(getContext(), SecondaryActivity.class);
            intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "eservices");
            intent.putExtra("data", cleanUrl);
            intent.putExtra("title", title);
            getActivity().startActivity(intent);
        } else if ("e-Friend".equalsIgnoreCase(title)) {
            // This entry swaps two fragments already in the activity layout instead of starting an
            // activity. The content container is hidden and the web view container shown, both by
            // view visibility and by a fragment transaction.
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment contentFragment = manager.findFragmentById(R.id.konten_fragment);
            Fragment webViewFragment = manager.findFragmentById(R.id.kontenwebview_fragment);
            getActivity().findViewById(R.id.konten_fragment).setVisibility(View.GONE);
            getActivity().findViewById(R.id.kontenwebview_fragment).setVisibility(View.VISIBLE);

            transaction.hide(contentFragment);
            transaction.show(webViewFragment);
            transaction.commit();
        } else {
            // Every other entry opens MenuTambahanActivity with the cleaned link and the untrimmed
            // title.
            intent = new Intent(getContext(), MenuTambahanActivity.class);
            intent.putExtra("data", cleanUrl);
            intent.putExtra("title", getTitle());
            getContext().startActivity(intent);
        }
    }
    @Override
    public View createView() {
        View listItem;
        listItem = View.inflate(getContext(), R.layout.list_menu_new, null);
        TextView text_menu = (TextView) listItem.findViewById(R.id.textView_nama_menu);
        text_menu.setText(getTitle());
        final ImageView image_menu = (ImageView) listItem.findViewById(R.id.imageView_icon_menu);
        Glide.with(getContext())
                .load(getIcon())
                .fitCenter()
                .skipMemoryCache(true)
                .into(image_menu);
        // Rows with a null or empty link get no click listener, so openMenuItem never runs on an
        // empty URL.
        if (getUrl() == null || getUrl().equals("")) {
            // Items without a link are not clickable
        } else {
            listItem.setOnClickListener(view -> openMenuItem(view));
        }
        return listItem;
    }
    /**
     * Overridden so that the base class's subtitle becomes this row's category, which openMenuItem
     * trims and compares.
     */
    @Override
    public void setSubtitle(String category) {
        this.category = category;
    }
    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public String getIcon() {
        return icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}

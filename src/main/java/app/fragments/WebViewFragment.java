/*
 * Shows a web page in a fragment whose back arrow swaps the screen back to the regular content
 * pane. newInstance stores the url and title in the argument bundle. onCreateView loads that url
 * with JavaScript on and keeps link taps inside the WebView. isSelected lets the host consume a
 * back press by stepping back through the page's history.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import id.co.fwd.max.R;

/**
 * The web pane HomeFragment places in MainActivity's kontenwebview_fragment (the promo page that
 * the e-Friend menu item shows). MainActivity asks it through Selectable before it handles back.
 */
public class WebViewFragment extends Fragment implements Selectable {

    /**
     * Stays null until onCreateView runs, which is why isSelected checks it before use.
     */
    WebView webView;

    public static WebViewFragment newInstance(String url, String title) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup_next, container, false);
        webView = (WebView) rootView.findViewById(R.id.wvDesc);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link taps load inside this WebView instead of being handed
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        rootView.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home comes back as EServicesFragment's btn_webview brings it.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Both container views are toggled directly and the fragments are hidden and shown
                // as well, so the view tree and the fragment manager agree on which pane is
                // showing. commitAllowingStateLoss avoids an exception when the click arrives
                // after state was saved.
                getActivity().findViewById(R.id.kontenwebview_fragment).setVisibility(View.GONE);
                getActivity().findViewById(R.id.konten_fragment).setVisibility(View.VISIBLE);
                fm.beginTransaction().hide(WebViewFragment.this).show(fm.findFragmentById(R.id.konten_fragment)).commitAllowingStateLoss();
            }
        });
        return rootView;
    }

    /**
     * True when the page had history to go back to; it has then gone back one page, and
     * MainActivity consumes the back press.
     */
    @Override
    public boolean isSelected() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}

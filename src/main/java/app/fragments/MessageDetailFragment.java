/*
 * Shows one inbox message: the subject as text, the HTML body in a WebView and an optional image.
 * newInstance passes the message as a Serializable argument, onCreateView reads it back and
 * onResume marks it read, so the view must be created before the fragment resumes. Links tapped
 * inside the body are not followed in place. Their token and app id placeholders are filled in and
 * they open in OpenWebviewActivity.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.OpenWebviewActivity;

import app.coupon.InboxMessage;
import app.coupon.Session;
import id.co.fwd.max.R;

import java.net.MalformedURLException;
import java.net.URL;

public class MessageDetailFragment extends Fragment {

    InboxMessage message;
    private String imageUrl;

    public static MessageDetailFragment newInstance(InboxMessage message) {
        MessageDetailFragment messageDetailFragment = new MessageDetailFragment();
        Bundle args = new Bundle();
        // This key must match the one onCreateView uses to read the message back.
        args.putSerializable("com.fennero.dev.fwd.DATA_MESSAGE", message);
        messageDetailFragment.setArguments(args);
        return messageDetailFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The message is marked read on every resume, not just the first, and it must already have
        // been read from the arguments.
        message.markRead();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            message = (InboxMessage) getArguments().getSerializable("com.fennero.dev.fwd.DATA_MESSAGE");
        }

        View view = inflater.inflate(R.layout.fragment_message_detail, container, false);
        final WebView bodyView = (WebView) view.findViewById(R.id.webView_message_detail);
        final ImageView image = (ImageView) view.findViewById(R.id.imageView_image_message);
        TextView subject = (TextView) view.findViewById(R.id.textView_subject);
        subject.setText(message.getTitle());
        String body = message.getBody();
        WebSettings webSettings = bodyView.getSettings();
        // JavaScript is enabled for the body, and zoom is turned off. The page is laid out at its
        // wide viewport and scaled to fit the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        bodyView.setInitialScale(100);

        // The body HTML is wrapped in a page that declares a font bundled in the app's assets and
        // adds padding and a text colour. The body is inserted as-is, with no base URL.
        bodyView.loadDataWithBaseURL(null, "<html><head>" +
                "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                "<style type=\"text/css\">" +
                "@font-face {" +
                "font-family: CustomFont;" +
                "src: url(\"file:///android_asset/circularstd_book.otf\")" +
                "}" +
                "body {" +
                "font-family: CustomFont; " +
                "padding: 5%; " +
                "color:#58595A;" +
                "}" +
                "</style></head>" +
                "<body >" +
                body +
                "</body></html>",
                "text/html", "utf-8", null);
        bodyView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String cleanUrl = url.replace("<token>", Session.instance.getToken()).replace("<appid>", getString(R.string.app_id)).replace("%3Ctoken%3E", Session.instance.getToken()).replace("%3Cappid%3E", getString(R.string.app_id));
                Intent intent = new Intent(getContext(), OpenWebviewActivity.class);
                intent.putExtra("data", cleanUrl);
                intent.putExtra("Nodata", "1");
                getContext().startActivity(intent);
                return true;
            }
        });
        try {
            // The image address is rebuilt with the https scheme, keeping the host, port and path
            // with query. A port of -1 from getPort, meaning none was given, makes the new URL use
            // the default https port.
            URL sourceUrl = new URL( message.getImage());
            imageUrl = new URL("https", sourceUrl.getHost(), sourceUrl.getPort(), sourceUrl.getFile()).toString();

        } catch (MalformedURLException e) {
            imageUrl = null; // no picture address: the image stays empty
        }
        // Skipping the memory cache means the picture is loaded again each time the view is built.
        Glide.with(getContext())
                .load(imageUrl)
                .fitCenter()
                .skipMemoryCache(true)
                .into(image);
        return view;
    }

}

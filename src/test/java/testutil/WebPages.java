/*
 * Lets a test follow what the app loads into a WebView. The Posting shadow captures the URL and
 * body of postUrl, open replays that request over HttpURLConnection to get the page, alertOf pulls
 * the alert message out of the page, and alert hands that message to the app's chrome client. A
 * test installs the shadow, lets the app post, then chains these three calls.
 */
package testutil;

import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * WebViews render nothing under Robolectric. With {@code @Config(shadows = WebPages.Posting.class)}
 * a WebView keeps what the app posts; {@link #open} asks the stand-in server for that page as the
 * WebView would, and {@link #alert} plays the page's alert into the app's own chrome client.
 */
public final class WebPages {

    private WebPages() {
    }

    /** ShadowWebView that also records postUrl. */
    @Implements(WebView.class)
    public static class Posting extends ShadowWebView {
        public String postedUrl;
        public String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = new String(postData, StandardCharsets.UTF_8);
        }
    }

    public static Posting posted(WebView webView) {
        // The cast fails with a ClassCastException when the test did not install Posting.
        return (Posting) Shadow.extract(webView);
    }

    /** The page the server gives for the URL (POST of body when not null, else GET). */
    public static String open(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                // With doOutput set, getOutputStream makes the request a POST.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for an HTTP status of 400 or above, which becomes an
            // AssertionError below.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The page the WebView was given by postUrl. */
    public static String open(WebView webView) {
        // Before any postUrl the URL is null, so open fails with an AssertionError.
        return open(posted(webView).postedUrl, posted(webView).postedBody);
    }

    /** The message of the page's script alert('...'), or null. */
    public static String alertOf(String page) {
        // The match is non-greedy, so in "<script>alert('Done')</script>" the group is Done; only
        // the first alert counts.
        Matcher m = Pattern.compile("<script>alert\\('(.*?)'\\)").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /** Runs the app's chrome client on the page's alert; true when the app confirmed it. */
    public static boolean alert(WebView webView, String url, String message) {
        // The result starts false and turns true only if the client calls confirm().
        JsResult result = new JsResult(r -> { });
        org.robolectric.Shadows.shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, message, result);
        // The idle runs anything the client posted before the result is read.
        AppHarness.idle();
        return result.getResult();
    }
}

/*
 * Provides hex digest helpers and the form POST that FormPostRequest relies on. md5 and sha256
 * hash a string's bytes and write the digest as lowercase hex, returning an empty string if the
 * algorithm is unavailable. postForm creates one Volley queue per call over a TrustKit socket
 * factory and sends the parameters as a URL-encoded form with an appver header. It then hands the
 * body, or a user-facing error message, to the listener and stops the queue.
 */
package app.coupon;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.datatheorem.android.trustkit.TrustKit;

import id.co.fwd.max.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public abstract class HashUtils {

    /**
     * getBytes uses the platform default charset, so non-ASCII input hashes in that encoding, and
     * null data throws NullPointerException. MD5 yields 16 bytes, so the result is 32 hex
     * characters.
     */
    public static String md5(String data){
        MessageDigest md = null;
        String hashtext = "";
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());

            byte[] bytes = md.digest();

            final int N = bytes.length;
            final char[] ret = new char[N * 2];
            for (int i = 0; i < N; i++) {
                // Masking after promotion to int removes sign extension. For example, byte 0xA7
                // (-89) becomes 0xA0 >> 4 = 10, giving 'a', and its low nibble 7 gives '7'.
                // forDigit with radix 16 emits lowercase letters.
                final int hi = bytes[i] & 0xf0;
                ret[i*2] = Character.forDigit(hi >> 4, 16);
                final int lo = bytes[i] & 0x0f;
                ret[i*2+1] = Character.forDigit(lo, 16);
            }
            hashtext = new String(ret);
        } catch (NoSuchAlgorithmException e1) {

        }
        return hashtext;
    }

    /**
     * Same hex conversion as md5. SHA-256 yields 32 bytes, so the result is 64 hex characters, or
     * an empty string if the algorithm is missing.
     */
    public static String sha256(String data){
        MessageDigest md = null;
        String hashtext = "";
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(data.getBytes());

            byte[] bytes = md.digest();

            final int N = bytes.length;
            final char[] ret = new char[N * 2];
            for (int i = 0; i < N; i++) {
                final int hi = bytes[i] & 0xf0;
                ret[i*2] = Character.forDigit(hi >> 4, 16);
                final int lo = bytes[i] & 0x0f;
                ret[i*2+1] = Character.forDigit(lo, 16);
            }
            hashtext = new String(ret);
        } catch (NoSuchAlgorithmException e1) {

        }
        return hashtext;
    }

    /**
     * Implemented by FormPostRequest. postForm ignores the String that onResponse returns.
     */
    public interface ResponseListener {
        void onError(String message);
        String onResponse(String response);
    }

    public static void postForm(final String url, final Map<String, String> parameters, final Context context, final FormPostRequest listener){

        try
        {
            // Any exception from initialization is swallowed, so the request still proceeds using
            // whatever TrustKit.getInstance returns.
            TrustKit.initializeWithNetworkSecurityConfiguration(context);
        }
        catch (Exception e)
        {
        }
        // Request queue over a certificate-pinned connection
        final RequestQueue queue = Volley.newRequestQueue(context, new HurlStack(null, TrustKit.getInstance().getSSLSocketFactory("api.host.example")));
        // A queue is created for every call and stopped in whichever callback runs, so no queue
        // outlives its single request.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(response);
                        queue.stop();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are matched by exact class, so a subclass of these Volley errors
                        // falls through to the last branch. A pin failure is detected from the
                        // error's text and shows a toast in addition to the connection message.
                        if(error.getClass() == NoConnectionError.class){
                            if (error.toString().indexOf("Pin verification failed") >=0){
                                Toast.makeText(context, "Broken Connection - Your connection is insecure. please try again later",Toast.LENGTH_LONG).show();
                            }
                            listener.onError("Please check your internet connection" );
                        }
                        else if(error.getClass() == TimeoutError.class){
                            listener.onError("Request time out, please try again");
                        }
                        else if(error.getClass() == ServerError.class){
                            // Server errors and unclassified errors are also sent through
                            // FeedbackSender before the generic proceed_error message. The
                            // unclassified report includes the context's class name and the URL.
                            FeedbackSender.sendErrorReport("Error due server problem: " + error.toString(), context);
                            listener.onError(context.getString(R.string.proceed_error));
                        }
                        else {
                            FeedbackSender.sendErrorReport(context.getClass().getName() + "Other error in Fetch Data, " + url + " :" + error.toString(), context);
                            listener.onError(context.getString(R.string.proceed_error));
                        }
                        queue.stop();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // The caller's map is sent as the form body, which Volley encodes to match the
                // content type below.
                return parameters;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                // This is the only extra header. Its value matches the appver form field that
                // fetchCouponList sends.
                headers.put("appver", "3.80");
                return headers;
            }

            @Override
            public Request.Priority getPriority() {
                // Resets the request's sequence number to 0 each time Volley reads its priority.
                setSequence(0);
                return super.getPriority();
            }
        };
        // Caching is off, and each request has a 30-second timeout and no retries, so the 10.0
        // backoff multiplier is never applied.
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        0,
                        10000.0F));
        queue.add(postRequest);
    }
}

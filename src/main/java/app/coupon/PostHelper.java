/*
 * Sends a URL-encoded form POST through Volley's default network stack and reports the body or an
 * error message to a SimplePostRequest. A new queue is created for each call and stopped once
 * either callback has run. Unlike HashUtils.postForm, this adds no TrustKit socket factory and no
 * headers, and it sends no error reports.
 */
package app.coupon;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import id.co.fwd.max.R;

import java.util.Map;

public abstract class PostHelper {
    /**
     * parameters becomes the form body. The handler must be non-null, since both callbacks call it
     * without a check.
     */
    public static void postRequest(final String url, final Map<String, String> parameters, Context context, final SimplePostRequest simplePostRequest){

        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        simplePostRequest.onResponse(response);
                        queue.stop();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection and timeout errors have their own message; any other failure
                        // reaches the handler with the general one.
                        if(error.getClass() == NoConnectionError.class){
                            simplePostRequest.onError("Please check your internet connection" );
                        }
                        else if(error.getClass() == TimeoutError.class){
                            simplePostRequest.onError("Request time out, please try again");
                        }
                        else {
                            simplePostRequest.onError(context.getString(R.string.proceed_error));
                        }

                        queue.stop();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                return parameters;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Request.Priority getPriority() {
                setSequence(0);
                return super.getPriority();
            }
        };
        postRequest.setShouldCache(false);
        // A 0 ms timeout is passed to the connection, which HttpURLConnection treats as no limit.
        // A retry count of -1 allows no attempt after the first.
        postRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Implemented by SimplePostRequest. postRequest ignores the String returned by onResponse.
     */
    public interface ResponseHandler{
        public void onError(String message);
        public String onResponse(String response);
    }
}

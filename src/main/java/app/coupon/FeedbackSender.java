/*
 * Posts user feedback and error reports to the feedback.php endpoint with the session token and
 * app id, and uses the type field to tell the two apart.
 */
package app.coupon;

import android.content.Context;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedbackSender  {
    public interface FeedbackCallback extends ResultCallback {
        public void onFeedbackSent(String message);
    }

    /**
     * Requires Session.instance. A code of "0" passes the server's desc to onFeedbackSent, while
     * any other code or a transport error sends the proceed_error string to onMessage. Unparseable
     * JSON gives onMessage("Error data"), so this callback's onError is never called.
     */
    public static void sendFeedback(final FeedbackCallback callback, String rating, String message, final Context context) {
        String url = context.getString(R.string.app_link) + "feedback.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token",  Session.instance.getToken());
        params.put("rating", rating);
        params.put("feedback", message);
        params.put("type", "feedback");
        params.put("appid", context.getString(R.string.app_id));


        new SimplePostRequest(url, params, context) {

            @Override
            public void onError(String response) {
                callback.onMessage(context.getString(R.string.proceed_error));
            }

            @Override
            public String onResponse(String result) {
                try {

                    JSONObject json = new JSONObject(result);
                    String code = json.getString("code");
                    // Only the string "0" counts as success. getString also coerces a numeric 0 in
                    // the JSON to "0".
                    if (code.equals("0")) {
                        String desc = json.getString("desc").toString();

                        callback.onFeedbackSent(desc);
                    } else {

                        callback.onMessage(context.getString(R.string.proceed_error));
                    }

                } catch (JSONException e) {
                    callback.onMessage("Error data");
                    e.printStackTrace();

                }
                return null;
            }
        };
    }

    /**
     * Fire-and-forget: a null Session.instance skips the report, the rating is fixed at "0", and
     * both the response and any error are ignored.
     */
    public static void sendErrorReport(String message, final Context context) {

        if (Session.instance != null) {
            String url = context.getString(R.string.app_link) + "feedback.php";
            Map<String, String> params = new HashMap<String, String>();
            params.put("token",  Session.instance.getToken());
            params.put("rating", "0");
            params.put("feedback", message);
            params.put("type", "error");
            params.put("appid", context.getString(R.string.app_id));


            new SimplePostRequest(url, params, context) {

                @Override
                public void onError(String response) {

                }

                @Override
                public String onResponse(String result) {

                    return null;
                }
            };
        }
    }


}

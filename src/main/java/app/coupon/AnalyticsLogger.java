/*
 * Sends named Firebase Analytics events, each built as a Bundle of string parameters, and sets or
 * clears the user identity attached to them. Most log methods follow one shape: fetch the
 * FirebaseAnalytics instance for the given context, put an id and a length-capped text into the
 * Bundle, stamp the event with the member id and user name from Session.profile, then log it. The
 * two push methods use their own parameter names and do not touch the user identity. Every method
 * wraps its body in a catch-all, so any failure, such as a null argument or an absent profile,
 * drops the event without reaching the caller.
 */
package app.coupon;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class AnalyticsLogger {

    /**
     * Shared by all methods, but each method reassigns it from getInstance(context) before use, so
     * no method relies on the value left by an earlier call.
     */
    private static FirebaseAnalytics analytics;
    static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd-MM-yyyy" );

    private static String today = dateFormat.format(new Date());

    public static void logBannerClick(String id, String title, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            // Caps item_name below 100 characters: a 150-character title becomes its first 99
            // characters, and so does a 100-character one, while a 99-character title passes
            // whole. A null title throws here, and the catch drops the event.
            if (title.length()>= 100)
            bundle.putString("item_name", title.substring(0,99));
            else
                bundle.putString("item_name", title);
            // The member id and user name are re-read from Session.profile on every event, so a
            // profile change takes effect on the next logged event without a call to setUser.
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Banner", bundle);
        } catch (Exception e) {
        }
    }

    public static void logBuyInsurance(String id, String title, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (title.length()>= 100)
                bundle.putString("item_name", title.substring(0,99));
            else
                bundle.putString("item_name", title);
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Buy_Insurance", bundle);
        } catch (Exception e) {
        }
    }

    public static void logNotification(String id, String title, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (title.length()>= 100)
                bundle.putString("item_name", title.substring(0,99));
            else
                bundle.putString("item_name", title);
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Notification", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * The url fills item_name in place of a title, so a long link is cut to its first 99
     * characters in the same way as a title.
     */
    public static void logOpenFromLink(String id, String url, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (url.length()>= 100)
                bundle.putString("item_name", url.substring(0,99));
            else
                bundle.putString("item_name", url);
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("OpenFromLink", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * The story content goes into item_name with the same 99-character cap, so only its opening
     * text is recorded.
     */
    public static void logPassionStory(String id, String content, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (content.length()>= 100)
                bundle.putString("item_name", content.substring(0, 99));
            else
            bundle.putString("item_name", content);
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Passion_Story", bundle);
        } catch (Exception e) {
        }
    }

    public static void logPromo(String id, String title, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (title.length()>=100)
                bundle.putString("item_name", title.substring(0,99));
            else
            bundle.putString("item_name", title);
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Promo", bundle);
        } catch (Exception e) {
        }
    }

    public static void logRedeem(String id, String title, String provider, String pin, String expired, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (title.length()>= 100)
                bundle.putString("item_name", title.substring(0,99));
            else
                bundle.putString("item_name", title);

            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Redeem", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the item events, item_id and content_type are passed as given, with no length cap,
     * under the event name select_content.
     */
    public static void logSelectContent(String contentType, String itemId, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", itemId);
            bundle.putString("content_type", contentType);

            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("select_content", bundle);
        } catch (Exception e) {
        }
    }
    public static void logUseVoucher(String id, String used, String title, String pin, Context context) {
        try {

            analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", id);
            if (title.length()>= 100)
                bundle.putString("item_name", title.substring(0,99));
            else
                bundle.putString("item_name", title);
            analytics.setUserId(Session.profile.getMemberId());
            analytics.setUserProperty("user_name", Session.profile.getUserName());
            analytics.logEvent("Use_Voucher", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Records a received push. push_status is "0" here and "1" in logOpenPush, so the two events
     * can be told apart by that parameter as well as by name. No user id is set here, so the event
     * carries whatever identity setUser or an earlier event left on the instance.
     */
    public static void logGetPush(String id, String message, String type, Context context) {
        try {

            Bundle bundle = new Bundle();
            bundle.putString("push_id", id);
            // push_message gets the same 99-character cap that item_name gets elsewhere, and a
            // null message throws, so the event is dropped.
            if (message.length()>= 100)
                bundle.putString("push_message", message.substring(0,99));
            else
                bundle.putString("push_message", message);
            bundle.putString("push_status", "0");

            bundle.putString("push_type", type);


            analytics = FirebaseAnalytics.getInstance(context);
            analytics.logEvent("GetPush", bundle);
        } catch (Exception e) {
        }
    }
    /**
     * Records an opened push with push_status "1" and is otherwise built exactly like logGetPush.
     */
    public static void logOpenPush(String id, String message, String type, Context context) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("push_id", id);
            if (message.length()>= 100)
                bundle.putString("push_message", message.substring(0,99));
            else
                bundle.putString("push_message", message);
            bundle.putString("push_status", "1");

            bundle.putString("push_type", type);

            analytics = FirebaseAnalytics.getInstance(context);
            analytics.logEvent("OpenPush", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites with empty strings the user id and the member_id, user_name and member_type
     * properties that setUser writes.
     */
    public static void clearUser(Context context) {
        try {
            analytics = FirebaseAnalytics.getInstance(context);
            analytics.setUserId("");
            analytics.setUserProperty("member_id", "");
            analytics.setUserProperty("user_name", "");
            analytics.setUserProperty("member_type", "");
        } catch (Exception e) {
        }
    }

    /**
     * Attaches the member to later events: the id is set both as the Analytics user id and as the
     * member_id property, alongside user_name and member_type.
     */
    public static void setUser(String memberId, String userName, String memberType, Context context) {
        try {
            analytics = FirebaseAnalytics.getInstance(context);
            analytics.setUserId(memberId);
            analytics.setUserProperty("member_id", memberId);
            analytics.setUserProperty("user_name", userName);
            analytics.setUserProperty("member_type", memberType);
        } catch (Exception e) {
        }
    }

}

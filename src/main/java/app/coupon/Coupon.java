/*
 * Models one coupon and drives the coupon list flow. fetchCouponList posts signed member
 * credentials through FormPostRequest. syncCoupons caches the raw reply in preferences under a
 * per-merchant key, and loadCoupons reads that cache, syncing first only when the key is absent.
 * parseCoupons turns the cached JSON into Coupon objects, rebuilds the local voucher table from
 * the same entries, and then marks codes from the task preferences as updated. Every static path
 * reads Session.instance and Session.profile, so both must be set first, and all outcomes reach
 * the caller only through listener callbacks.
 */
package app.coupon;

import android.content.Context;
import android.preference.PreferenceManager;

import app.redemption.UserDatabase;
import app.redemption.Voucher;

import id.co.fwd.max.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every instance field must serialize too. String, Date, int and the enum all do.
 */
public class Coupon implements Serializable {
    private String claimOnlineText;
    private String description;
    String merchantId;
    private String redemptionInfo;
    private String typeImage;
    /**
     * Stays null when coupon_expiry does not match the constructor's date pattern.
     */
    private Date expiry;
    private String redemptionId;
    public String couponCode;
    String timestamp;
    String haveOutlet;
    /**
     * Stays null when voucher_type matches none of the five strings in setClaimType.
     */
    private ClaimType claimType;
    private String claimWebUrl;
    public int status;
    String couponId;


    /**
     * Takes positional strings in the order parseCoupons reads them from JSON. The first argument,
     * timestamp, receives timestamp_used there. A non-numeric coupon_status throws
     * NumberFormatException out of this constructor, while a bad expiry does not.
     */
    public Coupon(String timestamp, String redemption_id, String id, String claim_online_free_text, String merchant_id, String coupon_description, String redemption_info, String type_image, String term_condition, String coupon_expiry, String voucher_type, String coupon_code, String coupon_status, String claim_web_url, String have_outlet) {
        setTimestamp(timestamp);
        setRedemptionId(redemption_id);
        setCouponId(id);
        setClaimOnlineText(claim_online_free_text);
        setMerchantId(merchant_id);
        setDescription(coupon_description);
        setRedemptionInfo(redemption_info);
        setTypeImage(type_image);
        setTermCondition(term_condition);
        // kk is the hour of day from 1 to 24. A value that fails to parse is only logged, so
        // expiry stays null and construction carries on.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        try {
            setExpiry(df.parse(coupon_expiry));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setClaimType(voucher_type);
        setCouponCode(coupon_code);
        setStatus(coupon_status);
        setClaimWebUrl(claim_web_url);
        setHaveOutlet(have_outlet);
    }

    public enum ClaimType {
        OUTLET, ONLINE, MORE, NOKLAIM, WEB
    }

    public void setMerchantId(String id){
        this.merchantId = id;
    }

    public void setCouponCode(String couponCode){
        this.couponCode = couponCode;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text, and nothing here
     * catches it.
     */
    public void setStatus(String status){
        this.status = Integer.parseInt(status);
    }

    public int getStatus(){
        return status;
    }

    public void setRedemptionInfo(String redemptionInfo){
        this.redemptionInfo = redemptionInfo;
    }

    public void setExpiry(Date expiry){
        this.expiry = expiry;
    }

    public void setHaveOutlet(String haveOutlet){
        this.haveOutlet = haveOutlet;
    }

    public void setClaimOnlineText(String text) {
        this.claimOnlineText = text;
    }

    /**
     * Maps the server's voucher_type strings onto ClaimType. An unmatched string leaves the
     * previous value (null for a new coupon), and a null argument throws NullPointerException from
     * the string switch.
     */
    public void setClaimType(String claim) {
        switch (claim) {
            case "claim_outlet":
                claimType = ClaimType.OUTLET;
                break;
            case "claim_online":
                claimType = ClaimType.ONLINE;
                break;
            case "claim_more":
                claimType = ClaimType.MORE;
                break;
            case "no_claim":
                claimType = ClaimType.NOKLAIM;
                break;
            case "claim_web":
                claimType = ClaimType.WEB;
                break;
        }
    }

    public void setDescription(String desc){
        description = desc;
    }

    public void setTermCondition(String cond){
        termCondition = cond;
    }

    public void setClaimWebUrl(String url){
        this.claimWebUrl = url;
    }

    public void setTypeImage(String url){
        this.typeImage = url;
    }

    public void setRedemptionId(String redemptionId){
        this.redemptionId = redemptionId;
    }

    public void setCouponId(String id){
        couponId = id;
    }

    private String termCondition;

    public void setTimestamp(String ts){
        this.timestamp = ts;
    }

    /**
     * Receives the raw response body as text. Errors arrive through the onError of ResultCallback.
     */
    public interface CouponFetchListener extends ResultCallback{
        public void onFetched(String data);
    }

    /**
     * Sends a form POST with the session token, the profile's merchant and member ids, the app id,
     * a fixed app version and two signatures. Session.instance and Session.profile must be
     * non-null, or this throws before any request is made.
     */
    public static void fetchCouponList(final CouponFetchListener listener, Context context){
        String url = "";
        Map<String, String> credentials = new HashMap<>();
        credentials.put("token", Session.instance.getToken());
        credentials.put("merchantid", Session.profile.getMerchantId());
        credentials.put("memberid", Session.profile.getMemberId());
        credentials.put("appid", context.getString(R.string.app_id));
        credentials.put("appver", "3.80");
        // The date is the device's current day in the default time zone as ddMMyy, so both
        // signatures change at local midnight.
        SimpleDateFormat dFormat = new SimpleDateFormat("ddMMyy");
        String formattedDate = dFormat.format(new Date());
        // sign is the lowercase MD5 hex of member id, FWD_KEY and the six-digit date, joined with
        // no separators.
        credentials.put("sign", HashUtils.md5(Session.profile.getMemberId()+context.getResources().getString(R.string.FWD_KEY)+formattedDate));
        // sign2 interleaves the date parts with member id, key and token
        String day = formattedDate.substring(0,2);
        String month = formattedDate.substring(2,4);
        String year = formattedDate.substring(4,6);
        // The string hashed for sign2 takes, in order, day, member id, month, the SHA-256 key
        // resource, year and the token. The substrings (0,2), (2,4) and (4,6) cut ddMMyy into
        // those three date parts.
        String hash = HashUtils.sha256(day +Session.profile.getMemberId()+month+context.getString(R.string.FWD_KEY_sha256)+year+Session.instance.getToken());
        credentials.put("sign2", hash);
        // The app_link resource is joined directly with couponlist.php, with no separator added
        // here.
        url = context.getResources().getString(R.string.app_link)+"couponlist.php";

        // Constructing the anonymous FormPostRequest sends the request at once, and no reference
        // to it is kept.
        new FormPostRequest(url, credentials, context) {
            @Override
            public void onError(String message) {
                listener.onError(message);
            }

            @Override
            public String onResponse(String response) {

                for (int i = 0; i <= response.length() / 1000; i++) {
                    int end = (i + 1) * 1000;
                    end = end > response.length() ? response.length() : end;
                }
                // The whole body goes to onFetched unchanged. HashUtils.postForm discards the
                // String returned here.
                listener.onFetched(response);
                return null;
            }
        };
    }

    /**
     * Uses a raw ArrayList. parseCoupons passes an ArrayList of Coupon.
     */
    public interface CouponListListener extends ResultCallback{
        public void onCouponsLoaded(ArrayList cl);
    }

    /**
     * The cache key is the VOUCHERS section name, an underscore and the merchant id. Any stored
     * value is parsed however old it is, and only a missing key triggers a network sync.
     */
    public  static void loadCoupons(final CouponListListener listener, final Context appContext) {
        String dataPrefKey = PrefsHelper.PrefSection.VOUCHERS.toString()+"_"+Session.profile.getMerchantId();
        if (PrefsHelper.hasKey(appContext, dataPrefKey)) {
            parseCoupons(appContext, listener, PrefsHelper.getStoredValue(appContext, dataPrefKey));
        } else {
            syncCoupons(new SyncListener() {
                @Override
                public void onSynced() {
                    // The key is rebuilt when the sync finishes, so it uses whatever merchant id
                    // the profile holds at that moment.
                    parseCoupons(appContext, listener, PrefsHelper.getStoredValue(appContext, PrefsHelper.PrefSection.VOUCHERS.toString()+"_"+Session.profile.getMerchantId()));
                }

                @Override
                public void onError(String message) {
                    listener.onError(message);
                }

                @Override
                public void onMessage(String message) {
                    listener.onMessage(message);
                }
            }, appContext);
        }
    }

    /**
     * A reply with a coupons array is loaded into the database and returned as coupons. A reply
     * with code is passed on as a server message, and anything else, including text that is not
     * JSON, reaches onError as "Error data".
     */
    public static void parseCoupons(Context context, CouponListListener listener, String response) {
        ArrayList<Coupon> coupons = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("coupons")) {
                JSONArray couponArray = json.getJSONArray("coupons");
                for (int i = 0; i <= response.length() / 1000; i++) {
                    int end = (i + 1) * 1000;
                    end = end > response.length() ? response.length() : end;
                }

                // The voucher table is emptied before any entry is read. A missing field later
                // throws JSONException, which leaves only the vouchers inserted so far and sends
                // onError instead of a list.
                UserDatabase db = new UserDatabase(context);
                db.deleteAllVouchers();
                // One Voucher object is refilled for every entry and handed to insertVoucher. Each
                // pass sets every field, with update status 0 and an empty timestamp.
                Voucher v = new Voucher();
                for (int i = 0; i < couponArray.length(); i++) {

                    JSONObject c = couponArray.getJSONObject(i);

                    v.setId(c.getString("id"));
                    v.setClaimOnlineText(c.getString("claim_online_free_text"));
                    v.setMerchantId(c.getString("merchant_id"));
                    v.setDescription(c.getString("coupon_description"));
                    v.setRedemptionInfo(c.getString("redemption_info"));
                    v.setTypeImage(c.getString("type_image"));
                    v.setTermCondition(c.getString("term_condition"));
                    v.setExpiry(c.getString("coupon_expiry"));
                    v.setClaimType(c.getString("voucher_type"));
                    v.setCouponCode(c.getString("coupon_code"));
                    v.setStatus(c.getInt("coupon_status"));
                    v.setRedemptionId(c.getString("redemption_id"));
                    v.setClaimWebUrl(c.getString("claim_web_url"));
                    v.setTimestampUsed(c.getString("timestamp_used"));
                    v.setHaveOutlet(c.getString("have_outlet"));
                    v.setUpdateStatus(0);
                    v.setTimestamp("");

                    db.insertVoucher(v);

                    // The Coupon is built from the same entry. coupon_status is read as a string
                    // here but as an int for the voucher, and timestamp_used becomes the coupon's
                    // timestamp.
                    coupons.add(new Coupon(c.getString("timestamp_used"),
                            c.getString("redemption_id"),
                            c.getString("id"),
                            c.getString("claim_online_free_text"),
                            c.getString("merchant_id"),
                            c.getString("coupon_description"),
                            c.getString("redemption_info"),
                            c.getString("type_image"),
                            c.getString("term_condition"),
                            c.getString("coupon_expiry"),
                            c.getString("voucher_type"),
                            c.getString("coupon_code"),
                            c.getString("coupon_status"),
                            c.getString("claim_web_url"),
                            c.getString("have_outlet")));
                }

                // Strings in tasks_set are treated as coupon codes that need their stored voucher
                // marked as updated.
                Set<String> taskSet = PreferenceManager.getDefaultSharedPreferences(
                        context).getStringSet("tasks_set", new HashSet<String>());

                ArrayList<String> couponCodes = new ArrayList<>(taskSet);

                Set<String> timeStampSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("time_stamp", new HashSet<String>());
                ArrayList<String> timeStamps = new ArrayList<>(timeStampSet);

                // When time_stamp is empty, couponCodes is copied from that same empty set, so the
                // update loop below does nothing.
                if (timeStamps.size() == 0)
                    couponCodes = new ArrayList<>(timeStampSet);

                // Mark the locally stored coupon codes as updated with their timestamps
                Voucher updatedVoucher = new Voucher();

                // Both sets are unordered, so each time stamp is stored as "code|time" and a code
                // takes the time stored with it (empty when there is none).
                for (int j = 0; j < couponCodes.size(); j++) {
                    String couponCode = couponCodes.get(j);
                    String timeStamp = "";
                    for (String stored : timeStamps) {
                        if (stored != null && stored.startsWith(couponCode + "|")) {
                            // Every stored entry is checked and the last match wins. The "|" keeps
                            // code A1 from matching A12|xyz. For code A1 and entry A1|xyz,
                            // substring(3) gives xyz.
                            timeStamp = stored.substring(String.valueOf(couponCode).length() + 1);
                        }
                    }
                    // Only code, status 1 and timestamp are set on the reused Voucher. A code with
                    // no stored time is written with an empty timestamp.
                    updatedVoucher.setCouponCode(couponCode);
                    updatedVoucher.setUpdateStatus(1);
                    updatedVoucher.setTimestamp(timeStamp);
                    db.updateVoucherStatus(updatedVoucher);
                }

                // The listener is called only after all database inserts and updates have
                // finished.
                listener.onCouponsLoaded(coupons);
            } else
            if (json.has("code")) {
                // A reply carrying code passes its desc text to onMessage. If desc is missing, the
                // JSONException path reports "Error data" instead.
                listener.onMessage(json.getString("desc"));
            }
            else {
                listener.onError("Error data");
            }
        } catch (JSONException e) {
            listener.onError("Error data");
            e.printStackTrace();
        }
    }

    /**
     * Stores the raw body whatever it holds, so a server message is cached as well and surfaces
     * later through parseCoupons' onMessage. The entry is marked updated before onSynced runs,
     * which lets the listener read it straight away.
     */
    public static void syncCoupons(final SyncListener listener, final Context appContext){
        fetchCouponList(new CouponFetchListener() {
            @Override
            public void onFetched(String data) {
                PrefsHelper.putValue(appContext, PrefsHelper.PrefSection.VOUCHERS.toString()+"_"+Session.profile.getMerchantId(), data);
                PrefsHelper.markUpdated(appContext, Session.profile.getMerchantId(), PrefsHelper.PrefSection.VOUCHERS.toString());
                listener.onSynced();
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }
        }, appContext);
    }

    public interface SyncListener extends ResultCallback{
        public void onSynced();
    }
}

/*
 * Holds one redemption offer as string fields plus an integer point count, and can send itself to
 * the server as a redeem request. Setters and getters fill and read the fields, which UserDatabase
 * copies to and from its redemption table. writeToParcel and the Parcel constructor carry the same
 * fields between Android components, so both must keep one field order. redeem builds a signed
 * form payload from the session's token and member id, today's date, string resources and, when
 * needCallScript is "1", extra key-value pairs. It then reports the parsed server reply through a
 * RedeemCallback.
 */
package app.redemption;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.coupon.FormPostRequest;
import app.coupon.HashUtils;
import app.coupon.ResultCallback;
import app.coupon.Session;

import id.co.fwd.max.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supports both Parcelable, through CREATOR and the Parcel constructor, and Serializable, which
 * writes every non-static, non-transient field including the private extraParams.
 */
public class Redemption implements Parcelable, Serializable {

    String offerCategoryId;
    String merchantName;
    String merchantId;
    String wlChecked;
    String offerRating;
    String distance;
    String redeemMessage;
    String redemptionId;
    String description;
    String typeImage;
    String redemptionInfo;
    String termCondition;
    String needCallScript;
    String pointMessage;
    String redeemType;
    String redeemAvailable;
    /**
     * Stored as the fake_distance column, which UserDatabase casts to decimal when sorting by
     * distance; text that is not numeric casts to 0 and so sorts first.
     */
    String fakeDistance;
    String offerEnddate;
    /**
     * Expected as key=value pairs joined by '&', and split by redeem only when needCallScript is
     * "1"; it travels in the Parcel, but insertRedemption does not store it.
     */
    private String extraParams;
    String haveOutletFlag;

    /**
     * The only non-string field, so it is written with writeInt and stored as a number; the point
     * =0 filter and the point sorts in UserDatabase rely on that.
     */
    int point;

    public void setFakeDistance(String fakedistance) {
        this.fakeDistance = fakedistance;
    }

    public void setHaveOutlet(String haveOutlet) {
        haveOutletFlag = haveOutlet;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setNeedCallScript(String needCallScript) {
        this.needCallScript = needCallScript;
    }

    public void setOfferEnddate(String offerEnddate) {
        this.offerEnddate = offerEnddate;
    }

    public void setOfferRating(String offerRating) {
        this.offerRating = offerRating;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setPointMessage(String pointMessage) {
        this.pointMessage = pointMessage;
    }

    public void setRedemptionId(String redemptionId) {
        this.redemptionId = redemptionId;
    }

    public void setRedemptionInfo(String redemptionInfo) {
        this.redemptionInfo = redemptionInfo;
    }

    public void setRedeemMessage(String redeemMessage) {
        this.redeemMessage = redeemMessage;
    }

    public void setRedeemType(String redeemType) {
        this.redeemType = redeemType;
    }

    public void setRedeemAvailable(String redeemAvailable) {
        this.redeemAvailable = redeemAvailable;
    }

    public void setTermCondition(String termCondition) {
        this.termCondition = termCondition;
    }

    public void setTypeImage(String typeImage) {
        this.typeImage = typeImage;
    }

    public void setWlChecked(String wlChecked) {
        this.wlChecked = wlChecked;
    }

    /**
     * Needs Session.instance and Session.profile to be set and needCallScript to be non-null,
     * since equals is called on it; the target address is the app_link resource followed by
     * redeem.php.
     */
    public void redeem(final RedeemCallback callback, final Context context) {
        Map payload = new HashMap();
        payload.put("token", Session.instance.getToken());
        payload.put("merchant_id", this.getMerchantId());
        payload.put("member_id", Session.profile.getMemberId());
        payload.put("redemption_id", String.valueOf(this.getRedemptionId()));
        payload.put("appid", context.getString(R.string.app_id));
        // ddMMyy yields six digits, two each for day, month and two-digit year, which the
        // substrings below cut at positions 0, 2 and 4; the formatter uses the device's default
        // time zone.
        SimpleDateFormat myFormat = new SimpleDateFormat("ddMMyy");
        String todayDate = myFormat.format(new Date());
        String dateDay = todayDate.substring(0, 2);
        String dateMonth = todayDate.substring(2, 4);
        String dateYrs = todayDate.substring(4, 6);
        String token = Session.instance.getToken();
        String memberid = Session.profile.getMemberId();
        // sign2 is a SHA-256 via HashUtils over pieces in a fixed interleaved order: day, member
        // id, redemption id, month, the sha256 key resource, year, then token; reordering any
        // piece changes the value sent.
        payload.put("sign2", HashUtils.sha256(dateDay + memberid + this.getRedemptionId() + dateMonth + context.getString(R.string.FWD_KEY_sha256) + dateYrs + token));
        // sign is an MD5 via HashUtils over member id, redemption id, the key resource and the
        // whole ddMMyy string, in that order.
        payload.put("sign", HashUtils.md5(Session.profile.getMemberId() + this.getRedemptionId() + context.getResources().getString(R.string.FWD_KEY) + todayDate));
        payload.put("appver", "3.80");


        if (this.getNeedCallScript().equals("1")) {
            // For extraParams "a=1&b=2" this adds a→1 and b→2. extraParams must be non-null here,
            // and each pair needs an '=' or values[1] throws ArrayIndexOutOfBoundsException. For
            // "a=b=c" only "b" is kept, and a key already in the payload is replaced.
            String[] params = extraParams.split("&");
            for (int i = 0; i < params.length; i++) {
                String[] values = params[i].split("=");
                payload.put(values[0], values[1]);
            }
        }
        String url = context.getResources().getString(R.string.app_link) + "redeem.php";
        // The overrides below turn the raw reply into calls on callback; errors that
        // FormPostRequest reports through onError reach callback.onError unchanged.
        new FormPostRequest(url, payload, context) {
            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }

            @Override
            public String onResponse(String responseStr) {
                // A reply whose code is "0" goes to onSuccess with its desc, and any other code
                // goes to onMessage. Text that is not JSON, or that lacks code or desc, throws
                // JSONException and becomes onError with the proceed_error string.
                try {
                    JSONObject response = new JSONObject(responseStr);
                    //success
                    if (response.getString("code").equals("0")) {
                        callback.onSuccess(response.getString("desc"));
                    } else {
                        callback.onMessage(response.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(context.getString(R.string.proceed_error));
                }
                return null;
            }
        };
    }

    public String getOfferCategoryId() {
        return this.offerCategoryId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents(){
        // No file descriptors are written, so the contents flag is 0.
        return 0;
    }

    public String getDistance() {
        return this.distance;
    }

    public String getFakeDistance() {
        return this.fakeDistance;
    }

    public String getHaveOutlet() {
        return this.haveOutletFlag;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public String getNeedCallScript() {
        return this.needCallScript;
    }

    public String getOfferEnddate() {
        return this.offerEnddate;
    }

    public String getOfferRating() {
        return this.offerRating;
    }

    public int getPoint() {
        return this.point;
    }

    public String getPointMessage() {
        return this.pointMessage;
    }

    public String getRedemptionId() {
        return this.redemptionId;
    }

    public String getRedemptionInfo() {
        return this.redemptionInfo;
    }

    public String getRedeemMessage() {
        return this.redeemMessage;
    }

    public String getRedeemType() {
        return this.redeemType;
    }

    public String getRedeemAvailable() {
        return this.redeemAvailable;
    }

    public String getTermCondition() {
        return this.termCondition;
    }

    public String getTypeImage() {
        return this.typeImage;
    }

    public String getWlChecked() {
        return this.wlChecked;
    }

    /**
     * point sits tenth, between description and typeImage, and merchantId is written before
     * merchantName, the reverse of the declaration order. A new field must go in at the same
     * position in Redemption(Parcel), or every later field is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read by Redemption(Parcel)
        dest.writeString(this.offerCategoryId);
        dest.writeString(this.merchantId);
        dest.writeString(this.merchantName);
        dest.writeString(this.wlChecked);
        dest.writeString(this.offerRating);
        dest.writeString(this.distance);
        dest.writeString(this.redemptionId);
        dest.writeString(this.redeemMessage);
        dest.writeString(this.description);
        dest.writeInt(this.point);
        dest.writeString(this.typeImage);
        dest.writeString(this.redemptionInfo);
        dest.writeString(this.termCondition);
        dest.writeString(this.needCallScript);
        dest.writeString(this.pointMessage);
        dest.writeString(this.redeemType);
        dest.writeString(this.redeemAvailable);
        dest.writeString(this.fakeDistance);
        dest.writeString(this.offerEnddate);
        dest.writeString(this.haveOutletFlag);
        dest.writeString(this.extraParams);
    }

    public void setOfferCategoryId(String offerCategoryId) {
        this.offerCategoryId = offerCategoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Android rebuilds instances from a Parcel through this static CREATOR field; newArray only
     * allocates, so every slot starts null.
     */
    public static final Creator<Redemption> CREATOR = new Creator<Redemption>() {
        @Override
        public Redemption createFromParcel(Parcel source) {
            return new Redemption(source);
        }

        @Override
        public Redemption[] newArray(int size) {
            return new Redemption[size];
        }
    };

    /**
     * Must read exactly what writeToParcel wrote, one for one; for example, reading point before
     * description would take description's string data as the int.
     */
    public Redemption(Parcel in) {
        this.offerCategoryId = in.readString();
        this.merchantId = in.readString();
        this.merchantName = in.readString();
        this.wlChecked = in.readString();
        this.offerRating = in.readString();
        this.distance = in.readString();
        this.redemptionId = in.readString();
        this.redeemMessage = in.readString();
        this.description = in.readString();
        this.point = in.readInt();
        this.typeImage = in.readString();
        this.redemptionInfo = in.readString();
        this.termCondition = in.readString();
        this.needCallScript = in.readString();
        this.pointMessage = in.readString();
        this.redeemType = in.readString();
        this.redeemAvailable = in.readString();
        this.fakeDistance = in.readString();
        this.offerEnddate = in.readString();
        this.haveOutletFlag = in.readString();
        this.extraParams = in.readString();

    }

    /**
     * Leaves every string null and point at 0 until the setters run; redeem and insertRedemption
     * read fields that must be set first.
     */
    public Redemption() {
    }

    /**
     * onSuccess receives the server's desc when code is "0"; the onError and onMessage calls that
     * redeem makes come from ResultCallback.
     */
    public interface RedeemCallback extends ResultCallback {
        void onSuccess(String response);
    }

}

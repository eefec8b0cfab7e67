/*
 * Holds one voucher's values and claims it at an outlet with a form POST. Setters and getters come
 * in alias groups that share one field: setTitle and setClaimOnlineText both write
 * claimOnlineFreeText, which getCodeHtml, getSummary and getClaimOnlineFreeText all return, so
 * whichever setter ran last wins. claim builds the request from the session's token and member id
 * plus this voucher's merchant id and coupon code, and routes the server's answer to a
 * ClaimCallback.
 */
package app.redemption;

import android.content.Context;

import app.coupon.FormPostRequest;
import app.coupon.Session;

import id.co.fwd.max.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored voucher: a field for each column of the local voucher table. Several screens read the
 * same column under different names, so some columns have more than one getter.
 */
public class Voucher implements Serializable {

    /**
     * A field's meaning follows its column, not the accessor's name: setEndDate stores into
     * couponDescription and setBoothName into claimWebUrl. Read the setter body before relying on
     * a name.
     */
    String idVoucher;
    String claimOnlineFreeText;
    String merchantId;
    String couponDescription;
    String typeImage;
    String termCondition;
    String couponExpiry;
    String voucherType;
    String couponCode;
    /**
     * The int fields read 0 until a setter runs, while the string fields read null.
     */
    int couponStatus;
    String redemptionId;
    String claimWebUrl;
    String redemptionInfo;
    String haveOutlet;
    String timestampUsed;
    /**
     * fakeStatus is written only by setUpdateStatus and read only by getFakeStatus. fakeTimeUsed
     * is shared by setTimestamp, setStartDate, getFakeTimeUsed and getStartDate.
     */
    int fakeStatus;
    String fakeTimeUsed;

    public Voucher() {
    }

    /**
     * Claims this voucher at the outlet whose id was typed or scanned. A code "0" answer passes its
     * desc to onSuccess, any other code passes desc to onError; a failed connection goes to onRetry.
     */
    public void claim(final ClaimCallback callback, Context context, String storeId) {
        // Session.instance and Session.profile are dereferenced before the request starts.
        // Claiming before either is set therefore throws here, not inside a callback.
        Map payload = new HashMap();
        payload.put("token", Session.instance.getToken());
        payload.put("merchant_id", this.getMerchantId());
        payload.put("member_id", Session.profile.getMemberId());
        payload.put("coupon_code", this.getCouponCode());
        payload.put("store_id", storeId);
        payload.put("appid", context.getString(R.string.app_id));
        payload.put("appver", "3.80");
        String url = context.getResources().getString(R.string.app_link) + "claim_outlet.php";
        // Nothing is called on the request after it is constructed. The outcome reaches the caller
        // only through the two overrides below.
        new FormPostRequest(url, payload, context) {
            @Override
            public void onError(String errorMessage) {
                // Transport-level failures go to onRetry, which keeps them apart from server
                // refusals, which go to onError.
                callback.onRetry(errorMessage);
            }

            @Override
            public String onResponse(String responseStr) {
                try {
                    JSONObject response = new JSONObject(responseStr);
                    // The code is compared as a string. A reply {"code":"0","desc":"Claimed"}
                    // calls onSuccess("Claimed"), while {"code":"3","desc":"Used"} calls
                    // onError("Used"). A numeric 0 also passes, because getString turns it into
                    // "0".
                    if (response.getString("code").equals("0")) {
                        callback.onSuccess(response.getString("desc"));
                    } else {
                        callback.onError(response.getString("desc"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a missing code or desc, ends up here. The caller then
                    // gets the fixed text "Error data" through onError, not onRetry.
                    callback.onError("Error data");
                }
                // Null is returned on every path; the result reaches the caller only through the
                // callback.
                return null;
            }
        };
    }

    public void setId(String id) {
        this.idVoucher = id;
    }

    public void setClaimOnlineText(String claimOnlineText) {
        this.claimOnlineFreeText = claimOnlineText;
    }

    public void setTitle(String title) {
        this.claimOnlineFreeText = title;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setDescription(String description) {
        this.couponDescription = description;
    }

    public void setEndDate(String endDate) {
        this.couponDescription = endDate;
    }

    public void setTypeImage(String typeImage) {
        this.typeImage = typeImage;
    }

    public void setImageUrl(String imageUrl) {
        this.typeImage = imageUrl;
    }

    public void setTermCondition(String termCondition) {
        this.termCondition = termCondition;
    }

    public void setExpiry(String expiry) {
        this.couponExpiry = expiry;
    }

    public void setClaimType(String claimType) {
        this.voucherType = claimType;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    /**
     * setTaskId writes the same field as setCouponCode, so the coupon_code that claim sends is
     * whichever of the two ran last.
     */
    public void setTaskId(String taskId) {
        this.couponCode = taskId;
    }

    public void setStatus(int status) {
        this.couponStatus = status;
    }

    public void setRedemptionId(String redemptionId) {
        this.redemptionId = redemptionId;
    }

    public void setClaimWebUrl(String claimWebUrl) {
        this.claimWebUrl = claimWebUrl;
    }

    public void setBoothName(String boothName) {
        this.claimWebUrl = boothName;
    }

    public void setRedemptionInfo(String redemptionInfo) {
        this.redemptionInfo = redemptionInfo;
    }

    public void setNotes(String notes) {
        this.redemptionInfo = notes;
    }

    public void setHaveOutlet(String haveOutlet) {
        this.haveOutlet = haveOutlet;
    }

    public void setRating(String rating) {
        this.haveOutlet = rating;
    }

    public void setTimestampUsed(String timestampUsed) {
        this.timestampUsed = timestampUsed;
    }

    public void setUsedDate(String usedDate) {
        this.timestampUsed = usedDate;
    }

    public void setUpdateStatus(int updateStatus) {
        this.fakeStatus = updateStatus;
    }

    public void setTimestamp(String timestamp) {
        this.fakeTimeUsed = timestamp;
    }

    public void setStartDate(String startDate) {
        this.fakeTimeUsed = startDate;
    }

    public String getVoucherId() {
        return idVoucher;
    }

    public String getId() {
        return idVoucher;
    }

    public String getDetail() {
        return idVoucher;
    }

    public String getClaimOnlineFreeText() {
        return claimOnlineFreeText;
    }

    public String getCodeHtml() {
        return claimOnlineFreeText;
    }

    public String getSummary() {
        return claimOnlineFreeText;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getCouponDescription() {
        return couponDescription;
    }

    public String getDescription() {
        return couponDescription;
    }

    public String getTypeImage() {
        return typeImage;
    }

    public String getImageUrl() {
        return typeImage;
    }

    public String getTermCondition() {
        return termCondition;
    }

    public String getTermsCondition() {
        return termCondition;
    }

    public String getCouponExpiry() {
        return couponExpiry;
    }

    public String getExpiredDate() {
        return couponExpiry;
    }

    public String getExpiryDate() {
        return couponExpiry;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public String getClaimType() {
        return voucherType;
    }

    public String getCouponCode() {
        return couponCode;
    }

    /**
     * getCode, getTaskId and getCouponCode all return the one field that claim sends as
     * coupon_code.
     */
    public String getCode() {
        return couponCode;
    }

    public String getTaskId() {
        return couponCode;
    }

    public int getCouponStatus() {
        return couponStatus;
    }

    public int getStatus() {
        return couponStatus;
    }

    public int getCodeStatus() {
        return couponStatus;
    }

    public String getRedemptionId() {
        return redemptionId;
    }

    public String getOfferId() {
        return redemptionId;
    }

    public String getData() {
        return redemptionId;
    }

    public String getClaimWebUrl() {
        return claimWebUrl;
    }

    public String getClaimUrl() {
        return claimWebUrl;
    }

    public String getRedemptionInfo() {
        return redemptionInfo;
    }

    public String getRedeemInformation() {
        return redemptionInfo;
    }

    public String getHaveOutlet() {
        return haveOutlet;
    }

    public String getLocationStatus() {
        return haveOutlet;
    }

    public String getTimestampUsed() {
        return timestampUsed;
    }

    public String getUsedDate() {
        return timestampUsed;
    }

    public int getFakeStatus() {
        return fakeStatus;
    }

    public String getFakeTimeUsed() {
        return fakeTimeUsed;
    }

    public String getStartDate() {
        return fakeTimeUsed;
    }

    /**
     * Within one server answer exactly one of onSuccess or onError runs, with either the server's
     * desc or "Error data". onRetry comes only from the request's error path, carrying its
     * message.
     */
    public interface ClaimCallback {
        void onSuccess(String text);

        void onError(String message);

        void onRetry(String text);
    }
}

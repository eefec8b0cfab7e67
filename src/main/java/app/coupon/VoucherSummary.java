package app.coupon;

import java.io.Serializable;

/**
 * Serializable holder for one voucher as shown in a list.
 */
public class VoucherSummary implements Serializable {
    String voucherCode, merchantName, imageUrl, expiry, description, link, claimId;

    /**
     * All arguments are positional strings. claimId comes third, between merchantName and
     * imageUrl, so swapped arguments still compile.
     */
    public VoucherSummary(String voucherCode, String merchantName, String claimId, String imageUrl, String expiry, String description, String link){
        setClaimId(claimId);
        setMerchantName(merchantName);
        setVoucherCode(voucherCode);
        setImageUrl(imageUrl);
        setExpiry(expiry);
        setDescription(description);
        setLink(link);
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getClaimId() {
        return claimId;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setClaimId(String claimId) {
        this.claimId = claimId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}

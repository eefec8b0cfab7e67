package app.coupon;

import java.io.Serializable;

/**
 * Serializable holder for one banner ad: its id, image URL, description and short description.
 * Every field can be changed after construction, and none is checked for null.
 */
public class MemberRecord implements Serializable {
    private String description;
    private String shortDescription;
    private String imageUrl;
    private String adId;

    public MemberRecord(String adId, String imageUrl, String description, String shortDescription){
        setAdId(adId);
        setImageUrl(imageUrl);
        setDescription(description);
        setShortDescription(shortDescription);
    }

    public String getDescription() {
        return description;
    }

    public String getAdId() {
        return adId;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

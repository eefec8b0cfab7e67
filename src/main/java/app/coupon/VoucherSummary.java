/*
 * Stores seven strings set through the constructor and exposed by getters. Each field can be
 * replaced later through its setter, and none is checked for null.
 */
package app.coupon;

import java.io.Serializable;

/**
 * Serializable holder for one buy-insurance item as shown in a list.
 */
public class VoucherSummary implements Serializable {
    /**
     * The fields are package-private, so code in app.coupon can read and write them directly
     * without the setters.
     */
    String id, title, imageUrl, thumbnailUrl, description, secondDescription, linkUrl;

    /**
     * All arguments are positional strings. linkUrl comes third, between title and imageUrl, so
     * swapped arguments still compile.
     */
    public VoucherSummary(String id, String title, String linkUrl, String imageUrl, String thumbnailUrl, String description, String secondDescription){
        // The setters only assign, so the order they are called in here has no effect on the
        // result.
        setLinkUrl(linkUrl);
        setTitle(title);
        setId(id);
        setImageUrl(imageUrl);
        setThumbnailUrl(thumbnailUrl);
        setDescription(description);
        setSecondDescription(secondDescription);
    }

    public String getDescription() {
        return description;
    }

    public String getSecondDescription() {
        return secondDescription;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSecondDescription(String secondDescription) {
        this.secondDescription = secondDescription;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Holds seven text values of one story item, with a getter and setter for each and no checks or
 * conversion, so createDate stays whatever text was passed.
 */
package app.coupon;

import java.io.Serializable;

/**
 * One passion story. Every value has a getter that returns what its same-named setter stored.
 */
public class SevenValueRecord implements Serializable {
	
	/**
	 * Package-private, so code in this package can read or change them without the setters.
	 */
	String id, title, link, image, thumbnail, createDate, category;
	
	/**
	 * Passes each argument to its setter in order; nulls are stored as is.
	 */
	public SevenValueRecord(String id, String title, String link, String image, String thumbnail, String createDate, String category){
		setId(id);
		setTitle(title);
		setLink(link);
		setImage(image);
		setThumbnail(thumbnail);
		setCreateDate(createDate);
		setCategory(category);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}

/*
 * Holds the values of one redemption offer for display; besides its plain getters, getPointsLabel
 * turns point and pointMessage into label text.
 */
package app.coupon;

import java.io.Serializable;

/**
 * One redemption offer as shown on the home screen. Each of the sixteen constructor values goes to
 * its same-named setter, and each getter returns what its same-named setter stored.
 */
public class OfferSummary implements Serializable {

	/**
	 * Package-private, unlike the rest, so other classes in this package can read these four
	 * directly.
	 */
	String merchantName, wlChecked, offerRating, distance;
	private String redeemAvailable, categoryId, redeemMessage, description, redemptionInfo, typeImage;
	/**
	 * point decides between a count and the message text in getPointsLabel.
	 */
	private int redemptionId, point, needCallScript;
	private String termCondition, merchantId, pointMessage;
	
	/**
	 * Takes sixteen values in the same order as the OfferItem constructor, without its final
	 * haveOutlet argument; none are checked, so nulls are stored.
	 */
	public OfferSummary(String merchantName, String redeemAvailable, String categoryId, String wlChecked, String offerRating, String distance, int redemptionId, String redeemMessage, String description, int point, String typeImage,	String redemptionInfo, String termCondition, String merchantId, int needCallScript, String pointMessage) {
		setMerchantName(merchantName);
		setRedeemAvailable(redeemAvailable);
		setCategoryId(categoryId);
		setWlChecked(wlChecked);
		setOfferRating(offerRating);
		setDistance(distance);
		setRedemptionId(redemptionId);
		setRedeemMessage(redeemMessage);
		setDescription(description);
		setPoint(point);
		setTypeImage(typeImage);
		setRedemptionInfo(redemptionInfo);
		setTermCondition(termCondition);
		setMerchantId(merchantId);
		setNeedCallScript(needCallScript);
        setPointMessage(pointMessage);
	}
	
	public int getRedemptionId(){
		return redemptionId;
	}
	
	public String getDescription(){
		return description;
	}
	
	/**
	 * Returns the raw stored message, which may be null; getPointsLabel never returns null.
	 */
	public String getPointMessage(){
		return pointMessage;
	}
	
	/**
	 * When point is zero or negative, this returns pointMessage if that is non-empty, else "FREE".
	 * A positive count is printed: 250 gives "250 POINTS", and -5 with no pointMessage gives
	 * "FREE".
	 */
	public String getPointsLabel() {
		// Computed on every call from the current point and pointMessage, so a later setPoint or
		// setPointMessage changes the label.
		if (point <= 0){
			// null and the empty string both count as no message; a single space is non-empty and
			// is returned as the label.
			if (getPointMessage() == null || getPointMessage().equals("")){
				return "FREE";
			}
			else{
				return getPointMessage();
			}
		}
		else{
			// There is no singular form: a point of 1 gives "1 POINTS".
			return String.valueOf(point) + " POINTS";
		}
	}
	
	public String getTypeImage(){
		return typeImage;
	}
	
	public String getOfferRating(){
		return offerRating;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setWlChecked(String wlChecked) {
		this.wlChecked = wlChecked;
	}

	public void setOfferRating(String offerRating) {
		this.offerRating = offerRating;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setRedeemAvailable(String redeemAvailable) {
		this.redeemAvailable = redeemAvailable;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRedemptionId(int redemptionId) {
		this.redemptionId = redemptionId;
	}

	public void setRedemptionInfo(String redemptionInfo){
		this.redemptionInfo = redemptionInfo;
	}

	public void setRedeemMessage(String redeemMessage) {
		this.redeemMessage = redeemMessage;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setTypeImage(String typeImage) {
		this.typeImage = typeImage;
	}	
	
	public void setTermCondition(String termCondition){
		this.termCondition = termCondition;
	}
	
	public void setMerchantId(String merchantId){
		this.merchantId = merchantId;
	}

	public void setNeedCallScript(int needCallScript){
		this.needCallScript = needCallScript;
	}
	
	public void setPointMessage(String pointMessage){
		this.pointMessage = pointMessage;
	}
}

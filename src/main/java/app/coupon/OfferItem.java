/*
 * Models one redemption offer and loads the offer list for the current merchant. loadOffers serves
 * a cached raw reply from preferences, or calls fetchOffers. fetchOffers uses requestOffers to
 * post the merchant's location to the server, stores the reply under "OFFERS_" plus the Session
 * merchant id, and stamps the section before signalling onCached. parseOffers then checks the
 * reply code and builds ad records. It also replaces every row of the local redemption table with
 * the offers in the reply and hands the OfferItem list and the ads to onOffers. Session.profile
 * must be set first, since its merchant id goes into every request and key.
 */
package app.coupon;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import id.co.fwd.max.R;

import app.coupon.PrefsHelper.PrefSection;
import app.redemption.Redemption;
import app.redemption.UserDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferItem implements Serializable {

	/**
	 * Signals that the raw reply is stored; fetchOffers writes it to preferences first.
	 */
	public interface CacheCallback extends ResultCallback {
		/* Result is cached successfully. The cache location is specific to the implementation. */
		void onCached();
    }

    /**
     * items holds OfferItem objects and ads holds MemberRecord objects, both built by parseOffers.
     */
    public interface OffersCallback extends ResultCallback {
        /* An array of offer items and an array of ads parsed from the stored result. */
        void onOffers(ArrayList items, ArrayList ads);
    }

    public interface ResponseCallback extends ResultCallback {
	    /* The raw result sent by the server */
	    void onResponse(String response);
    }

    /**
     * Filled from JSON with getInt, so the reply must carry a number or numeric text here.
     */
    private int redemptionId;

    private int point;

    /**
     * Kept as an int here, while the database row receives the same value as text.
     */
    private int needCallScript;

    private int haveOutlet;

    String merchantName;

    private String description, merchantId, redemptionInfo, redeemMessage, pointMessage, typeImage, termCondition, categoryId;
    
    String distance;

    private String redeemAvailable;
    
    String wlChecked, offerRating;
    
    /**
     * Stores each of the seventeen arguments through its setter with no checks; there are no
     * getters, so only package code reading merchantName, distance, wlChecked or offerRating sees
     * the values.
     */
    public OfferItem(String merchantName, String redeemAvailable, String categoryId, String wlChecked, String offerRating, String distance, int redemptionId, String redeemMessage,
			String description, int point, String typeImage, String redemptionInfo, String termCondition, String merchantId, int needCallScript, String pointMessage, int haveOutlet){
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
		setHaveOutlet(haveOutlet);
	}

	/**
	 * location must not be null, since its latitude and longitude are read directly; both go as
	 * decimal text alongside the token, merchant id, app id and a fixed app version.
	 */
	public static void requestOffers(final ResponseCallback callback, Context context, LatLng location){
        Map<String, String> args = new HashMap<>();

        args.put("token", Session.instance.getToken());
        args.put("merchant_id", Session.profile.getMerchantId());
        args.put("appid", context.getString(R.string.app_id));
        args.put("appver", "3.80");
        args.put("latitude", String.valueOf(location.latitude));
        args.put("longitude", String.valueOf(location.longitude));

        String url = context.getResources().getString(R.string.app_link)+"redemptionlist.php";
        new FormPostRequest(url, args, context) {
            @Override
            public void onError(String err){
                callback.onError(err);
            }

            @Override
            public String onResponse(String response){
                // Loop over 1000-character chunks; the body does nothing
                for(int i = 0; i <= response.length()/1000; i++){
                }
                // Hands the raw reply on unchanged; the returned null is all FormPostRequest gets
                // back.
                callback.onResponse(response);
                return null;
            }
        };
	}

	/**
	 * Precondition: externalId equals Session.profile.getMerchantId(). fetchOffers stores
	 * the reply under the app setting's id, while both lookups here use externalId. A cached copy
	 * is used without any staleness check.
	 */
	public static void loadOffers(final OffersCallback callback, String externalId, final Context context, LatLng location){
        String merchantId = externalId;
        PrefSection sectionName = PrefSection.OFFERS;
        // On a cache hit the location argument is ignored, so distances come from wherever the
        // cached reply was fetched.
        if(PrefsHelper.hasKey(context,sectionName.toString()+"_"+merchantId)){
            OfferItem.parseOffers(context, callback, PrefsHelper.getStoredValue(context, sectionName.toString() + "_" + merchantId));
        }else{
            // Retrieve the offers from the server
            OfferItem.fetchOffers(new CacheCallback() {
                @Override
                public void onError(String err){
                    callback.onError(err);
                }

                @Override
                public void onMessage(String message) {
                    callback.onMessage(message);
                }

                @Override
                public void onCached(){
                    OfferItem.parseOffers(context, callback, PrefsHelper.getStoredValue(context, PrefSection.OFFERS.toString() + "_" + merchantId));
                }
            }, context, location);
        }
    }

    /**
     * Any reply whose code is not "0" goes to onMessage with desc. A missing code, redemptions or
     * offer_cat_list field, or any missing field in one offer, throws JSONException and ends in
     * onError "Error data".
     */
    public static void parseOffers(final Context context, final OffersCallback callback, String rawData){
        ArrayList items = new ArrayList<>();
        try{
            JSONObject rawResult = new JSONObject(rawData);
            if(rawResult.getString("code").equals("0")){
                JSONArray coupons = rawResult.getJSONArray("redemptions");
                // The result is discarded, but the call still makes a missing or non-array
                // offer_cat_list fail the whole parse.
                rawResult.getJSONArray("offer_cat_list");
                JSONArray adsStore = new JSONArray();

                // An absent or null ads_list leaves the empty array, so onOffers then gets an
                // empty ads list.
                if(!rawResult.isNull("ads_list")){
                    adsStore = rawResult.getJSONArray("ads_list");
                }

                ArrayList adsLib = new ArrayList<>();

                for(int i = 0; i < adsStore.length(); i++){
                    JSONObject current = adsStore.getJSONObject(i);
                    // Each ad needs all four fields; one missing field fails the whole parse.
                    adsLib.add(new MemberRecord(current.getString("ads_id"),
                            current.getString("image_ads"), current.getString("ads_description"),
                            current.getString("ads_description_short")));
                }

                UserDatabase db = new UserDatabase(context);

                // Clears the table before any insert, so after a full pass it holds only this
                // reply's offers; if parsing fails partway, the rows already inserted stay and
                // onOffers is not called.
                db.deleteAllRedemptions();

                // One Redemption object is refilled on each pass, with every setter called again
                // before insertRedemption.
                Redemption redemptionDB = new Redemption();

                for(int i = 0; i < coupons.length(); i++){
                    JSONObject current = coupons.getJSONObject(i);

                    redemptionDB.setOfferCategoryId(current.getString("offer_category_id"));
                    redemptionDB.setMerchantId(current.getString("merchant_id"));
                    redemptionDB.setMerchantName(current.getString("merchant_name"));
                    redemptionDB.setWlChecked(current.getString("wl_checked"));
                    redemptionDB.setOfferRating(current.getString("offer_rating"));
                    redemptionDB.setDistance(current.getString("distance"));
                    // Stored as text here but read with getInt for the OfferItem below, so a
                    // non-numeric id fails the parse after its row is inserted.
                    redemptionDB.setRedemptionId(current.getString("redemption_id"));
                    redemptionDB.setRedeemMessage(current.getString("redeem_message"));
                    redemptionDB.setDescription(current.getString("description"));
                    redemptionDB.setPoint(current.getInt("point"));
                    redemptionDB.setTypeImage(current.getString("type_image"));
                    redemptionDB.setRedemptionInfo(current.getString("redemption_info"));
                    redemptionDB.setTermCondition(current.getString("term_condition"));
                    redemptionDB.setNeedCallScript(current.getString("need_call_script"));
                    redemptionDB.setPointMessage(current.getString("point_message"));
                    redemptionDB.setRedeemAvailable(current.getString("redeem_available"));
                    // A distance of "-1" is replaced by "999999999" in the fake-distance value;
                    // any other value, such as "2.5", is copied as is.
                    redemptionDB.setFakeDistance(current.getString("distance").equals("-1")?"999999999":current.getString("distance"));
                    redemptionDB.setOfferEnddate(current.getString("offer_enddate"));
                    redemptionDB.setHaveOutlet(current.getString("have_outlet"));

                    db.insertRedemption(redemptionDB);

                    // Built from the same JSON object as the row, with redemption_id, point,
                    // need_call_script and have_outlet read as ints.
                    items.add(new OfferItem(current.getString("merchant_name"),
                            current.getString("redeem_available"), current.getString("offer_category_id"),
                            current.getString("wl_checked"),
                            current.getString("offer_rating"), current.getString("distance"),
                            current.getInt("redemption_id"), current.getString("redeem_message"),
                            current.getString("description"),
                            current.getInt("point"), current.getString("type_image"),
                            current.getString("redemption_info"),
                            current.getString("term_condition"), current.getString("merchant_id"),
                            current.getInt("need_call_script"),
                            current.getString("point_message"),
                            current.getInt("have_outlet")));
                }

                // Called once, after every offer has been inserted and built.
                callback.onOffers(items, adsLib);
            }else{
                // The message is read from desc; a reply without desc fails into onError instead.
                callback.onMessage(rawResult.getString("desc"));
            }
        }catch(JSONException e){
            callback.onError("Error data");
            e.printStackTrace();
        }
	}

	/**
	 * Follows the same chain as InboxMessage.fetchMessages: only a reply reaching onResponse is
	 * stored and stamped, and onError and onMessage pass straight through.
	 */
	public static void fetchOffers(final CacheCallback callback, final Context context, LatLng location){
        OfferItem.requestOffers(new ResponseCallback() {
            @Override
            public void onError(String err){
                callback.onError(err);
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onResponse(String response){
                Context ctx = context;
                PrefSection sectionName = PrefSection.OFFERS;
                // The key uses the Session merchant id, not any id given to loadOffers, and the
                // raw reply is stored whatever its code.
                PrefsHelper.putValue(ctx, sectionName.toString()+"_"+Session.profile.getMerchantId(), response);
                // Writes the current time under "OFFERS_UPDATE_" plus the merchant id; loadOffers
                // does not read this stamp.
                PrefsHelper.markUpdated(ctx, Session.profile.getMerchantId(), sectionName.toString());
                // Runs only after both commits return, so a read of the same key sees the new
                // reply.
                callback.onCached();
            }
        }, context, location);
    }

	public void setRedeemAvailable(String redeemAvailable) {
		this.redeemAvailable = redeemAvailable;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setNeedCallScript(int needCallScript) {
		this.needCallScript = needCallScript;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}	
	
	public void setHaveOutlet(int haveOutlet) { this.haveOutlet = haveOutlet; }
	
	public void setRedemptionId(int redemptionId) {
		this.redemptionId = redemptionId;
	}
	
	public void setRedemptionInfo(String redemptionInfo) {
		this.redemptionInfo = redemptionInfo;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	public void setRedeemMessage(String redeemMessage) {
		this.redeemMessage = redeemMessage;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public void setPointMessage(String pointMessage) {
		this.pointMessage = pointMessage;
	}
	public void setTermCondition(String termCondition) {
		this.termCondition = termCondition;
	}
	
	public void setTypeImage(String typeImage) {
		this.typeImage = typeImage;
	}
	
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

    public void setCategoryId(String categoryId){
	    this.categoryId = categoryId;
    }
	
	public void setOfferRating(String offerRating) {
		this.offerRating = offerRating;
	}
	
	public void setWlChecked(String wlChecked) {
		this.wlChecked = wlChecked;
	}
}

/*
 * Models one inbox message and loads the message list for the current merchant. loadMessages uses
 * the raw reply cached in preferences under "MESSAGES_" plus the merchant id from Session.profile.
 * When that key is absent, it goes through fetchMessages and requestMessageList, which post to the
 * server, store the reply, stamp the section as updated and then signal onCached so the stored
 * text is parsed. parseMessages turns that text into InboxMessage objects or routes it to
 * onMessage or onError. Session.profile must be set before any call, since its merchant id is read
 * for every key and request.
 */
package app.coupon;

import android.content.Context;

import app.coupon.PrefsHelper.PrefSection;

import id.co.fwd.max.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxMessage implements Serializable {

	/**
	 * Signals that the raw reply has been written; fetchMessages writes it to preferences before
	 * calling onCached.
	 */
	public interface CacheCallback extends ResultCallback {
		/* Result is cached successfully. The cache location is specific to the implementation. */
		void onCached();
	}

	public interface MessagesCallback extends ResultCallback {
		/* An array of inbox messages parsed from the stored result. */
		void onMessages(ArrayList items);
	}

	public interface ResponseCallback extends ResultCallback {
		/* The raw result sent by the server */
		void onResponse(String response);
	}

	private String id;
	/**
	 * Stays null when the time text does not match the constructor's pattern, and is never set by
	 * the MemberRecord constructor.
	 */
	private Date time;
	private String logoUrl, title, body, image, merchantName;
	/**
	 * Starts false and is only changed by markRead.
	 */
	private boolean read;
	
	public InboxMessage(String id, String time, String title, String body, String logoUrl, String image, String merchantName){
		setId(id);
		// kk is the hour field counted 1-24; a text that does not match this pattern leaves time
		// null after the stack trace is printed.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss"); 
		try {
			Date parsed = dateFormat.parse(time);
			setTime(parsed);
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		setTitle(title);
		setBody(body);
		setLogoUrl(logoUrl);
		setImage(image);
		setMerchantName(merchantName);
	}

	/**
	 * Builds a message from an ad record: time, logo URL and merchant name stay null, and read
	 * stays false.
	 */
	public InboxMessage(MemberRecord banner) {
        setId(banner.getAdId());
        setTitle(banner.getShortDescription());
        setBody(banner.getDescription());
        setImage(banner.getImageUrl());
	}

	/**
	 * Posts the token, merchant id and app id to "messagelist.php" under the app_link resource;
	 * only the listener's onError and onResponse are reached from here, and the FormPostRequest
	 * instance is not kept.
	 */
	public static void requestMessageList(final ResponseCallback listener, Context ctx){
        Map<String, String> args = new HashMap<>();

		args.put("token", Session.instance.getToken());
		args.put("merchantid", Session.profile.getMerchantId());
		args.put("appid", ctx.getString(R.string.app_id));

		String url = ctx.getResources().getString(R.string.app_link)+"messagelist.php";
		new FormPostRequest(url, args, ctx) {
            @Override
            public void onError(String err){
                listener.onError(err);
            }

            @Override
            public String onResponse(String response){
                listener.onResponse(response);
                return null;
            }
        };
	}

	/**
	 * Uses the cached reply whenever the key exists, with no look at the update stamp, so this
	 * method fetches from the server only when the key is absent.
	 */
	public static void loadMessages(final MessagesCallback callback, final Context context){
	    PrefSection sectionName = PrefSection.MESSAGES;
	    if(PrefsHelper.hasKey(context,sectionName.toString()+"_"+Session.profile.getMerchantId())){
            InboxMessage.parseMessages(callback, PrefsHelper.getStoredValue(context, sectionName.toString() + "_" + Session.profile.getMerchantId()));
        }else{
	        InboxMessage.fetchMessages(new CacheCallback() {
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
                    // Re-reads the reply that fetchMessages stored under the same key rather than
                    // taking it from the callback.
                    InboxMessage.parseMessages(callback, PrefsHelper.getStoredValue(context, PrefSection.MESSAGES.toString() + "_" + Session.profile.getMerchantId()));
                }
            }, context);
        }
    }

    /** Parse into message objects and throw to callback */
    public static void parseMessages(final MessagesCallback callback, String rawData){
        // There are three outcomes: a "message" array gives onMessages, even when it is empty;
        // otherwise a "code" field gives onMessage with "desc"; otherwise onError. Any missing
        // item field, or text that is not JSON, throws JSONException and ends in onError "Error
        // data" with no partial list.
        ArrayList items = new ArrayList<>();
        try{
            JSONObject json = new JSONObject(rawData);
            if(json.has("message")){
                JSONArray arr = json.getJSONArray("message");

                for(int i = 0; i < arr.length(); i++){
                    JSONObject current = arr.getJSONObject(i);

                    // Maps message_subject to title, message_content to body, merchant_logo to the
                    // logo URL and message_image to image.
                    items.add(new InboxMessage(current.getString("id"), current.getString("time"),
                            current.getString("message_subject"), current.getString("message_content"),
                            current.getString("merchant_logo"), current.getString("message_image"),
                            current.getString("merchant_name")));
                }

                callback.onMessages(items);

            }else if(json.has("code")){
                callback.onMessage(json.getString("desc"));
            }else{
                callback.onError("Error data");
            }
        }catch(JSONException e){
            callback.onError("Error data");
            e.printStackTrace();
        }
    }

    /** Fetch messages from server and save them to user store */
    public static void fetchMessages(final CacheCallback callback, final Context context){
	    // Passes onError and onMessage straight through; only a reply reaching onResponse is
	    // cached.
	    InboxMessage.requestMessageList(new ResponseCallback() {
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
                PrefSection sectionName = PrefSection.MESSAGES;
                // The reply is stored before any check of its content, so a reply carrying only a
                // code is cached too and parseMessages later reports its desc.
                PrefsHelper.putValue(ctx, sectionName.toString()+"_"+Session.profile.getMerchantId(), response);
                // Writes the current time under "MESSAGES_UPDATE_" plus the merchant id, a key
                // separate from the cached reply.
                PrefsHelper.markUpdated(ctx, Session.profile.getMerchantId(), sectionName.toString());
                // Called only after both writes, so the parse in loadMessages finds the reply.
                callback.onCached();
            }
        }, context);
    }

	public void markRead() {
		this.read = true;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}

/*
 * Reads and writes app settings and cached server replies in private SharedPreferences files.
 * Almost everything goes to one main file; the Stepper value and TNCDiabetes live in two separate
 * files. The getters that wrap their read in try store the string in the static lastValue before
 * returning it, and fall back to "" on an exception. Cached sections use a key made of the section
 * name, "_" and the merchant id, with a matching "_UPDATE_" key holding a GMT time stamp that
 * isUpdateStale compares with today. clearSession wipes only the main file, and resetSession keeps
 * the push id and TNC across that wipe.
 */
package app.coupon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public abstract class PrefsHelper {

/**
 * Each save writes one key and commits synchronously; commit's result is not checked.
 */
public static void saveUserId(Context context, String id){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("USERID", id);
			editor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void savePushId(Context context, String id){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("PushID", id);
			editor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void saveToken(Context context, String token){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("TOKEN", token);
			editor.commit();	
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Goes to a separate file, so clearSession and resetSession leave the Stepper value in place.
	 */
	public static void saveStepper(Context context, String data){
		
		SharedPreferences p = context.getSharedPreferences("NEWFWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("Stepper", data);
			editor.commit();	
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	public static void saveLoginType(Context context, String loginType){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("LOGINTYPE", loginType);
			editor.commit();	
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Unlike saveUserId, this and the next three saves drop any exception without printing it.
	 */
	public static void saveShareCode(Context context, String code){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("SHARECODE", code);
			editor.commit();	
		}catch(Exception e){}		
	}
	
	public static void saveOpenParamsUrl(Context context, String url){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("OPENPARAMSURL", url);
			editor.commit();	
		}catch(Exception e){}		
	}
	
	public static void saveMediaSource(Context context, String mediaSource){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("MEDIASOURCE", mediaSource);
			editor.commit();	
		}catch(Exception e){}		
	}
	
	public static void saveMemberId(Context context, String memberId){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("MEMBERID", memberId);
			editor.commit();	
			
		}catch(Exception e){}		
	}
	
	/**
	 * Written by each getter that wraps its read in try, so it holds whichever of those keys was
	 * read last.
	 */
	static String lastValue = "";
	
	public static String getShareCode(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			// getString throws ClassCastException if the key holds a non-string value; the catch
			// turns that into "".
			lastValue = p.getString("SHARECODE", "");	
		}catch(Exception e){
			return "";
		}
		
		return lastValue;
	}
	
	public static String getLoginType(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("LOGINTYPE", "");	
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		
		return lastValue;
	}
	
	public static String getStepper(Context context){
		
		SharedPreferences p = context.getSharedPreferences("NEWFWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("Stepper", "");	
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		
		return lastValue;
	}
	
	/**
	 * Unlike the other string getters, nothing catches an exception here, and lastValue is not
	 * touched.
	 */
	public static String getPpIcon(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		return p.getString("PP_ICON", "");
	}
	
	public static String getPushId(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("PushID", "");	
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		
		return lastValue;
	}
	
	public static String getToken(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("TOKEN", "");	
		}catch(Exception e){
			e.printStackTrace();			
			return "";
		}
	
		return lastValue;
	}
	
	public static String getMediaSource(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("MEDIASOURCE", "");	
		}catch(Exception e){
			return "";
		}
		return lastValue;
	}
	
	public static String getOpenParamsUrl(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("OPENPARAMSURL", "");	
		}catch(Exception e){
			return "";
		}
		
		return lastValue;
	}
	
	public static void savePpIcon(Context context, String ppIcon){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = p.edit();
		
		editor.putString("PP_ICON", ppIcon);
		editor.commit();
	}
	
	public static String getUserId(Context context){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		try{
			lastValue = p.getString("USERID", "");
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		
		return lastValue;
	}
	
	/**
	 * Removes every key in the main file, including cached replies, update stamps, token, user id
	 * and TNC.
	 */
	public static void clearSession(Context context){
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Stores under any key the caller chooses; the fetch methods pass the section name, "_" and
	 * the merchant id, as in "MESSAGES_" followed by the id.
	 */
	public static void putValue(Context context, String sKey, String sValue){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putString(sKey, sValue);
		editor.commit();
	}
	
	public static boolean hasKey(Context context, String sKey){
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		return p.contains(sKey);
		
	}
	
	/**
	 * Returns "" for a missing key, so loadMessages and loadOffers call hasKey first to tell an
	 * absent key from an empty one.
	 */
	public static String getStoredValue(Context context, String sKey){
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		return p.getString(sKey, "");
	}
	
	public static void removeKey(Context context, String sKey){
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.remove(sKey);
		editor.commit();
	}
	
	/**
	 * The stamp key is the section name, "_UPDATE_" and the merchant id, kept apart from the
	 * cached reply under the section name and "_" plus the id.
	 */
	public static void markUpdated(Context context, String merchantId, String sectionName){
		
		Date d = new Date();
		
		// toGMTString writes a GMT text form that Date.parse in isUpdateStale reads back.
		String dateString = d.toGMTString();
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = p.edit();
		editor.putString(sectionName+"_UPDATE_"+merchantId, dateString);
		editor.commit();
	}
	
	public static void markUpdatedYesterday(Context context, String merchantId, String sectionName){
		
		Date d = new Date();
		
		// Date rolls a day of zero back into the previous month, so the first of a month becomes
		// the last day of the month before, and isUpdateStale reports the section stale at once.
		d.setDate(d.getDate()-1);
		
		String dateString = d.toGMTString();
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = p.edit();
		editor.putString(sectionName+"_UPDATE_"+merchantId, dateString);
		editor.commit();
	}
	
	public static void removeUpdateStamps(Context context, String merchantId, String[] sections){
		
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		// Each section name gives the key name + "_UPDATE_" + merchantId; absent keys are skipped,
		// and the cached replies themselves stay.
		for (int i = 0; i < sections.length; i++) {
			if(p.contains(sections[i]+"_UPDATE_"+merchantId)) 
				PrefsHelper.removeKey(context, sections[i]+"_UPDATE_"+merchantId);
		}
	}
	
	/**
	 * Checks presence only, so saveTnc(context, 0) also makes this true.
	 */
	public static boolean hasTnc(Context context){
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		return p.contains("TNC");
	}
	
	/**
	 * Read from a separate file with 0 as the default, so clearSession leaves it unchanged.
	 */
	public static int getTncDiabetes(Context context){
		SharedPreferences p = context.getSharedPreferences("TNCPREFS", Context.MODE_PRIVATE);
		return p.getInt("TNCDiabetes", 0);
	}
	
	public static void saveTnc(Context context, int agree){
		SharedPreferences p = context.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt("TNC", agree);
		editor.commit();
	}
	
	public static void saveTncDiabetes(Context context, int agree){
		SharedPreferences p = context.getSharedPreferences("TNCPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt("TNCDiabetes", agree);
		editor.commit();
	}
	
	public static void resetSession(Context context){
		
		// Read before the wipe, since clearSession removes PushID along with everything else in
		// the main file.
		String pushId = PrefsHelper.getPushId(context);
		PrefsHelper.clearSession(context);		
		// After the wipe TNC is written back as 1, so hasTnc stays true.
		PrefsHelper.saveTnc(context, 1);
		PrefsHelper.savePushId(context, pushId);
		
	}
	
	public static boolean isUpdateStale(Context context, String merchantId, String section){
		
		Date date = new Date();
		
		Context ctx = context;
		
		SharedPreferences p = ctx.getSharedPreferences("FWD", Context.MODE_PRIVATE);
		
		// With no stamp stored, a fixed default stamp is parsed instead; text that Date.parse
		// cannot read throws IllegalArgumentException.
		long longDate = Date.parse( p.getString(section+"_UPDATE_"+merchantId, "Wed Jul 19 09:37:16 GMT+0700 2017"));
		
		// Compares calendar days in local time, not elapsed hours: a stamp at 23:59 checked at
		// 00:01 the next day is stale after two minutes, while one at 00:01 checked at 23:59 the
		// same day is not.
		Date datesy = new Date(longDate);
		
        // Stale when the stored stamp is not on today's calendar day
        if((datesy.getDate() != date.getDate()) || (datesy.getMonth() != date.getMonth()) 
        		|| (datesy.getYear() != date.getYear())) {
        	
        	return true;
        	
        }else{
        	return false;
        }		
	}
	
	/**
	 * toString is not overridden, so keys built from it use the constant name: HISTORYTRANS gives
	 * "HISTORYTRANS_" plus the merchant id.
	 */
	public enum PrefSection{
		VOUCHERS("VOUCHERS"),
		OFFERS("OFFERS"),
		MESSAGES("MESSAGES"),
		HISTORYTRANS("TRANS"),
		CARD("CARD");
		
		private final String text;
		
		PrefSection(String text){
			
			this.text = text;
			
		}
		
	}

}

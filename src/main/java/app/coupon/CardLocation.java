/*
 * Holds one card location entry and fetches a list of them for a position. loadLocators builds a
 * form with the session token, the profile's merchant id, the coordinates and the app id, and
 * hands it to an anonymous FormPostRequest aimed at cardlocator.php under the app link. Its
 * onResponse parses the JSON reply and reports through a LocatorCallback method, while its onError
 * passes request errors straight on. Distance, type and phone stay as the strings the server sent.
 */
package app.coupon;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardLocation{

    private String name;
    private String address;
    private LatLng location;
    private String phone;
    private String type;
    private String distance;

    public CardLocation(String name, String address, LatLng location, String phone, String type, String distance) {
        setName(name);
        setAddress(address);
        setLocation(location);
        setPhone(phone);
        setType(type);
        setDistance(distance);
    }

    public static void loadLocators(final LocatorCallback callback, Context context, LatLng location){

        Map<String, String> requestData = new HashMap<>();
        // Token and merchant id are read from Session when loadLocators is called, not when the
        // response arrives.
        requestData.put("token", Session.instance.getToken());
        requestData.put("merchantid", Session.profile.getMerchantId());
        requestData.put("lat", String.valueOf(location.latitude));
        requestData.put("lng", String.valueOf(location.longitude));
        requestData.put("appid", context.getString(R.string.app_id));

        String url = context.getResources().getString(R.string.app_link) + "cardlocator.php";

        new FormPostRequest(url, requestData, context) {
            @Override
            public String onResponse(String response) {
                ArrayList<CardLocation> locators = new ArrayList<>();
                try {
                    JSONObject jObject = new JSONObject(response);

                    // A reply holding "locator" is treated as success even if it also has "code";
                    // an empty array still reaches onLocatorsFound, with an empty list.
                    if (jObject.has("locator")) {

                        JSONArray jsonArray = jObject.getJSONArray("locator");

                        for(int i=0; i<jsonArray.length(); i++){
                            JSONObject loc = jsonArray.getJSONObject(i);
                            // The keys are "info" for the name, capitalised "Address", and "long"
                            // for longitude. lat and long arrive as strings and must be numeric.
                            // A non-numeric one or a missing key discards every entry already
                            // parsed.
                            locators.add(new CardLocation(loc.getString("info"), loc.getString("Address"), new LatLng(Double.parseDouble(loc.getString("lat")), Double.parseDouble(loc.getString("long"))), loc.getString("phone"), loc.getString("type"), loc.getString("distance")));
                        }

                        callback.onLocatorsFound(locators);
                    } else if(jObject.has("code")) {
                        // A "code" reply without "desc" throws JSONException, which ends in
                        // onError("Error data") instead of onMessage.
                        callback.onMessage(jObject.getString("desc"));
                    } else {
                        callback.onError("Error data");
                    }
                } catch (JSONException | NumberFormatException e) {
                    // NumberFormatException comes from a non-numeric lat or long string; both
                    // kinds of error give the same fixed message, so the callback can't tell them
                    // apart.
                    callback.onError("Error data");
                    e.printStackTrace();
                }
                // The return value carries nothing; results leave only through the callback.
                return null;
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
    }

    public String getDistance(){
        return distance;
    }

    public String getType(){
        return type;
    }

    public String getAddress(){
        return address;
    }

    public String getName(){
        return name;
    }

    public LatLng getLocation(){
        return location;
    }

    public String getPhone(){
        return phone;
    }

    public void setDistance(String distance){
        this.distance = distance;
    }

    public void setType(String type){
        this.type = type;
    }

    public void setAddress(String address){
        this.address = address;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setLocation(LatLng location){
        this.location = location;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    /**
     * onMessage and onError come from ResultCallback; this adds only the success method, which
     * receives the parsed list.
     */
    public interface LocatorCallback extends ResultCallback {
        void onLocatorsFound(ArrayList<CardLocation> locations);
    }
}

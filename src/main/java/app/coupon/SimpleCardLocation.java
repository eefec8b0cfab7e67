/*
 * Holds a card location with only name, address, position and phone, and fetches a list of them
 * for a position. loadLocators hands the session token, a merchant id, the coordinates and the app
 * id to an anonymous FormPostRequest aimed at cardlocator.php under the app link. It then parses
 * the JSON reply and reports through a SimpleLocatorCallback method. Type and distance values in
 * each entry are not read.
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

public class SimpleCardLocation{

    private String name;
    private String address;
    private LatLng location;
    private String phone;

    public SimpleCardLocation(String name, String address, LatLng location, String phone) {
        setName(name);
        setAddress(address);
        setLocation(location);
        setPhone(phone);
    }

    public static void loadLocators(final SimpleLocatorCallback callback, Context context, LatLng location){

        Map<String, String> requestData = new HashMap<>();
        requestData.put("token", Session.instance.getToken());
        // The merchant id is a fixed value here, not read from Session.profile.
        requestData.put("merchantid", "10042");
        requestData.put("lat", String.valueOf(location.latitude));
        requestData.put("lng", String.valueOf(location.longitude));
        requestData.put("appid", context.getString(R.string.app_id));

        String url = context.getResources().getString(R.string.app_link) + "cardlocator.php";

        new FormPostRequest(url, requestData, context) {
            @Override
            public String onResponse(String response) {
                ArrayList<SimpleCardLocation> locators = new ArrayList<>();
                try {
                    JSONObject jObject = new JSONObject(response);

                    // The "locator" key wins over "code" when both are present; an empty array
                    // still reaches onLocatorsFound, with an empty list.
                    if (jObject.has("locator")) {

                        JSONArray jsonArray = jObject.getJSONArray("locator");

                        for(int i=0; i<jsonArray.length(); i++){
                            JSONObject loc = jsonArray.getJSONObject(i);
                            // Each entry is read from "info", capitalised "Address", string "lat"
                            // and "long", and "phone"; one bad or missing value abandons the whole
                            // list.
                            locators.add(new SimpleCardLocation(loc.getString("info"), loc.getString("Address"), new LatLng(Double.parseDouble(loc.getString("lat")), Double.parseDouble(loc.getString("long"))), loc.getString("phone")));
                        }

                        callback.onLocatorsFound(locators);
                    } else if(jObject.has("code")) {
                        // A missing "desc" raises JSONException and ends in onError("Error data").
                        callback.onMessage(jObject.getString("desc"));
                    } else {
                        callback.onError("Error data");
                    }
                } catch (JSONException | NumberFormatException e) {
                    // JSON and number errors share one fixed message.
                    callback.onError("Error data");
                    e.printStackTrace();
                }
                // Always null; callers get results only through the callback.
                return null;
            }

            @Override
            public void onError(String error) {
                // Errors reported by FormPostRequest pass through unchanged.
                callback.onError(error);
            }
        };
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
     * Extends ResultCallback, which supplies onMessage and onError, with the success method.
     */
    public interface SimpleLocatorCallback extends ResultCallback {
        void onLocatorsFound(ArrayList<SimpleCardLocation> locations);
    }
}

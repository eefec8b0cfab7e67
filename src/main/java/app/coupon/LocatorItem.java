/*
 * Fetches nearby provider locations from a locator endpoint and holds each result as a LocatorItem
 * with its coordinates, distance and display fields. fetchLocators sends the caller's position
 * together with the session token and the profile's member type and merchant id. It then parses
 * the "locator" array into items and hands the list to a LocatorCallback. A response with "code"
 * but no "locator" goes to onMessage, and any other shape or a parse failure goes to onError.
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

public class LocatorItem {
    /**
     * distance and the other fields are kept as the strings the server sent; only the coordinates
     * are converted.
     */
    private String providerId, info, distance, city, type, name, image;
    String address;
    private LatLng location;

    public LocatorItem(String providerId, String info, LatLng location, String distance,
                       String city, String type, String name, String image, String address) {
        setProviderId(providerId);
        setInfo(info);
        setLocation(location);
        setDistance(distance);
        setCity(city);
        setType(type);
        setName(name);
        setImage(image);
        setAddress(address);
    }

    /**
     * Session.instance and Session.profile must be non-null. location must not be null, since its
     * latitude and longitude are read before the request is built.
     */
    public static void fetchLocators(final LocatorCallback callback, final Context context, LatLng location, String category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", Session.instance.getToken());
        params.put("member_type", Session.profile.getMemberType());
        params.put("merchantid", Session.profile.getMerchantId());

        params.put("lat",  String.valueOf(location.latitude));
        params.put("lng",  String.valueOf(location.longitude));
        params.put("appid", context.getString(R.string.app_id));
        // A null or empty category is left out of the parameters entirely.
        if ((category != null)&& (!category.equalsIgnoreCase(""))) {
            params.put("category", category);
        }

        String url = context.getString(R.string.app_link_new) + "alodokter/locator.php";
        new FormPostRequest(url, params, context) {
            @Override
            public void onError(String response) {


                callback.onError(response);
            }

            @Override
            public String onResponse(String result) {
                logLongString(result);
                ArrayList<LocatorItem> locators = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(result);
                    // A "locator" key takes priority: even an empty array calls onLocators with an
                    // empty list, and any "code" in the same response is then ignored.
                    if (json.has("locator")) {
                        JSONArray arr = json.getJSONArray("locator");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            // latitude and longitude arrive as strings and are parsed with
                            // Double.parseDouble. A non-numeric value throws
                            // NumberFormatException, which is reported as "Error data".
                            locators.add(new LocatorItem(
                                    obj.getString("id_provider"),
                                    obj.getString("info"),
                                    new LatLng(Double.parseDouble(obj.getString("latitude")), Double.parseDouble(obj.getString("longitude"))),
                                    obj.getString("distance"),
                                    obj.getString("city"),
                                    obj.getString("type"),
                                    obj.getString("rs_name"),
                                    obj.getString("image"),
                                    obj.getString("address")));

                        }
                        // Called only after every entry has parsed; a failure partway through
                        // discards the partial list.
                        callback.onLocators(locators);
                    }
                    else if (json.has("code")) {
                        callback.onMessage(json.getString("desc"));
                    }
                    else {
                        callback.onError("Error data");
                    }

                } catch (JSONException | NumberFormatException e) {
                    callback.onError("Error data");
                    e.printStackTrace();

                }
                return null;
            }
        };



    }

    /**
     * Recurses on the text after the first 4000 characters until 4000 or fewer remain. For
     * example, 9000 characters lead to calls with 5000 and then 1000.
     */
    public static void logLongString(String str) {
        if(str.length() > 4000) {
            logLongString(str.substring(4000));
        }
    }

    public String getAddress() {
        return address;
    }

    public String getImage() {
        return image;
    }

    public String getDistance() {
        return distance;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getInfo() {
        return info;
    }

    /**
     * The LatLng built from the parsed latitude and longitude strings.
     */
    public LatLng getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds the success path. fetchLocators calls one of onLocators, onMessage or onError for each
     * response.
     */
    public interface LocatorCallback extends ResultCallback {

        void onLocators(ArrayList<LocatorItem> locators);
    }
}

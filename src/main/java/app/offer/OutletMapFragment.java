/*
 * Loads and shows a redemption's outlets. A blocking progress dialog is raised in onCreate and
 * lowered when the load ends, whether the outlet request fails or completes, or onResume finds no
 * GPS, no location or no permission. The response is parsed into Outlet objects kept in outlets,
 * and OutletAdapter reads its rows from that list and puts a pin on googleMap as each row is
 * drawn. A search submit narrows the rows, a row tap moves the camera to that outlet, and the row
 * buttons open navigation or the dialer.
 */
package app.offer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.coupon.FormPostRequest;
import app.coupon.Session;

import id.co.fwd.max.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the outlets for one redemption around the device location, both as map pins and as a list
 * the user can filter. onResume finds a location, showMap adds the map child fragment, and onMapReady then
 * sends the outlet request, so onMapReady needs lastLocation to be set already.
 */
public class OutletMapFragment extends Fragment implements OnMapReadyCallback, SearchView.OnQueryTextListener {
    /**
     * Parsed Outlet objects from the latest successful response; emptied before each refill, and
     * rewritten in place by filtering once an adapter exists.
     */
    ArrayList outlets = new ArrayList();
    /**
     * Once an OutletAdapter is built, this is the same list object as outlets, so
     * filtering clears and refills outlets as well. It holds the rows the list shows.
     */
    public ArrayList filteredOutlets = new ArrayList();

    /**
     * Set in onMapReady and read later by the row click listener and by OutletAdapter when it
     * places outlet pins.
     */
    GoogleMap googleMap;
    /**
     * The outlet pin image, built once in onCreate.
     */
    Bitmap markerIcon;

    LocationManager locationManager;
    /**
     * Written by the location handler in onResume and read in onMapReady. It is a field, so a
     * value from an earlier resume stays until a new one replaces it.
     */
    Location lastLocation;
    FusedLocationProviderClient locationClient;
    ListView outletList;

    Fragment mapFragment;
    /**
     * This instance's own value from newInstance, kept in the saved state (the host replaces the
     * fragment arguments) and read back in onCreate.
     */
    private String redemptionId;
    LinearLayout mapContainer;
    public SearchView searchView;
    OutletAdapter outletAdapter;
    /**
     * Created and shown in onCreate; the request callbacks and the early exits in onResume and
     * onMapReady dismiss it.
     */
    ProgressDialog progressDialog;

    public OutletMapFragment(){
    }

    public static OutletMapFragment newInstance(String redemptionId) {
        OutletMapFragment fragment = new OutletMapFragment();
        fragment.redemptionId = redemptionId;
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog shown in onCreate if it is still up, so its window does not outlive
        // the fragment.
        progressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("redemption_id", redemptionId);
    }

    @Override
    public void onResume() {
        // Only the GPS provider decides this branch: with GPS off the user is asked to enable it
        // even if another provider could give a location.
        if (((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Registering with the activity ties the listener to it, so Play services removes the
            // listener when the activity stops and a later result is not delivered.
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener() {
                // A non-null fused fix becomes lastLocation as is; a null one falls back to the
                // enabled providers. Whenever a location is found, showMap follows, so onMapReady
                // can read lastLocation.
                public void handleLocation(Location location) {
                    if (location == null) {
                        // no current fix: fall back to the last known location of the enabled providers
                        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                        List<String> providers = locationManager.getProviders(true);
                        for (String provider : providers) {
                            // getLastKnownLocation needs a location permission, so without either
                            // grant the search stops, the dialog is dismissed and no map or
                            // message is shown.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                progressDialog.dismiss();
                                return;
                            }
                            Location providerLocation = locationManager.getLastKnownLocation(provider);
                            if (providerLocation == null) {
                                continue;
                            }
                            if (location == null || providerLocation.getAccuracy() < location.getAccuracy()) {
                                lastLocation = providerLocation;
                            }
                        }
                        // Because lastLocation is a field, a location kept from an earlier resume
                        // also passes this check and the map shows that older position.
                        if (lastLocation == null) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), getString(R.string.error_provider), Toast.LENGTH_LONG).show();
                        } else {
                            showMap();
                        }
                    } else {
                        lastLocation = location;
                        showMap();
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    // The listener is raw-typed, so the result arrives as Object and is cast; the
                    // fused client gives null when it has no cached fix.
                    handleLocation((Location) result);
                }
            });
        } else {
            // No outlet request is sent on this path, so the dialog from onCreate is dismissed
            // before the alert shows.
            progressDialog.dismiss();
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.error_gps_disabled))
                    .setPositiveButton(getString(R.string.activate_gps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the system location settings; coming back resumes this
                            // fragment, which runs the GPS check again.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                        // The negative button only closes the alert; the screen stays without a
                        // map or outlets.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create().show();
        }
        // The base class resume runs after the location work has been started rather than before
        // it.
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Each call puts a new map child fragment in place of the earlier one in container_map and then
     * passes this fragment to it.
     */
    public void showMap(){
        SupportMapFragment fragment = new SupportMapFragment();
        // The commit is asynchronous, so the map fragment is added later; getMapAsync may still be
        // called now, and onMapReady runs on the main thread once the map exists. Each later
        // showMap builds a new map and so a new outlet request.
        getChildFragmentManager().beginTransaction().replace(R.id.container_map, fragment).commit();
        fragment.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state and the value set by newInstance stays; after
        // recreation the field starts null and is restored here.
        if (savedInstanceState != null) redemptionId = savedInstanceState.getString("redemption_id");
        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.marker_fwd);
        // The marker drawable is scaled to a 40 dp square converted with the screen density, so at
        // density 2.0 it becomes 80 by 80 pixels; the last argument false turns off filtering
        // while scaling.
        markerIcon = Bitmap.createScaledBitmap(src, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), false);
        // Created here so it exists before onResume asks it for the last location.
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        mapFragment = this;

        // The user cannot cancel it. It is dismissed by the outlet request callbacks in onMapReady,
        // where no request is sent (GPS off, no location, no permission), or when this fragment goes.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_arahkan, container, false);
        mapContainer = (LinearLayout) view.findViewById(R.id.container_map);
        outletList = (ListView) view.findViewById(R.id.listView_store);
        searchView = (SearchView) view.findViewById(R.id.search_bar_promo);
        searchView.setOnQueryTextListener(this);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the collapsed bar expands it for typing, as pressing its search icon
                // would.
                searchView.onActionViewExpanded();
            }
        });
        // An empty hint leaves the search field without placeholder text.
        searchView.setQueryHint("");

        // without any location permission no view is returned
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? null : view;
    }

    /**
     * outletAdapter exists only after a non-empty outlet list has arrived; before that a query
     * filters nothing. Returning false leaves the default submit handling to the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (outletAdapter != null) outletAdapter.filterOutlets(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone filters nothing; the list changes only on submit. Returning false lets the
        // SearchView do its default handling of the change.
        return false;
    }

    /**
     * One outlet as received from the server, with every field kept as a string; latitude and
     * longitude are parsed to doubles only where a pin or camera move needs them, and a value that
     * fails to parse is skipped there.
     */
    class Outlet implements Serializable{
        String vendor, outlet, address, phone, latitude, longitude, status;

        public Outlet(String vendor, String outlet, String address, String phone, String latitude, String longitude, String status){
            setVendor(vendor);
            setOutlet(outlet);
            setAddress(address);
            setPhone(phone);
            setLatitude(latitude);
            setLongitude(longitude);
            setStatus(status);
        }

        public String getAddress() {
            return address;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getOutlet() {
            return outlet;
        }

        public String getPhone() {
            return phone;
        }

        public String getVendor() {
            return vendor;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setOutlet(String outlet) {
            this.outlet = outlet;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // lastLocation must be set before this runs; onResume calls showMap only after assigning
        // it. The camera jumps there at zoom 15 and a default pin marks the device position, apart
        // from the outlet pins drawn later with markerIcon.
        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng);
        googleMap.addMarker(markerOptions);

        // Checked again because setMyLocationEnabled needs a location permission; without either
        // grant no outlet request is made and the dialog is dismissed.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            progressDialog.dismiss();
            return;
        }
        // Turns on the map's own my-location layer in addition to the default pin placed above.
        googleMap.setMyLocationEnabled(true);
        // The endpoint is the app_link string resource followed directly by offer_outlet_list.php,
        // with nothing inserted between them.
        final String url = getContext().getString(R.string.app_link) + "offer_outlet_list.php";
        final Map params = new HashMap();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        simpleDateFormat.format(now);

        // Token and merchant id come from the static Session objects, which must be set;
        // redemption_id is the value from newInstance or the saved state.
        params.put("token", Session.instance.getToken());
        params.put("appid", "YOUR_APP_ID");
        params.put("merchant_id", Session.profile.getMerchantId());
        params.put("redemption_id", redemptionId);
        // The device coordinates go as decimal strings from String.valueOf, so 1.5 and 2.25 are
        // sent as "1.5" and "2.25".
        params.put("lat", String.valueOf(latLng.latitude));
        params.put("lng", String.valueOf(latLng.longitude));
        // The anonymous subclass supplies the result callbacks: onError for a failed request and
        // onResponse for the body text.
        new FormPostRequest(url, params, getContext()) {
            @Override
            public void onError(String result) {
                progressDialog.dismiss();
                // The same fixed message is shown for any error result, whatever its cause.
                Toast.makeText(getContext(), "Request time out, please try again", Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String result) {
                try {
                    JSONObject hasil = new JSONObject(result);
                    // code is compared as a string, so only the exact text "0" counts as success;
                    // any other code just closes the dialog with no message.
                    if (hasil.getString("code").equals("0")) {
                        // outlet_list is read as a string and parsed again, which accepts either
                        // an array value or a string that holds one.
                        JSONArray data = new JSONArray(hasil.getString("outlet_list"));
                        // A load on a later resume replaces the outlets of the earlier one.
                        outlets.clear();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            // Every item needs all seven keys; one missing key throws
                            // JSONException, leaving outlets with only the items before it and
                            // ending in the catch below.
                            outlets.add(new Outlet(
                                    item.getString("vendor_name"),
                                    item.getString("outlet_name"),
                                    item.getString("address"),
                                    item.getString("phone"),
                                    item.getString("gps_lat"),
                                    item.getString("gps_long"),
                                    item.getString("status")
                            ));
                        }
                        // An empty result hides the list; with no rows bound, no outlet pins are
                        // drawn either.
                        if (outlets.isEmpty()) {
                            outletList.setVisibility(View.GONE);
                            progressDialog.dismiss();
                            return null;
                        } else {
                            // getActivity() is null once the fragment is detached, so the adapter
                            // is only built while attached; a new adapter starts by showing every
                            // outlet.
                            if (getActivity() != null) {
                                outletAdapter = new OutletAdapter(getContext(), outlets);
                                outletList.setAdapter(outletAdapter);
                                progressDialog.dismiss();
                            }
                        }
                    } else progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
                return null;
            }

        };

        // Registered right after the request is created, before any result is in. The row is read
        // through the adapter, so after a filter the position counts within the filtered rows:
        // rows A, B, C filtered down to C make position 0 mean C. A coordinate that fails to parse
        // is ignored and the camera stays put.
        outletList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Outlet outlet = (Outlet) outletList.getAdapter().getItem(position);
                LatLng latLng = null;
                try {
                    latLng = new LatLng(Double.parseDouble(outlet.getLatitude()), Double.parseDouble(outlet.getLongitude()));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                } catch (Exception e) {
                }

            }
        });
    }


    class OutletAdapter extends BaseAdapter{

        Context context;
        LayoutInflater inflater;
        private ArrayList items;

        /**
         * items is a private copy of the list passed in and is the source for every filter, while
         * filteredOutlets becomes the passed list itself. With three outlets, a filter matching
         * one leaves filteredOutlets, and so outlets, holding one while items still holds three.
         */
        public OutletAdapter(Context context, ArrayList items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = new ArrayList();
            filteredOutlets = items;
            this.items.addAll(filteredOutlets);
        }

        /**
         * Matching is a lowercase substring test on vendor, then address, then outlet name; the
         * else-if chain adds an outlet once even when several fields match. An empty query
         * restores every outlet from items.
         */
        public void filterOutlets(String query) {
            query = query.toLowerCase(Locale.getDefault());
            filteredOutlets.clear();
            if (query.length() == 0) {
                filteredOutlets.addAll(items);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    Outlet outlet = (Outlet) items.get(i);
                    // For the query "Mall", lowercased to "mall", an outlet with vendor "Shop" and
                    // address "City Mall" is added through the address test.
                    if (outlet.getVendor().toLowerCase(Locale.getDefault()).contains(query)){
                        filteredOutlets.add(outlet);
                    }else if (outlet.getAddress().toLowerCase(Locale.getDefault()).contains(query)){
                        filteredOutlets.add(outlet);
                    }else if (outlet.getOutlet().toLowerCase(Locale.getDefault()).contains(query)){
                        filteredOutlets.add(outlet);
                    }

                }
            }
            // Tells the ListView its contents changed, which rebinds the visible rows and so runs
            // getView again.
            notifyDataSetChanged();
        }

        @Override
        public Outlet getItem(int position) {
            // Positions index filteredOutlets, so they refer to the rows now shown rather than to
            // items.
            return (Outlet) filteredOutlets.get(position);
        }

        @Override
        public int getCount() {
            return filteredOutlets.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it changes when filtering shifts rows.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Holds the row's child views so a recycled row is bound without new lookups; it is
            // stored in the row's tag.
            class ViewHolder{
                TextView vendorText;
                TextView outletText;
                TextView addressText;
                LinearLayout navigateButton;
                ImageView callIcon;
            }

            ViewHolder holder;
            MarkerOptions markerOptions = new MarkerOptions();

            if(view == null){
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.row_arakan_list, null);
                holder.vendorText = (TextView) view.findViewById(R.id.textView_vendor);
                holder.outletText = (TextView) view.findViewById(R.id.textView_outlet);
                holder.addressText = (TextView) view.findViewById(R.id.textView_address);
                holder.navigateButton = (LinearLayout) view.findViewById(R.id.button_navigate);
                holder.callIcon = (ImageView) view.findViewById(R.id.imageView5);
                markerOptions = new MarkerOptions();
                view.setTag(holder);
            }else
                holder = (ViewHolder) view.getTag();


            // Each bind adds a pin with markerIcon at the outlet's coordinates; a coordinate that
            // fails to parse falls into the empty catch and the row still shows its text.
            try{
                markerOptions.position(new LatLng(Double.parseDouble(getItem(position).getLatitude()), Double.parseDouble(getItem(position).getLongitude())));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                googleMap.addMarker(markerOptions);
            }catch (Exception e){}
            holder.addressText.setText(getItem(position).getAddress());
            holder.outletText.setText(getItem(position).getOutlet());
            holder.vendorText.setText(getItem(position).getVendor());
            // Both listeners are set on every bind, replacing a recycled row's listeners, and look
            // up the outlet through getItem(position) at click time.
            holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For latitude "1.5" and longitude "2.5" the URI is
                    // google.navigation:q=1.5,2.5, which asks a navigation app to route there; the
                    // raw strings are used without parsing.
                    Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+getItem(position).getLatitude()+","+getItem(position).getLongitude()));
                    startActivity(navigate);
                }
            });
            holder.callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent();
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user, so no call permission is needed.
                    callIntent.setAction(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:"+getItem(position).getPhone()));
                    startActivity(callIntent);
                }
            });
            return view;
        }
    }
}

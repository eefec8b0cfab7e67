/*
 * Finds stores near the device and shows them both as pins on a Google map and as a searchable
 * list. onCreate prepares the scaled marker bitmap and the fused location client, and onCreateView
 * inflates the layout and wires the search box. Each onResume checks that GPS is on, resolves a
 * location into currentLocation and then calls loadStores. loadStores swaps in a new map, fetches
 * stores for that point, builds the adapter and pins every store once the map is ready. onMapReady
 * centres on the user, and typing in the search box filters the list through the static
 * shownStores list the adapter renders.
 */
package app.fragments;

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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fennero.dev.fwd.SecondaryActivity;
import com.fennero.dev.fwd.ThirdActivity;

import id.co.fwd.max.R;

import app.coupon.SimpleCardLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Passed as the callback to the first getMapAsync in loadStores, and registered as searchView's
 * query listener in onCreateView.
 */
public class StoreLocatorFragment extends Fragment implements OnMapReadyCallback,SearchView.OnQueryTextListener {
    StoreListAdapter storeAdapter;
    public static StoreLocatorFragment newInstance() {
        return  new StoreLocatorFragment();
    }
    ListView storeListView;
    LinearLayout mapContainer;
    Location currentLocation;
    LocationManager locationManager;
    GoogleMap map;
    FusedLocationProviderClient locationClient;
    Bitmap markerIcon;
    Fragment selfFragment;
    /**
     * Static, so every instance of this fragment shares it; it holds the rows currently shown, and
     * each new adapter replaces it with the list from the latest load.
     */
    public static ArrayList<SimpleCardLocation> shownStores = new ArrayList<>();
    public SearchView searchView;

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Runs on every return to the fragment, including coming back from the location settings
     * screen, so the location lookup and loadStores repeat each time.
     */
    @Override
    public void onResume() {
        LocationManager manager = (LocationManager) getContext().getSystemService(
                Context.LOCATION_SERVICE);
        boolean isGPSEnabled = manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Only the GPS provider is checked here, although the fallback below may take a fix from
        // any enabled provider.
        if (isGPSEnabled) {


            // getLastLocation answers asynchronously; tying the listener to the activity removes
            // it when the activity stops.
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(@Nullable Location location) {
                    if (location == null) {
                        // No fused fix yet: fall back to the last known location of the enabled providers
                        Location lastKnown = null;
                        locationManager = (LocationManager) getContext().getSystemService(
                                Context.LOCATION_SERVICE);
                        // getProviders(true) returns only providers that are currently enabled.
                        List<String> providers = locationManager.getProviders(true);
                        for (String provider : providers) {
                            // If neither location permission is held, the callback returns here
                            // without setting currentLocation or showing the toast.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // A provider with no cached fix returns null and is skipped.
                            lastKnown = locationManager.getLastKnownLocation(provider);
                            if (lastKnown == null) {
                                continue;
                            }
                            // In this branch location is null, so every non-null fix overwrites
                            // currentLocation and the last provider with a fix wins; for providers
                            // gps (no fix) then network (fix), currentLocation becomes the network
                            // fix.
                            if (location == null || lastKnown.getAccuracy() < location.getAccuracy()) {
                                currentLocation = lastKnown;
                            }
                        }
                        // currentLocation is a field, so a fix kept from an earlier resume also
                        // passes this check.
                        if (currentLocation == null)
                            Toast.makeText(getContext(), getString(R.string.error_provider), Toast.LENGTH_LONG).show();
                        else {
                            loadStores();
                        }
                    } else {
                        currentLocation = location;
                        loadStores();
                    }
                }
            });
        } else {
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.error_gps_disabled)).setPositiveButton(getString(R.string.activate_gps), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            }).setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            }).create().show();
        }
        super.onResume();

    }

    /**
     * Keeps the full result in stores and draws rows from the filtered shownStores.
     */
    class StoreListAdapter extends BaseAdapter {
        public class ViewHolder{
            TextView outletName, address;
            LinearLayout navigateButton;
            ImageView callIcon;
        }
        private ArrayList<SimpleCardLocation> stores;
        LayoutInflater inflater;
        Context context;
        public StoreListAdapter(Context context, ArrayList<SimpleCardLocation> datas) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            stores = new ArrayList<SimpleCardLocation>();
            // The static shownStores becomes the caller's own list, which filter later clears and
            // refills. stores keeps the full, unfiltered copy.
            shownStores = datas;
            stores.addAll(shownStores);
        }

        /**
         * Matches case-insensitively as a substring of name or address; typing "mall" keeps a
         * store named "City Mall", and an empty query restores every store.
         */
        public void filter(String text){
            text = text.toLowerCase(Locale.getDefault());
            shownStores.clear();
            if(text.length()==0){
                shownStores.addAll(stores);
            }
            else{
                for(SimpleCardLocation store:stores){
                    if(store.getName().toLowerCase(Locale.getDefault()).contains(text)||
                            store.getAddress().toLowerCase(Locale.getDefault()).contains(text)){
                        shownStores.add(store);
                    }
                }
            }
            // Redraws the list from the refilled shownStores.
            notifyDataSetChanged();
        }
        @Override
        public SimpleCardLocation getItem(int position) {
            // Indexes the filtered list, so a position is valid only below getCount.
            return shownStores.get(position);
        }

        @Override
        public int getCount() {
            return shownStores.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.store_listfwd,
                        null);
                holder.outletName = (TextView) convertView.findViewById(R.id.textView_outlet);
                holder.address =(TextView) convertView.findViewById(R.id.textView_address);
                holder.navigateButton = (LinearLayout) convertView.findViewById(R.id.button_navigate);
                holder.callIcon = (ImageView) convertView.findViewById(R.id.imageView5);

                // The holder saves repeated findViewById calls when the row is recycled.
                convertView.setTag(holder);
            } else  {
                holder = (ViewHolder) convertView.getTag();
            }

                holder.outletName.setText(shownStores.get(position).getName());
                // Every copy of the store name is removed from the address, so name "Store A" with
                // address "Store A, Main St 1" shows ", Main St 1".
                holder.address.setText(shownStores.get(position).getAddress().replace(shownStores.get(position).getName(),""));
                // Listeners are set on every bind because recycled rows would otherwise keep the
                // previous position.
                holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A google.navigation URI with q=latitude,longitude asks a navigation app
                        // to start turn-by-turn directions to the store.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q="+shownStores.get(position).getLocation().latitude+","+shownStores.get(position).getLocation().longitude));
                        startActivity(intent);
                    }
                });
                holder.callIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent();
                        callIntent.setAction(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        callIntent.setData(Uri.parse("tel:"+getItem(position).getPhone()));
                        startActivity(callIntent);
                    }
                });

            return convertView;
        }

    }
    /**
     * Each call makes a fresh SupportMapFragment that replaces whatever map is in container_map,
     * and this getMapAsync routes to onMapReady.
     */
    public void loadStores(){
        SupportMapFragment mapFragment = new SupportMapFragment();
        // commit is asynchronous; getMapAsync waits until the map is ready, so calling it right
        // after the commit is fine.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_map, mapFragment).commit();
        mapFragment.getMapAsync(this);
        ((ThirdActivity)getActivity()).setToolbarTitle("Acme Office Location");
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.show();
        // This needs a non-null currentLocation, because the LatLng argument reads it directly. onResume
        // sets it before every call.
        SimpleCardLocation.loadLocators(new SimpleCardLocation.SimpleLocatorCallback() {
            @Override
            public void onLocatorsFound(ArrayList<SimpleCardLocation> datas) {
                if (!isAdded()) return; // the screen was left before the answer came
                // An empty result hides the list and places no store pins.
                if(datas.isEmpty())
                    storeListView.setVisibility(View.GONE);
                else {
                    storeAdapter = new StoreListAdapter(getContext(), datas);
                    // Once the map is ready every store is pinned, then the list is shown.
                    mapFragment.getMapAsync(ready -> {
                        for (SimpleCardLocation store : storeAdapter.stores)
                            ready.addMarker(new MarkerOptions().position(store.getLocation()).icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
                        // The list is filled only after the map is ready, so rows appear together
                        // with the pins.
                        storeListView.setAdapter(storeAdapter);
                    });
                }
                progressDialog.dismiss();
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                // Retry is handed to the host's reattachFragment.
                AlertDialog alertDialog =  new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ThirdActivity)getActivity()).reattachFragment();
                    }
                }).create();
                progressDialog.dismiss();
                alertDialog.show();
            }

            @Override
            public void onMessage(String message) {
                if (!isAdded()) return;
                progressDialog.dismiss();
                // One exact server message makes the host finish with result code 4 and an empty
                // intent; any other message is shown as a toast.
                if(message.equals("Invalid token, please logout and login again")){
                    ((ThirdActivity)getActivity()).finishWithResult(4, new Intent());
                } else
                    Toast.makeText(getContext(),message,Toast.LENGTH_LONG).show();
            }
        },getContext(), new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()));

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // storeAdapter stays null until a non-empty result arrives, so typing before then changes
        // nothing.
        if (storeAdapter != null)
            storeAdapter.filter(newText);
        // Returning false leaves the SearchView's default behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Centres on currentLocation at zoom 15 and drops a plain marker there; loadStores only runs
     * once currentLocation is set.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        LatLng myLocation = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation,15));
        googleMap.addMarker(new MarkerOptions().position(myLocation));
        // Without either permission the camera and marker stay, but the location dot and
        // tap-to-pan on the list are not set up.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // setMyLocationEnabled needs a location permission, which is why the check comes first.
        googleMap.setMyLocationEnabled(true);
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem reads the filtered shownStores, so the position matches the
                // row the user sees.
                SimpleCardLocation simpleCardLocation = (SimpleCardLocation) storeListView.getAdapter().getItem(position);
                // Pans to the tapped store at the same zoom 15 used for the user's own position.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(simpleCardLocation.getLocation(),15));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scales the marker to a 40dp square; at density 2.0 that is 80 by 80 pixels, and the
        // final false turns bitmap filtering off.
        markerIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_fwd),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40,getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40,getResources().getDisplayMetrics()),
                false);
        // The client is created here so onResume can query the last location.
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        selfFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_locator_store, container, false);
        mapContainer = (LinearLayout) view.findViewById(R.id.container_map);
        storeListView = (ListView) view.findViewById(R.id.listView_store);
        searchView = (SearchView) view.findViewById(R.id.search_bar_promo);
        searchView.setOnQueryTextListener(this);
        // Tapping anywhere on the search view expands it into an input field.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });
        searchView.setQueryHint("");

        // Without any location permission no view is shown
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Returning null leaves the fragment with no UI, although the views found above are
            // still stored in the fields.
            return null;
        }
        return view;
    }

}

/*
 * Shows nearby providers on a Google map with a searchable list below it. On each resume it checks
 * that GPS is on and finds a current fix, first from the fused location client and otherwise from
 * the enabled providers' last known locations. It then calls loadStores, which swaps in a fresh
 * map fragment, asks CardLocation for stores around that fix, pins every store and hands the list
 * to StoreAdapter. onMapReady centres the camera on the fix and, when location permission is held,
 * makes list taps move the camera to the tapped store. Searching filters the list by name through
 * the adapter, which shares the static storeList with the outer class.
 */
package app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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

import androidx.annotation.NonNull;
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

import app.coupon.CardLocation;
import app.coupon.LocationTracker;
import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.Locale;

public class StoreLocatorFragment2 extends Fragment implements OnMapReadyCallback, SearchView.OnQueryTextListener {
    LinearLayout mapContainer;

    Fragment hostFragment;

    GoogleMap googleMap;
    /**
     * The fix used to centre the map and to query stores. loadStores and onMapReady both read it
     * without a null check, so it must be set before loadStores runs. It is kept across resumes.
     */
    Location currentLocation;
    LocationManager locationManager;

    LocationTracker locationTracker;
    public SearchView searchView;
    /**
     * The store pin image, decoded and scaled to 40dp square in onCreate. Every store marker uses
     * it, while the user's own position gets the default pin.
     */
    Bitmap markerIcon;
    /**
     * Static, so one list is shared by every instance of this fragment. StoreAdapter points it at
     * the list CardLocation returned and then rewrites it in place while filtering, so it holds
     * only the stores currently shown.
     */
    public static ArrayList storeList = new ArrayList();

    TextView titleView;

    ListView storeListView;
    StoreAdapter storeAdapter;
    ImageView backButton, refreshButton;

    /**
     * Created in onCreate, which runs before onResume calls getLastLocation on it.
     */
    FusedLocationProviderClient locationClient;

    public StoreLocatorFragment2() {}

    public static StoreLocatorFragment2 newInstance() {
        return new StoreLocatorFragment2();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // This check runs on every resume. After the user comes back from the settings screen it
        // runs again, and if GPS is now on the location lookup goes ahead.
        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled) {
            //GPS Tracker not enabled
            //Open GPS settings
            new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.error_gps_disabled))
                    .setPositiveButton(getString(R.string.activate_gps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            //get gps
                            startActivity(intent);

                        }
                    })
                    .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                        // Leaving without GPS closes the whole host activity. The cast assumes the
                        // fragment sits in a SecondaryActivity.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SecondaryActivity)getActivity()).finish();
                        }
                    })
                    .create().show();
        } else{
            // The listener is tied to the activity, so it is dropped when the activity stops. A
            // null result means the fused client has no cached fix, and the fallback below handles
            // that case.
            locationClient.getLastLocation().addOnSuccessListener(
                    getActivity(), new OnSuccessListener() {
                        // Plain helper inside the anonymous listener. onSuccess casts the raw task
                        // result to Location and passes it here.
                        public void onChanged(@Nullable Location location) {
                            if (location == null) {
                                //get most accurate location data
                                Location lastKnown;
                                locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

                                // getProviders(true) lists only enabled providers. A provider with
                                // no cached fix returns null and is skipped.
                                for(String provider: locationManager.getProviders(true)){
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        // Without either location permission the loop stops here
                                        // and no stores are loaded. getLastKnownLocation would
                                        // otherwise throw a SecurityException.
                                        return;
                                    }
                                    lastKnown = locationManager.getLastKnownLocation(provider);
                                    if(lastKnown != null && (location == null || lastKnown.getAccuracy() < location.getAccuracy()))
                                        currentLocation = lastKnown;
                                }

                                // currentLocation may still hold a fix from an earlier resume. In
                                // that case stores load around that older fix instead of showing
                                // the error.
                                if (currentLocation == null) {
                                    Toast.makeText(requireContext(), getString(R.string.error_provider), Toast.LENGTH_LONG).show();
                                } else {
                                    loadStores();
                                }
                            } else {
                                currentLocation = location;
                                loadStores();
                            }

                        }

                        @Override
                        public void onSuccess(Object result) {
                            onChanged((Location) result);
                        }
                    }
            );
        }

        super.onResume();
    }

    public void loadStores() {

        // Each call puts a new map fragment into container_map in place of the old one, so a
        // reload starts from an empty map.
        SupportMapFragment mapFrag = new SupportMapFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_map, mapFrag).commit();
        // The fragment registers itself on the new map fragment; onMapReady later reads currentLocation,
        // which is already set at this point.
        mapFrag.getMapAsync(StoreLocatorFragment2.this);

        // Each callback below dismisses this dialog once it passes its isAdded check. Any new
        // branch must keep that dismiss, or the dialog stays on screen.
        final ProgressDialog pdLoad = new ProgressDialog(requireContext());
        pdLoad.setMessage(getString(R.string.mengambil_data));
        pdLoad.show();

        // The store query is centred on currentLocation as read when the call is made.
        CardLocation.loadLocators(new CardLocation.LocatorCallback() {
            @Override
            public void onLocatorsFound(ArrayList stores) {
                if (!isAdded()) return; // the screen was left before the answer came
                // An empty result hides the list and leaves the map with only the user's own
                // marker.
                if (stores.isEmpty()) {
                    storeListView.setVisibility(View.GONE);
                } else {
                    storeAdapter = new StoreAdapter(requireContext(), stores);

                    // Once the map is ready every store is pinned, then the list is shown.
                    mapFrag.getMapAsync(ready -> {
                        // Markers come from allStores, the unfiltered copy. Later searches shrink
                        // the list but never remove pins.
                        for (Object store : storeAdapter.allStores)
                            ready.addMarker(new MarkerOptions().position(((CardLocation) store).getLocation()).icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
                        // The adapter is attached only after the map is ready, so the list stays
                        // empty until then.
                        storeListView.setAdapter(storeAdapter);
                    });
                }

                pdLoad.dismiss();

            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                // Pressing the try-again button only closes the dialog. No new request is made.
                Dialog errorDialog = new AlertDialog.Builder(requireContext())
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //do nothing
                            }
                        }).create();
                pdLoad.dismiss();
                errorDialog.show();
            }

            @Override
            public void onMessage(String message) {
                if (!isAdded()) return;
                pdLoad.dismiss();

                // This one server message is suppressed and any other message is toasted. The
                // match is exact and case-sensitive.
                if (!message.equals("Invalid token, please logout and login again")) {
                    Toast.makeText(requireContext(), message,Toast.LENGTH_LONG).show();
                }
            }
        },requireContext(), new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // storeAdapter stays null until a non-empty store list arrives, so searches before that do
        // nothing.
        if (storeAdapter != null) {
            storeAdapter.filterStores(query);
        }
        // Returning false lets the SearchView also run its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering happens only on submit. Typing alone leaves the list unchanged.
        return false;
    }

    //Map ready callback

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Centres the camera on the fix at zoom 15 and marks the fix with the default pin.
        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
        googleMap.addMarker(new MarkerOptions().position(latLng));

        // Without either permission the method stops here. Neither the my-location layer nor the
        // list's tap handler is set up, and setMyLocationEnabled would otherwise throw a
        // SecurityException.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);


        //click lah pindah ke store tersebut
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes the adapter's current, filtered list, so the camera moves to
                // the store that was actually tapped.
                CardLocation cardLocation = (CardLocation) storeListView.getAdapter().getItem(position);

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cardLocation.getLocation(), 15f));
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.marker_fwd);
        // The scaled copy replaces the decoded original. For example, 40dp becomes 40 px at
        // density 1.0 and 120 px at density 3.0. Passing false skips bilinear filtering.
        markerIcon = Bitmap.createScaledBitmap(markerIcon, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics()), false);

        // This must run here, before onResume, which calls getLastLocation on this client.
        locationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        hostFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        locationTracker = new LocationTracker(requireContext());
        // When LocationTracker reports no provider, its showGpsDialog runs here, before onResume
        // makes its own GPS check.
        if (!locationTracker.isProviderAvailable()) {
            locationTracker.showGpsDialog();
        }

        View mView = inflater.inflate(R.layout.fragment_locator_store, container, false);



        mapContainer = mView.findViewById(R.id.container_map);
        storeListView = mView.findViewById(R.id.listView_store);

        backButton = mView.findViewById(R.id.imageView_button_back);

        refreshButton = mView.findViewById(R.id.imageView_refresh);
        refreshButton.setImageResource(R.drawable.icon_refresh);
        searchView = mView.findViewById(R.id.search_bar_promo);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Cari Rumah Sakit");

        titleView = mView.findViewById(R.id.textView_action_bar);
        titleView.setText("eMedical Providers");

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        // Without either permission no view is returned and the fragment shows nothing. The fields
        // above are still set from the inflated layout.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return mView;
        } else {
            return null;
        }

    }

    //Adapters

    //STORE BRANCH LIST ====================================================================================================================
    class StoreAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        private ArrayList allStores;

        /**
         * list is the caller's own list, not a copy: storeList now refers to it. allStores is a
         * separate copy taken before any filtering.
         */
        public StoreAdapter(Context context, ArrayList list) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.allStores = new ArrayList();
            storeList = list;
            this.allStores.addAll(storeList);
        }

        /**
         * Rebuilds storeList from allStores in place, using the default locale to lowercase both
         * sides. For example, the query "Medika" becomes "medika"; it keeps a store named "RS
         * Medika Utama" and drops "Klinik Sehat". An empty query restores every store.
         */
        public void filterStores(String query) {
            query = query.toLowerCase(Locale.getDefault());
            storeList.clear();

            if (query.length() == 0) {
                storeList.addAll(allStores);
            } else {
                for (Object temp : allStores) {
                    CardLocation store = (CardLocation) temp;

                    if (store.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        storeList.add(store);
                    }
                }
            }
            // Redraws the list only. The map markers stay as they are.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return storeList.size();
        }

        @Override
        public CardLocation getItem(int position) {
            return (CardLocation) storeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift whenever filtering changes the
            // list.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Listeners are attached once, when a row view is first inflated. Recycled rows reuse
            // them and get the new position through the tags set below.
            if (convertView == null) {
                holder = new ViewHolder();
                // The row is inflated with no parent, so layout params on the row layout's root
                // are not applied.
                convertView = inflater.inflate(R.layout.store_list_new, null);
                holder.outletView = convertView.findViewById(R.id.textView_outlet);
                holder.addressView = convertView.findViewById(R.id.textView_address);
                holder.navigateButton = convertView.findViewById(R.id.button_navigate);
                holder.phoneButton = convertView.findViewById(R.id.button_phone);
                holder.typeView = convertView.findViewById(R.id.textView_type);
                holder.distanceView = convertView.findViewById(R.id.textView_distance);

                // the row's current position is kept in the button tag, as views are recycled
                holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int current = (Integer) v.getTag();
                        // Builds a google.navigation URI, which asks a maps app to start
                        // turn-by-turn navigation. For example, a store at latitude -6.2 and
                        // longitude 106.8 gives q=-6.2,106.8.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + getItem(current).getLocation().latitude + "," + getItem(current).getLocation().longitude));
                        startActivity(intent);
                    }
                });
                holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int current = (Integer) v.getTag();
                        // A store with an empty phone number makes the button do nothing.
                        // ACTION_DIAL only opens the dialer with the number filled in; no call is
                        // placed.
                        if (!getItem(current).getPhone().isEmpty() && !getItem(current).getPhone().equals("")){
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + getItem(current).getPhone()));
                            requireContext().startActivity(intent);
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // These tags are refreshed on every bind, so a recycled row's buttons act on the
            // position that row now shows.
            holder.navigateButton.setTag(position);
            holder.phoneButton.setTag(position);
            holder.outletView.setText(((CardLocation) storeList.get(position)).getName());
            holder.addressView.setText(((CardLocation) storeList.get(position)).getAddress());
            holder.typeView.setText(((CardLocation) storeList.get(position)).getType());
            String distance = ((CardLocation) storeList.get(position)).getDistance();
            // Keeps one digit after the first dot by cutting rather than rounding, e.g. "12.389"
            // becomes "12.3"; "12" and "12." stay as they are.
            if (distance.indexOf(".") >= 0) distance = distance.substring(0, Math.min(distance.indexOf(".") + 2, distance.length()));
            holder.distanceView.setText(distance + " Km");

            return convertView;

        }

        /**
         * Caches a row's views in the row's tag, so findViewById runs only when a row is first
         * inflated. The two buttons are LinearLayouts used as click targets.
         */
        public class ViewHolder {
            TextView outletView;
            TextView addressView;
            TextView typeView;
            TextView distanceView;
            LinearLayout navigateButton, phoneButton;
        }

    }

}

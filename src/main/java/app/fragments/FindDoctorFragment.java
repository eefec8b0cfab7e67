/*
 * Shows hospitals near the device on a map and in a searchable list. onResume finds a location
 * fix, and showMap swaps a new map fragment into the container. onMapReady then stores the map,
 * centres it and calls fetchDoctors, whose callback pins every result and fills the list through
 * DoctorListAdapter. The search box narrows the rows through the adapter's filter, which rewrites
 * the shared static doctorList that getCount, getItem and getView all read. currentLocation must
 * be set before showMap, since both onMapReady and fetchDoctors read it.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;

import app.coupon.LocationTracker;
import app.coupon.LocatorItem;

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
import com.fennero.dev.fwd.AppointmentActivityNew;
import com.fennero.dev.fwd.HalloDokterActivity;
import com.fennero.dev.fwd.WebViewAdmedika_PINnew;

import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindDoctorFragment extends Fragment implements OnMapReadyCallback, SearchView.OnQueryTextListener {

    ListView storeListView;
    private LinearLayoutManager layoutManager;
    Bitmap markerIcon;
    LinearLayout mapContainer;
    Fragment selfFragment;
    android.location.LocationManager locationManager;
    /**
     * Fix chosen in onResume. onMapReady and fetchDoctors read it to centre the map and as the
     * search origin, so it must be non-null before showMap runs.
     */
    android.location.Location currentLocation;
    Typeface typeface;
    /**
     * Set in onMapReady; onLocators adds markers to it, so a fetch may only start after it is
     * assigned.
     */
    GoogleMap map;
    FusedLocationProviderClient locationSource;
    LocationTracker gpsHelper;
    DoctorListAdapter doctorAdapter;
    public SearchView searchView;
    /**
     * Rows currently shown. It is static, so every instance of this fragment shares it; the
     * adapter's constructor points it at the fetched list, and filter clears and refills it.
     */
    public static ArrayList<LocatorItem> doctorList = new ArrayList<>();
    /**
     * Bundle key under which newInstance stores the open-appointment flag.
     */
    public static String argKey = "0";
    /**
     * Defaults to "0"; the value "1" makes onCreateView open the appointment screen at once.
     */
    String openAppointment;

    /**
     * Asks LocatorItem.fetchLocators for hospitals around currentLocation that match keyword,
     * while a modal progress dialog blocks the screen. onMapReady passes an empty keyword. Each
     * callback below dismisses that dialog on its own path.
     */
    private void fetchDoctors(String keyword) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        LocatorItem.fetchLocators(new LocatorItem.LocatorCallback() {
            @Override
            public void onMessage(String message) {
                if (!isAdded()) return; // the screen was left before the answer came
                progressDialog.dismiss();
                // Only this exact server text ends the host activity with result code 4; any other
                // message is shown as a toast. The cast requires the host to be
                // HalloDokterActivity.
                if (message.equals("Invalid token, please logout and login again")) {
                    HalloDokterActivity activity = (HalloDokterActivity) getActivity();
                    activity.finishWithResult(4, new Intent());
                } else
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                // The retry button only closes the dialog; nothing is fetched again. Any exception
                // while building or showing the dialog is caught and dropped.
                try {
                    Dialog dialog = new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }

                    }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    progressDialog.dismiss();
                    dialog.show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onLocators(ArrayList<LocatorItem> locatorItems) {
                if (!isAdded()) return;
                // Every hospital is pinned once, whether or not its row is ever laid out.
                for (LocatorItem item : locatorItems)
                    map.addMarker(new MarkerOptions().position(item.getLocation()).icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
                // With no results the list is hidden and no adapter is made, so doctorAdapter
                // keeps its earlier value, which is null on a first load.
                if (locatorItems.isEmpty()) {
                    storeListView.setVisibility(View.GONE);
                } else {
                    // A new adapter is made for each result set; its constructor makes doctorList
                    // refer to locatorItems.
                    doctorAdapter = new DoctorListAdapter(getContext(), locatorItems);
                    storeListView.setAdapter(doctorAdapter);
                }

                progressDialog.dismiss();
            }
        }, getContext(), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), keyword);
    }

    /**
     * Binds doctorList to rows. items holds a separate copy of the full result set, so filter can
     * clear doctorList and rebuild it from the unfiltered rows.
     */
    class DoctorListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        private ArrayList<LocatorItem> items;

        /**
         * Case-insensitive substring match on getInfo in the default locale. Example: the query
         * "RS" becomes "rs", and only items whose lower-cased info contains "rs" stay; an empty
         * query restores every item. notifyDataSetChanged makes the ListView re-read getCount and
         * getView.
         */
        public void filter(String query) {
            query = query.toLowerCase(Locale.getDefault());
            doctorList.clear();
            if (query.length() == 0) {
                doctorList.addAll(items);
            } else {
                for (LocatorItem doctor : items) {
                    if (doctor.getInfo().toLowerCase(Locale.getDefault()).contains(query)) {
                        doctorList.add(doctor);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Caches a row's child views on the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        public class DoctorViewHolder {
            TextView nameView;
            TextView addressView;
            LinearLayout buttonLayout;
            LinearLayout borderLayout;
            ImageView navigateIcon;
            TextView distanceView;
            ImageView arrowView;
        }

        /**
         * doctorList is pointed at the caller's list itself, while items gets its own copy. Later
         * filtering therefore changes the caller's list but never items.
         */
        public DoctorListAdapter(Context context, ArrayList<LocatorItem> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
            doctorList = items;
            this.items.addAll(doctorList);
        }

        @Override
        public LocatorItem getItem(int position) {
            return doctorList.get(position);
        }

        @Override
        public int getCount() {
            return doctorList.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so a row's id changes when filtering moves it.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DoctorViewHolder holder;

            // convertView is null only when the list has no recycled row to offer; then the layout
            // is inflated and its views are cached in a new holder.
            if (convertView == null) {
                holder = new DoctorViewHolder();
                convertView = inflater.inflate(R.layout.row_hallo_dokter_new, null);

                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.button_);
                holder.navigateIcon = (ImageView) convertView.findViewById(R.id.button_navigate);
                holder.distanceView = (TextView) convertView.findViewById(R.id.txt_distance);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrowright);
                holder.addressView = (TextView) convertView.findViewById(R.id.txt_address);
                holder.borderLayout = (LinearLayout) convertView.findViewById(R.id.border_image);

                convertView.setTag(holder);
            } else {
                holder = (DoctorViewHolder) convertView.getTag();
            }

            holder.nameView.setText(doctorList.get(position).getName());
            // The distance is shown exactly as getDistance returns it, followed by a fixed English
            // suffix.
            holder.distanceView.setText(doctorList.get(position).getDistance() + " from you");
            holder.addressView.setText(doctorList.get(position).getAddress());

            // Glide loads the row image into navigateIcon. skipMemoryCache means each rebind loads
            // the image again instead of reusing an in-memory copy.
            com.bumptech.glide.Glide.with(getContext()).load(doctorList.get(position).getImage()).fitCenter().skipMemoryCache(true).into(holder.navigateIcon);

            // A new listener is set on every bind, so the captured position always matches what a
            // recycled view currently shows. The row data is read from doctorList at tap time.
            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), WebViewAdmedika_PINnew.class);
                    intent.putExtra("data",doctorList.get(position).getProviderId());
                    intent.putExtra("type_rs", doctorList.get(position).getType());
                    intent.putExtra("distance", doctorList.get(position).getDistance());
                    // The host activity is finished before the web view screen starts, so Back
                    // from that screen does not return here.
                    getActivity().finish();
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * The flag travels in the arguments Bundle so it survives recreation of the fragment; onCreate
     * reads it back.
     */
    public static FindDoctorFragment newInstance(String openAppointment) {
        FindDoctorFragment fragment = new FindDoctorFragment();
        Bundle args = new Bundle();
        args.putString(argKey, openAppointment);
        fragment.setArguments(args);
        return fragment;
    }

    public FindDoctorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {

        // Only the GPS provider is checked. If it is off, the user is asked to enable it instead
        // of a fix being looked up.
        android.location.LocationManager manager = (android.location.LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        if (gpsEnabled) {
            // This runs on every resume, so returning from the location settings re-checks GPS,
            // and each successful fix rebuilds the map. The listener is tied to the activity, so
            // it is dropped when the activity stops.
            locationSource.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener() {
                public void onLocation(android.location.Location location) {
                    // With no fused fix, this falls back to the platform LocationManager and tries
                    // each enabled provider's last known location.
                    if (location == null) {
                        locationManager = (android.location.LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                        List<String> providers = locationManager.getProviders(true);
                        for (String provider : providers) {
                            // Without either location permission the method returns here, leaving
                            // currentLocation as it was and showing no message.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            android.location.Location lastKnown = locationManager.getLastKnownLocation(provider);
                            if (lastKnown == null) {
                                continue;
                            }
                            // location is null throughout this branch, so every provider that has
                            // a fix replaces currentLocation; the last such provider in the list
                            // wins.
                            if (location == null || lastKnown.getAccuracy() < location.getAccuracy()) {
                                currentLocation = lastKnown;
                            }
                        }
                        // currentLocation can still be non-null here from an earlier resume; in
                        // that case the older fix is used for the map.
                        if (currentLocation == null) {
                            Toast.makeText(getContext(), getString(R.string.error_provider), Toast.LENGTH_LONG).show();
                        } else {
                            showMap();
                        }
                    } else {
                        currentLocation = location;
                        showMap();
                    }
                }

                @Override
                public void onSuccess(Object location) {
                    onLocation((android.location.Location) location);
                }
            });
        } else {

            // The dialog offers the system location settings, or leaves by finishing the activity.
            // After the settings screen, onResume runs again and repeats this check.
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.error_gps_disabled))
                    .setPositiveButton(getString(R.string.activate_gps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(settingsIntent);
                        }
                    })
                    .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    })
                    .create().show();
        }

        super.onResume();
    }

    /**
     * Each call puts a fresh SupportMapFragment into container_map through the activity's fragment
     * manager, replacing any earlier map, and registers this fragment for onMapReady.
     */
    public void showMap() {
        SupportMapFragment supportMapFragment = new SupportMapFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_map, supportMapFragment).commit();
        supportMapFragment.getMapAsync(this);
    }

    /**
     * Filters on every keystroke: the list is shown first, then hidden again if no rows remain.
     * Exceptions are swallowed, which covers doctorAdapter being null before any non-empty result.
     * Returning false keeps the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        try {
            storeListView.setVisibility(View.VISIBLE);
            doctorAdapter.filter(newText);
            if (storeListView.getCount() == 0) {
                storeListView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, because filtering already happened as the text changed.
        return false;
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // map must be set before fetchDoctors, because its result callback adds markers to it.
        map = googleMap;
        // Rows pin their hospitals on the map, so the list is fetched once the map is ready.
        fetchDoctors("");
        // Zoom 15 on the device fix, with a plain default marker there; hospitals get the scaled
        // markerIcon instead.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));

        googleMap.addMarker(new MarkerOptions().position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));

        // setMyLocationEnabled needs a location permission. Without one the method stops here, and
        // list taps are never wired to the map.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.setMyLocationEnabled(true);

        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row is read through the adapter, so after filtering a tap moves the camera
                // to the filtered row at that position.
                LocatorItem locatorItem = (LocatorItem) storeListView.getAdapter().getItem(position);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locatorItem.getLocation(), 15));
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
        openAppointment = "0";
        if (getArguments() != null) {
            openAppointment = getArguments().getString(argKey);
        }

        // The marker bitmap is scaled to a 40 dp square, converted to pixels for this screen; at a
        // density of 2.0 that is 80 by 80 pixels. It is built once here and reused by every
        // hospital marker.
        markerIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_fwd), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), false);
        locationSource = LocationServices.getFusedLocationProviderClient(getContext());
        selfFragment = this;
        typeface = Typeface.createFromAsset(getContext().getAssets(), "CircularStd-Book.otf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_locator_finddoctornew, container, false);
        // Resizes the window when the keyboard opens, so the search box and list stay in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mapContainer = (LinearLayout) view.findViewById(R.id.container_map);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        storeListView = (ListView) view.findViewById(R.id.listView_store);
        searchView = view.findViewById(R.id.search_bar_promo);
        searchView.setOnQueryTextListener(this);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.onActionViewExpanded();
            }
        });

        searchView.setQueryHint("Cari Rumah Sakit");
        // Without either location permission no view is returned, so the fragment shows nothing.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            gpsHelper = new LocationTracker(getContext());
            if (!gpsHelper.isProviderAvailable()) {
                gpsHelper.showGpsDialog();
            }

            // With flag "1" the appointment screen starts on top as soon as the view is built, and
            // this fragment's activity stays underneath.
            if ("1".equals(openAppointment)) {
                Intent intent = new Intent(getContext(), AppointmentActivityNew.class);
                startActivity(intent);
            }
            return view;
        }
    }
}

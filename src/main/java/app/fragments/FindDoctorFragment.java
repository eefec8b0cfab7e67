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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.coupon.LocationTracker;
import app.coupon.LocatorItem;

import com.google.android.gms.maps.model.LatLng;
import com.fennero.dev.fwd.AppointmentActivityNew;
import com.fennero.dev.fwd.HalloDokterActivity;
import com.fennero.dev.fwd.WebViewAdmedika_PINnew;

import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindDoctorFragment extends Fragment implements t5.e_2, SearchView.m_2 {

    ListView storeListView;
    private LinearLayoutManager layoutManager;
    Bitmap markerIcon;
    LinearLayout mapContainer;
    Fragment mapFragment;
    android.location.LocationManager locationManager;
    android.location.Location currentLocation;
    Typeface typeface;
    t5.c_2 map;
    s5.b_2 locationSource;
    LocationTracker gpsHelper;
    DoctorListAdapter doctorAdapter;
    public SearchView searchView;
    public static ArrayList<LocatorItem> doctorList = new ArrayList<>();
    public static String argKey = "0";
    String openAppointment;

    private void fetchDoctors(String keyword) {
        final ProgressDialog progressDialog = new ProgressDialog(v());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(W(R.string.mengambil_data));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        LocatorItem.fetchLocators(new LocatorItem.LocatorCallback() {
            @Override
            public void onMessage(String message) {
                progressDialog.dismiss();
                if (message.equals("Invalid token, please logout and login again")) {
                    HalloDokterActivity activity = (HalloDokterActivity) o();
                    activity.finishWithResult(4, new Intent());
                } else
                    Toast.makeText(v(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                try {
                    Dialog dialog = new AlertDialog.Builder(v()).setMessage(message).setPositiveButton(W(R.string.try_again), new DialogInterface.OnClickListener() {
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
                if (locatorItems.isEmpty()) {
                    storeListView.setVisibility(View.GONE);
                } else {
                    doctorAdapter = new DoctorListAdapter(v(), locatorItems);
                    storeListView.setAdapter(doctorAdapter);
                }

                progressDialog.dismiss();
            }
        }, v(), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), keyword);
    }

    class DoctorListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        private ArrayList<LocatorItem> items;

        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            doctorList.clear();
            if (charText.length() == 0) {
                doctorList.addAll(items);
            } else {
                for (LocatorItem distributionItem : items) {
                    if (distributionItem.getInfo().toLowerCase(Locale.getDefault()).contains(charText)) {
                        doctorList.add(distributionItem);
                    }
                }
            }
            notifyDataSetChanged();
        }

        public class DoctorViewHolder {
            TextView nameView;
            TextView addressView;
            LinearLayout buttonLayout;
            LinearLayout borderLayout;
            ImageView navigateIcon;
            TextView distanceView;
            ImageView arrowView;
        }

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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DoctorViewHolder holder;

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

                // Each newly inflated row also places its marker on the map
                v5.d_2 markerOptions = new v5.d_2();
                markerOptions.C(getItem(position).getLocation());
                markerOptions.y(v5.b_2.a(markerIcon));
                map.a(markerOptions);

                convertView.setTag(holder);
            } else {
                holder = (DoctorViewHolder) convertView.getTag();
            }

            holder.nameView.setText(doctorList.get(position).getName());
            holder.distanceView.setText(doctorList.get(position).getDistance() + " from you");
            holder.addressView.setText(doctorList.get(position).getAddress());

            com.bumptech.glide.b_2.t(v()).t(doctorList.get(position).getImage()).h().c0(true).t0(holder.navigateIcon);

            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(v(), WebViewAdmedika_PINnew.class);
                    intent.putExtra("data",doctorList.get(position).getProviderId());
                    intent.putExtra("type_rs", doctorList.get(position).getType());
                    intent.putExtra("distance", doctorList.get(position).getDistance());
                    o().finish();
                    R1(intent);
                }
            });

            return convertView;
        }
    }

    public static FindDoctorFragment newInstance(String param1) {
        FindDoctorFragment fragment = new FindDoctorFragment();
        Bundle args = new Bundle();
        args.putString(argKey, param1);
        fragment.F1(args);
        return fragment;
    }

    public FindDoctorFragment() {
        // Required empty public constructor
    }

    @Override
    public void C0() {
        super.C0();
    }

    @Override
    public void P0() {

        android.location.LocationManager manager = (android.location.LocationManager) v().getSystemService(Context.LOCATION_SERVICE);
        boolean status = manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        if (status) {
            locationSource.d().f(o(), new b6.f_2() {
                public void onLocation(android.location.Location location) {
                    if (location == null) {
                        locationManager = (android.location.LocationManager) v().getSystemService(Context.LOCATION_SERVICE);
                        List<String> providers = locationManager.getProviders(true);
                        for (String provider : providers) {
                            if (androidx.core.content.a_2.a(o(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.a_2.a(o(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            android.location.Location l = locationManager.getLastKnownLocation(provider);
                            if (l == null) {
                                continue;
                            }
                            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                                currentLocation = l;
                            }
                        }
                        if (currentLocation == null) {
                            Toast.makeText(v(), W(R.string.error_provider), Toast.LENGTH_LONG).show();
                        } else {
                            showMap();
                        }
                    } else {
                        currentLocation = location;
                        showMap();
                    }
                }

                @Override
                public void b(Object location) {
                    onLocation((android.location.Location) location);
                }
            });
        } else {

            new AlertDialog.Builder(v())
                    .setMessage(W(R.string.error_gps_disabled))
                    .setPositiveButton(W(R.string.activate_gps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            R1(settingsIntent);
                        }
                    })
                    .setNegativeButton(W(R.string.back), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            o().finish();
                        }
                    })
                    .create().show();
        }

        super.P0();
    }

    public void showMap() {
        t5.h_2 supportMapFragment = new t5.h_2();
        o().getSupportFragmentManager().m().c(R.id.container_map, supportMapFragment).j();
        supportMapFragment.W1(this);
        fetchDoctors("");
    }

    @Override
    public boolean b(String newText) {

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
    public boolean e(String query) {
        return false;
    }


    @Override
    public void g(final t5.c_2 googleMap) {

        map = googleMap;
        map.c(t5.b_2.a(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));

        googleMap.a(new v5.d_2().C(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));

        if (androidx.core.content.a_2.a(o(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.a_2.a(o(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.d(true);

        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                LocatorItem locatorItem = (LocatorItem) storeListView.getAdapter().getItem(i);
                googleMap.b(t5.b_2.a(locatorItem.getLocation(), 15));
            }
        });
    }

    @Override
    public void r0(Context context) {
        super.r0(context);
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
        openAppointment = "0";
        if (t() != null) {
            openAppointment = t().getString(argKey);
        }

        markerIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(P(), R.drawable.marker_fwd), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, P().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, P().getDisplayMetrics()), false);
        locationSource = s5.k_2.a(v());
        mapFragment = this;
        typeface = Typeface.createFromAsset(v().getAssets(), "CircularStd-Book.otf");
    }

    @Override
    public View y0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_locator_finddoctornew, container, false);
        o().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mapContainer = (LinearLayout) view.findViewById(R.id.container_map);
        layoutManager = new LinearLayoutManager(v(), LinearLayoutManager.HORIZONTAL, false);
        storeListView = (ListView) view.findViewById(R.id.listView_store);
        searchView = view.findViewById(R.id.search_bar_promo);
        searchView.setOnQueryTextListener(this);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.c();
            }
        });

        searchView.setQueryHint("Cari Rumah Sakit");
        if (androidx.core.content.a_2.a(o(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.a_2.a(o(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            gpsHelper = new LocationTracker(v());
            if (!gpsHelper.isProviderAvailable()) {
                gpsHelper.showGpsDialog();
            }

            if ("1".equals(openAppointment)) {
                Intent intent = new Intent(v(), AppointmentActivityNew.class);
                R1(intent);
            }
            return view;
        }
    }
}

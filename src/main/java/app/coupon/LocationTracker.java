/*
 * Reads the device location from the network and GPS providers and caches the last fix for callers
 * to query. The constructor runs updateLocation at once. updateLocation checks which providers are
 * enabled, registers this object for updates, and copies the last known fix into lastLocation,
 * latitude and longitude. getLatitude and getLongitude refresh those fields from lastLocation when
 * it is set. Because the listener callbacks are empty, the cached fix changes only when
 * updateLocation runs again. The context must be an Activity for the permission check and the
 * settings dialog.
 */
package app.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class LocationTracker extends Service implements LocationListener  {

    /**
     * Null until a provider reports a last known fix, and the coordinate fields stay 0.0 until
     * then.
     */
    Location lastLocation; // last location
    double latitude; // latitude
    double longitude; // longitude
    private final Context context;
    protected LocationManager locationManager;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set to true once either provider is found enabled; a later call with both providers disabled
     * does not reset it.
     */
    boolean hasProvider = false;
    /**
     * Queries providers right away, so a cached fix may be ready as soon as construction returns.
     * The updates it requests are removed when the Activity is destroyed.
     */
    public LocationTracker(Context context) {
        this.context = context;
        updateLocation();
        // Registered only when the context has a lifecycle; otherwise this class does not remove
        // the updates.
        if (context instanceof LifecycleOwner) ((LifecycleOwner) context).getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onDestroy(LifecycleOwner owner) { locationManager.removeUpdates(LocationTracker.this); }
        });
    }

    public boolean isProviderAvailable() {
        return hasProvider;
    }


    /**
     * Falls back to the last copied value, which is 0.0 if no fix was ever found.
     */
    public double getLatitude(){
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }

        return latitude;
    }


    public Location updateLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(locationManager.GPS_PROVIDER);

            //getting network status

            networkEnabled = locationManager.isProviderEnabled(locationManager.NETWORK_PROVIDER);
            if (gpsEnabled || networkEnabled) {
                hasProvider = true;

                // The network provider is tried first, and a fix from it keeps the GPS branch from
                // requesting anything.
                if (networkEnabled) {
                    // The cast throws for a context that is not an Activity. That, like a
                    // SecurityException from a missing permission, lands in the catch below and
                    // leaves the earlier field values as they were.
                    int finePermission = ContextCompat.checkSelfPermission((Activity)context,
                            android.Manifest.permission.ACCESS_FINE_LOCATION);

                    if (finePermission!= PackageManager.PERMISSION_GRANTED) {
                        // No Permission granted

                        ContextCompat.checkSelfPermission((Activity)context,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    }



                    // to get location from Network Provider
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {

                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
                if (gpsEnabled) {


                        // GPS is queried only when the network gave no fix. Updates from both
                        // providers use a 60000 ms minimum interval and a 10 m minimum distance.
                        if (lastLocation == null) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {

                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                }
                            }
                        }

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // May be null when no provider is enabled, when neither provider had a last known fix, or
        // when an exception came before a fix was stored.
        return lastLocation;
    }



    public double getLongitude(){
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }


    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showGpsDialog(){
        // Both buttons finish the Activity after acting, so the screen that showed the dialog
        // closes whether or not the user opens the settings.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);

        alertDialog.setTitle("GPS is settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ((Activity)context).finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Empty, so new fixes delivered to this listener are not stored.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returning null means the service does not support binding.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}

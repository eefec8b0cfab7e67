// Stand-in for Google Play services Maps' com.google.android.gms.maps.GoogleMap. Nothing is drawn:
// the map keeps its markers and camera moves in lists that a test can read.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** Test hooks: every marker added, every moveCamera and every animateCamera, in order. */
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<CameraUpdate> cameraMoves = new ArrayList<>();
    public final List<CameraUpdate> cameraAnimations = new ArrayList<>();
    public boolean myLocationEnabled;

    private final Context context;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    /**
     * Only recorded; unlike the real map, no camera position is kept or changed.
     */
    public void moveCamera(CameraUpdate update) {
        cameraMoves.add(update);
    }

    /**
     * Recorded like moveCamera; no animation runs.
     */
    public void animateCamera(CameraUpdate update) {
        cameraAnimations.add(update);
    }

    /** Like the real map, showing the own position needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}

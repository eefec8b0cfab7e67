// Stand-in for Google Play services Maps' com.google.android.gms.maps.CameraUpdate: where the camera
// goes. target and zoom are for tests.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.Marker: what
// GoogleMap.addMarker returns.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}

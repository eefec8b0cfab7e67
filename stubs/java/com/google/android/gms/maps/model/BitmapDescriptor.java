// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.BitmapDescriptor: the image
// of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

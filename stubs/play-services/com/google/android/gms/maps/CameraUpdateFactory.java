// Stand-in for Google Play services maps (not served here): builds camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** Centres the bounds; with no map size to fit them in, the zoom stays as it is. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Padding is ignored here; the library keeps that margin when fitting the bounds.
        return new CameraUpdate(bounds.getCenter(), null);
    }
}

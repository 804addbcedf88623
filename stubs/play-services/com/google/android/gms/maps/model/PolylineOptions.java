// Stand-in for Google Play services maps (not served here): how a polyline is drawn; with no map
// drawn, the style is not kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    /**
     * Every setter here drops its value, while Play services keeps it.
     */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}

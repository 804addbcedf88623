// Stand-in for Google Play services maps (not served here): no tiles are drawn; the map keeps its
// camera, map type and polylines, and calls its camera listeners when the camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    public Polyline addPolyline(PolylineOptions options) {
        // The options are ignored, so the polyline starts without their points, unlike the
        // library, which builds it from them.
        Polyline polyline = new Polyline();
        polylines.add(polyline);
        return polyline;
    }

    /** The polylines added since the last clear, for a reader of the stand-in's state. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void clear() {
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once and calls both listeners, where the library animates the move over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here; the library throws SecurityException when enabling without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }
}

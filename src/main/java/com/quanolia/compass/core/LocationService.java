/*
 * A started service that listens to GPS fixes and provider state and copies them into the
 * RouteManager singleton. onCreate registers for GPS updates and onDestroy removes them. Every
 * callback ends by notifying RouteManager listeners with LocationChanged, which is how
 * CompassFragment refreshes its readings. Speed and altitude are taken only from fixes that pass
 * an accuracy and satellite check; other fixes zero them.
 */
package com.quanolia.compass.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;

public class LocationService extends Service implements LocationListener {

    /**
     * Obtained in onCreate; null until then.
     */
    private LocationManager locationManager;

    // Lazy‐init the LocationManager
    private void ensureLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bound, so return null
        return null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate() {
        ensureLocationManager();
        // Request GPS‐only updates (0ms, 0m for fastest)
        try {
            // Registers only when the device has a GPS provider; with 0 ms and 0 m every fix is
            // delivered, on the main looper since onCreate runs there.
            if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Tell the system to recreate us if killed
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops callbacks to this listener; a failure is printed rather than thrown.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Update UI status if needed
        RouteManager routeManager = RouteManager.getInstance();
        if (LocationProvider.AVAILABLE == status) {
            // -1 when the status extras carry no satellite count.
            int satellites = extras.getInt("satellites", -1);
            routeManager.setRunning(true);
            routeManager.setSatellites(satellites);
        } else {
            // Provider offline or temporarily unavailable
            routeManager.setRunning(false);
        }
        // Listeners are notified whether the provider became available or not.
        routeManager.notifyListeners(RouteManager.Event.LocationChanged);
    }

    @Override
    public void onProviderEnabled(String provider) {
        RouteManager routeManager = RouteManager.getInstance();
        // Only GPS changes the running flag, but listeners are notified for any provider.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            routeManager.setRunning(true);
        }
        routeManager.notifyListeners(RouteManager.Event.LocationChanged);
    }

    @Override
    public void onProviderDisabled(String provider) {
        RouteManager routeManager = RouteManager.getInstance();
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            routeManager.setRunning(false);
        }
        routeManager.notifyListeners(RouteManager.Event.LocationChanged);
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location == null) {
            return;
        }
        RouteManager routeManager = RouteManager.getInstance();
        // Speed in meters/second
        float speedMps = location.getSpeed();
        Bundle extras = location.getExtras();
        // Stays -1 when the fix carries no extras, which fails the satellite check below.
        int sats = -1;
        if (null != extras) {
            sats = extras.getInt("satellites", -1);
        }
        routeManager.setSatellites(sats);
        routeManager.setKeepScreenOn(location.hasAccuracy());
        routeManager.setFollowing(location.hasSpeed());
        // A fix is used only with accuracy under 50 m and at least 3 satellites: 12 m with 5
        // satellites is accepted, while 80 m or 2 satellites zeroes speed and altitude.
        if (location.hasAccuracy() && location.getAccuracy() < 50 && sats >= 3) {
            if (location.hasSpeed()) {
                // Location speed is in meters per second, the base unit Speed stores.
                routeManager.getSpeedStats().setValue(speedMps);
                routeManager.updateMaximum(speedMps);
            } else {
                routeManager.getSpeedStats().setValue(0);
            }
            if (location.hasAltitude()) {
                routeManager.getAltitudeStats().setValue(location.getAltitude());
            } else {
                routeManager.getAltitudeStats().setValue(0);
            }
            // Points are added only while tracking, and only for accepted fixes.
            if(routeManager.isTracking()) {
                routeManager.addPoint(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        } else {
            routeManager.getSpeedStats().setValue(0);
            routeManager.getAltitudeStats().setValue(0);
        }
        // Runs for every non-null fix, accepted or not, so accuracy and position stay current even
        // when speed and altitude were zeroed.
        routeManager.setRunning(true);
        // Location accuracy is in meters, the base unit Distance stores.
        routeManager.getAccuracyStats().setValue(location.getAccuracy());
        routeManager.setAccuracy(location.getBearing());
        routeManager.setLongitude(location.getLongitude());
        routeManager.setLatitude(location.getLatitude());
        routeManager.notifyListeners(RouteManager.Event.LocationChanged);
    }
}

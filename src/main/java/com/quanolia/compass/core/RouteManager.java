/*
 * Holds the app-wide tracking state in one eagerly created singleton: the route being recorded,
 * the saved routes, the last known position, the chosen units and shared stats objects. Incoming
 * points go through addPoint, which filters them, recomputes the route length and notifies
 * listeners; unit and tracking changes notify listeners the same way. Routes are persisted through
 * RouteDao, opened and closed around each operation, while units and position go to Prefs through
 * loadState and saveState.
 */
package com.quanolia.compass.core;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.database.DatabaseHelper;
import com.quanolia.compass.database.RouteDao;
import com.quanolia.compass.database.model.Route;
import com.quanolia.compass.units.Distance;
import com.quanolia.compass.units.Speed;
import com.quanolia.compass.units.UnitSystem;

import java.util.ArrayList;
import java.util.List;

public class RouteManager {

    public enum Event {
        MetricChanged, LocationChanged, RouteChanged, TrackingChanged
    }

    public interface Listener {
        void onEvent(RouteManager rm, Event event);
    }

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same state.
     */
    private static RouteManager instance = new RouteManager();

    public static RouteManager getInstance() {
        return instance;
    }

    /**
     * Filled from the database by loadState and extended by saveRoute; getSavedRoutes hands out
     * this list itself.
     */
    private final List<Route> savedRoutes = new ArrayList<>();
    private Route currentRoute;
    private double latitude;
    private double longitude;

    private UnitSystem unitSystem = UnitSystem.METRIC;
    private Speed.SpeedUnit speedUnit = Speed.SpeedUnit.KMH;
    private Distance.DistanceUnit shortDistanceUnit = Distance.DistanceUnit.M;
    private Distance.DistanceUnit longDistanceUnit = Distance.DistanceUnit.KM;
    private final Speed speedStats = new Speed();
    private final Distance accuracyStats = new Distance();
    private final Distance altitudeStats = new Distance();

    private boolean running;
    private boolean tracking;

    /**
     * Listeners are held weakly, so registering here does not keep a listener alive.
     */
    private final WeakList<RouteManager.Listener> listeners = new WeakList<>();

    private RouteManager() {
    }

    public void setUnitSystem(UnitSystem unitSystem) {
        this.unitSystem = unitSystem;

        // Any value other than METRIC selects MPH, FT and MIL.
        if (unitSystem == UnitSystem.METRIC) {
            this.speedUnit = Speed.SpeedUnit.KMH;
            this.shortDistanceUnit = Distance.DistanceUnit.M;
            this.longDistanceUnit = Distance.DistanceUnit.KM;
        }
        else {
            this.speedUnit = Speed.SpeedUnit.MPH;
            this.shortDistanceUnit = Distance.DistanceUnit.FT;
            this.longDistanceUnit = Distance.DistanceUnit.MIL;
        }
        notifyListeners(Event.MetricChanged);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setSatellites(int satellites) {
    }

    public void setFollowing(boolean following) {
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
        notifyListeners(Event.TrackingChanged);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAccuracy(double accuracy) {
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
    }

    public void setCurrentRoute(Route currentRoute) {
        this.currentRoute = currentRoute;
    }

    /**
     * Keeps the route's maximum speed as a running peak: a reading replaces it only when it is
     * strictly larger, and nothing happens without a current route.
     */
    public void updateMaximum(double kmh) {
        if (currentRoute != null && kmh > currentRoute.getMaxSpeed().getValue()) {
            currentRoute.getMaxSpeed().setValue(kmh);
        }
    }

    /**
     * Sums Location.distanceBetween results in metres over each consecutive pair of points, so
     * with fewer than two points the stored distance becomes 0; for example, legs of 100 m and 50
     * m store 150.
     */
    public void recalculateDistance() {
        if (currentRoute == null)
            return;

        List<LatLng> points = currentRoute.getPoints();

        double distance = 0;

        if (points.size() > 1) {
            for (int i = 1; i < points.size(); i ++) {
                LatLng prev = points.get(i-1);
                LatLng cur  = points.get(i);

                float[] f = new float[1];

                Location.distanceBetween(prev.latitude, prev.longitude, cur.latitude, cur.longitude, f);

                distance += f[0];
            }
        }

        if (currentRoute != null)
            currentRoute.getDistance().setValue(distance);
    }

    public void addListener(RouteManager.Listener l) {
        listeners.add(l);
    }

    public void addPoint(LatLng latLng) {
        if (currentRoute == null)
            return;

        List<LatLng> points = currentRoute.getPoints();

        // The first point is always accepted, with no distance check and no listener notification.
        if (points.size() == 0) {
            points.add(latLng);
        }
        else {
            LatLng lastPoint = points.get(points.size() - 1);

            float [] f = new float[1];

            // A point 8 m from the last stored one fails the 10 m test below and is dropped with
            // no recalculation and no event.
            Location.distanceBetween(latLng.latitude, latLng.longitude, lastPoint.latitude, lastPoint.longitude, f);

            // filter out points that are too close together
            if (f[0] > 10) {
                // the cross product of both offsets from the second-to-last point decides whether the last point is replaced
                if (points.size() > 1) {
                    LatLng secondLastPoint = points.get(points.size() - 2);

                    // The offsets are raw degree differences, with latitude as x and longitude as
                    // y, taken from the second-to-last point to the new point and to the last
                    // point.
                    double angle = crossProduct(latLng.latitude - secondLastPoint.latitude, latLng.longitude - secondLastPoint.longitude, lastPoint.latitude - secondLastPoint.latitude, lastPoint.longitude - secondLastPoint.longitude);

                    if (angle >= 10 && angle <= 10) {
                        points.remove(points.size() - 1);
                    }
                }

                points.add(latLng);

                recalculateDistance();

                notifyListeners(Event.RouteChanged);
            }
        }
    }

    /**
     * Drops the route in progress without saving it, and unlike saveRoute it notifies listeners.
     */
    public void clearRoute() {
        this.currentRoute = null;
        notifyListeners(Event.RouteChanged);
    }

    public Distance getAccuracyStats() {
        return accuracyStats;
    }

    public Distance.DistanceUnit getShortDistanceUnit() {
        return shortDistanceUnit;
    }

    public Distance getAltitudeStats() {
        return altitudeStats;
    }

    public Route getCurrentRoute() {
        return currentRoute;
    }

    public Distance.DistanceUnit getLongDistanceUnit() {
        return longDistanceUnit;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public UnitSystem getUnitSystem() {
        return unitSystem;
    }

    public List<Route> getSavedRoutes() {
        return savedRoutes;
    }

    public Speed getSpeedStats() {
        return speedStats;
    }

    public Speed.SpeedUnit getSpeedUnit() {
        return speedUnit;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Routes are read from the database only while the in-memory list is empty, so calling this
     * again does not duplicate them.
     */
    public void loadState(Context ctx) {
        if (savedRoutes.size() == 0) {
            DatabaseHelper helper = new DatabaseHelper(ctx);
            RouteDao dao = new RouteDao();
            dao.open(helper);
            savedRoutes.addAll(dao.getAllRoutes());
            dao.close();
        }

        // The unit system is stored as its enum ordinal, and with no stored value the first
        // constant is used; this call also notifies MetricChanged.
        setUnitSystem(UnitSystem.values()[Prefs.getInt(ctx, "metric", 0)]);

        // saveState stores the position as floats, so the restored values are the rounded ones.
        latitude = Prefs.getFloat(ctx, "latitude", 0);
        longitude = Prefs.getFloat(ctx, "longitude", 0);
    }

    /**
     * A weak reference can be cleared between the size check and get, which leaves a null entry,
     * hence the null test.
     */
    public void notifyListeners(Event e) {
        for (Listener l : listeners) {
            if (l != null)
                l.onEvent(this, e);
        }
    }

    public void removeListener(RouteManager.Listener l) {
        listeners.remove(l);
    }

    /**
     * Removes the route from memory first, then deletes its row by id using a connection opened
     * just for this call.
     */
    public void deleteRoute(Context ctx, Route route) {
        savedRoutes.remove(route);

        DatabaseHelper helper = new DatabaseHelper(ctx);
        RouteDao dao = new RouteDao();
        dao.open(helper);
        dao.deleteRoute(route.getId());
        dao.close();
    }

    public void renameRoute(Context ctx, Route route, String name) {
        route.setName(name);

        DatabaseHelper helper = new DatabaseHelper(ctx);
        RouteDao dao = new RouteDao();
        dao.open(helper);
        dao.updateRouteName(route);
        dao.close();
    }

    /**
     * Marks the route as loaded, adds it to the saved list and inserts it; currentRoute is then
     * cleared even when it was already null, and listeners are not told.
     */
    public void saveRoute(Context ctx) {
        if (currentRoute != null) {
            savedRoutes.add(currentRoute);
            currentRoute.setLoaded(true);

            DatabaseHelper helper = new DatabaseHelper(ctx);
            RouteDao dao = new RouteDao();
            dao.open(helper);
            dao.insertRoute(currentRoute);
            dao.close();
        }

        currentRoute = null;
    }

    public void saveState(Context ctx) {
        // loadState maps this ordinal back through UnitSystem.values(), so reordering the enum
        // constants changes what a stored setting means.
        Prefs.putInt(ctx, "metric", unitSystem.ordinal());
        Prefs.putFloat(ctx, "latitude", (float) latitude);
        Prefs.putFloat(ctx, "longitude", (float) longitude);
    }

    /**
     * Returns the z component of the 2D cross product of a and b; for example a = (1, 0) and b =
     * (0, 1) give 1, and swapping them gives -1.
     */
    public static double crossProduct(double ax, double ay, double bx, double by) {
        return (ax * by) - (ay * bx);
    }
}

/*
 * Checks that RouteManager.addPoint drops a point within ten metres of the last kept one and sums
 * the distance between kept points. It also checks that recalculateDistance rebuilds that sum
 * after the point list is edited directly. Expected distances are computed with
 * Location.distanceBetween.
 */
package com.quanolia.compass.core;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.database.model.Route;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {
    private static float between(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    @Test
    public void addPointDropsPointsWithinTenMetresAndSumsTheDistance() {
        RouteManager routeManager = RouteManager.getInstance();
        routeManager.setCurrentRoute(new Route());
        LatLng start = new LatLng(48.5, 2.25);
        // 0.00008° of latitude is about 8.9 m from start, so close is dropped; far, at 0.0001°, is
        // about 11.1 m and is kept.
        LatLng close = new LatLng(48.50008, 2.25);
        LatLng far = new LatLng(48.5001, 2.25);
        // 0.0002° of longitude at latitude 48.5 is about 14.7 m.
        LatLng east = new LatLng(48.5001, 2.2502);

        routeManager.addPoint(start);
        routeManager.addPoint(close);
        // This is the live route list: later adds appear in it, and removing from it changes the
        // route.
        List<LatLng> points = routeManager.getCurrentRoute().getPoints();
        assertEquals(1, points.size());
        assertEquals(0, routeManager.getCurrentRoute().getDistance().getValue(), 0);

        routeManager.addPoint(far);
        routeManager.addPoint(east);
        assertEquals(3, points.size());
        assertEquals(between(start, far) + between(far, east), routeManager.getCurrentRoute().getDistance().getValue(), 1e-3);

        points.remove(2);
        routeManager.recalculateDistance();
        assertEquals(between(start, far), routeManager.getCurrentRoute().getDistance().getValue(), 1e-3);
        // Resets the singleton so this route does not carry into other tests.
        routeManager.clearRoute();
    }
}

/*
 * Saves a route through LibraryViewTest.saveRoute and reads it back with a RouteDao, checking the
 * name, the distance and the point coordinates. It also checks that the full list omits points.
 * Rename, delete and fetch on an absent id must report failure or null without touching the stored
 * row.
 */
package com.quanolia.compass.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.database.model.Route;
import com.quanolia.compass.library.LibraryViewTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteDaoTest {
    @Test
    public void pointsSurviveTheRoundTripAndMissingIdsChangeNothing() {
        // A southern and eastern point checks that negative and large coordinates come back exact.
        long id = LibraryViewTest.saveRoute("Loop", new LatLng(48.5, 2.25), new LatLng(-33.75, 151.125));
        RouteDao dao = new RouteDao();
        dao.open(new DatabaseHelper(RuntimeEnvironment.getApplication()));

        Route route = dao.getRoute(id);
        assertEquals("Loop", route.getName());
        assertEquals(12345.6, route.getDistance().getValue(), 1e-9);
        List<LatLng> points = route.getPoints();
        assertEquals(2, points.size());
        assertEquals(-33.75, points.get(1).latitude, 0);
        assertEquals(151.125, points.get(1).longitude, 0);
        // getAllRoutes returns routes without their points.
        assertTrue(dao.getAllRoutes().get(0).getPoints().isEmpty());

        Route missing = new Route();
        // Only one route exists, so id + 1 has no row.
        missing.setId(id + 1);
        missing.setName("Nowhere");
        assertFalse(dao.updateRouteName(missing));
        assertFalse(dao.deleteRoute(id + 1));
        assertNull(dao.getRoute(id + 1));
        assertTrue(dao.deleteRoute(id));
        // Deleting the one route empties the table.
        assertTrue(dao.getAllRoutes().isEmpty());
        dao.close();
    }
}

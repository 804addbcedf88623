/*
 * Opens LibraryItemActivity on routes saved through LibraryViewTest.saveRoute and checks the drawn
 * polyline, the camera, the formatted stats, the colour scheme and up navigation. Each test opens
 * one activity through open, which also captures the GoogleMap into a field so the assertions can
 * read the map. close releases the activity and restores the shared RouteManager unit system.
 */
package com.quanolia.compass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.anasun.compass.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.library.LibraryViewTest;
import com.quanolia.compass.units.UnitSystem;

import java.time.Duration;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LibraryItemActivityTest {
    private ActivityController<LibraryItemActivity> controller;
    private GoogleMap map;

    @After
    public void close() {
        controller.close();
        // RouteManager is a singleton, so IMPERIAL units set by a test would otherwise carry into
        // later tests.
        RouteManager.getInstance().setUnitSystem(UnitSystem.METRIC);
    }

    private LibraryItemActivity open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryItemActivity.class).putExtra("routeId", id);
        controller = Robolectric.buildActivity(LibraryItemActivity.class, intent).setup();
        MapView mapView = controller.get().findViewById(R.id.libraryItemMapView);
        // The callback stores the map in the field; it runs only once the looper is idled below.
        mapView.getMapAsync(googleMap -> map = googleMap);
        // 200 ms of simulated time lets the map callback and the route drawing queued on the main
        // looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRouteOnTheMapWithItsStatsInTheChosenUnitsAndScheme() {
        Prefs.putInt(RuntimeEnvironment.getApplication(), "selectedColor", 2);
        RouteManager.getInstance().setUnitSystem(UnitSystem.IMPERIAL);
        // The saved route is 12345.6 m over 3,723,000 ms with a max speed of 5.
        long id = LibraryViewTest.saveRoute("Morning walk", new LatLng(48.0, 2.0), new LatLng(48.2, 2.4), new LatLng(48.1, 2.2));
        LibraryItemActivity activity = open(id);

        assertEquals(1, map.getPolylines().size());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        assertEquals(3, points.size());
        assertEquals(48.2, points.get(1).latitude, 0);
        // 48.1, 2.2 is both the last point and the centre of the points' bounds (48.0..48.2,
        // 2.0..2.4), so this holds under either camera rule.
        assertEquals(48.1, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.2, map.getCameraPosition().target.longitude, 1e-9);

        // 12345.6 m / 1609.344 = 7.67 miles, shown as 7.7; 3723 s is 1 h 2 min 3 s.
        assertEquals("7.7 MIL", text(R.id.distanceTextView));
        assertEquals("01h 02m 03s", text(R.id.timeElapsedTextView));
        assertEquals(new LocalDateTime(1_700_000_000_000L).toString(LibraryItemActivity.TIME_FORMATTER), text(R.id.startTimeTextView));
        assertEquals(new LocalDateTime(1_700_003_723_000L).toString(LibraryItemActivity.TIME_FORMATTER), text(R.id.endTimeTextView));
        // Max 5 m/s = 11.18 mph; the average is 12345.6 m / 3723 s = 3.32 m/s = 7.42 mph.
        assertEquals("11.2 MP/H", text(R.id.maxSpeedTextView));
        assertEquals("7.4 MP/H", text(R.id.avgSpeedTextView));
        assertEquals(Color.parseColor("#ffffff"), ((TextView) activity.findViewById(R.id.distanceTextView)).getCurrentTextColor());
        assertEquals(Color.parseColor("#a8ff69"), ((TextView) activity.findViewById(R.id.distanceTitleView)).getCurrentTextColor());

        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onePointIsDrawnWithoutMovingTheCamera() {
        open(LibraryViewTest.saveRoute("Short", new LatLng(48.0, 2.0)));
        assertEquals(1, map.getPolylines().get(0).getPoints().size());
        // Latitude 0 is the camera's untouched start, which shows that a single point does not
        // move it.
        assertEquals(0, map.getCameraPosition().target.latitude, 0);
    }

    @Test
    public void anIdWithNoRouteClosesTheScreen() {
        // Id 404 was never saved in this test, so no route loads.
        assertTrue(open(404).isFinishing());
    }
}

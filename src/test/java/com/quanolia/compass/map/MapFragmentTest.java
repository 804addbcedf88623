/*
 * Drives the map tab of MainActivity under Robolectric and checks what its views show, store and
 * send. start resets the shared RouteManager singleton, enables the GPS provider, builds the
 * activity, opens the map tab and captures its GoogleMap through getMapAsync, whose callback only
 * runs once the main looper is idled. Each test then moves the camera, feeds fixes or clicks views
 * through click, which idles the looper after every click, and reads TextViews, Prefs, dialogs or
 * started intents back. Tests that need time to pass advance the looper clock with idleFor instead
 * of idle.
 */
package com.quanolia.compass.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.anasun.compass.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.activity.MainActivity;
import com.quanolia.compass.core.LocationService;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.database.DatabaseHelper;
import com.quanolia.compass.database.RouteDao;
import com.quanolia.compass.database.model.Route;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * RouteManager is a process-wide singleton, so tracking, the current route and saved routes
     * carry over from earlier tests unless start resets them.
     */
    private final RouteManager routeManager = RouteManager.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by the getMapAsync callback during the idle at the end of start, and null before it.
     */
    private GoogleMap map;

    @Before
    public void start() {
        // Fixes ask for the weather: a closed port on this machine answers it.
        Prefs.putString(RuntimeEnvironment.getApplication(), "weatherUrl", "http://127.0.0.1:9/");
        // Reset before the activity is built, so the fragment starts with tracking off and no
        // route or saved routes left by another test.
        routeManager.setTracking(false);
        routeManager.clearRoute();
        routeManager.getSavedRoutes().clear();
        // Done before setup so the GPS provider is already enabled when the activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup runs create, start, resume and visible, so the fragments exist and their resume
        // code has run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.mapButton).performClick();
        Fragment mapTab = activity.getSupportFragmentManager().findFragmentById(R.id.mapView);
        // The cast assumes the map tab holds a SupportMapFragment with id map in its child
        // fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.map);
        // The callback is posted to the main looper, so map stays null until the idle below runs
        // it.
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        idle();
    }

    @After
    public void close() {
        controller.close();
    }

    private static void idle() {
        // Runs every task that is due now; delayed tasks wait, which is why the clock tests use
        // idleFor to move time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets work the click posted finish before the caller's next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void clockTicksEverySecondWhileResumed() {
        // Only the shape is checked: two digits per time field and a four-digit year in the date.
        assertTrue(text(R.id.localTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.gmtTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.dateTextView).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        ((TextView) activity.findViewById(R.id.localTimeTextView)).setText("");
        // Advancing one second must run the next tick and refill the cleared view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("", text(R.id.localTimeTextView));

        // Once paused, two seconds of looper time pass without a tick, so the cleared view stays
        // as it was.
        controller.pause();
        ((TextView) activity.findViewById(R.id.localTimeTextView)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(R.id.localTimeTextView));
    }

    @Test
    public void cameraMovesShowTheCentreInEveryFormat() {
        // -3.265625° is 3°15.9375', that is 3°15'56.25", so DMS rounds seconds to 56 and DM shows
        // minutes to three places as 15.938; DMS uses a hemisphere letter while DD and DM keep the
        // sign.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-12.5, -3.265625), 16));
        assertEquals("12°30'0\" S", text(R.id.latDmsTextView));
        assertEquals("3°15'56\" W", text(R.id.lonDmsTextView));
        assertEquals("-12.500000°", text(R.id.latDTextView));
        assertEquals("-3.265625°", text(R.id.lonDTextView));
        assertEquals("-12°30.000'", text(R.id.latDmTextView));
        assertEquals("-3°15.938'", text(R.id.lonDmTextView));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 45.25), 16));
        // Latitude exactly 0 comes out in a different form: zero-padded, with '' for seconds, no
        // hemisphere letter, and DM with two decimals and no minute mark.
        assertEquals("00°00'00''", text(R.id.latDmsTextView));
        assertEquals("45°15'0\" E", text(R.id.lonDmsTextView));
        assertEquals("00°00.00", text(R.id.latDmTextView));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.508039, -0.128069), 16));
        // The minus sign survives a zero degree part: 0.128069 × 60 = 7.68414 minutes, shown as
        // -0°7.684'.
        assertEquals("-0°7.684'", text(R.id.lonDmTextView));
    }

    @Test
    public void cameraCentresOnTheFirstKnownPositionAndOnMyLocation() {
        // Nothing has moved the camera yet, so it still points at latitude 0.
        assertEquals(0, map.getCameraPosition().target.latitude, 0);
        // No listener is notified explicitly here; the camera must reach 10, 20 within the one
        // second the looper is advanced.
        routeManager.setLatitude(10);
        routeManager.setLongitude(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, map.getCameraPosition().target.latitude, 0);
        assertEquals(20, map.getCameraPosition().target.longitude, 0);

        // After moving away to 1, 2, myLocationButton must bring the camera back to the known
        // position 10, 20.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 2), 16));
        click(R.id.myLocationButton);
        assertEquals(10, map.getCameraPosition().target.latitude, 0);
    }

    @Test
    public void gridButtonTogglesTheGridAndResumeRestoresIt() {
        View grid = activity.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        click(R.id.gridButton);
        assertEquals(View.GONE, grid.getVisibility());
        // The choice is stored under gridView, and the pause and resume below must read it back
        // instead of showing the grid again.
        assertFalse(Prefs.getBoolean(activity, "gridView", true));
        controller.pause().resume();
        assertEquals(View.GONE, grid.getVisibility());
        click(R.id.gridButton);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void mapModeButtonCyclesTheMapTypeAndResumeRestoresIt() {
        // Three clicks go through satellite, hybrid and back to normal, and each type is stored
        // under mapType.
        int[] cycle = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : cycle) {
            click(R.id.mapModeButton);
            assertEquals(type, map.getMapType());
            assertEquals(type, Prefs.getInt(activity, "mapType", -1));
        }
        // Hybrid is written straight into Prefs, so only resume, not the button, can put it on the
        // map.
        Prefs.putInt(activity, "mapType", GoogleMap.MAP_TYPE_HYBRID);
        controller.pause().resume();
        // Lets any work that resume posted run before the map type is read.
        idle();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void smsAndShareSendTheMapCentre() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.5, -3.25), 16));
        String url = "http://www.google.com/maps/place/12.500000,-3.250000";
        click(R.id.smsButton);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(url, sms.getStringExtra("sms_body"));

        click(R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, an intent that no activity resolves throws
        // ActivityNotFoundException, so the SMS click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.smsButton);
        assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a GPS fix with accuracy 5 and a satellites extra of 8, fed to LocationService
     * directly by the tracking test.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        return location;
    }

    @Test
    public void trackingRecordsADrawnRouteThatSaveStores() {
        click(R.id.trackingView);
        assertEquals("ON", text(R.id.trackingTextView));
        Route route = routeManager.getCurrentRoute();
        // The default route name is its start time formatted with MapFragment.ROUTE_NAME_FORMATTER
        // through Joda's LocalDateTime.
        assertEquals(new org.joda.time.LocalDateTime(route.getStartTime()).toString(MapFragment.ROUTE_NAME_FORMATTER), route.getName());

        // The service is created directly, and its onLocationChanged is called by hand in place of
        // a real provider.
        LocationService service = Robolectric.setupService(LocationService.class);
        service.onLocationChanged(fix(48.5, 2.25));
        service.onLocationChanged(fix(48.5001, 2.25));
        service.onLocationChanged(fix(48.50011, 2.25));
        idle();
        // Three fixes give two points: the first two are 0.0001° of latitude apart, about 11 m,
        // and the third lies 0.00001°, about a metre, from the second and is not recorded.
        assertEquals(2, route.getPoints().size());
        // All points of the route are drawn as one polyline, whose second point is the second fix.
        assertEquals(1, map.getPolylines().size());
        List<LatLng> drawn = map.getPolylines().get(0).getPoints();
        assertEquals(48.5001, drawn.get(1).latitude, 0);
        // Saving is hidden while tracking runs and offered only once it stops.
        assertEquals(View.GONE, activity.findViewById(R.id.saveLocationButton).getVisibility());

        click(R.id.trackingView);
        assertEquals("OFF", text(R.id.trackingTextView));
        // Stopping tracking stamps an end time on the same Route object.
        assertTrue(route.getEndTime() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveLocationButton).getVisibility());

        click(R.id.saveLocationButton);
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.saveLocationButton).getVisibility());
        // A fresh RouteDao on a new DatabaseHelper reads the route back from the database, which
        // proves that save wrote both points.
        RouteDao dao = new RouteDao();
        dao.open(new DatabaseHelper(activity));
        assertEquals(2, dao.getRoute(route.getId()).getPoints().size());
        dao.close();
        click(R.id.libraryButton);
        ListView list = activity.findViewById(R.id.libraryListView);
        // start emptied the saved routes, so the library lists exactly the one route just saved.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void trackingWithLocationOffAsksToEnableIt() {
        // The provider was enabled in start, so this flag alone is what makes the fragment treat
        // location as off and show the dialog instead of starting tracking.
        routeManager.setRunning(false);
        click(R.id.trackingView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off.\nDo you want to enable?", shadowOf(dialog).getMessage().toString());
        assertEquals("OFF", text(R.id.trackingTextView));
    }
}

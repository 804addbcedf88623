/*
 * Runs MainActivity with a chosen permission and GPS state and drives LocationService with
 * hand-made fixes. It checks what reaches the compass tab, the fix filter, the provider-driven
 * running flag, the permission request and the location-off dialog. start sets the state before
 * setup because MainActivity checks permission and provider when it starts. The test creates the
 * service itself with Robolectric.setupService after the activity asked for it. Results are read
 * back through the shared RouteManager and the activity's text views.
 */
package com.quanolia.compass.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.anasun.compass.R;
import com.quanolia.compass.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.close();
    }

    private MainActivity start(boolean permitted, boolean gpsOn) {
        // Fixes ask for the weather: a closed port on this machine answers it.
        Prefs.putString(RuntimeEnvironment.getApplication(), "weatherUrl", "http://127.0.0.1:9/");
        // Permissions must be granted before setup; without them the activity requests them and
        // starts no service.
        if (permitted) {
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // With GPS off, the activity shows its location-off dialog at start.
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Speed 10 m/s and altitude 120 m are fixed, so a test varies only the accuracy and the
     * satellites extra.
     */
    private static Location fix(double lat, double lon, float accuracy, int satellites) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setSpeed(10);
        location.setAltitude(120);
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void fixesReachTheCompassTabAndPauseSavesAndStops() {
        MainActivity activity = start(true, true);
        // Setup only records the start request; the service instance comes from setupService
        // below.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        LocationService service = Robolectric.setupService(LocationService.class);

        // Going through the shadow LocationManager reaches the service as a registered listener,
        // unlike the direct onLocationChanged calls in the next test.
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix(48.5, 2.25, 5, 8));
        shadowOf(Looper.getMainLooper()).idle();
        RouteManager routeManager = RouteManager.getInstance();
        assertEquals(48.5, routeManager.getLatitude(), 1e-9);
        // 10 m/s is shown as 36 km/h.
        assertEquals("36", text(R.id.speedTextView));
        assertEquals("120", text(R.id.altitudeTextView));
        assertEquals("ACCURACY +/- 5 METER", text(R.id.accuracyTextView));

        controller.pause();
        // Pause saves the latitude as a float, hence the 1e-6 tolerance, and stops the service.
        assertEquals(48.5f, Prefs.getFloat(activity, "latitude", 0), 1e-6);
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        routeManager.setLatitude(0);
        controller.resume();
        // Resume restores the latitude from prefs after it was cleared to 0.
        assertEquals(48.5, routeManager.getLatitude(), 1e-6);
    }

    @Test
    public void fixFilterZeroesSpeedAndAltitude() {
        start(true, true);
        LocationService service = Robolectric.setupService(LocationService.class);
        service.onLocationChanged(fix(48.5, 2.25, 5, 8));
        // With accuracy 30 and 2 satellites, speed and altitude read 0 while the accuracy is still
        // shown.
        service.onLocationChanged(fix(48.5, 2.25, 30, 2));
        assertEquals("0", text(R.id.speedTextView));
        assertEquals("0", text(R.id.altitudeTextView));
        assertEquals("ACCURACY +/- 30 METER", text(R.id.accuracyTextView));

        service.onLocationChanged(fix(48.5, 2.25, 5, 8));
        // A good fix comes first, so here the zero follows from the 50 m accuracy even with 8
        // satellites.
        service.onLocationChanged(fix(48.5, 2.25, 50, 8));
        assertEquals("0", text(R.id.speedTextView));
        service.onLocationChanged(fix(48.5, 2.25, 5, 8));
        // A bare Location with no extras and no accuracy set.
        service.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertEquals("0", text(R.id.altitudeTextView));
    }

    @Test
    public void providerStateSetsTheRunningFlag() {
        start(true, true);
        LocationService service = Robolectric.setupService(LocationService.class);
        RouteManager routeManager = RouteManager.getInstance();
        service.onProviderDisabled(LocationManager.GPS_PROVIDER);
        assertFalse(routeManager.isRunning());
        // Enabling a non-GPS provider leaves the flag off; only GPS sets it.
        service.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
        assertFalse(routeManager.isRunning());
        service.onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertTrue(routeManager.isRunning());
    }

    @Test
    public void withoutPermissionItIsAskedForAndNoServiceStarts() {
        MainActivity activity = start(false, true);
        // ACCESS_FINE_LOCATION is the first permission in the request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void locationOffDialogOpensTheLocationSettings() {
        MainActivity activity = start(true, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off.\nDo you want to enable?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

/*
 * Drives a full app start under Robolectric and prints the result for a host to read, steered only
 * by system properties. The weather URL and GPS state are set before MainActivity is built. After
 * the location permission is granted, a simulated GPS fix goes to a LocationService the test
 * creates. An optional tab button is then pressed, and the main looper is pumped before the
 * visible view tree is dumped. Each property is optional, and a missing one skips its step.
 */
package com.quanolia.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anasun.compass.R;
import com.quanolia.compass.activity.MainActivity;
import com.quanolia.compass.core.LocationService;
import com.quanolia.compass.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, not run by the test command: Robolectric launches MainActivity,
 * with the weather server given as -Dweather.url=URL, feeds the GPS fix given as
 * -Dlocation=LAT,LON, presses the tab given as -Dtab=0..3, runs the
 * main looper and prints every visible text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Indexed by the -Dtab value: 0 compass, 1 map, 2 weather, 3 library.
     */
    private static final int[] TAB_BUTTONS = {R.id.compassButton, R.id.mapButton, R.id.weatherButton, R.id.libraryButton};

    @Test
    public void start() throws InterruptedException {
        String location = System.getProperty("location");
        Application application = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so MainActivity finds the URL when it starts.
        if (System.getProperty("weather.url") != null) {
            Prefs.putString(application, "weatherUrl", System.getProperty("weather.url"));
        }
        if (location != null) {
            // Enabled before setup, because with GPS off MainActivity opens its location-off
            // dialog instead.
            shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        if (location != null) {
            // The user grants the permission; the dialog's pause and resume let MainActivity start
            // LocationService, which the host then creates.
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            controller.pause().resume();
            LocationService service = Robolectric.setupService(LocationService.class);
            // The value must contain a comma; without one, latLon[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] latLon = location.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            // Accuracy 5 with 8 satellites matches the fix that LocationServiceTest sees pass the
            // filter, so speed and altitude are not zeroed.
            fix.setAccuracy(5);
            Bundle extras = new Bundle();
            extras.putInt("satellites", 8);
            fix.setExtras(extras);
            shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        String tab = System.getProperty("tab");
        if (tab != null) {
            // A tab outside 0..3 throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            activity.findViewById(TAB_BUTTONS[Integer.parseInt(tab)]).performClick();
        }
        // Runs the main looper for three seconds, so replies from the network land.
        for (int i = 0; i < 30; i++) {
            // idle runs only what is already queued on the main thread; the sleep gives background
            // work time to post its results for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first in child order and prints each non-empty TextView, which includes
     * buttons since they extend TextView; an INVISIBLE or GONE view hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

/*
 * Checks the compass against simulated accelerometer and magnetometer readings: needle and bearing
 * text, the eight direction sectors, the calibrate overlay driven by magnetometer accuracy, and
 * the metric and imperial labels. Sensors are added to the shadow SensorManager between create and
 * start, so the listeners registered on resume find them. Tests then call the registered listeners
 * directly rather than going through the sensor service. CompassSensor is also driven on its own
 * to test direction names without the activity.
 */
package com.quanolia.compass.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.anasun.compass.R;
import com.quanolia.compass.activity.MainActivity;
import com.quanolia.compass.core.CompassSensor;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.units.UnitSystem;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;

    @Before
    public void start() {
        // Only create runs here, so the sensors exist before start and resume register listeners.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        controller.start().resume().visible();
    }

    @After
    public void close() {
        controller.close();
    }

    /** Flat phone, the horizontal magnetic field given in the phone's x and y axes. */
    private static void face(SensorEventListener listener, Sensor accelerometer, Sensor magnetometer, float x, float y) {
        // The same pair is sent 30 times, so the result reflects a steady reading rather than the
        // first samples.
        for (int i = 0; i < 30; i++) {
            // 9.81 on z alone is gravity with the phone lying flat, screen up.
            listener.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
            listener.onSensorChanged(SensorEventBuilder.newBuilder(magnetometer, new float[]{x, y, -40}).build());
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sensorEventsTurnTheNeedleOfBothTabsUntilPaused() {
        // Two listeners are registered after resume; the test drives both and expects both bearing
        // views to update.
        assertEquals(2, sensors.getListeners().size());
        // Iterates a copy, so a listener that registers or unregisters during its callback cannot
        // change the list being walked.
        for (SensorEventListener listener : new ArrayList<>(sensors.getListeners())) {
            // A field of -20 on x and 0 on y gives an azimuth of 90°, shown as 90°E.
            face(listener, accelerometer, magnetometer, -20, 0);
        }
        assertEquals("90°E", text(R.id.bearing));
        assertEquals("90°E", text(R.id.azimuthTextView));
        // A non-null animation shows the needle was turned by an animation rather than set
        // directly.
        assertTrue(activity.findViewById(R.id.compassImageView).getAnimation() != null);

        controller.pause();
        // Pausing unregisters every listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void directionSectors() {
        // Each field pairs with the direction at the same index; {-3, 20} is about 8.5° off north
        // and still reads N, while {-20, 20} is 45° and reads NE.
        float[][] fields = {{0, 20}, {-20, 20}, {-20, -20}, {0, -20}, {20, -20}, {20, 0}, {20, 20}, {-3, 20}};
        String[] directions = {"N", "NE", "SE", "S", "SW", "W", "NW", "N"};
        for (int i = 0; i < fields.length; i++) {
            // A new sensor per case, so readings from the previous case cannot carry over.
            CompassSensor sensor = new CompassSensor(RuntimeEnvironment.getApplication());
            face(sensor, accelerometer, magnetometer, fields[i][0], fields[i][1]);
            assertEquals(directions[i], sensor.getDirection());
        }
    }

    @Test
    public void magneticAccuracyShowsAndCalibrateOverlayOpensAndCloses() {
        View overlay = activity.findViewById(R.id.calibrateLayout);
        assertEquals(View.GONE, overlay.getVisibility());
        activity.findViewById(R.id.resetButton).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        for (SensorEventListener listener : new ArrayList<>(sensors.getListeners())) {
            // MEDIUM shows its label but leaves the calibrate overlay open.
            listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        }
        assertEquals("ACCURACY MEDIUM", text(R.id.compassAccuracyTextView));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (SensorEventListener listener : new ArrayList<>(sensors.getListeners())) {
            listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
        assertEquals("ACCURACY BAD", text(R.id.compassAccuracyTextView));
        for (SensorEventListener listener : new ArrayList<>(sensors.getListeners())) {
            // Only HIGH accuracy reads GOOD and closes the overlay.
            listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        assertEquals("ACCURACY GOOD", text(R.id.compassAccuracyTextView));
        assertEquals(View.GONE, overlay.getVisibility());

        activity.findViewById(R.id.resetButton).performClick();
        // The close button hides the overlay whatever the accuracy.
        activity.findViewById(R.id.closeCalibrateButton).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void unitLabelsSwitchAndSaveTheUnitSystem() {
        // The stats hold metric values: 10 m/s, 100 m and 10 m.
        RouteManager.getInstance().getSpeedStats().setValue(10);
        RouteManager.getInstance().getAltitudeStats().setValue(100);
        RouteManager.getInstance().getAccuracyStats().setValue(10);
        activity.findViewById(R.id.imperialTextView).performClick();
        assertEquals(UnitSystem.IMPERIAL, RouteManager.getInstance().getUnitSystem());
        // The metric pref stores 1 for imperial and 0 for metric.
        assertEquals(1, Prefs.getInt(activity, "metric", 0));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.imperialTextView)).getCurrentTextColor());
        assertEquals("MP/H", text(R.id.speedUnitTextView));
        // 10 m/s = 22.4 mph, 100 m = 328.1 ft and 10 m = 32.8 ft; the shown values drop the
        // fraction.
        assertEquals("22", text(R.id.speedTextView));
        assertEquals("FEET", text(R.id.altitudeUnitTextView));
        assertEquals("328", text(R.id.altitudeTextView));
        assertEquals("ACCURACY +/- 32 FEET", text(R.id.accuracyTextView));

        activity.findViewById(R.id.metricTextView).performClick();
        assertEquals(0, Prefs.getInt(activity, "metric", 1));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.metricTextView)).getCurrentTextColor());
        assertEquals("KM/H", text(R.id.speedUnitTextView));
        // Back in metric, 10 m/s reads 36 km/h.
        assertEquals("36", text(R.id.speedTextView));
        assertEquals("METER", text(R.id.altitudeUnitTextView));
    }
}

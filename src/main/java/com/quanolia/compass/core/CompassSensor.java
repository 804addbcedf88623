/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees, rotates a
 * needle image and writes a bearing text such as "45°NE". start registers both sensors at game
 * rate and stop unregisters them. Each reading is smoothed into the shared arrays, then both
 * arrays together yield a rotation matrix and orientation. Accuracy changes are only forwarded to
 * an optional AccuracyListener, and with no needle or bearing view set the matching display step
 * is skipped.
 */
package com.quanolia.compass.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class CompassSensor implements SensorEventListener {

    public interface AccuracyListener {
        void onAccuracyChanged(Sensor sensor, int accuracy);
    }

    /**
     * Filtered readings; both start at zero and approach the real values over many samples.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private AccuracyListener accuracyListener;

    /**
     * Degrees in [0, 360); lastAzimuth holds the end angle of the previous needle animation so the
     * next one starts from there.
     */
    private float azimuth = 0;
    private float lastAzimuth = 0;
    private ImageView needleView;
    private TextView bearingView;

    public CompassSensor(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void animateNeedle() {

        if(null == needleView) {
            return;
        }

        // Angles are negated so the needle turns opposite to the device and keeps pointing north;
        // the pivot is the image centre.
        RotateAnimation ra = new RotateAnimation(
                -lastAzimuth,
                -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        lastAzimuth = azimuth;

        ra.setDuration(500);
        ra.setRepeatCount(0);
        // setFillAfter keeps the needle at its end angle after the 500 ms animation instead of
        // snapping back.
        ra.setFillAfter(true);
        needleView.startAnimation(ra);
    }

    private void updateBearingText() {
        if(null != bearingView) {
            // Azimuth is truncated, so 45.7 gives "45°NE".
            bearingView.setText(String.format("%d°%s", (int)azimuth, getDirection()));
        }
    }

    public String getDirection() {
        // North spans 350 to 10 degrees inclusive, each other cardinal point takes a 20-degree
        // inclusive band, and the diagonals take the open ranges between, so 45 gives NE and 275
        // gives W.
        if(azimuth>=0 && azimuth<=10 || azimuth<=360 && azimuth>=350) {
            return "N";
        } else if(azimuth>10 && azimuth<80) {
            return "NE";
        } else if(azimuth>=80 && azimuth<=100) {
            return "E";
        } else if(azimuth>100 && azimuth<170) {
            return "SE";
        } else if(azimuth>=170 && azimuth<=190) {
            return "S";
        } else if(azimuth>190 && azimuth<260) {
            return "SW";
        } else if(azimuth>=260 && azimuth<=280) {
            return "W";
        } else if(azimuth>280 && azimuth<350) {
            return "NW";
        }
        // Reached only when no range above matches.
        return "N";
    }

    public void setNeedleView(ImageView needleView) {
        this.needleView = needleView;
    }

    public void setBearingView(TextView bearingView) {
        this.bearingView = bearingView;
    }

    public void setAccuracyListener(AccuracyListener accuracyListener) {
        this.accuracyListener = accuracyListener;
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if(null != accuracyListener) {
            accuracyListener.onAccuracyChanged(sensor, accuracy);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each new sample contributes 3 percent, so the output trails real movement but jitter is
        // damped.
        final float alpha = 0.97f;

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            accelerometerValues[0] = alpha * accelerometerValues[0] + (1 - alpha) * event.values[0];
            accelerometerValues[1] = alpha * accelerometerValues[1] + (1 - alpha) * event.values[1];
            accelerometerValues[2] = alpha * accelerometerValues[2] + (1 - alpha) * event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            magnetometerValues[0] = alpha * magnetometerValues[0] + (1 - alpha) * event.values[0];
            magnetometerValues[1] = alpha * magnetometerValues[1] + (1 - alpha) * event.values[1];
            magnetometerValues[2] = alpha * magnetometerValues[2] + (1 - alpha) * event.values[2];
        }

        // getRotationMatrix returns false when the two vectors cannot define an orientation, for
        // example while the filtered arrays are still near zero; the needle and text then keep
        // their last state.
        float[] R = new float[9];
        float[] I = new float[9];

        boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues);
        if (success) {

            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);

            azimuth = (float) Math.toDegrees(orientation[0]);
            // toDegrees gives -180 to 180; adding 360 and taking the remainder maps -90 to 270 and
            // leaves 90 at 90.
            azimuth = (azimuth + 360) % 360;

            animateNeedle();
            updateBearingText();
        }

    }
}

/*
 * Shows a rotating compass needle and bearing driven by CompassSensor, plus GPS accuracy, altitude
 * and speed read from the RouteManager singleton. It also lets the user switch units, pick a color
 * theme and open a calibration panel. onCreateView caches the views. onResume registers as a
 * RouteManager listener, builds and starts a sensor and applies the theme, and onPause undoes
 * those steps. EventBus registration spans onStart to onStop: the color button posts
 * COLOR_CLICKED, and a COLOR_CHANGED message reapplies the theme read from the "selectedColor"
 * preference.
 */
package com.quanolia.compass.compass;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.anasun.compass.R;
import com.quanolia.compass.core.CompassSensor;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.event.MessageEvent;
import com.quanolia.compass.units.Distance;
import com.quanolia.compass.units.Speed;
import com.quanolia.compass.units.UnitSystem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompassFragment extends Fragment implements RouteManager.Listener, CompassSensor.AccuracyListener {

    /**
     * Kept so onResume and applyColorScheme can look up further views after inflation.
     */
    private View rootView;

    private TextView imperialView;
    private TextView metricView;
    private TextView accuracyView;

    private TextView altitudeView;
    private TextView altitudeUnitView;

    private TextView speedView;
    private TextView speedUnitView;

    private TextView compassAccuracyView;

    /**
     * Calibration panel, shown by the reset button and hidden by its close button or when the
     * magnetometer reports high accuracy.
     */
    private View calibrateLayout;
    private View closeCalibrateButton;

    private ImageView compassImage;
    /**
     * Replaced on every onResume; its accuracy callbacks reach this fragment through
     * onAccuracyChanged below.
     */
    private CompassSensor compassSensor;
    /**
     * Recreated in onResume and emptied of pending callbacks in onPause.
     */
    private Handler handler;

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means onMessageEvent receives messages only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignored while isAdded() is false; updateReadings repeats the same check for its other callers.
     */
    @Override
    public void onEvent(final RouteManager sender, final RouteManager.Event event) {
        if(!isAdded()) {
            return;
        }
        updateReadings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.compass_fragment, container, false);
        imperialView = rootView.findViewById(R.id.imperialTextView);
        metricView = rootView.findViewById(R.id.metricTextView);
        compassAccuracyView = rootView.findViewById(R.id.compassAccuracyTextView);
        accuracyView = rootView.findViewById(R.id.accuracyTextView);
        altitudeView = rootView.findViewById(R.id.altitudeTextView);
        altitudeUnitView = rootView.findViewById(R.id.altitudeUnitTextView);
        speedView = rootView.findViewById(R.id.speedTextView);
        speedUnitView = rootView.findViewById(R.id.speedUnitTextView);

        calibrateLayout = rootView.findViewById(R.id.calibrateLayout);
        closeCalibrateButton = rootView.findViewById(R.id.closeCalibrateButton);

        compassImage = rootView.findViewById(R.id.compassImageView);

        imperialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sets the system, persists it, then repaints the unit toggles and the readings so
                // labels and numbers switch at once; the metric handler below does the same for
                // METRIC.
                RouteManager.getInstance().setUnitSystem(UnitSystem.IMPERIAL);
                RouteManager.getInstance().saveState(getActivity());
                updateUnitColors();
                updateReadings();
            }
        });
        metricView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RouteManager.getInstance().setUnitSystem(UnitSystem.METRIC);
                RouteManager.getInstance().saveState(getActivity());
                updateUnitColors();
                updateReadings();
            }
        });
        View resetButton = rootView.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                calibrateLayout.setVisibility(View.VISIBLE);
            }
        });
        View colorButton = rootView.findViewById(R.id.colorButton);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only posts the message; this fragment ignores COLOR_CLICKED itself and redraws
                // only when a COLOR_CHANGED message arrives.
                EventBus.getDefault().post(new MessageEvent("COLOR_CLICKED"));
            }
        });
        closeCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                calibrateLayout.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is shown; reports for the accelerometer match no case and
        // change nothing.
        switch (sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD: {
                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                        compassAccuracyView.setText("ACCURACY GOOD");
                        // High accuracy hides the calibration panel; medium and bad leave its
                        // visibility as it is.
                        calibrateLayout.setVisibility(View.GONE);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                        compassAccuracyView.setText("ACCURACY MEDIUM");
                        break;

                    // Covers low and unreliable status and any other value.
                    default:
                        compassAccuracyView.setText("ACCURACY BAD");
                }
            } break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        // ThreadMode.MAIN delivers on the main thread, so view changes here are allowed; any
        // message other than COLOR_CHANGED is ignored.
        switch (event.message) {
            case "COLOR_CHANGED": {
                applyColorScheme();
            }
        }
    }

    /**
     * Undoes what onResume sets up: the RouteManager listener, the accuracy callback and the sensor
     * registration. Clearing the handler is required because the runnable posted in onResume reposts
     * itself every second and would otherwise never stop.
     */
    @Override
    public void onPause() {
        super.onPause();

        RouteManager.getInstance().removeListener(this);

        compassSensor.setAccuracyListener(null);
        compassSensor.stop();

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds a new CompassSensor on every call, so each call must be paired with onPause, which stops
     * the previous sensor before it is replaced.
     */
    @Override
    public void onResume() {
        super.onResume();
        RouteManager.getInstance().addListener(this);
        applyColorScheme();

        compassSensor = new CompassSensor(getActivity());
        compassSensor.setAccuracyListener(this);
        // This is the same view as compassImage, so the needle the sensor rotates carries the
        // drawable chosen by applyColorScheme.
        compassSensor.setNeedleView(rootView.findViewById(R.id.compassImageView));
        compassSensor.setBearingView(rootView.findViewById(R.id.bearing));
        compassSensor.start();

        handler = new Handler();
        // Reposts itself every 1000 ms until onPause removes all pending callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.postDelayed(this, 1000l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } , 1000l);
        // Fills the readings at once instead of waiting for the first RouteManager event.
        updateReadings();
        updateUnitColors();
    }

    // Update views with current route stats
    private void updateReadings() {
        if(!isAdded()) {
            return;
        }
        RouteManager routeManager = RouteManager.getInstance();
        // Units come from RouteManager, so switching the unit system changes both the labels and
        // the converted numbers.
        Distance.DistanceUnit shortUnit = routeManager.getShortDistanceUnit();

        Speed.SpeedUnit speedUnit = routeManager.getSpeedUnit();
        speedUnitView.setText(speedUnit.getLabel());

        altitudeUnitView.setText(shortUnit.getLabel());

        Distance accuracyStats = routeManager.getAccuracyStats();
        // Accuracy is stored in meters and truncated, not rounded: 3.9 m in FEET is 12.795, shown
        // as "ACCURACY +/- 12 FEET".
        accuracyView.setText("ACCURACY +/- " + (int) accuracyStats.convertTo(shortUnit) + " " +  shortUnit.getLabel());

        // Altitude comes from getAltitudeStats and uses the short distance unit, like the accuracy
        // line.
        altitudeView.setText("" + (int) routeManager.getAltitudeStats().convertTo(shortUnit));
        // Speed is stored in meters per second: 5 m/s in KM/H is 5 × 3.6 = 18, shown as "18".
        speedView.setText("" +  (int) routeManager.getSpeedStats().convertTo(speedUnit));
    }

    // Handle color themes
    private void applyColorScheme() {
        // Themes 1 and 2 are explicit; 0, the default, and any other value fall to the blue
        // scheme.
        int selectedTheme = Prefs.getInt(getActivity(), "selectedColor", 0);

        int colorWhite;
        int colorGray;
        int colorLby;

        switch (selectedTheme) {
            case 1:
                colorWhite = Color.parseColor("#c5c5c5");
                colorGray = Color.parseColor("#6a6a6a");
                compassImage.setImageResource(R.drawable.compass_black);
                break;
            case 2:
                colorWhite = Color.parseColor("#ffffff");
                colorGray = Color.parseColor("#a8ff69");
                compassImage.setImageResource(R.drawable.compass_green);
                break;
            default:
                colorWhite = Color.parseColor("#b6c9d6");
                colorGray = Color.parseColor("#6c7e8a");
                compassImage.setImageResource(R.drawable.compass_blue);
                break;
        }

        // The locals named altitudeUnitView and speedUnitView below shadow the fields and come
        // from different ids; the fields are reached through this.
        TextView accuracyTitleView = rootView.findViewById(R.id.accuracyTitleView);
        TextView compassAccuracyTitleView = rootView.findViewById(R.id.compassAccuracyTitleView);

        TextView altitudeUnitView = rootView.findViewById(R.id.altitudeUnitView);
        TextView speedUnitView = rootView.findViewById(R.id.speedUnitView);

        // Titles and unit labels take the muted color, the reading values take the bright one.
        accuracyTitleView.setTextColor(colorGray);
        accuracyView.setTextColor(colorGray);

        compassAccuracyTitleView.setTextColor(colorGray);
        compassAccuracyView.setTextColor(colorGray);

        altitudeUnitView.setTextColor(colorGray);
        altitudeView.setTextColor(colorWhite);
        this.altitudeUnitView.setTextColor(colorGray);


        speedUnitView.setTextColor(colorGray);
        speedView.setTextColor(colorWhite);
        this.speedUnitView.setTextColor(colorGray);

        // Repaints the unit toggles too, since their unselected color depends on the theme.
        updateUnitColors();
    }



    private void updateUnitColors() {
        // Same theme lookup as applyColorScheme; for each theme the unselected color here matches
        // colorGray there and must stay in step with it.
        int selectedTheme = Prefs.getInt(getActivity(), "selectedColor", 0);

        int textColorUnselected;
        switch (selectedTheme) {
            case 1:
                textColorUnselected = Color.parseColor("#6a6a6a");
                break;
            case 2:
                textColorUnselected = Color.parseColor("#a8ff69");
                break;
            default:
                textColorUnselected = Color.parseColor("#6c7e8a");
                break;
        }

        RouteManager manager = RouteManager.getInstance();
        UnitSystem system = manager.getUnitSystem();
        // The chosen system is white and the other muted; any system other than METRIC highlights
        // the imperial toggle.
        if(system == UnitSystem.METRIC) {
            metricView.setTextColor(Color.WHITE);
            imperialView.setTextColor(textColorUnselected);
        } else {
            metricView.setTextColor(textColorUnselected);
            imperialView.setTextColor(Color.WHITE);
        }
    }
}

/*
 * Fragment that shows current weather for the RouteManager location, reading from the shared
 * WeatherManager cache. onResume registers for route events, restores the cache from preferences,
 * asks for a refresh and paints the views; onPause unregisters and saves. A location change
 * triggers a refresh whose callback repaints, while a unit-system change only repaints the cached
 * values in the new units. EventBus messages, received between onStart and onStop, re-apply the
 * text color scheme. The view fields are filled in onCreateView and must exist before any update
 * or color method runs.
 */
package com.quanolia.compass.weather;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.anasun.compass.R;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.event.MessageEvent;
import com.quanolia.compass.units.Speed.SpeedUnit;
import com.quanolia.compass.units.Temperature.TemperatureUnit;
import com.quanolia.compass.units.UnitSystem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherFragment extends Fragment implements RouteManager.Listener {

    /**
     * Used for the last-update label; TIME_FORMAT below renders sunrise and sunset as 24-hour
     * time.
     */
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("dd MMM yyyy HH:mm");
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

    /**
     * Kept so applyColorScheme can look up the label views that have no field of their own.
     */
    private View rootView;
    private TextView cityView;
    private TextView currentTempView;
    private TextView tempUnitView;
    private TextView minTempView;
    private TextView maxTempView;
    private TextView descriptionView;
    private TextView windView;
    private TextView pressureView;
    private TextView humidityView;
    private TextView sunriseView;
    private TextView sunsetView;
    private TextView updateDateView;

    /**
     * Passes the current RouteManager coordinates to WeatherManager, which may return without a
     * request, for example at 0,0 or while the cache is under ten minutes old.
     */
    private void loadLocationWeather() {
        final RouteManager routeManager = RouteManager.getInstance();
        final WeatherManager weatherManager = WeatherManager.getInstance();
        // The reply arrives later, so the views are updated only if isAdded() holds when it lands. No
        // callback runs when the request is skipped or fails.
        weatherManager.refresh(routeManager.getLatitude(), routeManager.getLongitude(), new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    updateWeatherViews();
                }
            }
        });
    }

    /**
     * Maps the stored selectedColor index to a header color for the value texts and a title color
     * for the labels; index 0 and any unknown index fall back to the blue-grey pair.
     */
    private void applyColorScheme() {
        /** Load color scheme */
        int selectedColor = Prefs.getInt(getActivity(), "selectedColor", 0);
        int headersColor;
        int titlesColor;
        switch (selectedColor) {
            case 1:
                headersColor = Color.parseColor("#c5c5c5");
                titlesColor = Color.parseColor("#6a6a6a");
                break;
            case 2:
                headersColor = Color.parseColor("#ffffff");
                titlesColor = Color.parseColor("#a8ff69");
                break;
            case 0:
            default:
                headersColor = Color.parseColor("#b6c9d6");
                titlesColor = Color.parseColor("#6c7e8a");
                break;
        }
        /** Set color scheme */
        cityView.setTextColor(headersColor);
        currentTempView.setTextColor(headersColor);
        tempUnitView.setTextColor(headersColor);
        minTempView.setTextColor(headersColor);
        maxTempView.setTextColor(headersColor);
        descriptionView.setTextColor(headersColor);
        windView.setTextColor(headersColor);
        pressureView.setTextColor(headersColor);
        humidityView.setTextColor(headersColor);
        sunriseView.setTextColor(headersColor);
        sunsetView.setTextColor(headersColor);
        updateDateView.setTextColor(headersColor);
        // The label views are looked up on each call instead of being cached in fields.
        TextView windTitleView = rootView.findViewById(R.id.windTitleView);
        TextView pressureTitleView = rootView.findViewById(R.id.pressureTitleView);
        TextView humidityTitleView = rootView.findViewById(R.id.humidityTitleView);
        TextView sunriseTitleView = rootView.findViewById(R.id.sunriseTitleView);
        TextView sunsetTitleView = rootView.findViewById(R.id.sunsetTitleView);
        TextView updateDateTitleView = rootView.findViewById(R.id.updateDateTitleView);
        windTitleView.setTextColor(titlesColor);
        pressureTitleView.setTextColor(titlesColor);
        humidityTitleView.setTextColor(titlesColor);
        sunriseTitleView.setTextColor(titlesColor);
        sunsetTitleView.setTextColor(titlesColor);
        updateDateTitleView.setTextColor(titlesColor);
    }

    /**
     * A stored time of 0 is shown as "--"; any other value is taken as epoch milliseconds and
     * shown as HH:mm in the device's default time zone.
     */
    private void updateSunTimes(WeatherInfo weatherInfo) {
        if (weatherInfo.getSunrise() == 0) {
            sunriseView.setText("--");
        } else {
            LocalDateTime localDateTime = new LocalDateTime(weatherInfo.getSunrise());
            sunriseView.setText(localDateTime.toString(TIME_FORMAT));
        }
        if (weatherInfo.getSunset() == 0) {
            sunsetView.setText("--");
        } else {
            LocalDateTime localDateTime = new LocalDateTime(weatherInfo.getSunset());
            sunsetView.setText(localDateTime.toString(TIME_FORMAT));
        }
    }

    /**
     * A lastUpdate of 0 shows "Updated: --"; any other value is epoch milliseconds rendered with
     * DATE_TIME_FORMAT in local time.
     */
    private void updateDate(WeatherInfo weatherInfo) {
        if (weatherInfo.getLastUpdate() == 0) {
            updateDateView.setText("Updated: --");
        } else {
            LocalDateTime localDateTime = new LocalDateTime(weatherInfo.getLastUpdate());
            updateDateView.setText(localDateTime.toString(DATE_TIME_FORMAT));
        }
    }

    /**
     * Repaints every value view from the cached WeatherInfo. METRIC selects Celsius and metres per
     * second, and any other unit system selects Fahrenheit and feet per second.
     */
    private void updateWeatherViews() {
        WeatherInfo weatherInfo = WeatherManager.getInstance().getWeatherInfo();

        final UnitSystem unitSystem = RouteManager.getInstance().getUnitSystem();
        TemperatureUnit temperatureUnit;
        SpeedUnit speedUnit;
        if (unitSystem == UnitSystem.METRIC) {
            temperatureUnit = TemperatureUnit.C;
            speedUnit = SpeedUnit.MS;
        } else {
            temperatureUnit = TemperatureUnit.F;
            speedUnit = SpeedUnit.FTS;
        }

        // Any throwable raised while filling the views is reported with a long toast and a stack
        // trace instead of crashing, and views set before the failure keep their new text.
        try {
            cityView.setText(weatherInfo.getCity());

            // %.1f keeps one decimal, so 21.46 prints as 21.5°, and String.format uses the default
            // locale, so the decimal separator follows it.
            currentTempView.setText(String.format("%.1f°", weatherInfo.getTemperature().convertTo(temperatureUnit)));
            tempUnitView.setText(temperatureUnit.getLabel());
            minTempView.setText(String.format("H %.1f°", weatherInfo.getMaxTemp().convertTo(temperatureUnit)));
            maxTempView.setText(String.format("L %.1f°", weatherInfo.getMinTemp().convertTo(temperatureUnit)));

            descriptionView.setText(weatherInfo.getDescription());

            windView.setText(String.format("%.2f %s", weatherInfo.getWind().convertTo(speedUnit), speedUnit.getLabel()));
            // The casts truncate rather than round, so a humidity of 67.9 shows as 67%.
            humidityView.setText(String.format("%d%%", (int) weatherInfo.getHumidity()));
            pressureView.setText(String.format("%d hpa", (int) weatherInfo.getPressure()));

            updateSunTimes(weatherInfo);
            updateDate(weatherInfo);
        } catch (Throwable e) {
            Toast.makeText(getActivity(), "Error to retrieving a weather", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so MessageEvents are not delivered while the
        // fragment is stopped.
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onEvent(RouteManager routeManager, RouteManager.Event event) {
        // MetricChanged only repaints the cached values in the new units, LocationChanged goes
        // through a refresh, and any other event is ignored.
        switch (event) {
            case MetricChanged:
                updateWeatherViews();
                break;
            case LocationChanged:
                loadLocationWeather();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.weather_fragment, container, false);
        cityView = rootView.findViewById(R.id.cityTextView);
        currentTempView = rootView.findViewById(R.id.currentTempTextView);
        tempUnitView = rootView.findViewById(R.id.tempUnitTextView);
        minTempView = rootView.findViewById(R.id.minTempTextView);
        maxTempView = rootView.findViewById(R.id.maxTempTextView);
        descriptionView = rootView.findViewById(R.id.descriptionTextView);
        windView = rootView.findViewById(R.id.windTextView);
        pressureView = rootView.findViewById(R.id.pressureTextView);
        humidityView = rootView.findViewById(R.id.humidityTextView);
        sunriseView = rootView.findViewById(R.id.sunriseTextView);
        sunsetView = rootView.findViewById(R.id.sunsetTextView);
        updateDateView = rootView.findViewById(R.id.updateDateTextView);
        return rootView;
    }

    /**
     * Runs on the main thread because it touches views; only the COLOR_CHANGED message has an
     * effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.message) {
            case "COLOR_CHANGED":
                applyColorScheme();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location events and persists the cache so the next onResume can restore it.
        RouteManager.getInstance().removeListener(this);
        WeatherManager.getInstance().save();
    }

    @Override
    public void onResume() {
        super.onResume();
        RouteManager.getInstance().addListener(this);
        // Must come before the next two calls: updateWeatherViews reads the restored values, and
        // the refresh compares the restored lastUpdate to decide whether to request.
        WeatherManager.getInstance().restore();
        loadLocationWeather();
        // Paints cached data at once; fresh data, if requested, repaints later through the refresh
        // callback.
        updateWeatherViews();
        applyColorScheme();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }
}

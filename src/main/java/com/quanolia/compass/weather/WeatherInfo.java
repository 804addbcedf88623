/*
 * Mutable holder for one weather report, filled by WeatherManager from a network reply and copied
 * to and from preferences by save and load. Temperatures, wind and visibility live in unit objects
 * that are created once and updated in place, so the getters hand out live objects that reflect
 * later changes. Sunrise, sunset and the update stamp are epoch milliseconds, with 0 meaning
 * unknown.
 */
package com.quanolia.compass.weather;

import android.content.Context;

import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.units.Distance;
import com.quanolia.compass.units.Speed;
import com.quanolia.compass.units.Temperature;

public class WeatherInfo {

    public static long CACHE_TIMEOUT_MS = 10 * 60 * 1000;

    private String city;
    private final Temperature temperature = new Temperature();
    private final Temperature minTemp = new Temperature();
    private final Temperature maxTemp = new Temperature();
    /**
     * Has a setter but no getter and is only carried through save and load.
     */
    private String weatherMain;
    private String description;
    private final Speed wind = new Speed();
    private final Distance visibility = new Distance();
    private float humidity;
    private float pressure;
    private long sunrise;
    private long sunset;
    /**
     * Local time of the last successful parse; WeatherManager compares it with CACHE_TIMEOUT_MS,
     * which is 10 × 60 × 1000 = 600000 ms.
     */
    private long lastUpdate;

    public String getCity() {
        return city;
    }

    public Temperature getMaxTemp() {
        return maxTemp;
    }

    public float getHumidity() {
        return humidity;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public Temperature getMinTemp() {
        return minTemp;
    }

    public float getPressure() {
        return pressure;
    }

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public String getDescription() {
        return description;
    }

    public Speed getWind() {
        return wind;
    }

    /**
     * Defaults apply to absent keys: "--" for text and 0 for numbers. On a first run the views
     * therefore show placeholders, and a lastUpdate of 0 makes the cache count as expired.
     */
    public void load(final Context appContext) {
        city = Prefs.getString(appContext, "city", "--");
        temperature.setValue(Prefs.getFloat(appContext, "temperature", 0));
        minTemp.setValue(Prefs.getFloat(appContext, "lowTemp", 0));
        maxTemp.setValue(Prefs.getFloat(appContext, "highTemp", 0));
        // The weatherMain value uses the key airDensity in both load and save, so the two must
        // change together.
        weatherMain = Prefs.getString(appContext, "airDensity", "--");
        description = Prefs.getString(appContext, "weatherDescription", "--");
        wind.setValue(Prefs.getFloat(appContext, "wind", 0));
        visibility.setValue(Prefs.getFloat(appContext, "visibility", 0));
        humidity = Prefs.getFloat(appContext, "humidity", 0);
        pressure = Prefs.getFloat(appContext, "pressure", 0);
        sunset = Prefs.getLong(appContext, "sunset", 0);
        sunrise = Prefs.getLong(appContext, "sunrise", 0);
        lastUpdate = Prefs.getLong(appContext, "lastUpdate", 0);
    }

    /**
     * Doubles from the unit objects are narrowed to float, so about seven significant digits
     * survive; for example, 21.123456789 comes back as roughly 21.123457. Null strings, such as a
     * city before any load or reply, are passed to Prefs.putString as they are.
     */
    public void save(final Context appContext) {
        Prefs.putString(appContext, "city", city);
        Prefs.putFloat(appContext, "temperature", (float) temperature.getValue());
        Prefs.putFloat(appContext, "lowTemp", (float) minTemp.getValue());
        Prefs.putFloat(appContext, "highTemp", (float) maxTemp.getValue());
        Prefs.putString(appContext, "airDensity", weatherMain);
        Prefs.putString(appContext, "weatherDescription", description);
        Prefs.putFloat(appContext, "wind", (float) wind.getValue());
        Prefs.putFloat(appContext, "visibility", (float) visibility.getValue());
        Prefs.putFloat(appContext, "humidity", humidity);
        Prefs.putFloat(appContext, "pressure", pressure);
        Prefs.putLong(appContext, "sunset", sunset);
        Prefs.putLong(appContext, "sunrise", sunrise);
        Prefs.putLong(appContext, "lastUpdate", lastUpdate);
    }

    public void setWeatherMain(String value) {
        this.weatherMain = value;
    }

    public void setCity(String value) {
        city = value;
    }

    public void setHumidity(float value) {
        humidity = value;
    }

    public void setLastUpdate(long value) {
        lastUpdate = value;
    }

    public void setPressure(float value) {
        pressure = value;
    }

    public void setSunrise(long value) {
        sunrise = value;
    }

    public void setSunset(long value) {
        sunset = value;
    }

    public void setDescription(String value) {
        description = value;
    }
}

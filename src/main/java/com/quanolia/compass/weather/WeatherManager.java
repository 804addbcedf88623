/*
 * Process-wide singleton that owns the one WeatherInfo. It fetches current weather over HTTP with
 * Retrofit, parses the JSON reply into that object and persists it through preferences.
 * setAppContext must be called before restore, save or refresh, because all three read preferences
 * through that context. refresh is gated by a pending-request flag and by the cache age, and runs
 * the caller's callback only after a successful parse and save.
 */
package com.quanolia.compass.weather;

import android.content.Context;

import com.quanolia.compass.core.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class WeatherManager {

    /**
     * True from enqueueing until the reply is handled or the call fails.
     */
    private boolean requestInFlight;

    private static WeatherManager INSTANCE = new WeatherManager();

    private final WeatherInfo weatherInfo = new WeatherInfo();
    private Context appContext;

    private WeatherManager() {}

    public static WeatherManager getInstance() {
        return INSTANCE;
    }

    public void refresh(double latitude, double longitude, final Runnable callback) {
        // The coordinates 0,0 are taken as no location, and nothing is requested.
        if (latitude == 0 && longitude == 0)
            return;

        /**
         * Allow only single invocation
         * */
        // Calls made while a request is pending are dropped, and their callbacks never run. The
        // flag is cleared on failure, on an unparseable body, and after a successful callback.
        if (!requestInFlight) {
            // Reuse cached data until CACHE_TIMEOUT_MS has passed
            if (System.currentTimeMillis() - weatherInfo.getLastUpdate() >= WeatherInfo.CACHE_TIMEOUT_MS) {
                // With a lastUpdate of 0, as after a first load, the age is the whole current
                // epoch time, far over 600000 ms, so a request is made; an update 300000 ms ago
                // gives no request.
                requestInFlight = true;

                // The weatherUrl preference can override the base URL. A new Retrofit instance is
                // built for each request, and the scalars converter delivers the raw body as a
                // String.
                Retrofit.Builder builder = new Retrofit.Builder()
                        .baseUrl(Prefs.getString(appContext, "weatherUrl", "https://api.openweathermap.org/"))
                        .addConverterFactory(ScalarsConverterFactory.create());

                Retrofit retrofit = builder.build();
                final Call<String> call = retrofit
                        .create(WeatherService.class)
                        .getWeather(latitude, longitude);

                call.enqueue(new Callback<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        requestInFlight = false;
                    }

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // body() is null for a non-2xx reply, and the JSONObject constructor then
                        // throws, which lands in the catch that clears the flag.
                        final String json = response.body();
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(json);
                        } catch (Exception e) {
                            requestInFlight = false;
                            return;
                        }

                        // Each section is optional, and a missing section leaves the earlier
                        // values in weatherInfo unchanged.
                        JSONArray weather = jsonObject.optJSONArray("weather");
                        JSONObject main = jsonObject.optJSONObject("main");
                        JSONObject wind = jsonObject.optJSONObject("wind");
                        JSONObject sys = jsonObject.optJSONObject("sys");

                        if (weather != null && weather.length() > 0) {
                            JSONObject item = weather.optJSONObject(0);
                            if (item != null) {
                                weatherInfo.setWeatherMain(item.optString("main", "--"));
                                weatherInfo.setDescription(item.optString("description", "--"));
                            }
                        }

                        if (main != null) {
                            // optDouble returns NaN for a missing key, so a main block without
                            // temp stores NaN.
                            weatherInfo.getTemperature().setValue((float) main.optDouble("temp"));
                            weatherInfo.setPressure((float) main.optDouble("pressure"));
                            weatherInfo.setHumidity((float) main.optDouble("humidity"));
                            weatherInfo.getMinTemp().setValue((float) main.optDouble("temp_min"));
                            weatherInfo.getMaxTemp().setValue((float) main.optDouble("temp_max"));
                        }

                        if (wind != null)
                            weatherInfo.getWind().setValue((float) wind.optDouble("speed"));

                        if (sys != null) {
                            // The reply gives seconds, and the fragment formats milliseconds, so
                            // 1500 becomes 1500000; a missing key gives 0, which still reads as
                            // unknown.
                            weatherInfo.setSunrise(sys.optLong("sunrise") * 1000);
                            weatherInfo.setSunset(sys.optLong("sunset") * 1000);
                        }
                        weatherInfo.setCity(jsonObject.optString("name", "--"));
                        // Stamping the local receipt time starts the ten-minute cache window.
                        weatherInfo.setLastUpdate(System.currentTimeMillis());
                        save();
                        // The flag is cleared only after the callback returns, so a refresh called
                        // from inside the callback is dropped.
                        callback.run();
                        requestInFlight = false;
                    }
                });
            }
        }
    }

    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public void restore() {
        weatherInfo.load(appContext);
    }

    public void save() {
        weatherInfo.save(appContext);
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}

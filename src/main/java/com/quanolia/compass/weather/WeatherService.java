/*
 * Retrofit GET for current weather in metric units, sending latitude and longitude as lat and lon.
 */
package com.quanolia.compass.weather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherService {

    @GET("data/2.5/weather?APPID=YOUR_OPENWEATHERMAP_API_KEY&units=metric")
    Call<String> getWeather(@Query("lat") double latitude, @Query("lon") double longitude);
}

/*
 * Checks the weather panel of MainActivity against a local JDK HttpServer that answers on the
 * weather API path with whatever body holds. start clears WeatherManager's in-flight flag, starts
 * the server on a free port and points the weatherUrl preference at it before building the
 * activity. Tests call locate, which sets a position on the RouteManager singleton and fires
 * LocationChanged, then settle, which gives the reply time to arrive from the network and reach
 * the main thread. The requests counter and the hold latch are shared with the server thread, so
 * tests can count requests and keep one in flight.
 */
package com.quanolia.compass.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.anasun.compass.R;
import com.quanolia.compass.activity.MainActivity;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.units.UnitSystem;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    private static final String PARIS = "{\"weather\":[{\"main\":\"Clouds\",\"description\":\"broken clouds\"}],"
            + "\"main\":{\"temp\":8.4,\"temp_min\":6.9,\"temp_max\":9.8,\"pressure\":1016.7,\"humidity\":81},"
            + "\"wind\":{\"speed\":4.1},\"sys\":{\"sunrise\":1797320100,\"sunset\":1797350100},\"name\":\"Paris\"}";
    private final RouteManager routeManager = RouteManager.getInstance();
    /**
     * Incremented on the server thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while a test swaps it.
     */
    private volatile String body = PARIS;
    /**
     * A count of 0 lets every reply go at once; a test swaps in a count of 1 to hold replies until
     * countDown, or at most five seconds.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        // Fixes in other tests of this process may have left a request in flight in the singleton.
        Field inFlight = WeatherManager.class.getDeclaredField("requestInFlight");
        inFlight.setAccessible(true);
        // Cleared before the activity is built, so the first locate of each test is free to send.
        inFlight.setBoolean(WeatherManager.getInstance(), false);
        // Port 0 makes the system choose a free port, which pointAt reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            requests.incrementAndGet();
            try {
                // The await result is ignored: after five seconds the reply goes out anyway.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as a fixed Content-Length before the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL is read at request time, which is why a later pointAt in a test takes effect on
        // the next locate.
        pointAt(server.getAddress().getPort());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void close() {
        controller.close();
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static void pointAt(int port) {
        Prefs.putString(RuntimeEnvironment.getApplication(), "weatherUrl", "http://127.0.0.1:" + port + "/");
    }

    private void locate(double lat, double lon) throws InterruptedException {
        routeManager.setLatitude(lat);
        routeManager.setLongitude(lon);
        // The explicit LocationChanged event is what starts the fetch here; the two setters only
        // store the position.
        routeManager.notifyListeners(RouteManager.Event.LocationChanged);
        settle();
    }

    /** Runs the main looper for a second, so a reply from the server lands. */
    private static void settle() throws InterruptedException {
        // Idling alone would not wait for the network thread, so sleeping between idles lets its
        // posted result arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void locationChangeFetchesAndShowsTheWeatherInTheChosenUnits() throws Exception {
        locate(48.85, 2.29);
        assertEquals(1, requests.get());
        assertEquals("Paris", text(R.id.cityTextView));
        assertEquals("8.4°", text(R.id.currentTempTextView));
        assertEquals("C", text(R.id.tempUnitTextView));
        assertEquals("H 9.8°", text(R.id.minTempTextView));
        assertEquals("L 6.9°", text(R.id.maxTempTextView));
        assertEquals("broken clouds", text(R.id.descriptionTextView));
        // Wind 4.1 is shown with two decimals and the metric unit.
        assertEquals("4.10 M/S", text(R.id.windTextView));
        assertEquals("81%", text(R.id.humidityTextView));
        // Pressure 1016.7 shows as 1016, so the value is truncated, not rounded.
        assertEquals("1016 hpa", text(R.id.pressureTextView));
        // sys.sunrise is in seconds; times 1000 it becomes the milliseconds that are formatted in
        // local time with TIME_FORMAT.
        assertEquals(new LocalDateTime(1797320100000L).toString(WeatherFragment.TIME_FORMAT), text(R.id.sunriseTextView));
        assertEquals(new LocalDateTime(1797350100000L).toString(WeatherFragment.TIME_FORMAT), text(R.id.sunsetTextView));
        // The city name is also kept in Prefs under city.
        assertEquals("Paris", Prefs.getString(controller.get(), "city", null));

        // Switching units converts the stored reply: 8.4 °C × 9/5 + 32 = 47.12, shown as 47.1°,
        // and 4.1 m/s ÷ 0.3048 = 13.45 ft/s.
        routeManager.setUnitSystem(UnitSystem.IMPERIAL);
        assertEquals("47.1°", text(R.id.currentTempTextView));
        assertEquals("F", text(R.id.tempUnitTextView));
        assertEquals("13.45 FT/S", text(R.id.windTextView));
        // Restored because the singleton would hand imperial units to the next test.
        routeManager.setUnitSystem(UnitSystem.METRIC);
    }

    @Test
    public void cachedWeatherIsRestoredAndRefreshedOnlyAfterTenMinutes() throws Exception {
        locate(48.85, 2.29);
        // The second location change sends nothing, since the first reply is still within
        // WeatherInfo.CACHE_TIMEOUT_MS.
        locate(48.86, 2.30);
        assertEquals(1, requests.get());

        controller.pause();
        // Blanking the in-memory city shows that resume redraws the views from the cached reply,
        // still without a request.
        WeatherManager.getInstance().getWeatherInfo().setCity("--");
        controller.resume();
        settle();
        assertEquals(1, requests.get());
        assertEquals("Paris", text(R.id.cityTextView));

        controller.pause();
        // Moving lastUpdate a second past CACHE_TIMEOUT_MS into the past makes resume fetch again,
        // the second request.
        Prefs.putLong(controller.get(), "lastUpdate", System.currentTimeMillis() - WeatherInfo.CACHE_TIMEOUT_MS - 1000);
        controller.resume();
        settle();
        assertEquals(2, requests.get());
    }

    @Test
    public void noRequestAtZeroZeroOrWhileOneIsInFlight() throws Exception {
        // Position 0, 0 is treated as no fix, so nothing is sent.
        locate(0, 0);
        assertEquals(0, requests.get());

        // Holding the reply keeps the first request in flight through the second locate, which
        // must be skipped, so only one request reaches the server.
        hold = new CountDownLatch(1);
        locate(48.85, 2.29);
        locate(48.85, 2.29);
        hold.countDown();
        settle();
        assertEquals(1, requests.get());
        assertEquals("Paris", text(R.id.cityTextView));
    }

    @Test
    public void badBodyOrFailedRequestKeepsTheViewsAndClearsTheFlag() throws Exception {
        // A body that is not JSON fails to parse, so the city view keeps its placeholder.
        body = "<html>busy</html>";
        locate(48.85, 2.29);
        assertEquals("--", text(R.id.cityTextView));

        int closedPort;
        // Binding a ServerSocket and closing it at once yields a port nothing listens on, so the
        // next request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort);
        locate(48.85, 2.29);
        assertEquals("--", text(R.id.cityTextView));

        body = PARIS;
        pointAt(server.getAddress().getPort());
        locate(48.85, 2.29);
        // Only the bad-body request and this one reached the server; that this one was sent at all
        // shows each failure cleared the in-flight flag.
        assertEquals(2, requests.get());
        assertEquals("Paris", text(R.id.cityTextView));
    }
}

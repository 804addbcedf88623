// Stand-in for the OpenWeatherMap current-weather server, which can't be had here. It answers
// GET /data/2.5/weather?lat=..&lon=..&APPID=..&units=metric with the weather of the station
// nearest to lat/lon, read from stations.csv beside this file. JDK only; run from the project's
// folder with   java stubs/weather/WeatherServer.java PORT [STATIONS_CSV]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    private static final List<String[]> stations = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/weather/stations.csv");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                stations.add(line.split(","));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/weather", WeatherServer::answer);
        server.start();
        System.out.println("weather stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // Any non-empty APPID is accepted here, while the real service checks the key against an
        // account.
        if (query.getOrDefault("APPID", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] station : stations) {
            double distance = distanceKm(lat, lon, Double.parseDouble(station[1]), Double.parseDouble(station[2]));
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        // The values always come straight from the CSV, whatever units is asked for, while the
        // real service converts them by units.
        send(exchange, 200, json(nearest));
    }

    /** Great-circle distance by the haversine formula. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Today's UTC time of day as Unix seconds. */
    private static long todayAt(String utcTime) {
        // Sunrise and sunset are the CSV's fixed UTC times on today's date, not worked out for the
        // place as the real service does.
        return LocalDate.now(ZoneOffset.UTC).atTime(LocalTime.parse(utcTime)).toEpochSecond(ZoneOffset.UTC);
    }

    private static String json(String[] s) {
        // This sends only part of the real response, with no id, icon, dt, timezone, clouds or
        // visibility.
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"weather\":[{\"main\":\"%s\",\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s,\"pressure\":%s,\"humidity\":%s},"
                        + "\"wind\":{\"speed\":%s},\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                s[2], s[1], escape(s[3]), escape(s[4]), s[5], s[6], s[7], s[8], s[9], s[10],
                todayAt(s[11]), todayAt(s[12]), escape(s[0]));
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

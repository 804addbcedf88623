/*
 * Shows one saved route: it loads the route from the database by the "routeId" intent extra, draws
 * it as a polyline on a MapView and fills text views with its distance, duration, start and end
 * times and speeds. onResume drives the work: it refreshes the stats, which also triggers the map
 * drawing, then applies the color theme stored under "selectedColor" and broadcasts showAdAction
 * locally. The loaded route is cached in a field, so the stats and the map callback share one
 * database read. Each MapView lifecycle call is forwarded from the matching activity callback, as
 * the map view requires.
 */
package com.quanolia.compass.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anasun.compass.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quanolia.compass.MyApplication;
import com.quanolia.compass.core.DurationFormatter;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.database.DatabaseHelper;
import com.quanolia.compass.database.RouteDao;
import com.quanolia.compass.database.model.Route;
import com.quanolia.compass.units.Distance;
import com.quanolia.compass.units.Speed;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LibraryItemActivity extends AppCompatActivity {
    /**
     * Formats times as 24-hour hour and minute, followed by day, month and four-digit year,
     * separated as in the pattern.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm dd-MM-yyyy");
    /**
     * Cached after the first successful load; it stays null if the extra is missing or no row
     * matches, so the next call queries again.
     */
    private Route route;
    private TextView distanceView;
    private MapView mapView;
    private TextView timeElapsedView;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView maxSpeedView;
    private TextView avgSpeedView;

    /**
     * Returns the cached route; otherwise it opens a database connection, reads the row whose id
     * is the "routeId" extra and closes the connection at once. A missing extra gives null without
     * touching the database, and an extra with no matching row gives the null that getRoute
     * returns.
     */
    private Route loadRoute() {
        if (route != null) {
            return route;
        } else {
            if (getIntent() != null && getIntent().hasExtra("routeId")) {
                DatabaseHelper dbHelper = new DatabaseHelper(this);
                RouteDao routeDao = new RouteDao();
                routeDao.open(dbHelper);

                // The default of 0 is never used, because hasExtra was checked just above.
                route = routeDao.getRoute(getIntent().getLongExtra("routeId", 0));
                routeDao.close();
                return route;
            } else {
                return null;
            }
        }
    }

    private void applyColorTheme() {
        // Shares the "selectedColor" preference with MainActivity, which cycles it through 0, 1
        // and 2; 1 selects the black theme, 2 the green one, and 0 or any other value the blue
        // one.
        int selectedColor = Prefs.getInt(this, "selectedColor", 0);
        int dataColor;
        int titleColor;
        int navBarColor;

        ImageView bgImageView = findViewById(R.id.bgImageView);

        switch (selectedColor) {
            case 1:
                dataColor = Color.parseColor("#c5c5c5");
                titleColor = Color.parseColor("#6a6a6a");
                navBarColor = getResources().getColor(R.color.blackNavBarColor);

                bgImageView.setImageResource(R.drawable.bg_black);
                break;
            case 2:
                dataColor = Color.parseColor("#ffffff");
                titleColor = Color.parseColor("#a8ff69");
                navBarColor = getResources().getColor(R.color.greenNavBarColor);

                bgImageView.setImageResource(R.drawable.bg_green);
                break;
            default:
                dataColor = Color.parseColor("#b6c9d6");
                titleColor = Color.parseColor("#6c7e8a");
                navBarColor = getResources().getColor(R.color.blueNavBarColor);

                bgImageView.setImageResource(R.drawable.bg_blue);
        }

        // Window bar colors can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(navBarColor);

            getWindow().setStatusBarColor(navBarColor);
        }

        distanceView.setTextColor(dataColor);
        timeElapsedView.setTextColor(dataColor);
        startTimeView.setTextColor(dataColor);
        endTimeView.setTextColor(dataColor);
        maxSpeedView.setTextColor(dataColor);
        avgSpeedView.setTextColor(dataColor);

        TextView startTimeTitleView = findViewById(R.id.startTimeTitleView);
        TextView endTimeTitleView = findViewById(R.id.endTimeTitleView);
        TextView maxSpeedTitleView = findViewById(R.id.maxSpeedTitleView);
        TextView avgSpeedTitleView = findViewById(R.id.avgSpeedTitleView);
        TextView distanceTitleView = findViewById(R.id.distanceTitleView);
        TextView timeElapsedTitleView = findViewById(R.id.timeElapsedTitleView);

        startTimeTitleView.setTextColor(titleColor);
        endTimeTitleView.setTextColor(titleColor);
        maxSpeedTitleView.setTextColor(titleColor);
        avgSpeedTitleView.setTextColor(titleColor);
        distanceTitleView.setTextColor(titleColor);
        timeElapsedTitleView.setTextColor(titleColor);
    }

    /**
     * Asynchronous: the drawing happens once the GoogleMap is ready, which may be after this
     * method returns. Clearing the map first keeps the call made on every onResume from stacking
     * polylines.
     */
    private void drawRoute() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Hits the cache filled by refreshStats, which calls drawRoute only after
                // loadRoute returned non-null.
                Route route = loadRoute();
                map.clear();

                PolylineOptions options = new PolylineOptions()
                        .width(getResources().getDimensionPixelSize(R.dimen.routeStrokeWidth))
                        .zIndex(2)
                        .color(getResources().getColor(R.color.routeColor))
                        .geodesic(true);

                Polyline polyline = map.addPolyline(options);
                List<LatLng> points = route.getPoints();

                polyline.setPoints(points);

                // A bounds fit is done only with two or more points; with zero or one point the
                // camera is left where it is.
                if (points.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng point : route.getPoints()) {
                        builder.include(point);
                    }

                    final CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newLatLngBounds(builder.build(), getResources().getDimensionPixelSize(R.dimen.mapPadding));

                    // The map may not be laid out yet, so retry until the camera can be moved.
                    mapView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // moveCamera with a bounds update throws IllegalStateException before
                            // the map view has a size, so each failure reposts this same runnable
                            // 100 ms later until one attempt succeeds.
                            try {
                                map.moveCamera(cameraUpdate);
                            } catch (IllegalStateException e) {
                                mapView.postDelayed(this, 100L);
                            }
                        }
                    }, 100L);
                }
            }
        });
    }


    /**
     * Finishes the activity when the route cannot be loaded; otherwise it starts the map drawing
     * and writes each stat in the units RouteManager currently selects.
     */
    public void refreshStats() {
        Route route = loadRoute();

        if (route == null) {
            finish();
            return;
        }

        drawRoute();

        RouteManager routeManager = RouteManager.getInstance();

        Distance.DistanceUnit distanceUnit = routeManager.getLongDistanceUnit();
        Speed.SpeedUnit speedUnit = routeManager.getSpeedUnit();

        // "%.1f" rounds to one decimal, so 3.456 in the chosen unit shows as 3.5 followed by the
        // unit label; the decimal separator follows the default locale.
        distanceView.setText(String.format("%.1f %s", route.getDistance().convertTo(distanceUnit), distanceUnit.getLabel()));
        timeElapsedView.setText(DurationFormatter.formatDuration(route.getDuration()));
        // A LocalDateTime built from epoch milliseconds uses the default time zone.
        startTimeView.setText(new LocalDateTime(route.getStartTime()).toString(TIME_FORMATTER));
        endTimeView.setText(new LocalDateTime(route.getEndTime()).toString(TIME_FORMATTER));
        maxSpeedView.setText(String.format("%.1f %s", route.getMaxSpeed().convertTo(speedUnit), speedUnit.getLabel()));
        avgSpeedView.setText(String.format("%.1f %s", route.getAverageSpeed().convertTo(speedUnit), speedUnit.getLabel()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_item_activity);

        distanceView = findViewById(R.id.distanceTextView);
        timeElapsedView = findViewById(R.id.timeElapsedTextView);
        startTimeView = findViewById(R.id.startTimeTextView);
        endTimeView = findViewById(R.id.endTimeTextView);
        maxSpeedView = findViewById(R.id.maxSpeedTextView);
        avgSpeedView = findViewById(R.id.avgSpeedTextView);

        mapView = findViewById(R.id.libraryItemMapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap map) {
                map.getUiSettings().setCompassEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
                // Showing the user's location needs location permission to be granted by the time
                // the map is ready.
                map.setMyLocationEnabled(true);
                mapView.onResume();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button closes this screen and returns to whatever started it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // refreshStats may call finish(), but the theme and the broadcast below still run on this
        // pass.
        refreshStats();
        applyColorTheme();


        // A receiver in MainActivity, registered for this action, may show an interstitial ad in
        // response.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MyApplication.showAdAction));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }
}

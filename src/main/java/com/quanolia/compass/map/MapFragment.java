/*
 * Runs a map screen that shows the camera target in three coordinate formats, a local and UTC
 * clock with the date, and a compass needle, and lets the user record, view and save a route.
 * onResume registers with the RouteManager singleton, starts a one-second clock loop on a Handler,
 * builds a CompassSensor and wires the camera listeners and saved map type; onPause undoes the
 * listener, clock and compass. RouteManager events and clock ticks keep trying to center the
 * camera until a nonzero location arrives, sharing the cameraPositioned flag, and route or
 * tracking events redraw the route polyline. Buttons share the camera target as a maps link, flip
 * the grid and map type (persisted through Prefs), toggle tracking and save a finished route.
 */
package com.quanolia.compass.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.anasun.compass.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quanolia.compass.core.CompassSensor;
import com.quanolia.compass.core.Dialogs;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.database.model.Route;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MapFragment extends Fragment implements RouteManager.Listener
{
    /**
     * Written every second by updateClock; the local and date text use the device zone, the GMT
     * text uses UTC.
     */
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;

    /**
     * Handed to the CompassSensor as its bearing view in onResume.
     */
    private TextView azimuthTextView;

    /**
     * The six coordinate views below are filled by showLocation from the camera target, not from
     * the device location.
     */
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;

    /**
     * Its visibility is flipped by the grid button and restored from Prefs in onResume.
     */
    private GridView gridView;

    private ImageView compassImageView;
    private View trackingView;
    private TextView trackingTextView;
    /**
     * Shown by updateRoute only for a finished, unsaved route with at least two points.
     */
    private Button saveLocationButton;
    private final DateTimeFormatter localTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd.MM.yyyy");
    /**
     * Names each new route from the current local time (day, abbreviated month, year, hours and
     * minutes).
     */
    public static final DateTimeFormatter ROUTE_NAME_FORMATTER = DateTimeFormat.forPattern("dd-MMM-yyyy HH:mm");
    /**
     * Replaced by a new instance on every onResume.
     */
    private CompassSensor compassController;
    // True once the camera has been moved to a known location; the clock keeps retrying until then.
    private boolean cameraPositioned;
    /**
     * Created in startClock, so it posts to the looper of the thread that called onResume.
     */
    private Handler handler;
    /**
     * Reposts itself at the end of each tick, so it keeps running once a second until stopClock
     * removes it.
     */
    private final Runnable clockRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MapFragment.this.updateClock();
            if (!MapFragment.this.cameraPositioned)
            {
                MapFragment.this.centerOnLocation(false);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Sets cameraPositioned before the async map callback, so clock ticks and events do not queue
     * more centering while one is pending; the callback clears it again when RouteManager has no
     * location, and the next tick retries. Zoom level is 16 in both branches.
     */
    private void centerOnLocation(final boolean animate)
    {
        if (getMapFragment() != null)
        {
            cameraPositioned = true;
            getMapFragment().getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(final GoogleMap googleMap)
                {
                    try
                    {
                        RouteManager routeManager = RouteManager.getInstance();
                        double lat = routeManager.getLatitude();
                        double lng = routeManager.getLongitude();

                        // A reading of exactly 0,0 counts as no location; a point with only one
                        // zero coordinate is still used.
                        if (lat == 0 && lng == 0)
                        {
                            cameraPositioned = false;
                        } else
                        {
                            LatLng latLng = new LatLng(lat, lng);
                            // Only the my-location button asks for animation; automatic centering
                            // jumps straight there.
                            if (animate)
                            {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0F));
                            } else
                            {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0F));
                            }
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns degrees with decimal minutes to three places and a leading minus for southern or
     * western values.
     */
    private String formatDegreesMinutes(double coordinate)
    {
        // Exact zero returns a fixed text with two minute decimals and no minute mark, unlike the
        // three-decimal form below.
        if (coordinate == 0)
        {
            return "00°00.00";
        }
        // The cast truncates toward zero, so -12.5 gives degrees -12 and minutes |−0.5|×60 = 30,
        // which prints as "-12°30.000'"; the sign is written apart, so -0.5 prints as "-0°30.000'".
        int degrees = (int) coordinate;
        double minutes = Math.abs(coordinate - degrees) * 60;
        return String.format("%s%d°%.3f'", coordinate < 0 ? "-" : "", Math.abs(degrees), minutes);
    }

    /**
     * Drops the sign and appends N or S; degrees, minutes and seconds are each truncated, never
     * rounded, and printed without padding. For -33.75: value 33.75, degrees 33, minutesTemp 45.0,
     * minutes 45, seconds 0, giving 33°45'0" S.
     */
    private String formatLatitudeDms(double coordinate)
    {
        if (coordinate == 0)
        {
            // Zero gives a text with no hemisphere letter and two apostrophes for seconds, unlike
            // the general form.
            return "00°00'00''";
        }
        double value = coordinate;
        if (coordinate < 0)
        {
            value *= -1;
        }
        int degrees = (int) value;
        double minutesTemp = (value - degrees) * 60;
        int minutes = (int) minutesTemp;
        double secondsTemp = (minutesTemp - minutes) * 60;
        int seconds = (int) secondsTemp;
        return String.format(coordinate < 0 ? "%d°%d'%d\" S" : "%d°%d'%d\" N", degrees, minutes, seconds);
    }

    /**
     * Same steps as formatLatitudeDms with E or W. For -0.25: degrees 0, minutesTemp 15.0, minutes
     * 15, seconds 0, giving 0°15'0" W.
     */
    private String formatLongitudeDms(double coordinate)
    {
        if (coordinate == 0)
        {
            return "00°00'00''";
        }
        double value = coordinate;
        if (coordinate < 0)
        {
            value *= -1;
        }
        int degrees = (int) value;
        double minutesTemp = (value - degrees) * 60;
        int minutes = (int) minutesTemp;
        double secondsTemp = (minutesTemp - minutes) * 60;
        int seconds = (int) secondsTemp;
        return String.format(coordinate < 0 ? "%d°%d'%d\" W" : "%d°%d'%d\" E", degrees, minutes, seconds);
    }

    /**
     * Looks up the child map fragment by R.id.map; centerOnLocation and onResume check it for
     * null, while updateRoute, drawRoute and the buttons call it directly and need it to exist.
     */
    private SupportMapFragment getMapFragment()
    {
        return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Has three cases. While tracking, it stamps the current route's end time and turns tracking
     * off. When RouteManager is not running, it offers the location settings and returns without
     * changing anything. Otherwise it clears the old route, starts a new one named by the current
     * time and turns tracking on.
     */
    private void toggleTracking()
    {
        final RouteManager routeManager = RouteManager.getInstance();

        if (routeManager.isTracking())
        {
            Route route = routeManager.getCurrentRoute();
            if (route != null)
            {
                route.setEndTime(System.currentTimeMillis());
            }
        } else if (!routeManager.isRunning())
        {
            Dialogs.showYesDialog(getActivity(), "Location is off.\nDo you want to enable?", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Dialogs.openLocationSettings(MapFragment.this.getActivity());
                }
            });
            return;
        } else
        {
            // The old route is cleared before the new one becomes current.
            routeManager.clearRoute();
            Route route = new Route();
            route.setStartTime(System.currentTimeMillis());
            route.setName(new LocalDateTime().toString(ROUTE_NAME_FORMATTER));
            routeManager.setCurrentRoute(route);
        }
        // Flips the flag after either the stop or the start branch, then refreshes the ON/OFF
        // label.
        routeManager.setTracking(!routeManager.isTracking());
        updateTrackingState();
    }

    private void startClock()
    {
        handler = new Handler();
        handler.post(clockRunnable);
    }

    /**
     * Needs startClock to have run first, since handler is only created there.
     */
    private void stopClock()
    {
        handler.removeCallbacks(clockRunnable);
    }

    /**
     * A null location shows placeholders. Otherwise six decimals are printed in the default
     * locale, so the decimal separator follows the phone's settings.
     */
    private void showDecimal(final LatLng location)
    {
        if (location == null)
        {
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
        } else
        {
            latDTextView.setText(String.format("%.6f°", location.latitude));
            lonDTextView.setText(String.format("%.6f°", location.longitude));
        }
    }

    private void showDegreesMinutes(final LatLng location)
    {
        if (location == null)
        {
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else
        {
            latDmTextView.setText(formatDegreesMinutes(location.latitude));
            lonDmTextView.setText(formatDegreesMinutes(location.longitude));
        }
    }

    private void showDms(final LatLng location)
    {
        if (location == null)
        {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
        } else
        {
            latDmsTextView.setText(formatLatitudeDms(location.latitude));
            lonDmsTextView.setText(formatLongitudeDms(location.longitude));
        }
    }

    /**
     * All three formats come from the same LatLng, so they always agree; called on each camera
     * move and idle.
     */
    private void showLocation(final LatLng location)
    {
        showDms(location);
        showDecimal(location);
        showDegreesMinutes(location);
    }

    /**
     * One DateTime instance feeds all three fields, so the time and date shown come from the same
     * instant.
     */
    private void updateClock()
    {
        DateTime dateTime = new DateTime();
        localTimeTextView.setText(dateTime.toString(localTimeFormatter));

        gmtTimeTextView.setText(dateTime.toString(gmtTimeFormatter));

        dateTextView.setText(dateTime.toString(dateFormatter));
    }

    private void updateTrackingState()
    {
        if (RouteManager.getInstance().isTracking())
        {
            trackingTextView.setText("ON");
        } else
        {
            trackingTextView.setText("OFF");
        }
    }

    /**
     * While tracking, moves the camera to the current location, then redraws the route and decides
     * whether the save button is shown.
     */
    public void updateRoute()
    {
        final RouteManager routeManager = RouteManager.getInstance();
        if (routeManager.isTracking())
        {
            getMapFragment().getMapAsync(new OnMapReadyCallback()
            {

                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // Both coordinates must be nonzero here, so a location exactly on the equator
                    // or the prime meridian is not followed, which is stricter than the check in
                    // centerOnLocation.
                    if (routeManager.getLatitude() != 0 && routeManager.getLongitude() != 0)
                    {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(routeManager.getLatitude(), routeManager.getLongitude()), 16.0F));
                    }
                }
            });
        }
        Route route = routeManager.getCurrentRoute();
        drawRoute(routeManager);
        // The save button appears only when tracking is off, a current route exists, it has more
        // than one point and isLoaded returns false.
        if (!routeManager.isTracking() && route != null && route.getPoints().size() > 1 && !route.isLoaded())
        {
            saveLocationButton.setVisibility(View.VISIBLE);
        } else
        {
            saveLocationButton.setVisibility(View.GONE);
        }

    }

    /**
     * Clears the map and adds one geodesic polyline with width and color from resources; with no
     * current route the polyline is left empty.
     */
    public void drawRoute(final RouteManager routeManager)
    {
        getMapFragment().getMapAsync(new OnMapReadyCallback()
        {

            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // Clearing first stops repeated redraws from stacking polylines; it also removes
                // anything else on the map.
                googleMap.clear();

                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width(getResources().getDimensionPixelSize(R.dimen.routeStrokeWidth));
                polylineOptions.color(getResources().getColor(R.color.routeColor));
                polylineOptions.geodesic(true);
                Polyline polyline = googleMap.addPolyline(polylineOptions);
                Route route = routeManager.getCurrentRoute();
                if (route != null)
                {
                    polyline.setPoints(route.getPoints());
                }
            }
        });
    }

    /**
     * Does nothing while the fragment is detached, since the map lookup and resources need an
     * attached fragment. Any event retries centering, but only route or tracking changes redraw.
     */
    @Override
    public void onEvent(RouteManager routeManager, RouteManager.Event type)
    {
        if (isAdded())
        {
            if (!cameraPositioned)
            {
                centerOnLocation(false);
            }
            if (type == RouteManager.Event.RouteChanged || type == RouteManager.Event.TrackingChanged)
            {
                updateRoute();
            }
        }
    }

    /**
     * Inflates the layout, initializes the maps library (a failure is only printed), binds every
     * view and wires the button handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        try
        {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);
        latDmsTextView = view.findViewById(R.id.latDmsTextView);
        lonDmsTextView = view.findViewById(R.id.lonDmsTextView);
        latDTextView = view.findViewById(R.id.latDTextView);
        lonDTextView = view.findViewById(R.id.lonDTextView);
        latDmTextView = view.findViewById(R.id.latDmTextView);
        lonDmTextView = view.findViewById(R.id.lonDmTextView);
        gridView = view.findViewById(R.id.gridView);
        compassImageView = view.findViewById(R.id.compassImageView);
        trackingView = view.findViewById(R.id.trackingView);
        trackingTextView = view.findViewById(R.id.trackingTextView);
        saveLocationButton = view.findViewById(R.id.saveLocationButton);

        // Sends the camera target, not the device location, as a maps link through an SMS app.
        view.findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getMapFragment().getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(final GoogleMap googleMap)
                    {
                        LatLng latLng = googleMap.getCameraPosition().target;
                        // %f gives six decimals, e.g. .../place/12.500000,-3.250000, with a dot
                        // whatever the phone's locale.
                        String message = String.format(Locale.US, "http://www.google.com/maps/place/%f,%f", latLng.latitude,
                                latLng.longitude);
                        // Opens the SMS app with the link as the message body; if no app accepts
                        // the intent, a toast is shown instead.
                        Intent sms = new Intent(Intent.ACTION_VIEW);
                        sms.setType("vnd.android-dir/mms-sms");
                        sms.putExtra("sms_body", message);
                        try
                        {
                            startActivity(sms);
                        } catch (Exception e)
                        {
                            Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

            }
        });
        // Offers the same camera-target link to any app that takes plain text, through a chooser.
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getMapFragment().getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(final GoogleMap googleMap)
                    {
                        LatLng latLng = googleMap.getCameraPosition().target;
                        String message = String.format(Locale.US, "http://www.google.com/maps/place/%f,%f", latLng.latitude,
                                latLng.longitude);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(share, "Share Location"));
                    }
                });
            }
        });
        // Flips the grid overlay and stores the new visibility.
        view.findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (gridView.getVisibility() == View.VISIBLE)
                {
                    gridView.setVisibility(View.GONE);
                    // Stored under "gridView". When nothing is stored, onResume shows the grid.
                    Prefs.putBoolean(getActivity(), "gridView", false);
                } else
                {
                    gridView.setVisibility(View.VISIBLE);
                    Prefs.putBoolean(getActivity(), "gridView", true);
                }
            }
        });
        // Cycles normal to satellite to hybrid and back to normal; any other map type is left as
        // is and nothing is saved.
        view.findViewById(R.id.mapModeButton).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getMapFragment().getMapAsync(new OnMapReadyCallback()
                {

                    @Override
                    public void onMapReady(final GoogleMap googleMap)
                    {
                        int type = googleMap.getMapType();
                        if (type == GoogleMap.MAP_TYPE_SATELLITE)
                        {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            // The saved type is applied again in onResume, with normal as the default.
                            Prefs.putInt(getActivity(), "mapType", GoogleMap.MAP_TYPE_HYBRID);
                        } else if (type == GoogleMap.MAP_TYPE_HYBRID)
                        {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            Prefs.putInt(getActivity(), "mapType", GoogleMap.MAP_TYPE_NORMAL);
                        } else if (type == GoogleMap.MAP_TYPE_NORMAL)
                        {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            Prefs.putInt(getActivity(), "mapType", GoogleMap.MAP_TYPE_SATELLITE);
                        }
                    }
                });

            }
        });
        // Centers on the RouteManager location with animation; nothing happens if there is no
        // location yet.
        view.findViewById(R.id.myLocationButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                centerOnLocation(true);
            }
        });

        // Tapping the tracking area starts or stops recording, or asks to enable location.
        trackingView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleTracking();
            }
        });

        // Saves the current route, then updateRoute decides the save button's visibility again and
        // a confirmation is shown.
        saveLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RouteManager.getInstance().saveRoute(getContext());
                updateRoute();
                Dialogs.showMessage(getContext(), "Saved");
            }
        });

        return view;
    }

    @Override
    public void onPause()
    {
        // Undoes what onResume set up: the route listener, the clock and the compass controller. This
        // needs onResume to have run, since compassController is created there.
        RouteManager.getInstance().removeListener(this);
        stopClock();
        compassController.stop();
        super.onPause();
    }

    /**
     * Registers for route events, starts the clock and builds a fresh compass controller; onPause
     * relies on all three.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        RouteManager.getInstance().addListener(this);
        startClock();

        // A new controller is built on every onResume call and stopped in onPause.
        compassController = new CompassSensor(getActivity());
        compassController.setNeedleView(compassImageView);
        compassController.setBearingView(azimuthTextView);
        compassController.start();

        // The map setup is skipped when the child map fragment is not found.
        if (getMapFragment() != null)
        {
            getMapFragment().getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(final GoogleMap googleMap)
                {
                    googleMap.getUiSettings().setZoomControlsEnabled(true);

                    // Both move and idle update the coordinate text, so it follows drags and then
                    // shows the final resting target.
                    googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
                    {
                        public void onCameraMove()
                        {
                            LatLng location = googleMap.getCameraPosition().target;
                            showLocation(location);
                        }
                    });
                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
                    {
                        @Override
                        public void onCameraIdle()
                        {
                            LatLng location = googleMap.getCameraPosition().target;
                            showLocation(location);
                        }
                    });
                    // Restores the map type saved by the map-mode button.
                    googleMap.setMapType(Prefs.getInt(getActivity(), "mapType", GoogleMap.MAP_TYPE_NORMAL));
                }
            });
        }

        // The grid is shown unless it was turned off and saved as false.
        if (Prefs.getBoolean(getActivity(), "gridView", true))
        {
            gridView.setVisibility(View.VISIBLE);
        } else
        {
            gridView.setVisibility(View.GONE);
        }
        // Refreshes the tracking label and route last, so the screen reflects any change made
        // while it was paused.
        updateTrackingState();
        updateRoute();
    }

}

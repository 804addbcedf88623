/*
 * Main screen with four tabs (compass, map, weather, library), each a ToggleButton paired with a
 * content view at the same array index. The tab choice and the color theme persist in Prefs and
 * are restored in onCreate; color changes arrive as "COLOR_CLICKED" events on EventBus while the
 * activity is started. An interstitial ad is loaded at creation and is shown through a local
 * broadcast of showAdAction, which tab clicks, LibraryItemActivity and a timer set ten seconds
 * after each resume all send. onResume and onPause also restore and save RouteManager state and
 * start and stop LocationService.
 */
package com.quanolia.compass.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anasun.compass.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quanolia.compass.MyApplication;
import com.quanolia.compass.core.Dialogs;
import com.quanolia.compass.core.LocationService;
import com.quanolia.compass.core.PermissionChecker;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.event.MessageEvent;
import com.quanolia.compass.library.LibraryView;
import com.quanolia.compass.weather.WeatherManager;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {
    /**
     * Indexes 0 to 3 are compass, map, weather and library; tabViews uses the same order, and the
     * loops use tabButtons.length for both arrays.
     */
    private ToggleButton[] tabButtons = new ToggleButton[4];
    private View[] tabViews = new View[4];
    private int selectedTab;
    private int selectedColor;
    private boolean permissionRequested;
    private InterstitialAd interstitialAd;
    /**
     * Created with the activity on the main thread, so its runnables run there; onDestroy removes
     * everything posted to it.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at 0, so the first loaded ad can be shown at once.
     */
    private long lastAdTime;

    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        // When an ad closes, a new one is requested so one is ready next time; when loading fails,
        // the request is retried after 10000 ms.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                loadAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 10000);
            }
        });
        loadAd();
    }

    /**
     * Does nothing before initAds has created interstitialAd.
     */
    private void loadAd() {
        if (interstitialAd == null) {
            return;
        }
        // Returning while an ad is loading or already loaded keeps repeated broadcasts from
        // starting further requests.
        if (interstitialAd.isLoading()||interstitialAd.isLoaded()) {
            return;
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("FA2711E8332A7FAAD21E58E1904A29C0");
        AdRequest adRequest = builder.build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Saves the index so onCreate restores it, then shows only the chosen view; the others become
     * INVISIBLE rather than GONE, so they keep their layout. The chosen button is disabled and
     * checked, so clicking it again does nothing.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        Prefs.putInt(this, "selectedTab", selectedTab);

        for (int i = 0; i < tabButtons.length; i++) {
            if (i == selectedTab) {
                tabViews[i].setVisibility(View.VISIBLE);
            } else {
                tabViews[i].setVisibility(View.INVISIBLE);
            }

            tabButtons[i].setEnabled(i != selectedTab);
            tabButtons[i].setChecked(i == selectedTab);

        }
    }

    private void applyColorTheme() {
        int navBarColor;
        int tabButtonBackgroundResId;
        ImageView bgImageView = findViewById(R.id.bgImageView);

        // Same mapping as LibraryItemActivity: 1 is black, 2 is green and anything else is blue.
        switch (selectedColor) {
            case 1:
                navBarColor = getResources().getColor(R.color.blackNavBarColor);
                tabButtonBackgroundResId = R.drawable.black_tab_button_background;
                bgImageView.setImageResource(R.drawable.bg_black);
                break;

            case 2:
                navBarColor = getResources().getColor(R.color.greenNavBarColor);
                tabButtonBackgroundResId = R.drawable.green_tab_button_background;
                bgImageView.setImageResource(R.drawable.bg_green);
                break;

            default:
                navBarColor = getResources().getColor(R.color.blueNavBarColor);
                tabButtonBackgroundResId = R.drawable.blue_tab_button_background;
                bgImageView.setImageResource(R.drawable.bg_blue);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(navBarColor);
            getWindow().setStatusBarColor(navBarColor);
        }

        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setBackgroundResource(tabButtonBackgroundResId);
        }

        // The library tab view must be a LibraryView or this cast throws ClassCastException; it is
        // refreshed on every theme change.
        LibraryView libraryView = (LibraryView) tabViews[3];
        libraryView.refresh();

    }

    /**
     * interstitialAd.show() runs at most once per 60 * 1000 = 60000 ms, and only while some
     * activity is resumed. Otherwise, if an activity is resumed, loadAd is tried.
     */
    public  void showAdIfReady() {
        // isResumed is true while any activity of the app is in the foreground, so an ad can also
        // be shown over LibraryItemActivity.
        if(MyApplication.isResumed()&&interstitialAd!=null) {
            // Example: after an ad shown at time T, the next one waits until currentTimeMillis is
            // more than T + 60000.
            if (interstitialAd.isLoaded()&&System.currentTimeMillis()-lastAdTime>60*1000) {
                lastAdTime=System.currentTimeMillis();
                interstitialAd.show();
                return;
            }
        }
        if(MyApplication.isResumed()) {
            loadAd();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so this activity and its state
        // survive a back press.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherManager.getInstance().setAppContext(this);
        setContentView(R.layout.main_activity);

        tabButtons[0] = findViewById(R.id.compassButton);
        tabButtons[1] = findViewById(R.id.mapButton);
        tabButtons[2] = findViewById(R.id.weatherButton);
        tabButtons[3] = findViewById(R.id.libraryButton);

        tabViews[0] = findViewById(R.id.compassView);
        tabViews[1] = findViewById(R.id.mapView);
        tabViews[2] = findViewById(R.id.weatherView);
        tabViews[3] = findViewById(R.id.libraryView);


        selectedTab = Prefs.getInt(this, "selectedTab", 0);
        selectedColor = Prefs.getInt(this, "selectedColor", 0);

        for (int j = 0; j < tabButtons.length; j++) {
            final int index = j;
            tabButtons[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tab click also asks for an ad through the same broadcast that the
                    // receiver below handles.
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(MyApplication.showAdAction));
                    selectTab(index);
                }
            });
        }

        // Must run after the tab buttons and views are found, since it sets the buttons'
        // backgrounds and refreshes the library view.
        applyColorTheme();

        initAds();
        // Registered for the whole life of the activity and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(MyApplication.showAdAction));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ad retries and the delayed broadcast posted in onResume, so none of them
        // run after destruction.
        handler.removeCallbacksAndMessages(null);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAdIfReady();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.message) {
            case "COLOR_CLICKED":
                // Cycles 0, 1, 2, 0: from 2, the increment gives 3, and 3 % 3 is 0.
                selectedColor = ++selectedColor % 3;

                Prefs.putInt(this, "selectedColor", selectedColor);

                applyColorTheme();

                // Posted after the preference is saved and applied, so any subscriber that reads
                // it sees the new value.
                EventBus.getDefault().post(new MessageEvent("COLOR_CHANGED"));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Route state is saved and tracking stops whenever this activity leaves the foreground,
        // including while LibraryItemActivity is shown.
        RouteManager routeManager = RouteManager.getInstance();
        routeManager.saveState(this);
        stopService(new Intent(this, LocationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        RouteManager routeManager = RouteManager.getInstance();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Whether the GPS provider is enabled, not whether a route is being recorded, becomes the
        // running flag before the saved state loads.
        boolean isRunning = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        routeManager.setRunning(isRunning);

        routeManager.loadState(this);

        selectTab(selectedTab);

        if (PermissionChecker.lacksLocationPermission(this)) {
            final String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};

            // Permissions are requested at most once per activity instance; the flag is not saved,
            // so a recreated activity asks again.
            if (!permissionRequested) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                permissionRequested = true;
            }
        } else {
            // The service starts only when permission is present; if GPS is off, a dialog offers
            // to open the location settings.
            startService(new Intent(this, LocationService.class));

            if (!routeManager.isRunning()) {
                Dialogs.showYesDialog(this, "Location is off.\nDo you want to enable?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialogs.openLocationSettings(MainActivity.this);
                    }
                });
            }
        }
        // Ten seconds after every resume, an ad is requested through the receiver; onDestroy
        // cancels this if it is still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(MyApplication.showAdAction));
            }
        },10000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so a color click posted while the
        // activity is stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

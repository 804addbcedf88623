/*
 * Application subclass that initializes the Mobile Ads SDK, registers itself for the lifecycle
 * callbacks of every activity, and on Android 8.0 and later creates a low-importance notification
 * channel. It acts only on resume and pause, which toggle a static flag that other classes read
 * through isResumed to learn whether some activity of the app is in the foreground.
 */
package com.quanolia.compass;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public static String  showAdAction = "showAd";
    /**
     * Set by the last resume or pause of any activity in the process, so it is false in the gap
     * between one activity pausing and the next one resuming.
     */
    private static boolean active = false;

    private void createTrackingChannel() {
            // Notification channels exist only from API 26; older versions skip this step and need
            // no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String   CHANNEL_ID = "36632";
                CharSequence name = "Tracking channel";
                String description = "Tracking channel is responsible for handling location updates in the background";

                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);

                getSystemService(NotificationManager.class).createNotificationChannel(mChannel);
            }
    }

    public static boolean isResumed() {
        return active;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        active = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        active = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this);
        registerActivityLifecycleCallbacks(this);
        createTrackingChannel();

    }
}

// Stand-in for Google Mobile Ads (not served here): loading makes the ad ready at once; showing
// logs it, unloads it and closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * onAdLoaded runs synchronously inside this call, while the library loads over the network and
     * reports later.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public void show() {
        if (!loaded) {
            return;
        }
        Log.i("InterstitialAd", "ad shown: " + adUnitId);
        loaded = false;
        listener.onAdClosed();
    }
}

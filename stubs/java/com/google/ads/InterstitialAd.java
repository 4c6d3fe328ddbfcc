// Stand-in for the Google ads library: a full-screen AdMob ad. A load answers on the main thread
// with a blank ad (onReceiveAd), or onFailedToReceiveAd(INVALID_REQUEST) without a request or an
// ad unit id. Showing a ready ad presents it (onPresentScreen) and dismisses it
// (onDismissScreen); it must be loaded again before it shows again.
package com.google.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd implements Ad {
    private static final String TAG = "InterstitialAd";

    private final String adUnitId;
    private AdListener listener;
    private volatile boolean ready;

    public InterstitialAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAd(final AdRequest request) {
        ready = false;
        Ad.answerLoad(this, TAG, adUnitId, request, () -> listener, () -> ready = true);
    }

    public void show() {
        if (!ready) {
            Log.d(TAG, "show ignored: no ad loaded");
            return;
        }
        ready = false;
        Ad.present(this, TAG, adUnitId, () -> listener);
    }
}

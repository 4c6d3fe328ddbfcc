// Stand-in for the Google ads library: what every ad (banner view or interstitial) offers, and how
// a load answers, on the main thread: a blank ad (onReceiveAd), or onFailedToReceiveAd(INVALID_REQUEST)
// without a request or an ad unit id; and how a received ad is presented (onPresentScreen, then
// onDismissScreen).
package com.google.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Supplier;

public interface Ad {
    boolean isReady();

    void loadAd(AdRequest request);

    /** Answers a load of ad through the listener of that moment; onReady runs before onReceiveAd. */
    static void answerLoad(final Ad ad, final String tag, final String adUnitId, final AdRequest request,
            final Supplier<AdListener> listener, final Runnable onReady) {
        // Loads with a request and an ad unit id always succeed here, unlike the Google ads
        // library, which can also answer no fill.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AdListener l = listener.get();
                if (request == null || adUnitId == null || adUnitId.length() == 0) {
                    Log.d(tag, "load failed: invalid request");
                    if (l != null) {
                        l.onFailedToReceiveAd(ad, AdRequest.ErrorCode.INVALID_REQUEST);
                    }
                    return;
                }
                onReady.run();
                Log.d(tag, "blank ad received for " + adUnitId + (request.isTesting() ? " (test)" : ""));
                if (l != null) {
                    l.onReceiveAd(ad);
                }
            }
        });
    }

    /** Presents ad and dismisses it, on the main thread, through the listener of that moment. */
    static void present(final Ad ad, final String tag, final String adUnitId, final Supplier<AdListener> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override public void run() {
                Log.d(tag, "presented " + adUnitId);
                AdListener l = listener.get();
                if (l != null) {
                    l.onPresentScreen(ad);
                }
            }
        });
        // Dismissal follows at once, unlike the Google ads library, which waits for the user to
        // close the ad.
        main.post(new Runnable() {
            @Override public void run() {
                Log.d(tag, "dismissed " + adUnitId);
                AdListener l = listener.get();
                if (l != null) {
                    l.onDismissScreen(ad);
                }
            }
        });
    }
}

// Stand-in for the Google ads library: the AdSense view. showAds fetches a blank ad: on the main
// thread the listener gets onStartFetchAd then onFinishFetchAd. With auto refresh set above 0 it
// fetches again every that many seconds while the view is in a layout. The view draws nothing. A tap
// on the view once it has fetched an ad calls onClickAd.
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class GoogleAdView extends View {
    private static final String TAG = "GoogleAdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdViewListener listener;
    private AdSenseSpec spec;
    private volatile int refreshSeconds;
    private boolean fetched;

    private final Runnable fetch = new Runnable() {
        @Override public void run() {
            AdViewListener l = listener;
            Log.d(TAG, "fetching blank ad for " + spec);
            fetched = true;
            if (l != null) {
                l.onStartFetchAd();
                l.onFinishFetchAd();
            }
            int seconds = refreshSeconds;
            if (seconds > 0 && getParent() != null) {
                mainHandler.postDelayed(this, seconds * 1000L);
            }
        }
    };

    public GoogleAdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                AdViewListener l = listener;
                if (!fetched) {
                    Log.d(TAG, "tap ignored: no ad fetched");
                } else if (l != null) {
                    l.onClickAd();
                }
            }
        });
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void setAutoRefreshSeconds(int seconds) {
        refreshSeconds = seconds;
    }

    /** Starts fetching for the spec; a spec without a client id fetches nothing. */
    public void showAds(AdSenseSpec spec) {
        mainHandler.removeCallbacks(fetch);
        if (spec == null || spec.getClientId() == null || spec.getClientId().length() == 0) {
            Log.d(TAG, "showAds ignored: no client id");
            this.spec = null;
            return;
        }
        this.spec = spec;
        mainHandler.post(fetch);
    }
}

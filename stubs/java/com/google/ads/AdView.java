// Stand-in for the Google ads library: the AdMob banner view. A load answers on the main thread
// with a blank ad (onReceiveAd), or onFailedToReceiveAd(INVALID_REQUEST) without a request or an
// ad unit id. The view draws nothing and asks for the banner's size.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad {
    private static final String TAG = "AdView";

    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private volatile boolean ready;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.getWidth() * density));
        setMinimumHeight((int) (size.getHeight() * density));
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
        mainHandler.post(new Runnable() {
            @Override public void run() {
                AdListener l = listener;
                if (request == null || adUnitId == null || adUnitId.length() == 0) {
                    Log.d(TAG, "load failed: invalid request");
                    if (l != null) {
                        l.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
                    }
                    return;
                }
                ready = true;
                Log.d(TAG, "blank ad received for " + adUnitId + (request.isTesting() ? " (test)" : ""));
                if (l != null) {
                    l.onReceiveAd(AdView.this);
                }
            }
        });
    }
}

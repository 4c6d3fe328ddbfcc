// Stand-in for the Google ads library: the AdMob banner view. A load answers on the main thread
// with a blank ad (onReceiveAd), or onFailedToReceiveAd(INVALID_REQUEST) without a request or an
// ad unit id. The view draws nothing and asks for the banner's size. A tap on a banner that has
// received its ad presents the ad (onPresentScreen, then onDismissScreen); before that it does nothing.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad {
    private static final String TAG = "AdView";

    private final String adUnitId;
    private AdListener listener;
    private volatile boolean ready;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.getWidth() * density));
        setMinimumHeight((int) (size.getHeight() * density));
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (ready) {
                    Ad.present(AdView.this, TAG, adUnitId, () -> listener);
                } else {
                    Log.d(TAG, "tap ignored: no ad received");
                }
            }
        });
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
}

// Stand-in for the Google ads library: the callbacks of an Ad, called on the main thread.
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    /**
     * No stub ad ever calls this, unlike the Google ads library.
     */
    void onLeaveApplication(Ad ad);
}

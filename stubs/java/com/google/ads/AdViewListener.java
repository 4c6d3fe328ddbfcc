// Stand-in for the Google ads library: the callbacks of a GoogleAdView, called on the main thread.
package com.google.ads;

public interface AdViewListener {
    void onStartFetchAd();

    void onFinishFetchAd();

    void onClickAd();
}

// Stand-in for the Google ads library: what every ad (banner view or interstitial) offers.
package com.google.ads;

public interface Ad {
    boolean isReady();

    void loadAd(AdRequest request);
}

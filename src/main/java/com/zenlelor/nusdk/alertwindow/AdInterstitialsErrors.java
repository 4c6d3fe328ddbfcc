/*
 * Groups the NuError subclasses reported for interstitial ads, one per failure: initialization,
 * core not initialized, no network connection, an ad not ready to show, no ad available and no ad
 * source given. None adds fields, so a listener branches on the class and reads details for the
 * text.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;

/**
 * Errors AdInterstitials sends to the NuCore user listener.
 */
public class AdInterstitialsErrors {

    public static class Initialize extends NuError {
        public Initialize(String details) {
            super(details);
        }
    }

    public static class CoreNotInitialized extends NuError {
        public CoreNotInitialized(String details) {
            super(details);
        }
    }

    public static class NetworkConnection extends NuError {
        public NetworkConnection(String details) {
            super(details);
        }
    }

    public static class AdInterstitialNotReadyToShow extends NuError {
        public AdInterstitialNotReadyToShow(String details) {
            super(details);
        }
    }

    public static class NoAdAvailable extends NuError {
        public NoAdAvailable(String details) {
            super(details);
        }
    }

    public static class NoAdSourceProvided extends NuError {
        public NoAdSourceProvided(String details) {
            super(details);
        }
    }
}

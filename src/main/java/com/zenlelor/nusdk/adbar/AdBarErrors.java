/*
 * Groups the NuError subclasses the AdBar reports: failed initialization, an invalid parameter, a
 * second start and a network connection failure. Each carries only its details text, so a listener
 * tells them apart by class.
 */
package com.zenlelor.nusdk.adbar;

import com.zenlelor.nusdk.core.NuError;

/**
 * Errors the AdBar sends to the NuCore user listener.
 */
public class AdBarErrors {

    public static class Initialize extends NuError {
        public Initialize(String details) {
            super(details);
        }
    }

    public static class InvalidParameter extends NuError {
        public InvalidParameter(String details) {
            super(details);
        }
    }

    public static class AlreadyStarted extends NuError {
        public AlreadyStarted(String details) {
            super(details);
        }
    }

    public static class Network_Connection extends NuError {
        public Network_Connection(String details) {
            super(details);
        }
    }
}

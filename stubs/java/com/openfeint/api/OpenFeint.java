// Stand-in for the OpenFeint library: a local player stands in for the service, and is always
// logged in.
package com.openfeint.api;

public class OpenFeint {
    public static boolean isUserLoggedIn() {
        // Fixed here, unlike OpenFeint, which gives false until the player logs in.
        return true;
    }
}

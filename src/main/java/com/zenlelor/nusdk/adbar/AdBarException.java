/*
 * A checked exception with only a message, so callers of the checks must catch or declare it.
 */
package com.zenlelor.nusdk.adbar;

/**
 * Thrown by the AdBar configuration checks when an ad network is set up badly.
 */
public class AdBarException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdBarException(String message) {
        super(message);
    }
}

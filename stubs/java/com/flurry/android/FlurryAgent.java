// Stand-in for the Flurry analytics library: records each event it is given, as a line such as
// "logEvent name", "logEvent name {k=v}", "logEvent name timed", "logEvent name {k=v} timed" or
// "endTimedEvent name" (parameters sorted by key), and logs it. Nothing is sent anywhere.
package com.flurry.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /**
     * The real agent gives no way to read logged events back; this stub's list serves only the
     * test hooks.
     */
    private static final List<String> events = new ArrayList<String>();

    public static void logEvent(String eventId) {
        record("logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("logEvent " + eventId + " " + params(parameters));
    }

    public static void logEvent(String eventId, boolean timed) {
        record("logEvent " + eventId + (timed ? " timed" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        record("logEvent " + eventId + " " + params(parameters) + (timed ? " timed" : ""));
    }

    public static void endTimedEvent(String eventId) {
        record("endTimedEvent " + eventId);
    }

    private static String params(Map<String, String> parameters) {
        if (parameters == null) {
            return "{}";
        }
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            pairs.add(e.getKey() + "=" + e.getValue());
        }
        java.util.Collections.sort(pairs);
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(pairs.get(i));
        }
        return sb.append('}').toString();
    }

    private static void record(String line) {
        Log.i("FlurryAgent", line);
        synchronized (events) {
            events.add(line);
        }
    }

    /** Test hook: the events recorded so far, oldest first. */
    public static List<String> getEventsForTest() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    /** Test hook: forgets the record. */
    public static void clearForTest() {
        synchronized (events) {
            events.clear();
        }
    }
}

// Stand-in for the OpenFeint library: the dashboard screens. Nothing is drawn; each opening is
// recorded ("open" or "openLeaderboards") for tests to read.
package com.openfeint.api.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Dashboard {
    private static final List<String> opened = new ArrayList<String>();

    public static void open() {
        record("open");
    }

    public static void openLeaderboards() {
        record("openLeaderboards");
    }

    private static void record(String what) {
        Log.i("OpenFeint", "Dashboard." + what);
        synchronized (opened) {
            opened.add(what);
        }
    }

    /** Test hook: the dashboards opened so far, oldest first. */
    public static List<String> getOpenedForTest() {
        synchronized (opened) {
            return new ArrayList<String>(opened);
        }
    }

    /** Test hook: forgets the record. */
    public static void clearForTest() {
        synchronized (opened) {
            opened.clear();
        }
    }
}

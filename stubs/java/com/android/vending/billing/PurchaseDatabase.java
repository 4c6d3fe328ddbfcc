// Stand-in for the in-app billing library: the purchase database, opened on a context and closed.
package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";

    private Context context;

    /**
     * Unlike the real SQLite-backed class, this stub stores nothing.
     */
    public PurchaseDatabase(Context context) {
        this.context = context;
        Log.d(TAG, "opened");
    }

    public void close() {
        if (context != null) {
            context = null;
            Log.d(TAG, "closed");
        }
    }
}

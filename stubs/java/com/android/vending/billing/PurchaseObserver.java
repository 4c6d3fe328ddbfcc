// Stand-in for the in-app billing library: the observer that receives the billing answers on the
// Handler it was made with.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        // This stub never uses the activity, while the real observer starts the buy page from it.
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /** Runs an answer on this observer's Handler (at once when it has none). */
    void post(Runnable answer) {
        if (handler != null) {
            handler.post(answer);
        } else {
            answer.run();
        }
    }
}

// Stand-in for the in-app billing library: keeps the registered PurchaseObservers and hands each
// billing answer to all of them, on each observer's own Handler.
package com.android.vending.billing;

import java.util.concurrent.CopyOnWriteArraySet;

public class ResponseHandler {
    /**
     * The real handler keeps one observer, which each register call replaces; this stub keeps a
     * set and answers every registered observer.
     */
    private static final CopyOnWriteArraySet<PurchaseObserver> observers =
            new CopyOnWriteArraySet<PurchaseObserver>();

    public static void register(PurchaseObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    public static void unregister(PurchaseObserver observer) {
        observers.remove(observer);
    }

    static void billingSupported(final boolean supported) {
        for (final PurchaseObserver o : observers) {
            o.post(new Runnable() {
                @Override public void run() {
                    o.onBillingSupported(supported);
                }
            });
        }
    }

    static void purchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode code) {
        for (final PurchaseObserver o : observers) {
            o.post(new Runnable() {
                @Override public void run() {
                    o.onRequestPurchaseResponse(request, code);
                }
            });
        }
    }

    static void purchaseStateChanged(final Consts.PurchaseState state, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        for (final PurchaseObserver o : observers) {
            o.post(new Runnable() {
                @Override public void run() {
                    o.onPurchaseStateChange(state, itemId, quantity, purchaseTime, developerPayload);
                }
            });
        }
    }

    static void restoreResponse(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode code) {
        for (final PurchaseObserver o : observers) {
            o.post(new Runnable() {
                @Override public void run() {
                    o.onRestoreTransactionsResponse(request, code);
                }
            });
        }
    }
}

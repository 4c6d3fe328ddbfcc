// Stand-in for the in-app billing library: the billing service. It answers unpaid: a purchase
// request is answered RESULT_USER_CANCELED and its state becomes CANCELED, so no purchase ever
// completes. Only a test's own call of setAnswerPaidForTest(true) makes it answer RESULT_OK and
// PURCHASED. Every accepted purchase request is recorded for tests to read.
package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingService {
    private static final String TAG = "BillingService";

    /** Set only by setAnswerPaidForTest. */
    private static volatile boolean answerPaid = false;

    /** The purchase requests accepted, in order. */
    private static final List<RequestPurchase> requests = new ArrayList<RequestPurchase>();

    private Context context;

    /** A purchase request for one product. */
    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override public String toString() {
            return "RequestPurchase(" + mProductId + ", " + mDeveloperPayload + ")";
        }
    }

    /** A request to restore the purchases made earlier. */
    public static class RestoreTransactions {
    }

    /** Test hook: true makes later purchase requests answer paid, false (the default) unpaid. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Test hook: the purchase requests accepted so far, oldest first. */
    public static List<RequestPurchase> getRequestsForTest() {
        synchronized (requests) {
            return new ArrayList<RequestPurchase>(requests);
        }
    }

    /** Test hook: forgets the recorded requests. */
    public static void clearRequestsForTest() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Billing is supported while the service has a context; observers are told either way. */
    public boolean checkBillingSupported() {
        // The real check asks the Market app whether billing is available; this stub decides only
        // by whether a context is set.
        boolean supported = context != null;
        Log.d(TAG, "checkBillingSupported: " + supported);
        ResponseHandler.billingSupported(supported);
        return supported;
    }

    /**
     * Sends a purchase request. Refused (false) without a context or with an empty product id;
     * otherwise recorded and answered to the registered observers.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        if (context == null) {
            Log.d(TAG, "requestPurchase refused: not bound");
            return false;
        }
        if (productId == null || productId.length() == 0) {
            Log.d(TAG, "requestPurchase refused: empty product id");
            return false;
        }
        RequestPurchase request = new RequestPurchase(productId, developerPayload);
        synchronized (requests) {
            requests.add(request);
        }
        // The real service sends the request to the Market app, opens its checkout screen and gets
        // the answer later by broadcast; this stub shows no screen and posts both answers before
        // returning.
        boolean paid = answerPaid;
        Log.d(TAG, "requestPurchase " + productId + " answered " + (paid ? "paid" : "unpaid"));
        if (paid) {
            ResponseHandler.purchaseResponse(request, Consts.ResponseCode.RESULT_OK);
            ResponseHandler.purchaseStateChanged(Consts.PurchaseState.PURCHASED, productId, 1,
                    System.currentTimeMillis(), developerPayload);
        } else {
            ResponseHandler.purchaseResponse(request, Consts.ResponseCode.RESULT_USER_CANCELED);
            ResponseHandler.purchaseStateChanged(Consts.PurchaseState.CANCELED, productId, 1,
                    System.currentTimeMillis(), developerPayload);
        }
        return true;
    }

    /**
     * Asks for the earlier purchases. Nothing is kept between runs, so there is nothing to
     * restore: observers get RESULT_OK and no purchase state change.
     */
    public boolean restoreTransactions() {
        if (context == null) {
            Log.d(TAG, "restoreTransactions refused: not bound");
            return false;
        }
        ResponseHandler.restoreResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
        return true;
    }

    /** Drops the context; later requests are refused. */
    public void unbind() {
        context = null;
    }
}

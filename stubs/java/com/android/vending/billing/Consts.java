// Stand-in for the in-app billing library: the constants its callers compare against.
package com.android.vending.billing;

public class Consts {

    /** The state a purchase reaches, as reported to PurchaseObserver.onPurchaseStateChange. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    /** The answer to a request, as reported to the PurchaseObserver response callbacks. */
    public enum ResponseCode {
        /**
         * The real enum has more codes, such as RESULT_BILLING_UNAVAILABLE.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_ERROR
    }
}

/*
 * Stand-in for the app store's billing service, which no registry serves here. It answers unpaid:
 * no item is owned, and a purchase request is refused as cancelled. Only a test may make it answer
 * paid, through setPaidForTest.
 */
package com.android.vending.billing;

public class BillingStandIn {

    private static volatile boolean paid = false;

    /** Whether the item is owned. */
    public static boolean isPurchased(String productId) {
        return paid;
    }

    /** Asks to buy the item; true only when the purchase completes. */
    public static boolean purchase(String productId) {
        return paid;
    }

    /** For tests only: makes the stand-in answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}

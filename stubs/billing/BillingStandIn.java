// Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid: it
// gives no prices, refuses every purchase with BILLING_UNAVAILABLE, and reports a purchase only
// after a test's own call to setPurchased.
package billing;

public final class BillingStandIn {
    public static final int BILLING_UNAVAILABLE = 3;

    private static boolean purchased = false;

    /** For tests only: nothing in the app calls it. */
    public static void setPurchased(boolean value) {
        purchased = value;
    }

    public static boolean isPurchased() {
        return purchased;
    }

    public static String getPrice(String productId) {
        return null;
    }

    /** Returns the billing response code: never a success here. */
    public static int purchase(String productId) {
        return BILLING_UNAVAILABLE;
    }
}

/*
 * Stand-in for Google Play billing, which can't be had here. It answers as a store that sells
 * nothing to this device: it knows no product prices, reports no purchases, and every purchase
 * attempt fails with "billing unavailable". Only a test's own call (setPurchased) records a product
 * as bought.
 */
package playbilling;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchased = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** @return The formatted price of each product that Play sells: none here. */
    public static Map<String, String> queryPrices(List<String> productIDs) {
        return Collections.emptyMap();
    }

    /** @return The ids of the products this device owns. */
    public static List<String> queryPurchases() {
        synchronized (purchased) {
            return new ArrayList<String>(purchased);
        }
    }

    /** @return The purchase flow's result: billing is unavailable. */
    public static int launchPurchase(Activity activity, String productID) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    /** For tests only: records the product as owned, or not. */
    public static void setPurchased(String productID, boolean owned) {
        if (owned) purchased.add(productID);
        else purchased.remove(productID);
    }
}

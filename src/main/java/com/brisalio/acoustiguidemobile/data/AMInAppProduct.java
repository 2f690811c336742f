/*
 * Answers purchase-state questions for in-app products, giving special treatment to the
 * "all_tours" product that unlocks every tour. Checks on single tours combine each tour's own
 * product with that unlock-all product.
 */
package com.brisalio.acoustiguidemobile.data;

import android.text.TextUtils;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.InAppProduct;

import org.codehaus.jackson.type.TypeReference;

public class AMInAppProduct {
	public static String unlockAllProductID = "all_tours";

	/**
	 * While the unlock-all product is valid and unpurchased, any other product also counts as
	 * purchasing when unlock-all is being purchased. The unlock-all product itself reports only
	 * its own state.
	 */
	public static boolean isPurchasingOrPurchasingUnlockAll(InAppProduct product) {
		boolean isPurchasing = product.isPurchasing();
		if (!product.getProductID().equals(AMInAppProduct.unlockAllProductID) && AMInAppProduct.isNeedPurchaseUnlockAll()) {
			isPurchasing = InAppProduct.fromID(AMInAppProduct.unlockAllProductID).isPurchasing() || product.isPurchasing();
		}
		return isPurchasing;
	}

	public static boolean isNeedPurchaseUnlockAll() {
		final InAppProduct product = InAppProduct.fromID(AMInAppProduct.unlockAllProductID);
		return product != null && product.isValid() && !product.isPurchased();
	}

	public static boolean hasUnlockAll() {
		final InAppProduct product = InAppProduct.fromID(AMInAppProduct.unlockAllProductID);
		return product != null && product.isValid() && product.isPurchased();
	}

	public static boolean hasUnlockAny() {
		boolean value = false;
		// Tours without a product ID are skipped. The scan stops at the first valid, purchased
		// tour product.
		for (Tour tour : Datastore.iterate(new TypeReference<Tour>() { })) {
			final String productID = TourData.getTourProductID(tour);
			if (TextUtils.isEmpty(productID))
				continue;

			final InAppProduct product = InAppProduct.fromID(productID);
			if (product != null && product.isValid() && product.isPurchased()) {
				value = true;
				break;
			}
		}
		return value;
	}
}

package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.R;

import java.util.List;
import java.util.Map;

import playbilling.PlayBilling;

/**
 * An in-app purchase state that uses Google Play billing: the default state provider.
 */
public class GooglePlayIAPState extends BaseIAPState {

	@Override public void queryPrices(List<String> productIDs) {
		super.queryPrices(productIDs);

		for (Map.Entry<String, String> price : PlayBilling.queryPrices(productIDs).entrySet()) {
			InAppProduct.ProductData pd = new InAppProduct.ProductData();
			pd.product_id = price.getKey();
			pd.price = price.getValue();
			addQueriedProductData(pd);
		}
		queryPurchases(true);
	}

	private void queryPurchases(boolean reset) {
		for (String purchase : PlayBilling.queryPurchases()) {
			addPurchasedProductID(purchase, reset);
		}
		if (!reset) {
			resetPurchasingToUnpurchased();
		}
		fireStatusUpdate();
	}

	@Override public void initiatePurchase(Activity activity, InAppProduct product) {
		String unavailable = activity.getString(R.string.IAP_UNAVAILABLE_GOOGLE_PLAY);
		if (!validatePurchaseInitiation(product, unavailable)) {
			return;
		}

		int result = PlayBilling.launchPurchase(activity, product.getProductID());
		// A purchase that was not made leaves the product unpurchased; only a failure is an error.
		queryPurchases(false);
		if (result != PlayBilling.RESULT_OK && result != PlayBilling.RESULT_USER_CANCELED) {
			firePurchaseError(product, new Exception(unavailable));
		}
	}

	/**
	 * Play reports earlier purchases with every query, so there is nothing to restore by hand.
	 */
	@Override public boolean isRestoreAvailable() {
		return false;
	}

	@Override public void restorePurchase(Activity activity) {
		queryPurchases(false);
	}

	/** The purchase flow answers at once; no activity result is awaited. */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

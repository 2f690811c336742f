package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A product sold in the app, with its price and purchase state as the store reports them. All
 * products and purchases go through one state provider: Google Play unless the app sets another
 * (setStateProvider) before it first asks for prices. Delegates hear of every change.
 */
public class InAppProduct {
	public enum Status {
		UNPURCHASED,
		PURCHASING,
		PURCHASED
	}

	public interface Delegate {
		void onIAPStatusUpdate();
		void onProductPurchased(InAppProduct product, boolean fromRestore);
		void onProductPurchaseError(InAppProduct product, Exception exception);
	}

	/**
	 * What the store tells of a product: its id and its price, already formatted for the user's
	 * language.
	 */
	public static class ProductData {
		public String product_id;
		public String price;
	}

	private static BaseIAPState stateProvider = new GooglePlayIAPState();
	private static final List<Delegate> delegates = new ArrayList<Delegate>();

	private final String productID;
	Status status = Status.UNPURCHASED;
	ProductData data;

	InAppProduct(String productID) {
		this.productID = productID;
	}

	/**
	 * @return The product, or null when it is unknown: neither asked for by queryPrices nor
	 * reported by the store.
	 */
	public static InAppProduct fromID(String productID) {
		return stateProvider.getProduct(productID);
	}

	public static void setStateProvider(BaseIAPState provider) {
		stateProvider = provider;
	}

	/**
	 * Makes the products known and asks the store for their prices and for the purchases made.
	 */
	public static void queryPrices(List<String> productIDs) {
		stateProvider.queryPrices(productIDs);
	}

	public static void restorePurchase(Activity activity) {
		stateProvider.restorePurchase(activity);
	}

	public static boolean isRestoreAvailable() {
		return stateProvider.isRestoreAvailable();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		stateProvider.onActivityResult(requestCode, resultCode, data);
	}

	public static void registerDelegate(Delegate delegate) {
		if (!delegates.contains(delegate))
			delegates.add(delegate);
	}

	public static void unregisterDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}

	/**
	 * A copy of the list is walked, since a delegate may register or unregister others (views
	 * that are rebuilt) while it is told.
	 */
	static List<Delegate> getDelegates() {
		return new ArrayList<Delegate>(delegates);
	}

	public void initiatePurchase(Activity activity) {
		stateProvider.initiatePurchase(activity, this);
	}

	public String getProductID() {
		return productID;
	}

	public Status getStatus() {
		return status;
	}

	/** @return The price as the store formats it, or "" while the store hasn't given one. */
	public String getPriceText() {
		return data != null && data.price != null ? data.price : "";
	}

	public boolean isPurchased() {
		return status == Status.PURCHASED;
	}

	public boolean isPurchasing() {
		return status == Status.PURCHASING;
	}

	/** @return Whether the store knows the product: it gave its details, or reported it bought. */
	public boolean isValid() {
		return data != null || status == Status.PURCHASED;
	}
}

package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brisalio.util.InAppProduct.Status;

/**
 * The purchase state of the products, kept for one store. A subclass talks to its store and
 * reports what it learns through the protected methods here, then calls fireStatusUpdate. Every
 * method runs on the main thread.
 */
public abstract class BaseIAPState {
	private final Map<String, InAppProduct> products = new LinkedHashMap<String, InAppProduct>();

	InAppProduct getProduct(String productID) {
		return productID == null ? null : products.get(productID);
	}

	private InAppProduct product(String productID) {
		InAppProduct product = products.get(productID);
		if (product == null) {
			product = new InAppProduct(productID);
			products.put(productID, product);
		}
		return product;
	}

	/**
	 * Makes the products known. A subclass then asks its store for their prices and purchases.
	 */
	public void queryPrices(List<String> productIDs) {
		for (String productID : productIDs) {
			product(productID);
		}
	}

	public abstract void initiatePurchase(Activity activity, InAppProduct product);

	public abstract void restorePurchase(Activity activity);

	public abstract boolean isRestoreAvailable();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	protected void addQueriedProductData(InAppProduct.ProductData productData) {
		if (productData != null && productData.product_id != null) {
			product(productData.product_id).data = productData;
		}
	}

	/**
	 * Marks the product bought. With reset true the id comes from the store's list of earlier
	 * purchases and nobody is told; with false it answers a purchase or restore just made, and
	 * the delegates hear of a product that wasn't bought before (a restore unless it was being
	 * purchased).
	 */
	protected void addPurchasedProductID(String productID, boolean reset) {
		InAppProduct product = product(productID);
		Status before = product.status;
		product.status = Status.PURCHASED;
		if (!reset && before != Status.PURCHASED) {
			for (InAppProduct.Delegate delegate : InAppProduct.getDelegates()) {
				delegate.onProductPurchased(product, before != Status.PURCHASING);
			}
		}
	}

	/** Products whose purchase was started but not reported bought are unpurchased again. */
	protected void resetPurchasingToUnpurchased() {
		for (InAppProduct product : products.values()) {
			if (product.status == Status.PURCHASING) {
				product.status = Status.UNPURCHASED;
			}
		}
	}

	protected void fireStatusUpdate() {
		for (InAppProduct.Delegate delegate : InAppProduct.getDelegates()) {
			delegate.onIAPStatusUpdate();
		}
	}

	/**
	 * A purchase may start for a product that the store knows and that is neither bought nor being
	 * bought. Then the product is marked as being purchased; else the delegates are told of an
	 * error that carries unavailableMessage.
	 *
	 * @return Whether the purchase may go on.
	 */
	protected boolean validatePurchaseInitiation(InAppProduct product, String unavailableMessage) {
		if (product == null || !product.isValid() || product.status != Status.UNPURCHASED) {
			firePurchaseError(product, new Exception(unavailableMessage));
			return false;
		}
		product.status = Status.PURCHASING;
		fireStatusUpdate();
		return true;
	}

	protected void firePurchaseError(InAppProduct product, Exception exception) {
		for (InAppProduct.Delegate delegate : InAppProduct.getDelegates()) {
			delegate.onProductPurchaseError(product, exception);
		}
	}
}

package com.quatavia.musicshaker.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store knows of the app's products: their details and the user's purchases.
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<>();
	private final Map<String, Purchase> purchaseMap = new HashMap<>();

	/**
	 * @return the details of a product, null when the store gave none
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/**
	 * @return the purchase of a product, null when it isn't bought
	 */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public void addSkuDetails(SkuDetails details) {
		// The key comes from the details' own sku, so a later entry for the same sku replaces the
		// earlier one.
		skuMap.put(details.getSku(), details);
	}

	public void addPurchase(String sku, Purchase purchase) {
		// Stored under the given sku; a later purchase for it replaces this one.
		purchaseMap.put(sku, purchase);
	}
}

package com.quatavia.musicshaker.billing;

/**
 * A product of the store: its id, title and price as the store shows them.
 */
public class SkuDetails {

	private final String sku;
	private final String title;
	private final String price;

	/**
	 * All three values are kept as given, and none is checked.
	 */
	public SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}

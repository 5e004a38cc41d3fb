package com.cynenia.phone.purchases;

/**
 * One product of GetStoreProducts' list. The price is "<amount> <ISO currency>", e.g. "4.99 USD".
 */
public class StoreProductInfo {
	private String id;
	private String title;
	private String price;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}

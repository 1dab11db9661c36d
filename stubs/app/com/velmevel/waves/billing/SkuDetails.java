// Stand-in for the store's in-app billing helper: a product as the store lists it.
package com.velmevel.waves.billing;

public class SkuDetails {
	private final String _price;

	public SkuDetails(String price) {
		_price = price;
	}

	public String getPrice() {
		return _price;
	}
}

// Stand-in for the store's in-app billing helper: a purchase of one product. The stand-in
// store never makes one.
package com.velmevel.waves.billing;

public class Purchase {
	private final String _sku;

	public Purchase(String sku) {
		_sku = sku;
	}

	public String getSku() {
		return _sku;
	}
}

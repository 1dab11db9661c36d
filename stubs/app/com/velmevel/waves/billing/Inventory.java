// Stand-in for the store's in-app billing helper: what an inventory query found, the details
// of the queried products. The stand-in store holds no purchase.
package com.velmevel.waves.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		_skuMap.put(sku, details);
	}
}

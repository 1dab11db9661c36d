// Stand-in for the store's in-app billing helper: what an inventory query found, the owned
// purchases and the details of the queried products.
package com.velmevel.waves.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return _purchaseMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		_skuMap.put(sku, details);
	}
}

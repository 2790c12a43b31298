/*
 * Holds the result of an inventory query: product details and owned purchases, each in a map keyed
 * by SKU and filled through the package-private add methods. Adding a second entry with the same
 * SKU replaces the first.
 */
package com.prilelix.fishing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuDetailsMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() { }

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetailsMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	List<String> getAllOwnedSkus() {
		// Returns a new list, so callers can change it without touching the map.
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	/**
	 * Keeps the owned SKUs whose purchase item type equals itemType.
	 */
	List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	void addSkuDetails(SkuDetails d) {
		mSkuDetailsMap.put(d.getProductId(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}

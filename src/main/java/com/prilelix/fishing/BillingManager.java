/*
 * Single shared wrapper around BillingClient for one product and one subscription. setup creates
 * and starts the client and queries the inventory into the purchases and skuDetails caches. When
 * an account id or a product purchase exists, it then asks ApiClient to verify and record trial
 * state, reporting to the context if that is a SetupListener. subscribe and consume run client
 * flows and report to the activity if it is a BillingListener, while the loading and purchasing
 * flags show whether a setup or a flow is running. dispose drops the client, after which pending
 * setup callbacks stop early.
 */
package com.prilelix.fishing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingManager {
    private static BillingManager instance = null;
    
    interface BillingListener {
    	void onBillingReady(BillingManager manager);
    	void onPurchaseFinished(BillingManager manager, String sku);
    	void onPurchaseError(BillingManager manager, String sku, String error);
    	void onConsumeFinished(BillingManager manager, String sku);
    }
    
    interface SetupListener {
    	void onError(String error);
    	void onSuccess(BillingManager manager);
    }
    
    /**
     * Caches keyed by SKU, filled from the inventory query and purchase flows; a later entry
     * replaces an earlier one.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>(2);
    private HashMap<String, Purchase> purchases = new HashMap<String, Purchase>(2);
    private BillingClient helper = null;
    /**
     * Read by isLoading and isPurchasing; each change assigns a new Boolean.
     */
    private Boolean loading = new Boolean(false);
    private Boolean purchasing = new Boolean(false);
    private Boolean subscriptionsSupported = false;
    private boolean trialActive = false;
    /**
     * Zero means no trial; setup sets it from the verification reply.
     */
    private long trialExpiry = 0;
    
    /**
     * Created lazily on first call and then shared by every caller.
     */
    public static BillingManager getInstance() {
    	if (instance == null) {
    		instance = new BillingManager();
    	}
    	return instance;
    }
    
    private static String getProductId() {
    	return "gfiap004a";
    }
    
    private static String getSubscriptionId() {
    	return "gfiap005";
    }
    
    /**
     * Creates the client once, with the key from getPublicKey; later calls reuse it even when
     * given another context.
     */
    private synchronized void initHelper(Context context) {
		if (helper == null) {
			helper = new BillingClient(context, getPublicKey());
			helper.setDebugLogging(false);
		}
	}
    
    public void subscribe(Activity activity) {
		initHelper(activity);
		// Results go to the activity only if it implements BillingListener.
		final BillingListener callback = (activity instanceof BillingListener) ? (BillingListener)activity : null;
    	try {
			purchasing = new Boolean(true);
			// The result comes back through the activity's onActivityResult, which passes it to
			// handleActivityResult.
			helper.launchPurchaseFlow(activity, getSubscriptionId(), 10002, new BillingClient.PurchaseFinishedListener() {
				@Override
				public void onPurchaseFinished(BillingResult result, Purchase purchase) {
					if (result.isFailure()) {
						purchasing = new Boolean(false);
						if (callback != null) {
							// Response -1005 gets an empty message, which
							// BaseActivity.onPurchaseError treats as nothing to show.
							String errorMessage = (result.getResponse() != -1005) ? result.getMessage() : "";
							callback.onPurchaseError(BillingManager.this, getSubscriptionId(), errorMessage);
						}
					} else if (purchase.getSku().equals(getSubscriptionId())) {
						logPurchase(purchase);
						purchasing = new Boolean(false);
						if (callback != null) callback.onPurchaseFinished(BillingManager.this, getSubscriptionId());
					}
				}
			});
		} catch (IllegalStateException ex) {
			purchasing = new Boolean(false);
			if (callback != null) callback.onBillingReady(this);
		}
    }
    
    public void confirmConsume(final Activity activity, final String sku) {
    	// Asks for confirmation only when a purchase for sku is cached; otherwise nothing happens.
    	if (getPurchase(sku) != null) {
    		AppHelper.showDialog(activity, "Consume Purchase",
    							 String.format("Do you wish you consume the purchase [%s]?", sku),
    							 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						consume(activity, sku);
					}
    		});
    	}
    }

	/**
	 * Needs the client already created by setup or subscribe. On success the cached purchase is
	 * dropped before the listener runs, so hasSubscription and getPurchase already reflect the
	 * consumption.
	 */
	public void consume(Context context, final String sku) {
		Log.d("InAppBilling", String.format("Consuming %s ...", sku));
		Purchase p = getPurchase(sku);
		if (p != null) {
			final BillingListener callback = (context instanceof BillingListener) ? (BillingListener)context : null;
			purchasing = new Boolean(true);
			helper.consume(p, new BillingClient.ConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, BillingResult result) {
					Log.d("InAppBilling", String.format("DONE [%s]", result.getMessage()));
					if (result.isSuccess()) {
						removePurchase(sku);
						purchasing = new Boolean(false);
						if (callback != null) callback.onConsumeFinished(BillingManager.this, sku);
					}
				}
			});
		}
	}

    public boolean isLoading() {
    	return loading.booleanValue();
    }
    
    public boolean hasSubscription() {
    	return getPurchase(BillingManager.getSubscriptionId()) != null;
    }
    
    public boolean isPurchasing() {
    	return purchasing.booleanValue();
    }
    
    /**
     * True once a verification reply set a non-zero expiry; setup resets the expiry to 0 before
     * querying.
     */
    public boolean hasTrial() {
    	return trialExpiry != 0;
    }

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no client exists, so the caller passes the result on.
		return (helper != null) ? helper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	public synchronized void setup(final Context context, final String accountId) {
		initHelper(context);
		final SetupListener listener = (context instanceof SetupListener) ? (SetupListener)context : null;
		// Already set up: success is reported at once, without querying again or touching trial
		// state.
		if (helper.setupDone) {
			if (listener != null) listener.onSuccess(this);
		} else {
			// Trial state is cleared first, so a setup whose verification fails or is skipped
			// leaves no trial.
			this.trialActive = false;
			this.trialExpiry = 0;
    		loading = new Boolean(true);
			helper.startSetup(new BillingClient.SetupFinishedListener() {
				public void onSetupFinished(BillingResult result) {
					if (result.isFailure()) {
						if (listener != null) listener.onError(result.getMessage());
						loading = new Boolean(false);
					} else if (helper == null) {
						loading = new Boolean(false);
					} else {
						subscriptionsSupported = helper.subscriptionsSupported();
						final ArrayList<String> skuList = new ArrayList<String>();
						skuList.add(BillingManager.getProductId());
						skuList.add(BillingManager.getSubscriptionId());
						helper.queryInventory(true, skuList, new BillingClient.InventoryListener() {
							@Override
							public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
								if (helper == null || result.isFailure()) {
									loading = new Boolean(false);
									if (listener != null) listener.onError(result.getMessage());
								} else {
									Log.d("InAppBilling", "Purchases ...");
									// Owned purchases fill the purchases cache before the product
									// lookup below reads it.
									for (String sku : inventory.getAllOwnedSkus()) {
										Log.d("InAppBilling", sku);
										logPurchase(inventory.getPurchase(sku));
									}
									Log.d("InAppBilling", "Available SKUs ...");
									for (String sku : skuList) {
										Log.d("InAppBilling", sku);
										cacheSkuDetails(inventory.getSkuDetails(sku));
									}
									final Purchase p = getPurchase(BillingManager.getProductId());
									// Verification runs when an account id is given or the product
									// was bought; the token is empty when there is no product
									// purchase.
									if (!accountId.isEmpty() || p != null) {
										Log.d("InAppBilling", String.format("Using accout[%s]", accountId));
										ApiClient.getInstance(context).verifyPurchase(accountId,
																					  (p != null) ? p.getToken() : "",
																					  new ApiClient.Callback() {
											@Override
											public void onError(Error ex, int requestId) {
												loading = new Boolean(false);
												if (listener != null) listener.onSuccess(BillingManager.this);
											}
											@Override
											public void onSuccess(ApiClient.JsonModel d) {
												trialActive = ((ApiClient.Subscription)d).isSubscribed();
												trialExpiry = ((ApiClient.Subscription)d).getExpiresOn();
												loading = new Boolean(false);
												if (listener != null) listener.onSuccess(BillingManager.this);
											}
										});
									} else {
										loading = new Boolean(false);
										if (listener != null) listener.onSuccess(BillingManager.this);
									}
								}
							}
						});
					}
				}
			});
		}
	}

	public void dispose() {
		// Errors from the client's dispose are swallowed so the field is still cleared.
		try {
			if (helper != null) helper.dispose();
		} catch (Exception ex) {
			// Ignore errors on dispose
		}
		helper = null;
	}
	
	public String getPrice(String sku) {
		SkuDetails d = getSkuDetails(sku);
		// "n/a" when setup has not cached details for the SKU.
		return (d != null) ? d.getPrice() : "n/a";
	}

	/**
	 * Joins the seventeen fragments below in order into the key that initHelper hands to
	 * BillingClient.
	 */
	public String getPublicKey() {
		return getKeyFragment1()
				+ getKeyFragment2()
				+ getKeyFragment3()
				+ getKeyFragment4()
				+ getKeyFragment5()
				+ getKeyFragment6()
				+ getKeyFragment7()
				+ getKeyFragment8()
				+ getKeyFragment9()
				+ getKeyFragment10()
				+ getKeyFragment11()
				+ getKeyFragment12()
				+ getKeyFragment13()
				+ getKeyFragment14()
				+ getKeyFragment15()
				+ getKeyFragment16()
				+ getKeyFragment17();
	}

	private String getKeyFragment1() {
		return "MIIBIjANBgkqhkiG9w0BAQEF";
	}

	private String getKeyFragment2() {
		return "AAOCAQ8AMIIBCgKCAQEAuSh5";
	}

	private String getKeyFragment3() {
		return "YY2FmuRey4Ot+x5v3fuRw8zc";
	}

	private String getKeyFragment4() {
		return "TxJA7pKu1lY9ohWcvY+0sC8c";
	}

	private String getKeyFragment5() {
		return "UlKaZLSWwiLUCKKaPfrRzYLu";
	}

	private String getKeyFragment6() {
		return "iLSMSF0R1GBbU/UKLSx5t3oj";
	}

	private String getKeyFragment7() {
		return "5MlUAc0OswhGrrKewvISf4he";
	}

	private String getKeyFragment8() {
		return "dDRiB27C+JSeL+l+t8/PqcW/";
	}

	private String getKeyFragment9() {
		return "GdfO/zZmE7CibtdKqNfMzjIQ";
	}

	private String getKeyFragment10() {
		return "yKixrl0pxoRFgJH+FRI7zs6t";
	}

	private String getKeyFragment11() {
		return "QJ26qTm4aI5ueprA26zsAl8x";
	}

	private String getKeyFragment12() {
		return "Oap/h6WCdwPp2U4G7t2sskV+";
	}

	private String getKeyFragment13() {
		return "OYraKWwrO5Bs5jPqUfLCUv9V";
	}

	private String getKeyFragment14() {
		return "BXtqiE+FibBU/J0PcMF4OwnX";
	}

	private String getKeyFragment15() {
		return "/Cc2A1rOpUixr3+GedAiRYlp";
	}

	private String getKeyFragment16() {
		return "lEdyB2OELrXAXzKyemT9wwIp";
	}

	private String getKeyFragment17() {
		return "4wIDAQAB";
	}	
	
	/** Private helpers **/
	
	private SkuDetails getSkuDetails(String sku) {
		SkuDetails ret = null;
		try {
			ret = skuDetails.get(sku);
		} catch (Exception ex) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Keyed by product id; any existing entry is replaced.
	 */
	private void cacheSkuDetails(SkuDetails sd) {
		if (skuDetails.containsKey(sd.getProductId())) {
			skuDetails.remove(sd.getProductId());
		}
		skuDetails.put(sd.getProductId(), sd);
	}
	
	private Purchase getPurchase(String sku) {
		Purchase p = null;
		try {
			p = purchases.get(sku);
		} catch (Exception ex) {
			p = null;
		}
		return p;
	}
	
	/**
	 * Stores the purchase under its SKU, replacing any earlier one, then logs each field; a null
	 * purchase is only logged.
	 */
	private void logPurchase(Purchase p) {
		if (p != null) {
			if (purchases.containsKey(p.getSku())) {
				purchases.remove(p.getSku());
			}
			purchases.put(p.getSku(), p);
			Log.d("InAppBilling", "item type - " + ((p.getItemType() != null) ? p.getItemType() : "n/a"));
			Log.d("InAppBilling", "order id - " + ((p.getOrderId() != null) ? p.getOrderId() : "n/a"));
			Log.d("InAppBilling", "package name - " + ((p.getPackageName() != null) ? p.getPackageName() : "n/a"));
			Log.d("InAppBilling", "sku - " + ((p.getSku() != null) ? p.getSku() : "n/a"));
			Log.d("InAppBilling", "purchase time - " + String.format("%d", p.getPurchaseTime()));
			Log.d("InAppBilling", "purchase state - " + String.format("%d", p.getPurchaseState()));
			Log.d("InAppBilling", "dev payload - " + ((p.getDeveloperPayload() != null) ? p.getDeveloperPayload() : "n/a"));
			Log.d("InAppBilling", "token - " + ((p.getToken() != null) ? p.getToken() : "n/a"));
			Log.d("InAppBilling", "orig JSON - " + ((p.getOriginalJson() != null) ? p.getOriginalJson() : "n/a"));
			Log.d("InAppBilling", "signature - " + ((p.getSignature() != null) ? p.getSignature() : "n/a"));
		} else {
			Log.d("InAppBilling", "!!No purchase!!");
		}
	}

	/**
	 * Returns whether a cached purchase was found and removed.
	 */
	private boolean removePurchase(String sku) {
		boolean ret = false;
		Purchase p = getPurchase(sku);
		if (p != null) {
			purchases.remove(sku);
			ret = true;
		}
		return ret;
	}
}

/*
 * Holds one store purchase. The constructor keeps the raw JSON and the signature, and reads the
 * known fields out of that JSON; the getters return them as stored. A field missing from the JSON
 * becomes an empty string, or 0 for time and state.
 */
package com.prilelix.fishing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON text, read into fields, and the store's
 * signature of that text.
 */
public class Purchase {
    String itemType;
    String orderId;
    String packageName;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    /**
     * Kept exactly as received, because the signature covers this text and not a JSON string
     * rebuilt from the fields.
     */
    String originalJson;
    String signature;

    /**
     * Text that is not a JSON object throws JSONException to the caller.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // A malformed string throws here, before any field other than itemType and originalJson
        // has been set.
        JSONObject o = new JSONObject(originalJson);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        // The JSON calls it "productId"; it is stored as the sku.
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // "token" is used if present, otherwise "purchaseToken", otherwise an empty string. For
        // example, {"purchaseToken":"abc"} gives "abc".
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}

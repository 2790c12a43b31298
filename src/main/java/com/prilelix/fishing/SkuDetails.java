/*
 * Holds the fields of one product listing parsed from a JSON string, and keeps the raw JSON for
 * toString. The constructor does all the parsing. Missing keys become empty strings through
 * optString, and malformed JSON raises JSONException.
 */
package com.prilelix.fishing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;


    /**
     * itemType is stored as given and is separate from the type key read from the JSON.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
            this.itemType = itemType;
            this.json = json;
            JSONObject o = new JSONObject(this.json);
            this.productId = o.optString("productId");
            this.type = o.optString("type");
            this.price = o.optString("price");
            this.title = o.optString("title");
            this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}

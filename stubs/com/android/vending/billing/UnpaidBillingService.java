// Stand-in for the store's billing service that answers as for a user who has paid for nothing: billing is
// supported, nothing is owned, the asked items are described (price "£1.99"), every purchase is refused as
// "item unavailable" and every consume as "item not owned". It has no way to become paid.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("type", type);
                o.put("price", "\u00a31.99");
                o.put("title", "Remove adverts");
                o.put("description", "No more adverts in the app.");
                details.add(o.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return RESULT_ITEM_NOT_OWNED;
    }
}

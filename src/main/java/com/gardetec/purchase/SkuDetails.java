/*
 * Parses one product's details JSON when it is built: only productId is required, so a record
 * without it throws JSONException, and the other fields default to empty strings.
 */
package com.gardetec.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the store's catalog, read from an entry of "DETAILS_LIST".
 */
public class SkuDetails {
    final String sku, type, price, title, description;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }
}

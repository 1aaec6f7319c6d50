/*
 * Parses one purchase's JSON when it is built, so a bad record fails at once with JSONException
 * instead of failing later.
 */
package com.gardetec.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its "INAPP_PURCHASE_DATA" JSON and the store's signature.
 */
public class Purchase {
    final String orderId, sku, token, payload, json, signature;

    Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        // productId and purchaseToken are required and throw when absent, while orderId and
        // developerPayload are optional and read as empty strings.
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
        payload = o.optString("developerPayload");
        this.json = json;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }
}

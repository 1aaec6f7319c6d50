package com.gardetec.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's In-app Billing service (version 3), bound by the start class and
 * the tests. It sells from a catalog that its caller fills, and answers unpaid: the buy intent is
 * refused and nothing is owned, until a test's own call to setPaid(true).
 */
public class PlayStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> catalog = new LinkedHashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>();
    private boolean paid = false;
    private int orders = 0;
    private Intent result = null;

    public PlayStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String id, String price, String title) throws JSONException {
        catalog.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
                .put("title", title).put("description", title).toString());
    }

    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The result data that the store sends back for the last buy intent it handed out. */
    public synchronized Intent result() {
        return result;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0, for any API version or type, where the Play Store answers 3 when billing is
        // unsupported.
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalog.containsKey(id))
                details.add(catalog.get(id));
        Bundle bundle = answer(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!paid)
            return answer(1);
        if (!catalog.containsKey(sku))
            return answer(4);
        ++orders;
        String token = "token." + orders + "." + sku;
        String data;
        try {
            data = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            return answer(6);
        }
        // The item is owned as soon as the buy intent is handed out, before any user step, and a
        // repeat buy of an owned item gets a new token instead of the Play Store's response 7.
        owned.put(token, data);
        result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle bundle = answer(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, new Intent(), 0));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = answer(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        ArrayList<String> signatures = new ArrayList<>();
        // Empty signatures, where the Play Store signs each purchase's data.
        for (int i = 0; i < owned.size(); ++i)
            signatures.add("");
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (owned.remove(purchaseToken) != null) ? 0 : 8;
    }
}

/*
 * Wraps Google Play's billing binder. initialize binds it and reports isBillingSupported. Product,
 * inventory and consume requests then run their blocking binder calls on a new thread each and
 * post the result to the main thread. A payment instead starts the store's buy intent and is
 * answered in handleActivityResult. The connection callbacks set and clear the shared service
 * field that every request reads, so a request made before connection or after disconnection
 * returns BILLING_UNAVAILABLE.
 */
package com.gardetec.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play's In-app Billing service, version 3, for products of type "inapp". A request returns
 * 0 once it has started, and its listener is then called once, later, on the main thread. A request
 * that cannot start returns its response code and calls no listener.
 */
public class PurchaseService {
    static final String TAG = "PurchaseService";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    // Response codes of the billing service.
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;

    public interface QueryInitialFinishedListener {
        void onQueryInitialFinished(IabResult result);
    }

    public interface QueryProductFinishedListener {
        void onQueryProductFinished(IabResult result, Products products);
    }

    public interface QueryPaymentFinishedListener {
        void onQueryPaymentFinished(IabResult result, Purchase purchase);
    }

    public interface QueryConsumeFinishedListener {
        void onQueryConsumeFinished(IabResult result, String productid, String orderid, String token);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** A request's binder calls, answering the response code. */
    private interface Call {
        int run(IInAppBillingService service) throws RemoteException, JSONException;
    }

    /** The listener's call with the request's result. */
    private interface Done {
        void run(IabResult result);
    }

    private final Activity activity;
    /**
     * Carries every result of start to the main thread, whatever thread the request ran on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the connection callbacks and read by each request, and start copies it once so a
     * disconnect during a request cannot swap it underneath.
     */
    private volatile IInAppBillingService service = null;
    private ServiceConnection connection = null;
    private boolean debugLogging = false;
    /**
     * Compared with the request code in handleActivityResult, where a null paymentListener means
     * no payment is pending.
     */
    private int paymentRequestCode = 0;
    /**
     * Holds one pending payment, and a second request_payment before the result replaces it, so
     * only the latest listener is answered.
     */
    private QueryPaymentFinishedListener paymentListener = null;

    public PurchaseService(Activity activity) {
        this.activity = activity;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void debug(String message) {
        if (debugLogging)
            Log.d(TAG, message);
    }

    /**
     * Binds the billing service and throws when the bind is refused. Once it is connected the
     * listener gets the answer of isBillingSupported.
     */
    public void initialize(final QueryInitialFinishedListener listener) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                debug("billing service connected");
                // Stored before start runs, because start reads this field and would otherwise
                // answer BILLING_UNAVAILABLE.
                service = IInAppBillingService.Stub.asInterface(binder);
                // The listener is answered once, either through start's posted result or directly
                // below when start could not begin.
                int code = start(s -> s.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE),
                        listener::onQueryInitialFinished);
                // A binder that is not the billing service still answers, once it has connected.
                if (code != RESULT_OK)
                    listener.onQueryInitialFinished(new IabResult(code));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                debug("billing service disconnected");
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE creates the service if needed, and a false return means nothing will
        // ever connect, so no listener would be called.
        if (!activity.bindService(intent, conn, Context.BIND_AUTO_CREATE))
            throw new IllegalStateException("billing service unavailable");
        // Kept only after a successful bind, so finalize unbinds only what was bound.
        connection = conn;
    }

    /**
     * Runs call on a thread of its own, since binder calls may block, then hands its code (ERROR
     * when it threw) to done on the main thread. Without a connected service it returns
     * BILLING_UNAVAILABLE and runs nothing.
     */
    private int start(final Call call, final Done done) {
        // Read once, so the worker keeps this binder even if a disconnect clears the field after
        // the null check.
        final IInAppBillingService s = service;
        if (s == null)
            return RESULT_BILLING_UNAVAILABLE;
        new Thread(() -> {
            int code;
            try {
                code = call.run(s);
            } catch (RemoteException | JSONException e) {
                Log.e(TAG, "billing request failed", e);
                code = RESULT_ERROR;
            }
            // Built on the worker and handed across by post, so done always runs on the main
            // looper.
            final IabResult result = new IabResult(code);
            mainHandler.post(() -> done.run(result));
        }).start();
        // OK means only that the call has started, and the call's own code reaches done later.
        return RESULT_OK;
    }

    public int request_product(String productid, QueryProductFinishedListener listener) {
        return request_product(Collections.singletonList(productid), listener);
    }

    public int request_product(List<String> productids, final QueryProductFinishedListener listener) {
        debug("querying products " + productids);
        final Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that type, and an empty
        // list still starts a call.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productids));
        // Filled on the worker and read by the listener after the post, so on a non-OK code it
        // stays empty, while a JSON failure partway keeps the products parsed before it.
        final Products products = new Products();
        return start(s -> {
            Bundle answer = s.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE, query);
            int code = answer.getInt(RESPONSE_CODE);
            if (code == RESULT_OK)
                for (String json : answer.getStringArrayList("DETAILS_LIST"))
                    products.addSkuDetails(new SkuDetails(json));
            return code;
        }, result -> listener.onQueryProductFinished(result, products));
    }

    /**
     * Asks the store for the buy intent and starts it under requestCode. The result comes back
     * through handleActivityResult.
     */
    public int request_payment(String sku, int requestCode, QueryPaymentFinishedListener listener, String payload) {
        debug("buying " + sku);
        // Unlike the other requests, this one calls the binder on the caller's thread.
        if (service == null)
            return RESULT_BILLING_UNAVAILABLE;
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, payload);
            int code = answer.getInt(RESPONSE_CODE);
            // A non-OK answer returns the store's code straight away and calls no listener, for
            // example 7 when the item is already owned.
            if (code != RESULT_OK)
                return code;
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            // Recorded before the intent is sent, since handleActivityResult matches the result
            // against them.
            paymentRequestCode = requestCode;
            paymentListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return RESULT_OK;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "payment failed to start", e);
            // Cleared so that a later activity result with the same code is not taken as this
            // payment's.
            paymentListener = null;
            return RESULT_ERROR;
        }
    }

    /**
     * Takes only the pending payment's request code. A cancelled or failed result gives the
     * listener its code and no purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false and leaves the result to the caller when no payment is pending or the
        // request code differs.
        if (requestCode != paymentRequestCode || paymentListener == null)
            return false;
        QueryPaymentFinishedListener listener = paymentListener;
        // Cleared before the listener runs, so each payment is answered once, even if the listener
        // starts another.
        paymentListener = null;
        // Trace: CANCELED gives USER_CANCELED (1), OK with data reads the extra and uses 0 when it
        // is absent, and OK without data or any other result code gives ERROR (6).
        int code = (resultCode == Activity.RESULT_CANCELED) ? RESULT_USER_CANCELED : RESULT_ERROR;
        if (resultCode == Activity.RESULT_OK && data != null)
            code = data.getIntExtra(RESPONSE_CODE, RESULT_OK);
        Purchase purchase = null;
        // code is OK only when resultCode was OK and data was non-null, so data can be read here.
        if (code == RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                Log.e(TAG, "bad purchase data", e);
                code = RESULT_ERROR;
            }
        }
        debug("payment finished with " + code);
        listener.onQueryPaymentFinished(new IabResult(code), purchase);
        return true;
    }

    /**
     * Only the token goes to the store, and productid, orderid and token are all handed back to
     * the listener unchanged.
     */
    public int request_consume(final String productid, final String orderid, final String token,
            final QueryConsumeFinishedListener listener) {
        debug("consuming " + productid);
        return start(s -> s.consumePurchase(API_VERSION, activity.getPackageName(), token),
                result -> listener.onQueryConsumeFinished(result, productid, orderid, token));
    }

    /**
     * Lists the owned purchases, following the store's continuation tokens.
     */
    public int request_inventory(final QueryInventoryFinishedListener listener) {
        debug("querying inventory");
        final Inventory inventory = new Inventory();
        return start(s -> {
            // null asks for the first page, and each later call passes the token from the previous
            // page.
            String continuation = null;
            do {
                Bundle answer = s.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, continuation);
                int code = answer.getInt(RESPONSE_CODE);
                // A failed page returns its code, yet the listener still gets the inventory with
                // the purchases of earlier pages.
                if (code != RESULT_OK)
                    return code;
                ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists run in parallel: index i of each belongs to the
                // same purchase.
                for (int i = 0; i < data.size(); ++i)
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                // The loop ends when the store returns no token or an empty one, so pages with a
                // token "a" and then none make two calls.
                continuation = answer.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuation));
            return RESULT_OK;
        }, result -> listener.onQueryInventoryFinished(result, inventory));
    }

    /**
     * Unbinds the billing service.
     */
    @Override
    public void finalize() {
        // connection is null when initialize never bound, and then unbinding is skipped.
        if (connection != null) {
            activity.unbindService(connection);
            connection = null;
        }
        service = null;
    }
}

package com.gardetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;

import com.gardetec.dragonforce.zh.Game;
import com.gardetec.dragonforce.zh.MainActivity;
import com.gardetec.standin.PlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHandlerTest {
    private PlayStore store;
    private ActivityController<MainActivity> game;
    private MainActivity activity;

    /**
     * Reads whichever instance is current at call time, so it follows a new one after release and
     * create.
     */
    private static int status() {
        return PurchaseHandler.get_instance().get_status();
    }

    /** Starts the game with the store bound: the initialisation's result reaches the engine. */
    @Before
    public void launchWithStore() throws Exception {
        // Bound before launch so that the launch's own initialisation finds the store.
        store = Game.bindStore();
        store.addProduct("gem", "$0.99", "Gem");
        store.addProduct("coin", "$1.99", "Coin");
        String mark = Game.mark();
        game = Game.launch();
        activity = game.get();
        assertEquals(List.of("nativeInitialFinished 0 OK"), Game.engine(mark, "nativeInitialFinished", 1));
        assertTrue(PurchaseHandler.initialized());
    }

    /** Runs request, which must start, and answers the engine's line of its result once IDLE again. */
    private static String result(String call, IntSupplier request) {
        // Marking first keeps lines of earlier requests out of the answer.
        String mark = Game.mark();
        assertEquals(0, request.getAsInt());
        String line = Game.engine(mark, call, 1).get(0);
        // Without this wait the next request could be refused with -2 as busy.
        Game.waitFor(() -> status() == PurchaseHandler.STATUS_IDLE);
        return line;
    }

    /** Buys sku from the paid store through MainActivity and answers the store's purchase data. */
    private JSONObject buy(String sku) throws Exception {
        // Unpaid, the store answers the buy with 1 and starts nothing.
        store.setPaid(true);
        assertEquals("nativePaymentFinished 0 OK " + sku, result("nativePaymentFinished", () -> {
            int code = PurchaseHandler.request_payment(sku, "payload");
            // 100066 is the only code handleActivityResult takes, as the last test shows.
            assertEquals(100066, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            // The store's result holds the data of the buy it just handed out, so returning it as
            // RESULT_OK completes that purchase.
            shadowOf(activity).callOnActivityResult(100066, Activity.RESULT_OK, store.result());
            return code;
        }));
        return new JSONObject(store.result().getStringExtra("INAPP_PURCHASE_DATA"));
    }

    @Test
    public void failedInitialisationLeavesNoneAndMayBeRetried() {
        PurchaseHandler.release();
        // A bare Binder carries no billing interface, so initialisation starts with 0 but ends in
        // response 3.
        Game.bindBilling(new Binder());
        PurchaseHandler.create(activity);
        String mark = Game.mark();
        assertEquals(0, PurchaseHandler.initial());
        assertEquals(List.of("nativeInitialFinished 3 Billing unavailable"), Game.engine(mark, "nativeInitialFinished", 1));
        // NONE, not IDLE, is what lets initial() run again below instead of answering -2.
        assertEquals(PurchaseHandler.STATUS_NONE, status());

        // Binding now fails outright, so initial() answers -3 at once and the status stays NONE.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals(-3, PurchaseHandler.initial());
        assertEquals(PurchaseHandler.STATUS_NONE, status());
    }

    @Test
    public void productsHoldTheDetailsThatTheStoreKnows() {
        // The store drops unknown ids such as none, so each count is the known ids asked for: 1,
        // then 2 of three, then 1 of two, across the String, List and array forms.
        assertEquals("nativeProductFinished 0 OK count=1",
                result("nativeProductFinished", () -> PurchaseHandler.request_product("gem")));
        assertEquals("nativeProductFinished 0 OK count=2",
                result("nativeProductFinished", () -> PurchaseHandler.request_product(List.of("gem", "none", "coin"))));
        assertEquals("nativeProductFinished 0 OK count=1",
                result("nativeProductFinished", () -> PurchaseHandler.request_product(new String[] { "none", "coin" })));
    }

    @Test
    public void paymentIsRefusedUnpaidAndGivesThePurchaseWhenPaid() throws Exception {
        // The unpaid refusal comes straight back from request_payment, and the handler stays IDLE.
        assertEquals(1, PurchaseHandler.request_payment("gem", "payload"));
        assertEquals(PurchaseHandler.STATUS_IDLE, status());
        buy("gem");
    }

    @Test
    public void consumeHandsBackTheStringsAndRefusesAnUnknownToken() throws Exception {
        JSONObject purchase = buy("coin");
        String strings = " coin " + purchase.getString("orderId") + " " + purchase.getString("purchaseToken");
        // optString, because getString throws the checked JSONException, which an IntSupplier
        // lambda cannot.
        IntSupplier consume = () -> PurchaseHandler.request_consume("coin", purchase.optString("orderId"),
                purchase.optString("purchaseToken"));
        assertEquals("nativeConsumeFinished 0 OK" + strings, result("nativeConsumeFinished", consume));
        // The first consume removed the token from the store, so the same token now gets response
        // 8; the sku, order and token are echoed either way.
        assertEquals("nativeConsumeFinished 8 Item not owned" + strings, result("nativeConsumeFinished", consume));
    }

    @Test
    public void inventoryListsTheOwnedPurchases() throws Exception {
        buy("gem");
        buy("coin");
        assertEquals("nativeInventoryFinished 0 OK count=2",
                result("nativeInventoryFinished", () -> PurchaseHandler.request_inventory()));
    }

    @Test
    public void releaseUnbindsTheServiceAndLeavesALaterInstanceAlone() {
        PurchaseHandler handler = PurchaseHandler.get_instance();
        // The test relies on this list reflecting the later unbind.
        List<?> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        int before = unbound.size();
        PurchaseHandler.release();
        assertEquals(PurchaseHandler.STATUS_NONE, handler.get_status());
        assertEquals(before + 1, unbound.size());

        PurchaseHandler.create(activity);
        assertEquals(0, PurchaseHandler.initial());
        handler.finalize(); // as the garbage collector calls it on the released handler
        // The new instance must still be initialising: finalize on the released handler may not
        // release or reset it.
        assertEquals(PurchaseHandler.STATUS_INITIALIZING, status());
    }

    @Test
    public void aRecreatedActivityBindsTheStoreAgain() {
        String mark = Game.mark();
        game.recreate();
        assertEquals(List.of("nativeInitialFinished 0 OK"), Game.engine(mark, "nativeInitialFinished", 1));
        assertEquals("nativeInventoryFinished 0 OK count=0",
                result("nativeInventoryFinished", () -> PurchaseHandler.request_inventory()));
    }

    @Test
    public void requestsAreRefusedWithoutInstanceWhileBusyAndForAnEmptyArray() {
        assertEquals(-2, PurchaseHandler.initial());
        assertEquals(-1, PurchaseHandler.request_product(new String[0]));
        result("nativeInventoryFinished", () -> {
            int code = PurchaseHandler.request_inventory();
            // These run while the inventory request is still in flight, so both are refused as
            // busy.
            assertEquals(-2, PurchaseHandler.request_product("gem"));
            assertEquals(-2, PurchaseHandler.request_payment("gem", ""));
            return code;
        });
        PurchaseHandler.release();
        assertEquals(-1, PurchaseHandler.initial());
        assertEquals(-1, PurchaseHandler.request_consume("gem", "order", "token"));
    }

    @Test
    public void activityResultsAreTakenOnlyWhileAPaymentIsPending() {
        assertFalse(PurchaseHandler.handleActivityResult(100066, Activity.RESULT_OK, store.result()));
        store.setPaid(true);
        // A cancel reports 1 with null where a success carries the sku.
        assertEquals("nativePaymentFinished 1 User cancelled null", result("nativePaymentFinished", () -> {
            int code = PurchaseHandler.request_payment("gem", "");
            assertFalse(PurchaseHandler.handleActivityResult(7, Activity.RESULT_OK, store.result()));
            assertTrue(PurchaseHandler.handleActivityResult(100066, Activity.RESULT_CANCELED, null));
            return code;
        }));
    }
}

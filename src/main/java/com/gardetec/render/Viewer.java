/*
 * Holds the game's GL view and turns push-registration and billing results into native calls,
 * which run on the GL thread in the order they were queued.
 */
package com.gardetec.render;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.gardetec.gcm.GCMIntentService;
import com.gardetec.purchase.IabResult;
import com.gardetec.purchase.Inventory;
import com.gardetec.purchase.Products;
import com.gardetec.purchase.Purchase;
import com.gardetec.purchase.PurchaseHandler;

/**
 * The game's view. Push and purchase results reach the engine on the GL thread, through queueEvent,
 * so a renderer must be set before any of them arrives.
 */
public class Viewer extends GLSurfaceView {
	/**
	 * Set by each constructor, so it always points at the newest Viewer, and the tests tell an old
	 * one from the current activity's by its context.
	 */
	public static Viewer mainView = null;
	private TextEditer textField = null;

	public Viewer(Context context) {
		super(context);
		mainView = this;
	}

	public void setTextField(TextEditer textField) {
		this.textField = textField;
	}

	public void gcm_register_result(final String registerId, final int result) {
		// queueEvent defers the native call to the GL thread, and the registration id and result
		// code travel unchanged.
		queueEvent(() -> GCMIntentService.nativeRegisterOnGCMResult(registerId, result));
	}

	public void purchase_init_finished(final int error, final String message) {
		queueEvent(() -> PurchaseHandler.nativeInitialFinished(error, message));
	}

	public void purchase_product_finished(final IabResult result, final Products products) {
		// The IabResult is split here into its response code and message, so the native side
		// receives plain values next to the Products.
		queueEvent(() -> PurchaseHandler.nativeProductFinished(result.getResponse(), result.getMessage(), products));
	}

	public void purchase_payment_finished(final IabResult result, final Purchase purchase) {
		queueEvent(() -> PurchaseHandler.nativePaymentFinished(result.getResponse(), result.getMessage(), purchase));
	}

	public void purchase_consume_finished(final IabResult result, final String productid, final String orderid,
			final String token) {
		queueEvent(() -> PurchaseHandler.nativeConsumeFinished(result.getResponse(), result.getMessage(), productid,
				orderid, token));
	}

	public void purchase_inventory_finished(final IabResult result, final Inventory inventory) {
		queueEvent(() -> PurchaseHandler.nativeInventoryFinished(result.getResponse(), result.getMessage(), inventory));
	}
}

/*
 * Exposes in-app purchasing to native code through static methods that drive one shared
 * PurchaseService and keep a single static status. A caller runs create, then initial; the service
 * reports back through the listener methods here, which set the status and pass results to
 * Viewer.mainView. Each request runs only from the idle status and moves it to a matching busy
 * status when the service accepts it, so at most one request is outstanding at a time. The next
 * finished callback returns it to idle, and release finalizes the service and drops the instance.
 */
package com.gardetec.purchase;

import android.app.Activity;
import android.content.Intent;

import com.gardetec.render.Viewer;

import java.util.ArrayList;
import java.util.List;

//  C<->JAVA 
public class PurchaseHandler implements PurchaseService.QueryInitialFinishedListener,
    PurchaseService.QueryProductFinishedListener, PurchaseService.QueryPaymentFinishedListener,
    PurchaseService.QueryConsumeFinishedListener,PurchaseService.QueryInventoryFinishedListener{
    
    public static final int STATUS_NONE = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_INITIALIZING = 1;
    public static final int STATUS_PRODUCT_REQUESTING = 2;
    public static final int STATUS_PAYMENT_REQUESTING = 3;
    public static final int STATUS_CONSUME_REQUESTING = 4;
    public static final int STATUS_INVENTORY_REQUESTING = 5;
    
    public native static void nativeInitialFinished(int error,String message);
    public native static void nativeProductFinished(int error,String message,Products products);
    public native static void nativePaymentFinished(int error,String message,Purchase purchase);
    public native static void nativeConsumeFinished(int error,String message,String productid,String orderid,String token);
    public native static void nativeInventoryFinished(int error,String message,Inventory inventory);
    
    private static PurchaseHandler instance = null;
    private PurchaseService purchaseService = null;
    /**
     * Static, so it outlives a single handler: create does not reset it, and only finalize or a
     * failed initialization puts it back to STATUS_NONE.
     */
    private static int status = STATUS_NONE;
    
    private PurchaseHandler(Activity activity){
        purchaseService = new PurchaseService(activity);
    }
    
    public static PurchaseHandler get_instance(){
        return instance;
    }
    
    /**
     * Replaces any existing instance without finalizing it, and the status left by the old one
     * carries over.
     */
    public static void create(Activity activity){
        instance = new PurchaseHandler(activity);
    }
    
    /**
     * Calls finalize only if initialization has begun, which resets status to STATUS_NONE before
     * the instance is cleared.
     */
    public static void release(){
        if(instance != null){
            if(status != STATUS_NONE)
                instance.finalize();
            instance = null;
        }
    }
    
    public static boolean initialized(){
        // True once initialization has succeeded, including while a request is in flight; false
        // before initial and while it is pending.
        return (instance != null) && (status != STATUS_NONE) && (status != STATUS_INITIALIZING);
    }
    
    
    /**
     * Returns -1 with no instance, -2 if already started, -3 if the service throws, and 0 once the
     * start is accepted; 0 only means INITIALIZING, and the real outcome arrives in
     * onQueryInitialFinished.
     */
    public static int initial(){
        int ret = -1;
        if(instance != null){
            if(status != STATUS_NONE){
                ret = -2;//already initialized
            }else {
                ret = 0;
                try {
                    instance.purchaseService.initialize(instance);
                } catch (Exception e) {
                    ret = -3;
                }
                // The status moves only on success, so a failed start can be retried.
                if(ret == 0)
                    status = STATUS_INITIALIZING;
            }
        }
        return ret;
    }
    
    /**
     * Overrides Object.finalize, so the garbage collector calls it on a replaced or released
     * handler too: only the static instance's call finalizes, and only once initialisation was
     * started.
     */
    @Override
    public void finalize(){
        if(instance == this){
            if(status != STATUS_NONE){
                instance.purchaseService.finalize();
                status = STATUS_NONE;
            }
        }
    }
    
    /**
     * Returns -1 with no instance and -2 unless idle, otherwise the service's own code, where 0
     * marks the request as in flight. The other request methods follow the same pattern.
     */
    public static int request_product(String productid){
        int ret = -1;
        if(instance ==null)
            ret = -1;// not created
        else if(status != STATUS_IDLE)
            ret = -2;//busy now
        else {
            ret = instance.purchaseService.request_product(productid, instance);
            if(ret == 0)
                status = STATUS_PRODUCT_REQUESTING;
        }
        return ret;
    }
    
    public static int request_product(List<String> productids){
        int ret = -1;
        if(instance ==null)
            ret = -1;// not created
        else if(status != STATUS_IDLE)
            ret = -2;//busy now
        else {
            ret = instance.purchaseService.request_product(productids, instance);
            if(ret == 0)
                status = STATUS_PRODUCT_REQUESTING;
        }
        return ret;
    }
    
    public static int request_product(String[] productids){
        int ret = -1;
        // A null or empty array returns -1 without touching the status; otherwise the IDs are
        // copied into a list and the list overload applies its own checks.
        if(productids != null && productids.length != 0){
            List<String> pids = new ArrayList<String>();
            for(int i = 0;i < productids.length;++i){
                pids.add(productids[i]);
            }
            return request_product(pids);        
        }
        return ret;
    }
    
    public static int request_payment(String productid,String payload){
        int ret = -1;
        if(instance ==null)
            ret = -1;// not created
        else if(status != STATUS_IDLE)
            ret = -2;//busy now
        else {
            ret = instance.purchaseService.request_payment(productid,100066,instance,payload);
            if(ret == 0)
                status = STATUS_PAYMENT_REQUESTING;
        }
        return ret;
    }
    
    public static int request_consume(String productid,String orderid,String token){
        int ret = -1;
        if(instance ==null)
            ret = -1;// not created
        else if(status != STATUS_IDLE)
            ret = -2;//busy now
        else {
            ret = instance.purchaseService.request_consume(productid, orderid, token, instance);
            if(ret == 0)
                status = STATUS_CONSUME_REQUESTING;
        }
        return ret;
    }
    
    public static  int request_inventory(){
        int ret = -1;
        if(instance ==null)
            ret = -1;// not created
        else if(status != STATUS_IDLE)
            ret = -2;//busy now
        else {
            ret = instance.purchaseService.request_inventory(instance);
            if(ret == 0)
                status = STATUS_INVENTORY_REQUESTING;
        }
        return ret;
    }
    
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        boolean ret = false;
        if(instance != null){
            // Activity results are forwarded only while a payment is pending; in any other status
            // false is returned.
            if(status == STATUS_PAYMENT_REQUESTING)
                return instance.purchaseService.handleActivityResult(requestCode, resultCode, data);
        }
        return ret;
    }
    
    public static void enableDebugLogging(){
        if(instance != null){
            instance.purchaseService.enableDebugLogging(true);
        }
    }
    
    
    public static void disableDebugLogging(){
        if(instance != null){
            instance.purchaseService.enableDebugLogging(false);
        }
    }
    
    
    public int get_status(){
        return status;
    }
    
    @Override
    public void onQueryInitialFinished(IabResult result) {
        // Only a RESULT_OK response makes the handler usable; any other response returns it to
        // STATUS_NONE, so initial may be called again.
        status = (result.getResponse() == PurchaseService.RESULT_OK) ? STATUS_IDLE : STATUS_NONE;
        Viewer.mainView.purchase_init_finished(result.getResponse(), result.getMessage());
    }
    
    @Override
    public void onQueryInventoryFinished(IabResult result,
            Inventory inventory) {
        // Completion callbacks return to idle whatever the result, so a failed request does not
        // block the next one.
        status = STATUS_IDLE;
        Viewer.mainView.purchase_inventory_finished(result, inventory);
    }
    
    @Override
    public void onQueryConsumeFinished(IabResult result, String productid,
            String orderid, String token) {
        status = STATUS_IDLE;
        Viewer.mainView.purchase_consume_finished(result, productid, orderid, token);
    }
    
    @Override
    public void onQueryPaymentFinished(IabResult result, Purchase purchase) {
        status = STATUS_IDLE;
        Viewer.mainView.purchase_payment_finished(result, purchase);
    }
    
    @Override
    public void onQueryProductFinished(IabResult result,Products products) {
        status = STATUS_IDLE;
        Viewer.mainView.purchase_product_finished(result, products);
    }
    
}

/*
 * Keeps SKU details both in a map keyed by SKU and in an insertion-ordered list; lookups by SKU
 * use the map, while count and get_by_index walk the list.
 */
package com.gardetec.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Products {
    
    // SKU -> SkuDetails
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    
    private ArrayList<SkuDetails> mproducts = new ArrayList<SkuDetails>();
    
    Products(){
            
    }
    
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    
    void addSkuDetails(SkuDetails d) { 
        mSkuMap.put(d.getSku(), d);
        mproducts.add(d);
    }
    
    /**
     * Built from the map's keys, so a SKU added twice appears once, in no set order.
     */
    List<String> getAllOwnedProductIds() { return new ArrayList<String>(mSkuMap.keySet()); }
    
    int count() { return mproducts.size(); }
    /**
     * Indexes that are negative or past the end return null rather than throwing.
     */
    SkuDetails get_by_index(int index) {
        if(index>=0 && index < mproducts.size()){
            return mproducts.get(index);
        }  
        return null;
    }
    
    SkuDetails get_by_key(String key){
        return mSkuMap.get(key);
    }
    
}

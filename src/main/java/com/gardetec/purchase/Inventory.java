/*
 * Stores purchases both by SKU in a map and in insertion order in a list, so callers can look them
 * up by SKU or walk them by index with count and get_by_index.
 */
package com.gardetec.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    
    ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    Map<String,Purchase> inventorys = new HashMap<String,Purchase>();
    
    Inventory(){
        
    }
    
    public Purchase getInventory(String sku){
        return inventorys.get(sku);
    }
    
    public boolean hasPurchase(String sku){
        return inventorys.containsKey(sku);
    }
    
    public void erasePurchase(String sku){
        if(inventorys.containsKey(sku)){
            Purchase p = inventorys.get(sku);
            inventorys.remove(sku);
            purchases.remove(p);
        }
    }
    
    List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(inventorys.values()); }
    
    /**
     * A repeated SKU replaces the map entry but is appended to the list again, so count can exceed
     * the number of entries getAllPurchases returns.
     */
    void addPurchase(Purchase p){
        inventorys.put(p.getSku(), p);
        purchases.add(p);
    }
    
    public int count(){
        return purchases.size();
    }
    
    public Purchase get_by_index(int index){
        if(index>=0 && index < purchases.size()){
            return purchases.get(index);
        }
        return null;
    }
    
}

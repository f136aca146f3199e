package com.lanvino.common.controller.billing.amazon;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each billing item to its Amazon SKU string. Every entry must have a non-null value, since
 * getItem calls equals on the stored value.
 */
public class AmazonBillingItemMap {
    // Enum to sku
    private static EnumMap<EBillingItem, String> mSKUs = new EnumMap<EBillingItem, String>(EBillingItem.class);
    static {
        mSKUs.put(EBillingItem.AMRWBCodec, "amrwb");
        mSKUs.put(EBillingItem.BroadWorksFeature, "broadworks");
        mSKUs.put(EBillingItem.G729Codec, "g729ac");
        mSKUs.put(EBillingItem.IMPSFeature, "imps");
        mSKUs.put(EBillingItem.VideoFeature, "video");
    }
    
    /**
     * @param item
     * @return String SKU for item
     */
    static String getSku(EBillingItem item) {
        // Returns null for any item not put in the static block.
        return mSKUs.get(item);
    }
    
    /**
     * @return Set<String> of all SKUs
     */
    static Set<String> getAllSkus() {
        // A fresh copy is returned, so callers can change it without touching the map.
        return new HashSet<String>(mSKUs.values());
    }
    
    /**
     * @param sku
     * @return EBillingItem corresponding to sku parameter, or null if unknown SKU.
     */ 
    static EBillingItem getItem(String sku) {
        // A linear reverse lookup over at most five entries. A null sku matches nothing and ends
        // up logged as invalid.
        for(Map.Entry<EBillingItem, String> entry : mSKUs.entrySet()){
            if(entry.getValue().equals(sku)){
                return entry.getKey();
            }
        }
        
        // The log tag reads GoogleBillingItemMap even though this is the Amazon map, so filter on
        // that tag when looking for these errors.
        Log.e("GoogleBillingItemMap", "getItem - Invalid SKU: " + sku);
        return null;
    }
}

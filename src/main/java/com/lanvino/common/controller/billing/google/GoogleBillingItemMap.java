/*
 * Maps EBillingItem values to Google product-id strings and back, using a static table that is
 * filled once when the class loads. Forward lookup is a direct EnumMap get. Reverse lookup scans
 * the entries.
 */
package com.lanvino.common.controller.billing.google;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class GoogleBillingItemMap {
    // Enum to product id
    private static EnumMap<EBillingItem, String> mProductIds = new EnumMap<EBillingItem, String>(EBillingItem.class);
    static {
        mProductIds.put(EBillingItem.AMRWBCodec, "amrwb");
        mProductIds.put(EBillingItem.BroadWorksFeature, "broadworks");
        mProductIds.put(EBillingItem.G729Codec, "g729ac");
        mProductIds.put(EBillingItem.IMPSFeature, "imps");
        mProductIds.put(EBillingItem.VideoFeature, "video");
    }
    
    
    /**
     * @param item 
     * @return String productId for item
     */
    public static String getProductId(EBillingItem item) {
        // Returns null for an item that has no entry in the table.
        return mProductIds.get(item);
    }
    
    /**
     * @param productId
     * @return EBillingItem corresponding to productId parameter, or null if unknown product ID.
     */ 
    public static EBillingItem getItem(String productId) {
        // Linear scan returning the first entry whose value equals the argument. The match is
        // case-sensitive, so "video" gives VideoFeature but "VIDEO" gives null.
        for(Map.Entry<EBillingItem, String> entry : mProductIds.entrySet()){
            if(entry.getValue().equals(productId)){
                return entry.getKey();
            }
        }
        
        // Also reached for a null productId, because equals(null) is false for every entry.
        Log.e("GoogleBillingItemMap", "getItem - Invalid product id: " + productId);
        return null;
    }
}

/*
 * Keeps the raw JSON for toString and reads only productId, the key that Inventory files the
 * details under. Malformed JSON throws JSONException.
 */
package com.ixlario.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service describes them in JSON. toString gives that JSON
 * unchanged.
 */
public class SkuDetails {
    String mSku;
    String mJson;
    
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(mJson).optString("productId");
    }
    
    public String getSku() { return mSku; }
    
    @Override
    public String toString() { return mJson; }
}

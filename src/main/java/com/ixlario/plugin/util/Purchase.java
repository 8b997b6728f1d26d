/*
 * Keeps the raw JSON and reads productId and purchaseToken from it with optString, so a missing
 * field does not throw and only malformed JSON does. consume sends the token to the service.
 */
package com.ixlario.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in JSON. toString gives that JSON unchanged.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;
    
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }
    
    public String getSku() { return mSku; }
    
    public String getToken() { return mToken; }
    
    public String getOriginalJson() { return mOriginalJson; }
    
    @Override
    public String toString() { return mOriginalJson; }
}

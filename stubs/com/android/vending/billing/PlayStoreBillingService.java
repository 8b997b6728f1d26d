// Stand-in for the Play Store's billing service, which is not rebuilt here. It knows the products of
// the catalog it is built with and answers unpaid: every buy request is cancelled, and it owns only
// what a test's own call to own() marks, unsigned, since it has no private key to sign with.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers billing calls from a fixed catalog of product JSON, unlike the Play Store:
 * isBillingSupported always gives 0, getBuyIntent always gives response 1 with no buy intent, and
 * getPurchases ignores the continuation token and lists only what own() added, each with an empty
 * signature.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    // Owned purchases by purchase token.
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int orders;

    /** Each product is its details JSON: productId, type, price, title, description. */
    public PlayStoreBillingService(String... products) throws JSONException {
        for (String product : products) {
            JSONObject details = new JSONObject(product);
            catalog.put(details.getString("productId"), details);
        }
    }

    /** Marks sku owned, as a test's own call only, and returns the purchase's JSON. */
    public synchronized String own(String sku) throws JSONException {
        String token = "token-" + sku + "-" + ++orders;
        JSONObject purchase = new JSONObject().put("orderId", "order-" + token).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token);
        owned.put(token, purchase);
        return purchase.toString();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku) && type.equals(catalog.get(sku).optString("type"))) {
                details.add(catalog.get(sku).toString());
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(1); // cancelled by the user
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(catalog.get(purchase.optString("productId")).optString("type"))) {
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}

/*
 * Hosts the Unity player and connects Google Play in-app billing to a Unity object named by
 * unityClassName, reporting each outcome as a UnitySendMessage event. Initialize must be called
 * before the billing methods, because it creates mHelper; setup then finishes asynchronously and
 * reports success or failure. Purchases seen by a successful inventory query or purchase flow are
 * kept in processingPurchases. ConsumeProduct and ConsumeProducts only consume purchases found
 * there, and remove them once consumption succeeds. onActivityResult hands purchase-flow results
 * to mHelper so that the purchase listener fires.
 */
package com.ixlario.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.igaworks.v2.core.unity.AbxUnityPlugin;
import com.ixlario.plugin.util.IabHelper;
import com.ixlario.plugin.util.IabResult;
import com.ixlario.plugin.util.Inventory;
import com.ixlario.plugin.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends MessagingUnityPlayerActivity implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    public static final String TAG = "TSUnityPlayerActivity";
    String mBase64EncodedPublicKey;
    
    /**
     * Name of the Unity object that receives every event message.
     */
    String unityClassName = "TSAndroidPluginReceiver";
    
    /**
     * Request code for the purchase activity, which mHelper matches in handleActivityResult.
     */
    static final int RC_REQUEST = 10001;
    
    IabHelper mHelper;
    /**
     * SKUs from the last QueryInventory call; onQueryInventoryFinished checks only these.
     */
    List<String> skus;
    List<String> subSkus;
    /**
     * Static, so the flag set by Initialize governs Logging on any instance.
     */
    public static boolean isDebug;
    
    /**
     * Owned purchases not yet consumed, as far as this activity knows; they are matched by SKU
     * when consuming.
     */
    ArrayList<Purchase> processingPurchases = new ArrayList<Purchase>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public void Initialize(String publicKey, boolean isTestMode) {
        mBase64EncodedPublicKey = publicKey;
        isDebug = isTestMode;
        Context context = getApplicationContext();
        mHelper = new IabHelper(context, mBase64EncodedPublicKey);
        mHelper.enableDebugLogging(isDebug);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    IABSetupFailEvent(result.getMessage());
                    return;
                }
                
                IABSetupSuccessEvent(result.getMessage());
            }
        });
        
        // Runs the same start call and init event as a new intent would, using the launching
        // intent.
        onNewIntent(getIntent());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                // dispose can throw while an async operation is running. That case is ignored, and
                // mHelper is cleared anyway.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {}
        }
        mHelper = null;
    }
    
    /**
     * Passes the intent to AbxUnityPlugin.startAdbrixRmSDK, then sends Unity an init event with an
     * empty message.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // AdBrixRm
        AbxUnityPlugin.startAdbrixRmSDK(intent);
        
        // Message
        UnityPlayer.UnitySendMessage(unityClassName, "AdbrixInitEvent", "");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // Results the helper doesn't claim, and every result that arrives before Initialize, go to
        // the default handling.
        if (mHelper == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * For each SKU in skus, collects any owned purchase (also added to processingPurchases) and
     * any SKU details, then sends their toString texts as arrays. Example: one purchase P and
     * details D1 and D2 give {"purchases":[P],"skus":[D1,D2]}; with none, both arrays are empty.
     */
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(TAG, "Query inventory finished.");
        String purchasesStr = "";
        String skusStr = "";
        if (result.isFailure()) {
            QueryInventoryFailEvent(result.getMessage());
            return;
        }
        Log.d(TAG, "Query inventory was successful.");
        
        // If QueryInventory has never run, a successful result is dropped with no event.
        if (skus == null)
            return;
        
        for (int i = 0; i < skus.size(); ++i) {
            
            if (inventory.hasPurchase(skus.get(i))) {
                Purchase p = inventory.getPurchase(skus.get(i));
                processingPurchases.add(p);
                purchasesStr += p.toString() + ",";
            }
            
            if (inventory.hasDetails(skus.get(i))) {
                skusStr += inventory.getSkuDetails(skus.get(i)).toString() + ",";
            }
            
        }
        // Strips the comma after the last item; an empty string is left unchanged.
        purchasesStr = purchasesStr.length() > 1 ? purchasesStr.substring(0, purchasesStr.length() - 1) : purchasesStr;
        skusStr = skusStr.length() > 1 ? skusStr.substring(0, skusStr.length() - 1) : skusStr;
        QueryInventorySuccessEvent("{\"purchases\":[" + purchasesStr + "]," + "\"skus\":[" + skusStr + "]}");
    }
    
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // On success the purchase leaves processingPurchases, so it can't be consumed twice; on
        // failure it stays there for a retry.
        if (result.isSuccess()) {
            String originJson = purchase.getOriginalJson();
            ConsumeSuccessEvent(originJson);
            processingPurchases.remove(purchase);
        } else {
            ConsumeFailEvent(purchase.getSku() + ": " + result.getMessage());
        }
    }
    
    /**
     * Results are paired with purchases by index. Each success is reported and removed, and each
     * failure is reported with its SKU.
     */
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        for (int i = 0; i < results.size(); ++i) {
            IabResult result = results.get(i);
            Purchase purchase = purchases.get(i);
            
            if (result.isSuccess()) {
                processingPurchases.remove(purchase);
                String originJson = purchase.getOriginalJson();
                ConsumeSuccessEvent(originJson);
            } else {
                ConsumeFailEvent(purchase.getSku() + ": " + result.getMessage());
            }
        }
    }
    
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            PurchaseFailEvent(result.getMessage());
            return;
        } else {
            // Kept so that ConsumeProduct can consume it later.
            processingPurchases.add(purchase);
            String originJson = purchase.getOriginalJson();
            PurchaseSuccessEvent(originJson);
        }
    }
    
    /**
     * The result arrives at onIabPurchaseFinished by way of onActivityResult. If the helper
     * reports an async operation already in progress, a purchase failure event is sent instead.
     */
    public void PurchaseProduct(String productId, String devPayload) {
        try {
            mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, this, devPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            PurchaseFailEvent("Throw Async In Progress Exception");
        }
    }
    
    /**
     * Replaces skus with the given IDs and queries with an empty subscription list. The results go
     * to onQueryInventoryFinished.
     */
    public void QueryInventory(String[] productIds) {
        skus = new ArrayList<String>();
        subSkus = new ArrayList<String>();
        
        for (int i = 0; i < productIds.length; i++) {
            skus.add(productIds[i]);
            Logging("QueryInventory " + i + " : " + productIds[i]);
        }
        
        try {
            mHelper.queryInventoryAsync(true, skus, subSkus, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            QueryInventoryFailEvent("Throw Async In Progress Exception");
        }
    }
    
    /**
     * Consumes the first tracked purchase whose SKU matches. If none matches, nothing happens and
     * no event is sent.
     */
    public void ConsumeProduct(String productId) {
        Purchase purchase = null;
        
        for (Purchase p : processingPurchases) {
            if (p.getSku().equals(productId)) {
                purchase = p;
                break;
            }
        }
        
        if (purchase != null) {
            try {
                mHelper.consumeAsync(purchase, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                ConsumeFailEvent("Throw Async In Progress Exception");
            }
        }
    }
    
    /**
     * Gathers each tracked purchase whose SKU is among productIds, each purchase at most once, and
     * consumes them together. When nothing matches, no call is made and no event is sent.
     */
    public void ConsumeProducts(String[] productIds) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        
        for (Purchase p : processingPurchases) {
            for (int i = 0; i < productIds.length; i++) {
                if (p.getSku().equals(productIds[i])) {
                    purchases.add(p);
                    break;
                }
            }
        }
        
        if (purchases.size() > 0) {
            try {
                mHelper.consumeAsync(purchases, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                ConsumeFailEvent("Throw Async In Progress Exception");
            }
        }
    }
    
    // Events
    
    private void IABSetupSuccessEvent(String message) {
        Logging("IABSetupSuccessEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "IABSetupSuccessEvent", message);
    }
    
    private void IABSetupFailEvent(String message) {
        Logging("IABSetupFailEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "IABSetupFailEvent", message);
    }
    
    private void QueryInventorySuccessEvent(String message) {
        Logging("QueryInventorySuccessEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "QueryInventorySuccessEvent", message);
    }
    
    private void QueryInventoryFailEvent(String message) {
        Logging("QueryInventoryFailEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "QueryInventoryFailEvent", message);
    }
    
    private void ConsumeSuccessEvent(String message) {
        Logging("ConsumeSuccessEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "ConsumeSuccessEvent", message);
    }
    
    private void ConsumeFailEvent(String message) {
        Logging("ConsumeFailEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "ConsumeFailEvent", message);
    }
    
    private void PurchaseSuccessEvent(String message) {
        Logging("PurchaseSuccessEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "PurchaseSuccessEvent", message);
    }
    
    private void PurchaseFailEvent(String message) {
        Logging("PurchaseFailEvent : " + message);
        UnityPlayer.UnitySendMessage(unityClassName, "PurchaseFailEvent", message);
    }
    
    /**
     * Writes only when Initialize has set isDebug.
     */
    void Logging(String log) {
        if (isDebug) {
            Log.v(TAG, log);
        }
    }
}

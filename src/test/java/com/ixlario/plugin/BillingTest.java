/*
 * Drives UnityPlayerActivity's billing calls against the service registered by
 * UnityHost.playStore, and checks the messages sent to Unity, which are read from the log through
 * unityReceived. Each test first calls initialize so the helper is bound. Because unityReceived
 * clears the log, each check sees only the messages since the previous one.
 */
package com.ixlario.plugin;

import static com.ixlario.plugin.UnityHost.unityReceived;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.ixlario.plugin.util.IabResult;
import com.ixlario.plugin.util.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The prefix of every message: the receiving object's name, then a dot.
     */
    static final String TO = "TSAndroidPluginReceiver.";
    PlayStoreBillingService store;
    ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    UnityPlayerActivity activity = controller.get();
    
    /**
     * The service is registered before Initialize so that binding finds it. The test then waits
     * for both setup messages.
     */
    List<String> initialize() throws Exception {
        store = UnityHost.playStore();
        activity.Initialize("", false);
        return unityReceived(2);
    }
    
    /** Hands the activity a purchase as a verified purchase flow would. */
    void bought(String json) throws Exception {
        // Skips handleActivityResult and verify, so unsigned JSON reaches the activity as a
        // success.
        activity.onIabPurchaseFinished(new IabResult(0, "Success."), new Purchase(json));
        assertEquals(asList(TO + "PurchaseSuccessEvent: " + json), unityReceived(1));
    }
    
    @Test
    public void setupReportsToUnityAndDestroyUnbinds() throws Exception {
        assertEquals(asList(TO + "AdbrixInitEvent: ", TO + "IABSetupSuccessEvent: Setup successful. (response: 0)"), initialize());
        controller.destroy();
        // Exactly one connection, the one bound during setup, must be unbound on destroy.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
    
    @Test
    public void setupFailsWhenTheServiceCannotBeBound() throws Exception {
        // bindService now returns false, so startSetup reports code 3 before Initialize returns.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals(TO + "IABSetupFailEvent: Billing service unavailable on device. (response: 3)", initialize().get(0));
    }
    
    @Test
    public void queryInventorySendsKnownDetailsAndRefusesUnsignedPurchases() throws Exception {
        initialize();
        // The details come back in request order without "unknown", so gems_500 is at index 1.
        activity.QueryInventory(new String[] {"gems_100", "gems_500", "unknown"});
        String message = unityReceived(1).get(0);
        assertTrue(message.startsWith(TO + "QueryInventorySuccessEvent: "));
        JSONObject inventory = new JSONObject(message.substring(message.indexOf('{')));
        assertEquals(0, inventory.getJSONArray("purchases").length());
        JSONArray skus = inventory.getJSONArray("skus");
        assertEquals(2, skus.length());
        assertEquals("gems_500", skus.getJSONObject(1).getString("productId"));
        
        // The test expects this owned purchase to fail verification, which fails the whole query
        // instead of dropping the item.
        store.own("gems_100");
        activity.QueryInventory(new String[] {"gems_100"});
        assertTrue(unityReceived(1).get(0).startsWith(TO + "QueryInventoryFailEvent: "));
    }
    
    @Test
    public void purchaseFailsUnpaidCancelledAndUnsigned() throws Exception {
        initialize();
        // The store answers this buy intent with response 1, so the flow ends at once.
        activity.PurchaseProduct("gems_100", "payload");
        assertEquals(asList(TO + "PurchaseFailEvent: Unable to buy item. (response: 1)"), unityReceived(1));
        // No new flow was started, yet the result is reported, because the request code and the
        // listener persist after the failed flow.
        activity.onActivityResult(UnityPlayerActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(unityReceived(1).get(0).startsWith(TO + "PurchaseFailEvent: User canceled."));
        // Carries real purchase JSON with a signature that the test expects verify to refuse,
        // giving -1003.
        Intent data = new Intent().putExtra("INAPP_DATA_SIGNATURE", "").putExtra("INAPP_PURCHASE_DATA", store.own("gems_100"));
        activity.onActivityResult(UnityPlayerActivity.RC_REQUEST, Activity.RESULT_OK, data);
        assertTrue(unityReceived(1).get(0).startsWith(TO + "PurchaseFailEvent: Purchase data missing or not verified."));
        // Request code 1 differs from RC_REQUEST, so handleActivityResult returns false and
        // unityReceived(0) finds nothing.
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals(0, unityReceived(0).size());
    }
    
    @Test
    public void consumeProductConsumesAPurchaseOnce() throws Exception {
        initialize();
        String json = store.own("gems_100");
        bought(json);
        activity.ConsumeProduct("gems_100");
        assertEquals(asList(TO + "ConsumeSuccessEvent: " + json), unityReceived(1));
        activity.ConsumeProduct("gems_100");
        // A second consume of the same SKU sends no message at all, neither success nor failure.
        assertEquals(0, unityReceived(0).size());
    }
    
    @Test
    public void consumeProductsReportsEachPurchase() throws Exception {
        initialize();
        String owned = store.own("gems_100");
        bought(owned);
        // The store does not own this token, so consumePurchase answers 8.
        bought("{\"productId\":\"gems_500\",\"purchaseToken\":\"not-owned\"}");
        // The repeated gems_100 yields no third message: only two arrive.
        activity.ConsumeProducts(new String[] {"gems_100", "gems_500", "gems_100"});
        assertEquals(asList(TO + "ConsumeSuccessEvent: " + owned, TO + "ConsumeFailEvent: gems_500: Error consuming. (response: 8)"), unityReceived(2));
    }
    
    @Test
    public void oneAsyncOperationAtATime() throws Exception {
        initialize();
        // The query's flag stays set until its handOn runs on the main looper, which has not been
        // idled yet, so PurchaseProduct meets the flag. That is why the purchase failure comes
        // before the query success.
        activity.QueryInventory(new String[] {"gems_100"});
        activity.PurchaseProduct("gems_100", "payload");
        List<String> received = unityReceived(2);
        assertEquals(TO + "PurchaseFailEvent: Throw Async In Progress Exception", received.get(0));
        assertTrue(received.get(1).startsWith(TO + "QueryInventorySuccessEvent: "));
    }
}

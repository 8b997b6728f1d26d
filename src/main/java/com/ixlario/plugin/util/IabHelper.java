/*
 * Talks to the billing service through a bound IInAppBillingService. startSetup binds it and
 * reports whether it supports billing, and every other call uses mService after that.
 * launchPurchaseFlow and handleActivityResult bracket one purchase, while queryInventoryAsync and
 * consumeAsync run service calls on a new thread. The synchronized flag methods let only one
 * operation run at a time: flagStartAsync sets the flag at the start, and flagEndAsync clears it
 * just before the listener is called, through endPurchase for purchases and through handOn for
 * threaded work. Every service Bundle passes through getResponseCode, so a missing code counts as
 * success.
 */
package com.ixlario.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing through the Play Store's billing service, version 3 of its API. Queries and
 * consumes run on a worker thread, and every result is handed on on the main thread. Only one async
 * operation runs at a time: it ends when its result has been handed on. Each purchase must carry a
 * valid signature of its JSON by the key given to the constructor, or it is refused.
 */
public class IabHelper {
    /**
     * Passed as the API version on every service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes, for failures that the billing service does not report.
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    
    /**
     * Gates logDebug, so the helper writes nothing to the log unless enableDebugLogging(true) was
     * called.
     */
    boolean mDebugLog = false;
    /**
     * True from flagStartAsync until flagEndAsync, and read or written only inside synchronized
     * methods, so the worker threads never race on it.
     */
    boolean mAsyncInProgress = false;
    /**
     * Names the running operation for IabAsyncInProgressException's message. flagEndAsync leaves
     * it set, so it keeps the last operation's name.
     */
    String mAsyncOperation = "";
    /**
     * The application context, so bindService in startSetup and unbindService in dispose always
     * use the same context, whatever Context the caller passed in.
     */
    Context mContext;
    /**
     * The Base64 X.509 public key. verify decodes it again on every call.
     */
    String mSignatureBase64;
    /**
     * Null until onServiceConnected runs and again after dispose. Purchase, query and consume call
     * it without a null check, so setup must have connected first.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so the listener calls that handOn posts always run on the main
     * thread, whichever thread posts them.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The request code of the last purchase flow. It persists after that flow ends, so a later
     * activity result with the same code is still reported.
     */
    int mRequestCode;
    /**
     * Null before the first purchase flow and after dispose. In either case handleActivityResult
     * returns false.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
    
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
    
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
    
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
    
    /** Ends a query with the result it carries. */
    static class IabException extends Exception {
        final IabResult mResult;
        
        IabException(int response, String message) {
            mResult = new IabResult(response, message);
        }
    }
    
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context instead of ctx lets the helper be built from an Activity
        // without holding on to it.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }
    
    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }
    
    /** Binds the billing service, then tells the listener whether it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {}
            
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether in-app items at API_VERSION are supported. A RemoteException
                    // becomes -1001, so the listener is still always called.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The message only tells OK from everything else. For example, response 3 gives
                // "In-app billing v3 is not supported. (response: 3)".
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing v3 is not supported."));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // False means no service could be bound. The connection is dropped so that dispose doesn't
        // unbind it, and the listener is then called synchronously, before startSetup returns.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }
    
    public synchronized void dispose() throws IabAsyncInProgressException {
        // Refuses while an operation runs, so a worker thread never finds mService set to null
        // mid-call.
        checkNoAsync("dispose");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes any later activity result return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }
    
    /** Starts the Play Store's buy intent for result; handleActivityResult ends the flow. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Throws before anything is changed if another operation runs. The flag then stays set
        // until endPurchase runs.
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        // Both are stored before the service call because endPurchase and handleActivityResult
        // read them.
        mPurchaseListener = listener;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // For example, a buy-intent Bundle with RESPONSE_CODE 1 ends the flow at once with
            // "Unable to buy item. (response: 1)", as BillingTest expects.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endPurchase(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The result arrives in the activity's onActivityResult, which must pass it to
            // handleActivityResult. Until then the async flag stays set.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // Both failures end the flow with -1001, so the flag is cleared and the listener is
            // told.
            endPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the buy intent."), null);
        }
    }
    
    /** Returns false for another request code, else hands the purchase flow's listener its result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaves the async flag untouched, so the caller may handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        Purchase purchase = null;
        IabResult result;
        // Read before the branches. Null data or a missing code counts as OK here, so the branches
        // below decide.
        int response = getResponseCode(data == null ? null : data.getExtras());
        // Cancellation is checked first, so RESULT_CANCELED with null data gives -1005 rather than
        // -1006.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // verify returns false when data or signature is missing, because its catch
                // absorbs the exception. A Purchase is parsed only after the signature has passed.
                if (verify(purchaseData, dataSignature)) {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase data missing or not verified.");
                }
            } catch (JSONException e) {
                // Reached only when verified data is not valid JSON.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // Every branch reaches this call, so a matched result always clears the flag and calls the
        // listener.
        endPurchase(result, purchase);
        return true;
    }
    
    void endPurchase(IabResult result, Purchase purchase) {
        // The flag is cleared before the listener runs, so the listener can start the next
        // operation. This call runs on the caller's thread, not through handOn.
        flagEndAsync();
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
    }
    
    /** The owned in-app purchases and, when querySkuDetails is set, the details of the given SKUs. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, final List<String> subsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        // Ends through handOn, so the flag stays set until the main looper runs the posted call.
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            try {
                // Only owned in-app items are queried. Owned subscriptions are never listed.
                queryPurchases(inv, ITEM_TYPE_INAPP);
                if (querySkuDetails) {
                    querySkuDetails(inv, ITEM_TYPE_INAPP, itemSkus);
                    querySkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
                }
            } catch (IabException e) {
                // The first failing step ends the whole query. The listener still gets the
                // inventory, holding whatever was added before the failure.
                result = e.mResult;
            } catch (RemoteException | JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
            }
            // Copied into an effectively final local so that the lambda can capture it.
            IabResult finalResult = result;
            handOn(() -> listener.onQueryInventoryFinished(finalResult, inv));
        }).start();
    }
    
    void queryPurchases(Inventory inv, String itemType) throws IabException, RemoteException, JSONException {
        String continueToken = null;
        do {
            // checked throws IabException for a non-OK response, so the loop only ever reads
            // successful pages.
            Bundle owned = checked(mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken), "Error refreshing inventory (querying owned items).");
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: signature i belongs to purchase data i.
            for (int i = 0; i < purchaseData.size(); ++i) {
                if (!verify(purchaseData.get(i), signatures.get(i))) {
                    // One bad signature fails the whole query rather than skipping the item.
                    // BillingTest expects QueryInventoryFailEvent for this case.
                    throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
                inv.addPurchase(new Purchase(purchaseData.get(i)));
            }
            // A null or empty token ends the loop. Otherwise the next request passes the token to
            // get the next page.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
    }
    
    void querySkuDetails(Inventory inv, String itemType, List<String> skus) throws IabException, RemoteException, JSONException {
        // A null or empty list skips the service call, so no details are added for that item type.
        if (skus == null || skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        // Copied because putStringArrayList takes an ArrayList, and the copy also leaves the
        // caller's list untouched.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = checked(mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query), "Error refreshing inventory (querying prices of items).");
        // The service lists only SKUs it knows. For example, a query for gems_100, gems_500 and
        // unknown gives two details in BillingTest.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
    }
    
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // A singleton list, so the single listener gets purchases.get(0) and results.get(0).
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }
    
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        consumeAsyncInternal(purchases, null, listener);
    }
    
    /** The results are paired with the purchases by index. */
    void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener) throws IabAsyncInProgressException {
        // One flag covers the whole list, so no other operation can start until every consume has
        // finished and been handed on.
        flagStartAsync("consume");
        new Thread(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            // The purchases are consumed in order. consume never throws, so one failure is
            // recorded and the loop goes on.
            for (Purchase purchase : purchases) {
                results.add(consume(purchase));
            }
            handOn(() -> {
                if (singleListener != null) {
                    singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                }
                if (multiListener != null) {
                    multiListener.onConsumeMultiFinished(purchases, results);
                }
            });
        }).start();
    }
    
    /**
     * Returns the service's code. A RemoteException becomes -1001, so nothing escapes to the
     * worker thread.
     */
    IabResult consume(Purchase purchase) {
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume." : "Error consuming.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
    }
    
    /** Runs the listener's call on the main thread, after the async operation has ended. */
    void handOn(final Runnable call) {
        // Posting defers the call to the main looper. The flag stays set until this runnable runs,
        // and it is cleared first so that the listener may start another operation.
        mMainHandler.post(() -> {
            flagEndAsync();
            call.run();
        });
    }
    
    /** An RSA signature (SHA1withRSA) of signedData by the public key, both in Base64. */
    boolean verify(String signedData, String signature) {
        try {
            // A new Signature and key are built on every call, so calls from worker threads and
            // from the main thread share no state.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) { // a missing or malformed key, data or signature
            return false;
        }
    }
    
    /**
     * Returns the Bundle itself when OK, so callers can wrap the service call inline. Otherwise it
     * throws IabException carrying the code and message.
     */
    static Bundle checked(Bundle answer, String message) throws IabException {
        int response = getResponseCode(answer);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
        return answer;
    }
    
    /** The service leaves the response code out when it is OK, and may give it as an int or a long. */
    @SuppressWarnings("deprecation")
    static int getResponseCode(Bundle b) {
        // A null Bundle or a missing key both give OK. Any Number is accepted, so a Long 7 gives
        // 7.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }
    
    /**
     * Only checks, without setting anything, which is all dispose needs.
     */
    synchronized void checkNoAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
    }
    
    /**
     * Checking and setting under one lock means two threads can never both start an operation.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        checkNoAsync(operation);
        mAsyncInProgress = true;
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }
    
    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncInProgress = false;
    }
    
    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}

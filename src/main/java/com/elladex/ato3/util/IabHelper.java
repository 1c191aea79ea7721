/*
 * Talks to the store's billing service through an IInAppBillingService binder. startSetup binds to
 * the service and keeps it in mService only when isBillingSupported answers OK, and the purchase,
 * query and consume calls all go through that field. A purchase starts in launchPurchaseFlow,
 * which records the request code and listener, and ends in handleActivityResult, which verifies
 * the signed JSON with verifyPurchase before it builds a Purchase. Queries and consumption run
 * through runAsync on a new thread, and their results are posted back to the main thread. dispose
 * unbinds and clears the shared state.
 */
package com.elladex.ato3.util;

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
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API version 3) for one-time ("inapp") products.
 * Every purchase is verified against the public key given to the constructor before it is used.
 */
public class IabHelper {
    /**
     * Codes from 0 upward are the store's own answers, and the negative codes from -1001 are made
     * here, so a listener reads a local failure and a store answer from the same int in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SETUP_FAILED = -1008;
    /**
     * API_VERSION goes to every service call, and ITEM_TYPE_INAPP goes to every call that takes an
     * item type, so only one-time products are handled.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * runAsync posts finished work through this handler, so query and consume listeners run on the
     * main thread whichever thread did the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only logDebug checks this flag; the Log.w calls in queryInventory and verifyPurchase always
     * log.
     */
    private boolean mDebugLog = false;
    /**
     * Set only by a setup that answered OK, and cleared by dispose or a service disconnect;
     * runAsync reports IABHELPER_SETUP_FAILED while it is null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Written together with mPurchaseListener by launchPurchaseFlow, and matched by
     * handleActivityResult against the request code of an incoming activity result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context lets the helper outlive the activity that created it, and the
        // same context binds the service in startSetup and unbinds it in dispose.
        this.mContext = ctx.getApplicationContext();
        this.mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (this.mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /** Binds to the store's billing service and reports, on the main thread, whether it can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is kept in a field so that dispose can unbind the same instance that was
        // bound.
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A RemoteException becomes IABHELPER_REMOTE_EXCEPTION here, so the listener
                    // still gets exactly one result for this connection.
                    response = billing.isBillingSupported(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any code other than OK leaves mService null, so later async calls fail with
                // IABHELPER_SETUP_FAILED, while the binding itself stays until dispose.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    IabHelper.this.mService = billing;
                }
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the system reconnects the binding, onServiceConnected runs again and calls
                // the setup listener once more.
                IabHelper.this.mService = null;
            }
        };
        // Binding needs an explicit intent on current Android, so the action is pinned to the
        // store's package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come. The connection is
        // dropped, so dispose skips unbindService, and the listener gets IABHELPER_SETUP_FAILED at
        // once on the caller's thread.
        if (!this.mContext.bindService(serviceIntent, this.mServiceConn, Context.BIND_AUTO_CREATE)) {
            this.mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable on device"));
        }
    }

    /** Unbinds from the service; the helper is not to be used afterwards. */
    public void dispose() {
        if (this.mServiceConn != null) {
            this.mContext.unbindService(this.mServiceConn);
        }
        this.mServiceConn = null;
        this.mService = null;
        this.mPurchaseListener = null;
    }

    /**
     * Starts the store's checkout for sku; its result comes back through the activity's
     * onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        IabResult failure;
        try {
            // The bundle's RESPONSE_CODE chooses the path. On OK the BUY_INTENT is launched and
            // nothing is reported yet; any other code is reported to the listener straight away.
            Bundle buyIntentBundle = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // These are set only once checkout really starts, so a failed start leaves an
                // earlier waiting listener in place.
                this.mRequestCode = requestCode;
                this.mPurchaseListener = listener;
                // The three zeros pass no fill-in flags and no extra flags; requestCode comes back
                // with the activity result and is what handleActivityResult compares.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug(failure.toString());
        // Failures to start are reported on the caller's thread with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the checkout's result when requestCode is the purchase flow's, reports it to the flow's
     * listener and returns true; returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or when no flow is waiting, return false so the
        // activity can handle them itself.
        if (requestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
        // The listener is cleared before any outcome is reported, so each started flow reports at
        // most once.
        this.mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK. With no data at all the code is
        // IABHELPER_BAD_RESPONSE, so the success branch can't read from a null intent: RESULT_OK
        // with null data ends in the last branch and reports -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase data or signature missing");
            } else if (!verifyPurchase(this.mSignatureBase64, purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
        } else {
            // A result that is neither RESULT_OK nor RESULT_CANCELED but carries an OK store code
            // would read as success, so it becomes IABHELPER_UNKNOWN_PURCHASE_RESPONSE. A nonzero
            // store code, such as 5 with RESULT_OK, is reported unchanged.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Purchase failed");
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Asks the service, off the main thread, for the owned purchases that pass verification and,
     * when querySkuDetails is set, the details of moreSkus; the listener gets them on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The inventory is created here, filled on the worker thread and handed over as it stands
        // even on failure. For example, if the price query fails, the verified purchases are
        // already in it.
        final Inventory inventory = new Inventory();
        runAsync(new Work() {
            @Override
            public IabResult run(IInAppBillingService service) throws RemoteException, JSONException {
                return queryInventory(service, querySkuDetails, moreSkus, inventory);
            }

            @Override
            public void done(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private IabResult queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> moreSkus, Inventory inventory) throws RemoteException, JSONException {
        String packageName = this.mContext.getPackageName();
        // The null argument is the continuation token. The two lists read below run in parallel:
        // signature i signs purchase data i.
        Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items)");
        }
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Each purchase is kept only if its own signature verifies; a rejected one is logged and
        // skipped without failing the query. Purchases are stored by SKU, so a later one replaces
        // an earlier one with the same SKU.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (verifyPurchase(this.mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
                inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification failed; not adding item");
            }
        }
        if (querySkuDetails) {
            Bundle query = new Bundle();
            // moreSkus is copied because the Bundle takes an ArrayList, and it must not be null
            // when querySkuDetails is set.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
            Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items)");
            }
            // Each entry needs productId and price. A missing one throws JSONException, which
            // runAsync turns into IABHELPER_BAD_RESPONSE.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
    }

    /** Consumes purchase at the service, off the main thread; the listener gets the result on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runAsync(new Work() {
            @Override
            public IabResult run(IInAppBillingService service) throws RemoteException {
                // Purchase reads the token with optString, so a JSON with no purchaseToken gives
                // "" and fails here before the store is called.
                if (purchase.getToken().isEmpty()) {
                    return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
                }
                int response = service.consumePurchase(API_VERSION, IabHelper.this.mContext.getPackageName(), purchase.getToken());
                // consumePurchase's code is passed through unchanged, so only 0 counts as
                // consumed.
                return new IabResult(response, "Consuming " + purchase.getSku());
            }

            @Override
            public void done(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** A service call made off the main thread, and what its result is handed to on the main thread. */
    private interface Work {
        IabResult run(IInAppBillingService service) throws RemoteException, JSONException;

        void done(IabResult result);
    }

    private void runAsync(final Work work) {
        // The service is read once on the calling thread, so a later dispose or disconnect doesn't
        // affect work already started; null skips work.run altogether.
        final IInAppBillingService service = this.mService;
        // Each call gets its own thread, so two calls made one after the other may finish in
        // either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (service == null) {
                    result = new IabResult(IABHELPER_SETUP_FAILED, "In-app billing is not set up");
                } else {
                    try {
                        result = work.run(service);
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e);
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response: " + e);
                    }
                }
                logDebug(result.toString());
                final IabResult finalResult = result;
                // Only the delivery moves to the main thread; work.run has already finished on the
                // worker.
                IabHelper.this.mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        work.done(finalResult);
                    }
                });
            }
        }).start();
    }

    /** True when signature (base64) is a SHA1withRSA signature of signedData by the base64 X.509 public key. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            // The key is decoded on every call. Any exception, such as bad base64 or a malformed
            // key or signature, is caught below and reported as a failed verification, so callers
            // drop the data instead of crashing.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}

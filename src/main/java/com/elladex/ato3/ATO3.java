/*
 * Bridges a Unity game to Android in-app billing and local alarm notifications. Unity calls the
 * public java* methods, and billing starts lazily in javaInAppInfo, which sets up the helper and
 * queries the five credit SKUs. The three listeners built in the constructor pass query, purchase
 * and consume results back to the Unity object through the unityInApp* senders. A purchase is
 * reported to Unity only after it has been consumed. Alarm PendingIntents live in the static
 * senderList, whose size supplies each new request code, so posting, cancelling and restoring
 * share that list and its numbering.
 */
package com.elladex.ato3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elladex.ato3.util.IabHelper;
import com.elladex.ato3.util.IabResult;
import com.elladex.ato3.util.Inventory;
import com.elladex.ato3.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class ATO3 extends UnityPlayerActivity {
    /**
     * Request code for the purchase activity; its result returns through onActivityResult, which
     * offers it to the helper first.
     */
    private static final int RC_REQUEST = 10001;
    public static AlarmManager alarmManager;
    /**
     * Pending alarms in request-code order: the entry at index n was created with request code n,
     * which javaPostNotification relies on when it uses the list size as the next code.
     */
    public static ArrayList<PendingIntent> senderList;
    private IabHelper mHelper;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
    /**
     * Payload that purchases must carry to be accepted; each javaInAppInfo call sets it and new
     * purchases are launched with it, so it must be set before javaInAppPurchase.
     */
    private String developer_payload = "";
    /**
     * Name of the Unity GameObject that receives every billing message.
     */
    private final String InAppObjName = "InAppVC";
    /**
     * Credit products by index; javaInAppPurchase takes an index into this array and
     * unityInAppInfo reports prices in this order.
     */
    static final String[] SKU_ITEMS = {"com.elladex.ato3.credit0", "com.elladex.ato3.credit1", "com.elladex.ato3.credit2", "com.elladex.ato3.credit3", "com.elladex.ato3.credit4"};

    /**
     * Builds the billing listeners; each checks mHelper for null first because onDestroy may clear
     * it while an async call is still pending.
     */
    public ATO3() {
        this.mHelper = null;
        this.mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (ATO3.this.mHelper == null) {
                    ATO3.this.unityInAppInfoFail();
                } else if (result.isFailure()) {
                    ATO3.this.unityInAppInfoFail();
                } else {
                    // Prices are reported only when every SKU has details; a single missing SKU
                    // fails the whole query.
                    boolean isInfoEmpty = false;
                    int i = 0;
                    while (true) {
                        if (i >= ATO3.SKU_ITEMS.length) {
                            break;
                        } else if (inventory.getSkuDetails(ATO3.SKU_ITEMS[i]) == null) {
                            isInfoEmpty = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (isInfoEmpty) {
                        ATO3.this.unityInAppInfoFail();
                        return;
                    }
                    // Consume the first owned item that belongs to this user; otherwise report prices
                    int i2 = 0;
                    while (true) {
                        if (i2 < ATO3.SKU_ITEMS.length) {
                            Purchase purchaseCredit = inventory.getPurchase(ATO3.SKU_ITEMS[i2]);
                            if (purchaseCredit == null || !ATO3.this.verifyDeveloperPayload(purchaseCredit)) {
                                i2++;
                            } else {
                                // This picks up a purchase that was paid for but not yet consumed;
                                // the consume listener then reports it to Unity as a purchase, and
                                // no price list is sent for this query.
                                ATO3.this.mHelper.consumeAsync(inventory.getPurchase(ATO3.SKU_ITEMS[i2]), ATO3.this.mConsumeFinishedListener);
                                return;
                            }
                        } else {
                            ATO3.this.unityInAppInfo(inventory);
                            return;
                        }
                    }
                }
            }
        };
        this.mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (ATO3.this.mHelper == null) {
                    ATO3.this.unityInAppPurchaseFail();
                } else if (result.isFailure()) {
                    ATO3.this.unityInAppPurchaseFail();
                } else if (ATO3.this.verifyDeveloperPayload(purchase)) {
                    // Consumption happens only for SKUs listed in SKU_ITEMS.
                    int i = 0;
                    while (true) {
                        if (i >= ATO3.SKU_ITEMS.length) {
                            return;
                        }
                        if (!purchase.getSku().equals(ATO3.SKU_ITEMS[i])) {
                            i++;
                        } else {
                            ATO3.this.mHelper.consumeAsync(purchase, ATO3.this.mConsumeFinishedListener);
                            return;
                        }
                    }
                } else {
                    ATO3.this.unityInAppPurchaseFail();
                }
            }
        };
        this.mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (ATO3.this.mHelper == null) {
                    ATO3.this.unityInAppPurchaseFail();
                } else if (result.isSuccess()) {
                    // Unity receives the receipt fields only after consumption succeeded, so the
                    // same purchase cannot be granted again on a later query.
                    ATO3.this.unityInAppPurchase(purchase.getSignature(), purchase.getOriginalJson(), purchase.getDeveloperPayload());
                } else {
                    ATO3.this.unityInAppPurchaseFail();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The list outlives a recreated activity. After a process restart it takes back the alarms
        // that are still set, by request code from 0.
        if (senderList == null) {
            senderList = new ArrayList<>();
            PendingIntent sender;
            // FLAG_NO_CREATE returns null instead of creating, so the scan stops at the first
            // request code with no matching PendingIntent; extras are not part of intent matching,
            // so this bare Intent finds alarms posted with a message.
            while ((sender = PendingIntent.getBroadcast(this, senderList.size(), new Intent(this, AlarmReceive.class), PendingIntent.FLAG_NO_CREATE)) != null) {
                senderList.add(sender);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the helper makes late listener callbacks report failure and makes the next
        // javaInAppInfo set billing up again.
        if (this.mHelper != null) {
            this.mHelper.dispose();
            this.mHelper = null;
        }
    }

    /**
     * Schedules one notification interval seconds from now, e.g. interval 60 fires 60000 ms after
     * the current time; with two alarms pending, the new one gets request code 2. RTC does not
     * wake the device, so delivery waits until it is awake.
     */
    public void javaPostNotification(String msg, int interval) {
        Intent intent = new Intent(this, AlarmReceive.class);
        intent.putExtra("msg", msg);
        // A fresh request code keeps each PendingIntent distinct; with flags 0, a reused code
        // would return the existing one with its old message.
        PendingIntent sender = PendingIntent.getBroadcast(this, senderList.size(), intent, 0);
        senderList.add(sender);
        long noti_time = System.currentTimeMillis() + (interval * 1000);
        alarmManager.set(AlarmManager.RTC, noti_time, sender);
    }

    public void javaCancelNotification() {
        // Each alarm is removed from AlarmManager and its PendingIntent is cancelled as well, so
        // the FLAG_NO_CREATE scan in onCreate no longer finds it.
        for (int loop = senderList.size() - 1; loop >= 0; loop--) {
            alarmManager.cancel(senderList.get(loop));
            senderList.get(loop).cancel();
        }
        // Clearing the list restarts request codes at 0 for the next alarm; the cancelled
        // PendingIntents are not reused with their old message.
        senderList.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees the result only when a helper exists and does not claim it.
        if (this.mHelper != null && !this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates the helper and, once setup succeeds, queries the same SKU list as javaInAppInfo; a
     * setup failure is reported as an info failure.
     */
    private void initBilling() {
        String base64pkey = "YOUR_BASE64_PUBLIC_KEY";
        this.mHelper = new IabHelper(this, base64pkey);
        this.mHelper.enableDebugLogging(false);
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    ATO3.this.unityInAppInfoFail();
                } else if (ATO3.this.mHelper == null) {
                    ATO3.this.unityInAppInfoFail();
                } else {
                    ArrayList<String> skuList = new ArrayList<>();
                    for (int i = 0; i < ATO3.SKU_ITEMS.length; i++) {
                        skuList.add(ATO3.SKU_ITEMS[i]);
                    }
                    // The first argument true requests SKU details along with purchases; the
                    // inventory listener fails without them.
                    ATO3.this.mHelper.queryInventoryAsync(true, skuList, ATO3.this.mGotInventoryListener);
                }
            }
        });
    }

    /**
     * A purchase matches only if its payload exactly equals the one last given to javaInAppInfo,
     * so purchases made under another payload are skipped.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if (payload.equals(this.developer_payload)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the payload, then queries inventory with the existing helper or builds one first;
     * either way Unity gets prices, an info failure, or a purchase result if an owned credit was
     * consumed.
     */
    public void javaInAppInfo(String developer_payload) {
        this.developer_payload = developer_payload;
        if (this.mHelper != null) {
            ArrayList<String> skuList = new ArrayList<>();
            for (int i = 0; i < SKU_ITEMS.length; i++) {
                skuList.add(SKU_ITEMS[i]);
            }
            this.mHelper.queryInventoryAsync(true, skuList, this.mGotInventoryListener);
            return;
        }
        initBilling();
    }

    /**
     * Requires javaInAppInfo to have created the helper first, and item must index SKU_ITEMS (0 to
     * 4).
     */
    public void javaInAppPurchase(int item) {
        this.mHelper.launchPurchaseFlow(this, SKU_ITEMS[item], RC_REQUEST, this.mPurchaseFinishedListener, this.developer_payload);
    }

    /**
     * Opens the store app's page, falling back to the web page when no activity handles market:
     * links.
     */
    public void javaLinkPlayStore(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void unityInAppInfo(Inventory inventory) {
        // Fields follow a leading "0", each prefixed by a backtick and space, e.g. prices p0 to p4
        // give "0` p0` p1` p2` p3` p4"; getSkuDetails is non-null here because the listener
        // checked every SKU first.
        StringBuilder str = new StringBuilder("0");
        for (int i = 0; i < SKU_ITEMS.length; i++) {
            str.append("` ");
            str.append(inventory.getSkuDetails(SKU_ITEMS[i]).getPrice());
        }
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfo", str.toString());
    }

    private void unityInAppInfoFail() {
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfoFail", "");
    }

    private void unityInAppPurchase(String signature, String originalJson, String developer_payload) {
        // Uses the same backtick-and-space separator as the price message, giving three fields:
        // signature, JSON, payload.
        String msg = String.format("%s` %s` %s", signature, originalJson, developer_payload);
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchase", msg);
    }

    private void unityInAppPurchaseFail() {
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchaseFail", "");
    }
}

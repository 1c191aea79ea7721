/*
 * Robolectric tests that drive the ATO3 activity through its java… entry points, with
 * BillingServiceStandIn bound as the store's billing service. They check what reaches Unity, which
 * is read by index from the log lines under the UnityPlayer tag, and what reaches the alarm and
 * notification services. Billing answers come from worker threads through the main looper, so the
 * tests idle the looper repeatedly instead of once. Several tests call the activity's listeners
 * directly with purchases the store signed, which checks verification and consumption apart from
 * checkout.
 */
package com.elladex.ato3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.elladex.ato3.util.IabHelper;
import com.elladex.ato3.util.IabResult;
import com.elladex.ato3.util.Inventory;
import com.elladex.ato3.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ATO3Test {
    private ActivityController<ATO3> controller;
    private ATO3 activity;
    private BillingServiceStandIn store;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Each test starts as a new process would, without the alarms of an earlier test.
        ATO3.senderList = null;
        controller = Robolectric.buildActivity(ATO3.class).setup();
        activity = controller.get();
        store = new BillingServiceStandIn(activity);
        // SKU i costs "$i.99", so the price-order test expects $0.99 up to $4.99.
        for (int i = 0; i < ATO3.SKU_ITEMS.length; i++) {
            store.setPrice(ATO3.SKU_ITEMS[i], "$" + i + ".99");
        }
        // From here on, any bind to BillingServiceStandIn.COMPONENT connects to store, so an
        // IabHelper's setup reaches this object.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(BillingServiceStandIn.COMPONENT, store);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /** Idles the main looper until done holds, for at most about five seconds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 tries with a 10 ms sleep make the five seconds. The sleep lets worker threads
        // finish, and idling runs the callbacks they posted to the main looper.
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until UnitySendMessage has logged message number index, and returns it. */
    static String awaitUnityMessage(int index) throws InterruptedException {
        idleUntil(() -> ShadowLog.getLogsForTag("UnityPlayer").size() > index);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
        // The index is zero-based, and this assertion turns a timeout into a failure that names
        // the missing message.
        assertTrue("Unity received no message number " + index, sent.size() > index);
        return sent.get(index).msg;
    }

    /** Hands the store's answer to the checkout that the activity started back to its onActivityResult. */
    static void answerCheckout(ATO3 activity, BillingServiceStandIn store) throws Exception {
        // The answer goes back with the request code of the last IntentSender the activity
        // started, which is the code handleActivityResult matches.
        Instrumentation.ActivityResult answer = store.checkout();
        ShadowActivity shadowActivity = shadowOf(activity);
        shadowActivity.callOnActivityResult(shadowActivity.getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
    }

    @Test
    public void alarmBroadcastPostsNotificationWithItsOwnId() throws Exception {
        // notiID is read before posting because the test expects the two notifications to take
        // consecutive ids starting from it.
        int firstId = AlarmReceive.notiID;
        activity.javaPostNotification("first", 30);
        activity.javaPostNotification("second", 60);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's PendingIntent is fired by hand, and the idle below lets the broadcasts
            // reach their receiver.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(manager).getNotification(firstId);
        assertEquals("ATO3", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first", first.extras.getString(Notification.EXTRA_TEXT));
        Notification second = shadowOf(manager).getNotification(firstId + 1);
        assertEquals("second", second.extras.getString(Notification.EXTRA_TEXT));
        // Each notification's content intent is expected to open ATO3, once per notification.
        first.contentIntent.send();
        second.contentIntent.send();
        assertEquals(ATO3.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ATO3.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelLeavesNoAlarmAlsoAfterRecreationOrRestart() {
        // Alarms are posted from three activity instances: the first, a recreated one, and one
        // after a simulated restart that lost senderList.
        activity.javaPostNotification("first", 30);
        controller.recreate();
        controller.get().javaPostNotification("second", 60);
        ATO3.senderList = null; // the process restarts; its alarms stay set
        ATO3 restarted = Robolectric.buildActivity(ATO3.class).setup().get();
        restarted.javaPostNotification("third", 90);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Three alarms show the posts didn't replace each other, and cancel must still remove all
        // three after senderList was lost.
        assertEquals(3, scheduled.size());
        assertEquals("third", shadowOf(scheduled.get(2).operation).getSavedIntent().getStringExtra("msg"));
        restarted.javaCancelNotification();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Posting still works after a cancel.
        restarted.javaPostNotification("fourth", 30);
        assertEquals("fourth", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("msg"));
    }

    @Test
    public void storeLinkFallsBackToWebPage() {
        ShadowActivity shadowActivity = shadowOf(activity);
        activity.javaLinkPlayStore("com.elladex.ato3");
        assertEquals("market://details?id=com.elladex.ato3", shadowActivity.getNextStartedActivity().getDataString());

        // Before this line the market: intent starts without any check. From here startActivity
        // fails for intents that nothing resolves, and only the browser registered below handles
        // the web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elladex.ato3"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.javaLinkPlayStore("com.elladex.ato3");
        assertEquals("http://play.google.com/store/apps/details?id=com.elladex.ato3", shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void pricesReachUnityInSkuOrder() throws Exception {
        activity.javaInAppInfo("player");
        // Expects the prices to be joined in SKU_ITEMS order behind the leading field, with "` "
        // between the fields.
        assertEquals("InAppVC.unityInAppInfo(0` $0.99` $1.99` $2.99` $3.99` $4.99)", awaitUnityMessage(0));
    }

    @Test
    public void skuWithoutPriceOrNoStoreFails() throws Exception {
        BillingServiceStandIn partial = new BillingServiceStandIn(activity);
        // The last SKU is left without a price, and the whole info request is expected to fail.
        for (int i = 0; i < ATO3.SKU_ITEMS.length - 1; i++) {
            partial.setPrice(ATO3.SKU_ITEMS[i], "$1.00");
        }
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(BillingServiceStandIn.COMPONENT, partial);
        activity.javaInAppInfo("player");
        assertEquals("InAppVC.unityInAppInfoFail()", awaitUnityMessage(0));

        ATO3 noStore = Robolectric.buildActivity(ATO3.class).setup().get();
        // An unbindable action makes bindService return false, so the helper's setup fails
        // synchronously. This is the test's second Unity message, hence index 1.
        shadowOf(noStore.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        noStore.javaInAppInfo("player");
        assertEquals("InAppVC.unityInAppInfoFail()", awaitUnityMessage(1));
    }

    @Test
    public void purchaseFailsUnpaidAndWhenRefusedByTheKey() throws Exception {
        activity.javaInAppInfo("player");
        awaitUnityMessage(0);
        // store hasn't been told to pay yet, so checkout fails and the item stays unowned.
        activity.javaInAppPurchase(1);
        answerCheckout(activity, store);
        assertEquals("InAppVC.unityInAppPurchaseFail()", awaitUnityMessage(1));
        assertFalse(store.owns(ATO3.SKU_ITEMS[1]));

        store.setPays(true);
        activity.javaInAppPurchase(1);
        // Now store owns the item, yet the activity still reports failure: as the test name says,
        // the purchase is refused by the key the activity gives its IabHelper.
        answerCheckout(activity, store);
        assertEquals("InAppVC.unityInAppPurchaseFail()", awaitUnityMessage(2));
        assertTrue(store.owns(ATO3.SKU_ITEMS[1]));
    }

    /** A purchase that the stand-in signed and now owns, as its checkout hands it back. */
    private Purchase paidPurchase(int item, String payload) throws Exception {
        store.setPays(true);
        // getBuyIntent is called on store directly, so the purchase is created and signed with
        // store's key without any activity result reaching the activity.
        store.getBuyIntent(3, activity.getPackageName(), ATO3.SKU_ITEMS[item], "inapp", payload);
        Intent data = store.checkout().getResultData();
        return new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
    }

    @Test
    public void verifiedPurchaseIsConsumedAndReportedOnlyWithItsPayload() throws Exception {
        activity.javaInAppInfo("player");
        awaitUnityMessage(0);
        Purchase purchase = paidPurchase(2, "player");
        // Handed straight to the listener, this purchase skips handleActivityResult. It is
        // expected to be consumed and reported with the same payload as the "player" passed to
        // javaInAppInfo.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), purchase);
        assertEquals("InAppVC.unityInAppPurchase(" + purchase.getSignature() + "` " + purchase.getOriginalJson() + "` player)", awaitUnityMessage(1));
        assertFalse(store.owns(ATO3.SKU_ITEMS[2]));

        // A purchase carrying another payload is expected to fail and to stay owned at store.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), paidPurchase(3, "someone else"));
        assertEquals("InAppVC.unityInAppPurchaseFail()", awaitUnityMessage(2));
        assertTrue(store.owns(ATO3.SKU_ITEMS[3]));
    }

    /** Sets up an IabHelper with key and returns what its query finds at the stand-in. */
    private Inventory queryWithKey(String key) throws Exception {
        IabHelper helper = new IabHelper(activity, key);
        // The one-element array carries the result out of the nested callbacks, which can only
        // read effectively final locals.
        final Inventory[] found = new Inventory[1];
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The query runs inside the setup callback, the earliest point at which the
                // helper's service is set.
                helper.queryInventoryAsync(true, Arrays.asList(ATO3.SKU_ITEMS), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        assertTrue(result.isSuccess());
                        found[0] = inventory;
                    }
                });
            }
        });
        idleUntil(() -> found[0] != null);
        return found[0];
    }

    @Test
    public void queryKeepsOnlyPurchasesThatVerifyWithTheKey() throws Exception {
        paidPurchase(0, "player");
        // A key from another BillingServiceStandIn doesn't verify store's signature, so the
        // purchase is dropped; store's own key keeps it, payload included.
        assertNull(queryWithKey(new BillingServiceStandIn(activity).getPublicKey()).getPurchase(ATO3.SKU_ITEMS[0]));
        assertEquals("player", queryWithKey(store.getPublicKey()).getPurchase(ATO3.SKU_ITEMS[0]).getDeveloperPayload());
    }

    @Test
    public void ownedItemIsConsumedAndReportedInsteadOfPrices() throws Exception {
        activity.javaInAppInfo("player");
        awaitUnityMessage(0);
        Purchase owned = paidPurchase(4, "player");
        // An inventory that holds an owned item is expected to have that item consumed and
        // reported to Unity in place of the prices.
        activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "queried"), queryWithKey(store.getPublicKey()));
        assertEquals("InAppVC.unityInAppPurchase(" + owned.getSignature() + "` " + owned.getOriginalJson() + "` player)", awaitUnityMessage(1));
        assertFalse(store.owns(ATO3.SKU_ITEMS[4]));
    }

    @Test
    public void callbackAfterTeardownReportsFailure() throws Exception {
        activity.javaInAppInfo("player");
        awaitUnityMessage(0);
        // A second info request is left pending while the activity is torn down, and it is
        // expected to reach Unity as a failure.
        activity.javaInAppInfo("player");
        controller.pause().stop().destroy();
        assertEquals("InAppVC.unityInAppInfoFail()", awaitUnityMessage(1));
    }
}

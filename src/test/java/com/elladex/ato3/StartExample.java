/*
 * Runs the game's Android entry points once, in order, and prints a heading before each step.
 * ShadowLog streams the log lines to standard output as well, so the run reads as a transcript of
 * what Unity receives. It reuses ATO3Test's helpers to wait for Unity's messages and to answer the
 * checkout.
 */
package com.elladex.ato3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Start example, run with `mvn -q test -Dtest=StartExample`: Android starts ATO3 under Robolectric,
 * the billing stand-in is the device's store, and this class calls the java… methods as Unity's
 * scripts would. UnitySendMessage's log lines show what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ATO3 activity = Robolectric.buildActivity(ATO3.class).setup().get();
        BillingServiceStandIn store = new BillingServiceStandIn(activity);
        for (int i = 0; i < ATO3.SKU_ITEMS.length; i++) {
            // Here SKU i costs "$(i+1).99", so the printed prices run from $1.99 upward.
            store.setPrice(ATO3.SKU_ITEMS[i], "$" + (i + 1) + ".99");
        }
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(BillingServiceStandIn.COMPONENT, store);

        System.out.println("== javaInAppInfo(\"player-1\")");
        activity.javaInAppInfo("player-1");
        // The info request must finish before the purchase starts; waiting for Unity's first
        // message ensures that.
        ATO3Test.awaitUnityMessage(0);

        System.out.println("== javaInAppPurchase(0); the store's checkout answers");
        activity.javaInAppPurchase(0);
        // store hasn't been told to pay, so, as in ATO3Test, this checkout ends in Unity's
        // purchase failure message.
        ATO3Test.answerCheckout(activity, store);

        System.out.println("== javaPostNotification(\"Your energy is full\", 60); the alarm fires");
        activity.javaPostNotification("Your energy is full", 60);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(activity.getMainLooper()).idle();
        // notiID - 1 is the id the receiver just used, since ATO3Test shows the counter moving up
        // by one for each notification.
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlarmReceive.notiID - 1);
        System.out.println("notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));

        System.out.println("== javaPostNotification twice, then javaCancelNotification()");
        activity.javaPostNotification("one", 60);
        activity.javaPostNotification("two", 120);
        activity.javaCancelNotification();
        // Expected to print 0, since cancel removes both alarms.
        System.out.println("alarms left: " + shadowOf(alarms).getScheduledAlarms().size());

        System.out.println("== javaLinkPlayStore(\"com.elladex.ato3\")");
        activity.javaLinkPlayStore("com.elladex.ato3");
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + started.getAction() + " " + started.getData());
    }
}

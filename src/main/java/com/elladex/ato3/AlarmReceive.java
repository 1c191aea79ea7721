/*
 * Posts a notification when an alarm set by ATO3 fires, using the intent's "msg" extra as text,
 * the app name as title and the app icon. Each broadcast takes the static counter as both the
 * notification ID and the tap PendingIntent's request code, so notifications stack rather than
 * replace one another. Tapping one brings ATO3 to the front.
 */
package com.elladex.ato3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceive extends BroadcastReceiver {
    public static int notiID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TAG", "OnRECEIVE");
        Resources res = context.getResources();
        // Resources are found by name and package at run time.
        int icon = res.getIdentifier("app_icon", "drawable", "com.elladex.ato3");
        long when = System.currentTimeMillis();
        String title = context.getString(res.getIdentifier("app_name", "string", "com.elladex.ato3"));
        Bundle extra = intent.getExtras();
        String msg = extra.getString("msg");
        Intent notificationIntent = new Intent(context, ATO3.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running ATO3 at the top of the task instead of
        // starting another.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification's ID as request code keeps one tapped notification from using up the
        // others' PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notiID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once it is tapped.
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title).setContentText(msg).setDefaults(Notification.DEFAULT_LIGHTS).setAutoCancel(true).setContentIntent(pendingIntent).setWhen(when).build();
        notificationManager.notify(notiID, notification);
        // The counter lives in process memory and restarts at 0 in a new process, so a later
        // notification can reuse an ID and replace an older one still shown.
        notiID++;
    }
}

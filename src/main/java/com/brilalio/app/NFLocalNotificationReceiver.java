/*
 * Schedules local notifications. Schedule builds the notification up front, packs it into a
 * broadcast intent aimed at this receiver, and sets an alarm for that broadcast. When the alarm
 * fires, onReceive posts the prebuilt notification under the id chosen at scheduling time. Tapping
 * the notification opens NFActivity. The returned id is also the request code of both pending
 * intents.
 */
package com.brilalio.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NFLocalNotificationReceiver extends BroadcastReceiver
{
    private static final boolean logging = NFApplication.logging;

    private static void doLog(String tag, String message)
    {
        if( logging )
        {
            Log.d(tag, message);
        }
    }

    // The 'Schedule' static method goes ahead and creates a 'pending intent embedded_intent', and then sets up a new intent that it
    // will throw in the alarm manager. The giant scary SimpleDateFormat stuff we'll use to get a unique identifier for the notification
    public static int Schedule(Context context, int iconId, long seconds, String title, String text)
    {
        String packageName = context.getPackageName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NFApplication.LocalNotificationChannelName)
            .setSmallIcon(iconId)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Date now = new Date();

        SimpleDateFormat sdfDay = new SimpleDateFormat("ddHHmmssSS", Locale.US); // Date/time pattern of desired output date
        String dateString = sdfDay.format(now); // Date is the java.util.Date to be formatted into a date-time string
        // The id is the day of month, time and milliseconds written as digits, reduced modulo
        // Integer.MAX_VALUE to fit an int. For example, the 15th at 10:20:30 and 45 ms gives
        // 1510203045, already below 2147483647. The 31st at 14:30:59 and 12 ms gives 3114305912,
        // which becomes 966822265.
        int notificationId = (int)(Long.parseLong(dateString) % Integer.MAX_VALUE);

        Intent defaultIntent = new Intent(context, NFActivity.class);
        // FLAG_CANCEL_CURRENT cancels a matching earlier pending intent with the same request code
        // before creating this one, so a repeated id gets the new content.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, defaultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // The extras carry the built Notification itself along with its id; onReceive reads
        // "Notification" and "Id".
        Intent embeddedIntent = new Intent("com.brilalio.app.NFLocalNotificationReceiver");
        embeddedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        embeddedIntent.putExtra("Title", title);
        embeddedIntent.putExtra("Text", text);
        embeddedIntent.putExtra("Icon", iconId);
        embeddedIntent.putExtra("Id", notificationId);
        embeddedIntent.putExtra("Notification", notification);
        embeddedIntent.setClass(context, NFLocalNotificationReceiver.class);
        PendingIntent finalIntent = PendingIntent.getBroadcast(context, notificationId, embeddedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The elapsed-realtime base counts from boot, including sleep, so wall-clock changes do
        // not shift the alarm; e.g. seconds = 3600 fires one hour from now.
        long futureInMillis = SystemClock.elapsedRealtime() + seconds * 1000L;

        AlarmManager alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Uses the most exact wake-up alarm each API level offers: set before API 19, setExact up
        // to API 22, and setExactAndAllowWhileIdle from API 23 so the alarm can also fire while
        // the device is idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, finalIntent);
        } 
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
        {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, finalIntent);
        } 
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, finalIntent);
        }

        return notificationId;
    }

    @Override 
    public void onReceive(Context context, Intent intent)
    {
        // Handle the embedded intent by ignoring it and creating the notification
        doLog("NFLocalNotificationReceiver", "onReceive called, intent: " + intent);
        if (context != null && intent != null)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra("Notification");
            // Falls back to id 0 if the extra is missing.
            int notificationId = intent.getIntExtra("Id", 0);
            doLog("NFLocalNotificationReceiver", "onReceive, notificationid = " + notificationId + ", notification = " + notification);
            manager.notify(notificationId, notification);
        }
    }
}

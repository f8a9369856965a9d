/*
 * Application class whose onCreate runs in every process of the app. It performs Firebase and
 * notification-channel setup only in processes whose name does not contain "main". It finds the
 * current process name by matching its pid against the running processes. It also creates the
 * channel that NFLocalNotificationReceiver builds its notifications on.
 */
package com.brilalio.app;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

public class NFApplication extends MultiDexApplication
{
    /**
     * Compile-time switch read by each class's doLog; while it is false, no debug output is
     * written.
     */
    public static final boolean logging = false;

    private static void doLog(String tag, String message)
    {
        if( logging )
        {
            Log.d(tag, message);
        }
    }

    public static String LocalNotificationChannelName = "BrilaLioAppLocalNotify";
    private static String LocalNotificationChannelDesc = "LOTB Local Notifications";

    @Override 
    public void onCreate() 
    {
        doLog("NFApplication", "onCreate called, PID: " + Process.myPid());
        super.onCreate(); 
        
        int pid = android.os.Process.myPid();
        // Stays empty if no running process matches the pid; an empty name does not contain
        // "main", so setup still runs.
        String whichProcess = "";
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
        {
            if (processInfo.pid == pid)
            {
                whichProcess = processInfo.processName;
                break;
            }
        }

        doLog("NFApplication", "process name = " + whichProcess);


        if( !whichProcess.contains("main") )
        {
            doLog("NFApplication", "Running the main app process initializations");
            FirebaseApp.initializeApp(this);
            initializeLocalNotifications();
        }
    }

    private void initializeLocalNotifications()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            doLog("NFApplication", "Initializing notification channel");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id and the visible name are the same string, and that id must match the channel
            // id passed to NotificationCompat.Builder.
            NotificationChannel channel = new NotificationChannel(LocalNotificationChannelName, LocalNotificationChannelName, importance);
            channel.setDescription(LocalNotificationChannelDesc);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

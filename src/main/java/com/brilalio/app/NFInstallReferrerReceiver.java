/*
 * Logs the install broadcast's "referrer" extra when one is present, then delegates handling of
 * the broadcast from within onReceive.
 */
package com.brilalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.SingleInstallBroadcastReceiver;

/* This receiver is added to the manifest and passes the call along
to appsflyer's SingleInstallBroadcastReceiver class.  */

public class NFInstallReferrerReceiver extends BroadcastReceiver 
{
    private static final boolean logging = NFApplication.logging;

    private static void doLog(String tag, String message)
    {
        if( logging )
        {
            Log.d(tag, message);
        }
    }

    @Override 
    public void onReceive(Context context, Intent intent) 
    {
        doLog("NFInstallReferrer", "onReceive called, intent: " + intent);

        String referrer = intent.getStringExtra("referrer");
        if( referrer != null )
        {    
            doLog("NFInstallReferrer", "referrer = '" + referrer + "'");
        }

        // A new instance is created for each broadcast and called directly within this onReceive
        // with the unchanged context and intent.
        new SingleInstallBroadcastReceiver().onReceive(context, intent);
    }
}

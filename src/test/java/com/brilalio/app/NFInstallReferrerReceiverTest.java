/*
 * Checks that an install-referrer broadcast reaches the app's manifest receiver and that the
 * referrer lands in AppsFlyer's shared preferences.
 */
package com.brilalio.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NFInstallReferrerReceiverTest {
    @Test
    public void installReferrerReachesAppsFlyer() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=spring"));
        // The broadcast is delivered through the main looper, so it has to run before the
        // preferences are read.
        Host.idle();
        assertEquals("utm_source=store&utm_campaign=spring",
                app.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));
    }
}

/*
 * Checks that starting the manifest's NFApplication initializes Firebase and creates the
 * local-notification channel.
 */
package com.brilalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;


import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NFApplicationTest {
    @Test
    public void startUpInitializesFirebaseAndTheNotificationChannel() {
        // Robolectric builds the application class declared in the manifest and runs its onCreate
        // before the test, so this cast holds.
        NFApplication app = (NFApplication) RuntimeEnvironment.getApplication();
        assertNotNull(FirebaseApp.getInstance());
        assertEquals("BrilaLioAppLocalNotify", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("BrilaLioAppLocalNotify").getId());
    }
}

/*
 * Tests the static helpers of NFUnityPlayerActivity against a running instance. The instance is
 * started before each test through the same StartUnity action the launcher uses. The helpers cover
 * local notifications scheduled with AlarmManager and posted when the alarm fires, reading and
 * copying assets, a fixed Leanplum id, an advertising id lookup that fails without Play Services,
 * and Facebook SDK logging.
 */
package com.brilalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import com.brilalio.noddingfrogapp.R;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NFUnityPlayerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private NFUnityPlayerActivity unity;

    @Before
    public void startUnity() throws Exception {
        // The static helpers need a live activity, so one is built and resumed through the
        // manifest before every test.
        unity = Host.<NFUnityPlayerActivity>start(new Intent("com.brilalio.app.StartUnity")).get();
    }

    @Test
    public void localNotificationIsScheduledThenPostedUnderItsId() throws Exception {
        // The clock is read before the call. Robolectric's clock does not move on its own, so the
        // expected trigger time is exact.
        long now = SystemClock.elapsedRealtime();
        int id = NFUnityPlayerActivity.sendLocalNotification(30, "Lives", "Your lives are full");

        ShadowAlarmManager alarms = shadowOf(unity.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The delay is given in seconds: 30 becomes now + 30000 ms.
        assertEquals(now + 30000, alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);

        // Firing the alarm's PendingIntent stands in for the alarm going off. The post happens on
        // the main looper, hence the idle.
        alarm.operation.send();
        Host.idle();
        Notification posted = shadowOf(unity.getSystemService(NotificationManager.class)).getNotification(id);
        assertEquals("BrilaLioAppLocalNotify", posted.getChannelId());
        assertEquals("Lives", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification must open the launcher activity, not Unity.
        assertEquals(NFActivity.class.getName(), tapped.getComponent().getClassName());
    }

    @Test
    public void assetHelpersReadAndCopyShippedAssets() throws Exception {
        String csv = NFUnityPlayerActivity.readSmallFileFromAssetsFolder("minilocalization.csv");
        assertTrue(csv.startsWith("KEY,EN,FR\n"));
        // A missing asset gives null rather than an exception.
        assertNull(NFUnityPlayerActivity.readSmallFileFromAssetsFolder("missing.txt"));

        File copy = new File(tmp.getRoot(), "loc.csv");
        assertTrue(NFUnityPlayerActivity.copyFileFromAssetsFolderTo("minilocalization.csv", copy.getPath()));
        assertEquals(csv, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertFalse(NFUnityPlayerActivity.copyFileFromAssetsFolderTo("missing.txt", copy.getPath() + "2"));
        File noFolder = new File(tmp.getRoot(), "absent/loc.csv");
        // The copy creates no missing parent folders, so a target inside a nonexistent folder
        // reports false.
        assertFalse(NFUnityPlayerActivity.copyFileFromAssetsFolderTo("minilocalization.csv", noFolder.getPath()));
    }

    @Test
    public void leanplumIdIsTheOffsetBasisWithoutItsAsset() {
        assertEquals(0x811C9DC5, NFUnityPlayerActivity.getLeanplumId());
    }

    @Test
    public void advertisingIdLookupFailsQuietlyWithoutPlayServices() throws Exception {
        String reason = "GooglePlayServicesNotAvailableException e";
        // The lookup runs off the main thread, so the log is polled for up to 100 × 50 ms, five
        // seconds in all.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("NFActivity").stream()
                .noneMatch(log -> log.msg.equals(reason)); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("NFActivity").stream().anyMatch(log -> log.msg.equals(reason)));
        // After the failure the cached values stay at their defaults: no id, and tracking not
        // limited.
        assertNull(NFUnityPlayerActivity.getGoogleAID());
        assertFalse(NFUnityPlayerActivity.getIsLimitedAdTrackingEnabled());
    }

    @Test
    public void fullFacebookLoggingEnablesDebugAndEveryBehaviour() {
        NFUnityPlayerActivity.enableFullFacebookLogging();
        assertTrue(FacebookSdk.isDebugEnabled());
        LoggingBehavior[] behaviours = {LoggingBehavior.CACHE, LoggingBehavior.DEVELOPER_ERRORS,
            LoggingBehavior.GRAPH_API_DEBUG_WARNING, LoggingBehavior.INCLUDE_ACCESS_TOKENS,
            LoggingBehavior.INCLUDE_RAW_RESPONSES, LoggingBehavior.REQUESTS};
        for (LoggingBehavior behaviour : behaviours) {
            assertTrue(behaviour.name(), FacebookSdk.isLoggingBehaviorEnabled(behaviour));
        }
    }
}

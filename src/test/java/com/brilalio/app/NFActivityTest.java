/*
 * Tests the app's launcher activity NFActivity and its hand-off to NFUnityPlayerActivity. Each
 * test builds activities from intents through Host, which resolves them by the manifest.
 * Robolectric's shadows then record what the app starts, which dialogs it shows, and which
 * permission requests it makes. The tests cover trimming of old cache bundles, the storage
 * permission dialog and its denial paths, parsing of localization lines, deep links, and the
 * message exchange in which Unity asks the launcher to restart or exit it. Started intents are
 * taken off a shared queue, so each check consumes the intent it inspects.
 */
package com.brilalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NFActivityTest {
    /**
     * Robolectric gives each test a fresh application, so its record of started activities and
     * granted permissions starts empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The permission whose grant or denial decides whether the launcher hands over to Unity.
     */
    private final String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Host.start resolves the intent by the manifest and drives the activity to resumed, so
     * onCreate and onResume have already run when this returns.
     */
    private Activity launch(Intent intent) throws Exception {
        return Host.start(intent).get();
    }

    /** The activity intent that the app started most recently, taken off the host's list. */
    private Intent firstStarted() {
        // Returns null once nothing is left, which is how the tests show that nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Consumes one started intent, so it must be called once for each hand-off. It also requires
     * that the launcher has called finish by then.
     */
    private void assertStartsUnity(Activity launcher) throws Exception {
        Intent started = firstStarted();
        assertEquals("com.brilalio.app.StartUnity", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Resolving through the manifest checks that the action really reaches the Unity activity,
        // not only that the action string matches.
        assertEquals(NFUnityPlayerActivity.class, Host.resolve(started));
        assertTrue(launcher.isFinishing());
    }

    private AlertDialog latestDialog() {
        // Dialogs can be shown from work posted to the main looper, so the looper is run first;
        // otherwise an older dialog or null may be returned.
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchTrimsOldBundlesAndHandsOverToUnity() throws Exception {
        // Granted up front so no permission dialog appears and the launcher goes straight to
        // trimming and hand-off.
        shadowOf(app).grantPermissions(storage);
        // The launcher's cache path is fixed, so the test makes it on this machine and removes it.
        File appFiles = new File("/sdcard/Android/data/" + app.getPackageName());
        // If /sdcard is missing, mkdirs below creates it, and then the whole of /sdcard is removed
        // afterwards; otherwise only the app's own folder is removed.
        File made = new File("/sdcard").exists() ? appFiles : new File("/sdcard");
        File oldBundle = new File(appFiles, "files/UnityCache/Shared/old");
        try {
            assertTrue(oldBundle.mkdirs());
            // Dates the bundle fifteen days back, so the launcher's trim is expected to treat it
            // as old.
            oldBundle.setLastModified(System.currentTimeMillis() - Duration.ofDays(15).toMillis());

            Activity launcher = launch(Host.launcherIntent());

            assertFalse(oldBundle.exists());
            // Only the bundle goes; its Shared parent folder must survive the trim.
            assertTrue(oldBundle.getParentFile().exists());
            assertStartsUnity(launcher);
        } finally {
            // File.delete cannot remove a folder that still has contents, so rm -rf clears the
            // whole tree. It runs in finally so a failed assertion still leaves the machine as it
            // was.
            new ProcessBuilder("rm", "-rf", made.getPath()).start().waitFor();
        }
    }

    @Test
    public void restartAndNullActionLaunchLikeTheLauncher() throws Exception {
        shadowOf(app).grantPermissions(storage);
        Intent restart = new Intent("com.brilalio.app.RESTART");
        // The RESTART action must give the same hand-off as a launch from the home screen.
        assertStartsUnity(launch(restart));
        // The launcher intent keeps its explicit component, so it still reaches NFActivity with no
        // action at all.
        assertStartsUnity(launch(Host.launcherIntent().setAction(null)));
    }

    @Test
    public void permissionDialogSpeaksTheDeviceLanguageOrEnglish() throws Exception {
        // Each row holds a locale, the expected title and the expected message. German has no
        // wording of its own here, so it expects the same English text as "en".
        String[][] cases = {
            {"fr", "Accès au stockage",
                "Pour garder votre progression, le jeu doit utiliser le stockage. Veuillez l'autoriser."},
            {"de", "Storage access", "To keep your progress, the game needs to use storage. Please allow it."},
            {"en", "Storage access", "To keep your progress, the game needs to use storage. Please allow it."},
        };
        for (String[] c : cases) {
            // The default locale is set before each launch, so each new activity builds its dialog
            // in that language.
            Locale.setDefault(new Locale(c[0]));
            launch(Host.launcherIntent());
            AlertDialog dialog = latestDialog();
            assertEquals(c[1], shadowOf(dialog).getTitle().toString());
            assertEquals(c[2], message(dialog));
        }
        // Storage was never granted, so none of the three launches may start Unity.
        assertNull(firstStarted());
    }

    @Test
    public void dismissedDialogAsksForStorageAndAGrantStartsUnity() throws Exception {
        Activity launcher = launch(Host.launcherIntent());
        // Dismissing the explanatory dialog is what makes the launcher send the system permission
        // request.
        latestDialog().dismiss();
        Host.idle();

        ShadowActivity.IntentForResult request = Host.answerPermissionRequest(launcher, true);

        assertEquals(4919, request.requestCode);
        // The request must name exactly one permission, storage, and nothing else.
        assertEquals(Arrays.asList(storage), Arrays.asList(
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertStartsUnity(launcher);
    }

    /** Checks that a new dialog with the same wording as the first is showing, and returns it. */
    private AlertDialog assertAskedAgain(AlertDialog asked) {
        AlertDialog again = latestDialog();
        // The identity check is needed because the same dialog reshown would pass the wording
        // check on its own.
        assertTrue(again != asked && again.isShowing());
        assertEquals(message(asked), message(again));
        return again;
    }

    @Test
    public void cancelledRequestShowsTheDialogAgain() throws Exception {
        Activity launcher = launch(Host.launcherIntent());
        AlertDialog asked = latestDialog();
        asked.dismiss();
        Host.idle();
        // An interrupted request comes back without data, that is with empty result arrays.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled request grants nothing, so the launcher must explain again rather than start
        // Unity or finish.
        assertAskedAgain(asked);
    }

    @Test
    public void requestAnsweredAfterRecreationStartsUnity() throws Exception {
        // The controller is kept because recreate() needs it.
        ActivityController<Activity> controller = Host.start(Host.launcherIntent());
        latestDialog().dismiss();
        Host.idle();
        // Recreation destroys the activity and builds a new instance, as on a configuration
        // change. The permission result is then delivered to the new instance, which must still
        // act on it.
        Activity recreated = controller.recreate().get();
        Host.idle();
        Host.answerPermissionRequest(recreated, true);
        assertStartsUnity(recreated);
    }

    /** Installs another app's activity that answers the action, with data of the schemes if given. */
    private void install(String pkg, String action, String... schemes) {
        ComponentName activity = new ComponentName(pkg, "Answer");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // The activity must be registered before an intent filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void denialAsksAgainAndDenialForGoodLeadsToSettings() throws Exception {
        Activity launcher = launch(Host.launcherIntent());
        AlertDialog asked = latestDialog();
        asked.dismiss();
        Host.idle();

        // A rationale-allowed denial counts as a plain "no", after which the launcher explains and
        // asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        Host.answerPermissionRequest(launcher, false);
        AlertDialog again = assertAskedAgain(asked);

        again.dismiss();
        Host.idle();
        // With no rationale allowed, the denial is treated as permanent, so the launcher shows the
        // settings dialog instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        // The request intent is kept so that an activity answering its package and action can be
        // installed below.
        Intent asking = Host.answerPermissionRequest(launcher, false).intent;
        AlertDialog settings = latestDialog();
        assertEquals("Storage access is off. Open Settings, then Permissions, and allow Storage.",
                message(settings));

        // As where the named settings component is missing: only the system's own activities answer.
        install("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        // Without this, the repeated permission request would find no activity once
        // checkActivities is on, and the test would fail at that point.
        install(asking.getPackage(), asking.getAction());
        // From here, starting an activity that nothing resolves throws. This shows the settings
        // intent resolves through the package-scheme filter installed above.
        shadowOf(app).checkActivities(true);
        settings.dismiss();
        Host.idle();
        // The same dismissal also asks for the permission again.
        Intent first = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Intent second = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // The settings intent and the new permission request can come in either order; only the
        // settings intent carries data, so that picks it.
        Intent opened = first.getData() != null ? first : second;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), opened.getData());
        // Sending the user to Settings must not close the launcher.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void blankLocalizationCellsAreNotStored() throws Exception {
        Activity launcher = launch(Host.launcherIntent());
        Method split = NFActivity.class.getDeclaredMethod("splitLocLine", String.class);
        Method read = NFActivity.class.getDeclaredMethod("readLocLine", String[].class, List.class, Map.class);
        // The two methods are private, so reflection has to open them before they can be invoked.
        split.setAccessible(true);
        read.setAccessible(true);
        Map<String, String> map = new HashMap<>();
        // The header row names columns KEY, EN, FR and DE. The quoted cell keeps its comma, while
        // the two-space FR cell and the empty DE cell are dropped. That leaves one entry, EN
        // mapped to "One, two".
        read.invoke(launcher, new String[] {"KEY", "EN", "FR", "DE"},
                split.invoke(launcher, "TITLE,\"One, two\",  ,"), map);
        assertEquals(1, map.size());
        assertEquals("One, two", map.get("EN"));
    }

    @Test
    public void deepLinksReachUnityAsLaunchUrl() throws Exception {
        // Only the link's query, level=3&gift=1, is expected to reach Unity as the launch URL.
        Activity launcher = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("brilalio://open?level=3&gift=1")));
        assertTrue(launcher.isFinishing());
        Intent message = firstStarted();
        assertEquals("com.brilalio.app.MessageFromMainActivity", message.getAction());
        // Starting Unity with the message intent is what sets the static launch URL read below.
        ActivityController<NFUnityPlayerActivity> unity = Host.start(message);
        assertEquals("level=3&gift=1", NFUnityPlayerActivity.getLaunchURL());

        // A later link, as a "data" extra, reaches the running Unity activity through onNewIntent.
        launch(Host.launcherIntent().setAction(Intent.ACTION_VIEW).putExtra("data", "promo=7"));
        Intent second = firstStarted();
        assertEquals(NFUnityPlayerActivity.class, Host.resolve(second));
        // newIntent delivers the intent to the already running Unity instance, which must replace
        // the launch URL.
        unity.newIntent(second);
        assertEquals("promo=7", NFUnityPlayerActivity.getLaunchURL());

        // The launch URL is static state shared across tests, so it is set back to a known value.
        NFUnityPlayerActivity.resetLaunchURL("reset");
        assertEquals("reset", NFUnityPlayerActivity.getLaunchURL());
    }

    /** Lists the app's main process and, while it runs, Unity's. */
    private void listProcesses(boolean unityRunning) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null));
        if (unityRunning) {
            // A process named after the package with the ":unityplayer" suffix is what the restart
            // test treats as Unity still running.
            processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":unityplayer", 2, null));
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    /** Starts Unity as the launcher does, in its own process. */
    private ActivityController<NFUnityPlayerActivity> startUnity() throws Exception {
        // The process list is set before Unity starts, so Unity counts as running from the first
        // moment.
        listProcesses(true);
        return Host.start(new Intent("com.brilalio.app.StartUnity"));
    }

    /** Takes Unity's message to the launcher, starts the activity that it resolves to, and returns its result. */
    private Activity deliverMessage(Activity unity, String message) throws Exception {
        // Unity asks the launcher through startActivityForResult. The matching intent is also
        // queued as an ordinary start, which is consumed below.
        ShadowActivity.IntentForResult sent = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals("com.brilalio.app.MessageFromUnityActivity", sent.intent.getAction());
        assertEquals(message, sent.intent.getStringExtra("message"));
        assertEquals(0x1337, sent.requestCode);
        assertEquals(sent.intent, firstStarted());
        // The launcher handles the message in a single pass and finishes, having set its result.
        Activity launcher = launch(sent.intent);
        assertTrue(launcher.isFinishing());
        // The launcher's result is passed back as Unity's onActivityResult, as the system would do
        // when the launcher finishes.
        shadowOf(unity).receiveResult(sent.intent, shadowOf(launcher).getResultCode(),
                shadowOf(launcher).getResultIntent());
        return launcher;
    }

    private void assertAcked(Activity launcher) {
        // An acknowledgement is RESULT_OK with "ack" under the "ack" key; Unity closes on
        // receiving it.
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertEquals("ack", shadowOf(launcher).getResultIntent().getStringExtra("ack"));
    }

    @Test
    public void restartWaitsForUnityToDieThenRelaunches() throws Exception {
        NFUnityPlayerActivity unity = startUnity().get();
        NFUnityPlayerActivity.restartUnity();
        assertAcked(deliverMessage(unity, "restart"));
        assertTrue(unity.isFinishing());

        // One second passes with Unity still in the process list, and no restart may happen yet.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Host.idle();
        assertNull(firstStarted());

        listProcesses(false);
        // Once the process is gone, a further 250 ms must be enough for the restart to be sent.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        Host.idle();
        Intent restart = firstStarted();
        assertEquals("com.brilalio.app.RESTART", restart.getAction());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(NFActivity.class, Host.resolve(restart));
    }

    @Test
    public void exitGoesHomeAndQuitsUnity() throws Exception {
        NFUnityPlayerActivity unity = startUnity().get();
        NFUnityPlayerActivity.exitUnity();
        assertAcked(deliverMessage(unity, "exit"));
        // Exiting starts the home screen, so the app leaves the foreground instead of falling back
        // to the launcher.
        Intent home = firstStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(unity.isFinishing());
    }

    @Test
    public void plainMessageLeavesUnityRunning() throws Exception {
        NFUnityPlayerActivity unity = startUnity().get();
        NFUnityPlayerActivity.sendMessage();
        // A plain message gets no result intent, and so no "ack" that would close Unity.
        assertNull(shadowOf(deliverMessage(unity, "message")).getResultIntent());
        assertFalse(unity.isFinishing());
    }

    @Test
    public void onlyAnAckedMessageResultClosesUnity() throws Exception {
        NFUnityPlayerActivity unity = startUnity().get();
        // A foreign request code with RESULT_OK, or the message code with RESULT_CANCELED, must
        // both leave Unity running.
        unity.onActivityResult(0x1338, Activity.RESULT_OK, null);
        unity.onActivityResult(0x1337, Activity.RESULT_CANCELED, null);
        assertFalse(unity.isFinishing());
    }
}

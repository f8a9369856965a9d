package com.brilalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The Android host's part: resolves intents through the manifest and answers permission requests. */
final class Host {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Host() { }

    /** The activity class that the manifest resolves the intent to, or null. */
    static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // resolveActivity gives null when no activity matches. Otherwise the class is loaded by
        // name, and asSubclass throws if it is not an Activity.
        return info == null ? null : Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }

    /** Starts the activity that the intent resolves to, as far as resumed. */
    static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) resolve(intent);
        // The activity gets a copy of the intent, so changes it makes to its own intent don't
        // reach the caller's. setup() runs create, start, resume and visible.
        return Robolectric.buildActivity(type, new Intent(intent)).setup();
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static void idle() {
        // Runs only the main-looper tasks that are due now. Delayed tasks wait until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's pending permission request as the system's permission dialog does. */
    static ShadowActivity.IntentForResult answerPermissionRequest(Activity activity, boolean granted) {
        // This takes the request off the activity's list, so each request can be answered once.
        // With no request pending it is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // New int arrays hold 0, which is PERMISSION_GRANTED. A grant therefore only needs the
        // shadow grant, so that later permission checks agree.
        int[] results = new int[names.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // RESULT_OK with both extras matches what the system's permission activity returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
        return request;
    }
}

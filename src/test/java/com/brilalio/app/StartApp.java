package com.brilalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The start: launches NFActivity as a phone's launcher would (or with -Dlink=<uri> as a deep link),
 * answers the permission dialog as a user would (allow, or deny with -Ddeny=true), and starts each
 * activity that the app asks for, as the manifest resolves it. Run by the README's start command;
 * its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * True only when the system property "deny" is "true", ignoring case.
     */
    private final boolean deny = Boolean.getBoolean("deny");

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link");
        follow(link == null ? Host.launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void print(String line) {
        System.out.println("[app] " + line);
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction());
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=').append(
                        value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text.toString();
    }

    private void follow(Intent intent) throws Exception {
        print("intent " + describe(intent));
        Class<? extends Activity> target = Host.resolve(intent);
        // Intents outside the app, such as home or settings, end the walk here.
        if (target == null) {
            print("no activity of this app resolves it");
            return;
        }
        Activity activity = Host.start(intent).get();
        print("started " + target.getSimpleName());
        if (activity instanceof NFUnityPlayerActivity) {
            print("launch URL: " + NFUnityPlayerActivity.getLaunchURL());
        }
        answerDialogs(activity);
        if (!activity.isFinishing()) {
            print(target.getSimpleName() + " stays open");
            return;
        }
        print(target.getSimpleName() + " finishes");
        // Follows each started activity in turn, until one stays open or nothing resolves.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            follow(next);
        }
    }

    /** Reads and dismisses each dialog, then answers the permission request that follows it. */
    private void answerDialogs(Activity activity) {
        // Handles at most two dialogs. Only the first one's permission request is answered.
        for (int shown = 0; shown < 2; shown++) {
            Host.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            print("dialog: " + shadowOf(dialog).getTitle());
            print("        " + shadowOf(dialog).getMessage());
            dialog.dismiss();
            Host.idle();
            print("dialog dismissed");
            // The second dialog's dismissal may open Settings and ask again. Those are only listed
            // below.
            if (shown == 1) {
                break;
            }
            ShadowActivity.IntentForResult request = Host.answerPermissionRequest(activity, !deny);
            print("permission request " + describe(request.intent) + " answered: " + (deny ? "deny" : "allow"));
        }
        ShadowActivity.IntentForResult opened;
        // Empties the remaining for-result starts so that each one is printed once.
        while ((opened = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            print("opens " + describe(opened.intent));
        }
    }
}

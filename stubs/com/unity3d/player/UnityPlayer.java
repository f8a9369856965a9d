// Stand-in for the Unity engine's player view, which is not to be had here: a plain view with
// only what the app calls. The real engine renders the game; this one draws nothing.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Unloads the player: the stand-in takes its view off the screen. */
    public void quit() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}

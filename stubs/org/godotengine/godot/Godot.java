/*
 * Stand-in for the Godot engine's org.godotengine.godot.Godot (the engine is the host, not rebuilt
 * here): it only holds the Activity that the engine runs in, which the plugins reach through
 * GodotPlugin.
 */
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
    private final Activity activity;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}

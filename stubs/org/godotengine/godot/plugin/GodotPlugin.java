/*
 * Stand-in for the Godot engine's org.godotengine.godot.plugin.GodotPlugin: the base class of an
 * Android plugin. The engine constructs each plugin with its Godot object and forwards the
 * activity's pause and resume.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        Activity a = getActivity();
        return a == null ? null : a.getApplicationContext();
    }

    public abstract String getPluginName();

    public void onMainPause() {
    }

    public void onMainResume() {
    }
}

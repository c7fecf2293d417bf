package com.mivofen.ane;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public abstract class Context {
    private final String name;

    public Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public String getName() {
        return name;
    }

    public Context() {
        final String canonicalName = getClass().getName();
        // Keeps only the simple class name, so a subclass com.lantatra.dlc.DLC is named "DLC"; a class
        // in the default package has no dot, and lastIndexOf returns -1, giving the whole name.
        this.name = canonicalName.substring(canonicalName.lastIndexOf('.') + 1);
    }

    protected void initContext() {
    }

    protected void registerFunction(String functionName) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void dispose() {
    }

    /**
     * The app and handler arguments are ignored; params are joined with commas and sent as one
     * string to the "gsUnityDLC" object, with type as the method name. A null element throws
     * NullPointerException.
     */
    public <T> void asyncFlashCall(Class<T> app, Object handler, String type, Object... params) {
        String parameters = "";
        for (int i = 0; i < params.length; ++i) {
            if (i > 0)
                parameters += ",";
            parameters += params[i].toString();
        }
        UnityPlayer.UnitySendMessage("gsUnityDLC", type, parameters);
    }
}

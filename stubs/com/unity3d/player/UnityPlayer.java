// Stand-in for the Unity engine's player view. It draws nothing; each call the activity makes, and each
// message sent to the game's scripts, is printed as one line on standard output.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    final IUnityPlayerLifecycleEvents lifecycleEvents;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        this.lifecycleEvents = lifecycleEvents;
        setFocusable(true);
    }

    /** Stands for the game's scripts: prints what the game object is told. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    static void log(String call) {
        System.out.println("UnityPlayer." + call);
    }

    public void newIntent(Intent intent) { log("newIntent " + intent.getData()); }

    public void quit() { log("quit"); }

    public void pause() { log("pause"); }

    public void resume() { log("resume"); }

    public void configurationChanged(Configuration newConfig) { log("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { log("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) {
        log("injectEvent " + event);
        return true;
    }
}

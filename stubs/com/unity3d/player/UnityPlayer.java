package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, the view that runs the Unity scene. There is no Unity engine
 * in this build: the view stays empty and records what the app sends it, for tests and runs to
 * read: every UnitySendMessage in sentMessages, and this player's own calls in calls.
 */
public class UnityPlayer extends FrameLayout {

    /** Every UnitySendMessage call so far, in order, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    /** This player's calls in order, e.g. "init 1 false", "windowFocusChanged true", "pause". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final ContextWrapper contextWrapper;

    public UnityPlayer(ContextWrapper contextWrapper) {
        super(contextWrapper);
        this.contextWrapper = contextWrapper;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    /** The player's settings, kept in the app's own preferences. */
    public SharedPreferences getSettings() {
        return contextWrapper.getSharedPreferences(contextWrapper.getPackageName() + ".unityplayer",
                ContextWrapper.MODE_PRIVATE);
    }

    public void init(int glesMode, boolean trueColor8888) {
        calls.add("init " + glesMode + " " + trueColor8888);
    }

    public View getView() {
        return this;
    }

    public void windowFocusChanged(boolean hasFocus) {
        calls.add("windowFocusChanged " + hasFocus);
    }

    public void configurationChanged(Configuration newConfig) {
        calls.add("configurationChanged " + newConfig.orientation);
    }

    public void pause() {
        calls.add("pause");
    }

    public void resume() {
        calls.add("resume");
    }

    public void quit() {
        calls.add("quit");
    }
}

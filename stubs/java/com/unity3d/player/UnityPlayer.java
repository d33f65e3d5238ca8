// Plain stand-in of the Unity engine's player view, written for this project: a placeholder in
// place of the 3D scene that keeps the messages sent to it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /**
     * Every UnitySendMessage call in order, as {gameObject, method, message}. Screens send from
     * timer and binder threads, so the list is synchronized. A test reads and clears it.
     */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    private final Context context;

    public UnityPlayer(Context context) {
        super(context);
        this.context = context;
        TextView scene = new TextView(context);
        scene.setText("3D scene (runs in Unity, not in this build)");
        scene.setTextColor(Color.WHITE);
        scene.setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        addView(scene, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sends a message to a method of a scene object; here it is only recorded. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    /** Ends the player; the engine takes its host activity down with it. */
    public void quit() {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).finish();
        }
    }

    // The placeholder renders nothing, so pausing, resuming and focus change nothing.
    public void pause() {
    }

    public void resume() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}

/*
 * Runs the game screen: the engine view fills the activity, and a touch overlay above it forwards
 * input and reset straight to the engine. The edition and aspect come from the preferences the
 * launcher writes and are read once in onCreate, so changes take effect on the next launch. Error
 * logging is set up first, and optional diagnostics follow the activity's resume and pause.
 */
package com.velbetro.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

/** The game: the engine with the touch controls over it, and the opt-in diagnostic sessions. */
public class VelbetroActivity extends Activity {
    /**
     * Null when Diagnostics.start returns null, as it does with profiling off, or when it threw;
     * every later use checks for null.
     */
    private Diagnostics diagnostics;

    /** The stored aspect choice: "4:3", "16:9" or "full"; 4:3 when none is stored. */
    static String aspectPreference(Context context) {
        return context.getSharedPreferences("graphics", Context.MODE_PRIVATE).getString("aspect", "4:3");
    }

    /** The stored edition, normalized; the original when none is stored. */
    static String editionPreference(Context context) {
        return GameContent.normalize(context.getSharedPreferences("game", Context.MODE_PRIVATE)
                .getString("edition", GameContent.ORIGINAL));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorLogs.install(this);
        ErrorLogs.startGame(this);
        try {
            diagnostics = Diagnostics.start(this);
        } catch (Exception e) {
            // Profiling is optional: the game starts without it.
            Log.w("CarmaProfile", "Profiling unavailable", e);
            ErrorLogs.event("Profiling unavailable: " + e);
        }
        String edition = editionPreference(this);
        // The edition's data directory under private files, the same one the launcher's ready
        // check looks at.
        EngineView engine = new EngineView(this, edition,
                GameContent.directory(getFilesDir(), edition), aspectPreference(this));
        FrameLayout content = new FrameLayout(this);
        content.addView(engine);
        // Added second, so the overlay is drawn above the engine and receives touches first.
        content.addView(new TouchOverlayView(this, new TouchOverlayView.Listener() {
            @Override public void input(int mask, int steering, boolean steeringTouched) {
                engine.input(mask, steering, steeringTouched);
            }

            @Override public void reset() {
                engine.reset();
            }
        }));
        setContentView(content);
    }

    @Override protected void onResume() {
        super.onResume();
        ErrorLogs.event("game.resume");
        if (diagnostics != null) diagnostics.resume();
    }

    @Override protected void onPause() {
        if (diagnostics != null) diagnostics.pause();
        ErrorLogs.event("game.pause");
        super.onPause();
    }

    @Override protected void onDestroy() {
        ErrorLogs.finishGame();
        super.onDestroy();
    }
}

/*
 * Changes settings through the launcher's screens and checks where each choice ends up. Graphics
 * choices are read back from the next game's error-log metadata. A moved touch control is saved
 * only when no controls overlap, and the saved layout then drives the game's overlay. A tuning
 * slider stores a clamped value and can be reset. Picking Spanish switches the launcher's texts in
 * place.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void graphicsChoiceReachesTheNextErrorSession() throws Exception {
        Screen.preferences("diagnostics").edit().putBoolean("error_logging", true).commit();
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "Graphics");
        Screen.tap(launcher, "16:9 — Widescreen");
        Screen.tap(launcher, "High — sharper edges");
        // Reads the stored aspect through the game's own accessor, so launcher and game must agree
        // on where it is kept.
        assertEquals("16:9", VelbetroActivity.aspectPreference(launcher));

        // The game must start after the graphics taps, so that the session it opens records the
        // new choices.
        Robolectric.buildActivity(VelbetroActivity.class).setup().pause().stop().destroy();
        File session = ErrorLogStore.sessions(ErrorLogs.root(launcher))[0];
        JSONObject metadata = new JSONObject(Screen.read(new File(session, "metadata.json")));
        assertEquals("16:9", metadata.getString("aspect"));
        assertEquals("high", metadata.getJSONObject("graphics").getString("quality"));
    }

    @Test public void layoutEditorSavesAMovedControlAndRefusesAnOverlap() throws Exception {
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "Controls");
        Screen.tap(launcher, "Customize touch layout  ›");
        // The editor locks the screen to landscape while controls are placed, and saving releases
        // the lock again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launcher.getRequestedOrientation());
        TouchOverlayView overlay = Screen.view(launcher.getWindow().getDecorView(), TouchOverlayView.class);
        float width = overlay.getWidth(), height = overlay.getHeight(), button = height * .19f;
        float gasX = Screen.gas(overlay)[0], gasY = Screen.gas(overlay)[1];

        Screen.touch(overlay, MotionEvent.ACTION_DOWN, gasX, gasY);
        // Dragging the GAS button one button width to the left puts it on top of its neighbour, so
        // the following Save must refuse.
        Screen.touch(overlay, MotionEvent.ACTION_MOVE, gasX - button, gasY);
        Screen.tap(launcher, "Save");
        Screen.find(launcher, "Separate the overlapping controls before saving"::equals);
        // The refused save must write no position at all.
        assertFalse(Screen.preferences("controls").contains("control_x_0"));

        // The same pointer continues its drag to the centre, which clears the overlap before the
        // pointer is released.
        Screen.touch(overlay, MotionEvent.ACTION_MOVE, width / 2, height / 2);
        Screen.touch(overlay, MotionEvent.ACTION_UP, width / 2, height / 2);
        Screen.tap(launcher, "Save");
        Screen.find(launcher, "Controls saved"::equals);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launcher.getRequestedOrientation());
        // Positions are stored as fractions of the overlay width, so a centred control is saved as
        // 0.5, checked within 0.01.
        assertEquals(.5f, Screen.preferences("controls").getFloat("control_x_0", -1), .01f);

        VelbetroActivity game = Robolectric.buildActivity(VelbetroActivity.class).setup().get();
        Screen.idle();
        TouchOverlayView played = Screen.view(game.getWindow().getDecorView(), TouchOverlayView.class);
        Screen.touch(played, MotionEvent.ACTION_DOWN, played.getWidth() / 2f, played.getHeight() / 2f);
        // A touch at the centre of the game's overlay now presses gas, which proves the game reads
        // the saved layout.
        Screen.find(game, text -> text.endsWith("Input mask 1, steering 0"));
    }

    @Test public void tuningSliderStoresAClampedValueAndRestoresDefaults() throws Exception {
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "Controls");
        // Index 8 is the ninth SeekBar in the walk order of the Controls screen. Reordering those
        // sliders changes which one this picks.
        SeekBar buildTime = Screen.views(launcher.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(8);
        buildTime.setProgress(5000);
        // 5000 is beyond the slider's range, so the stored value is clamped to 1000 ms.
        assertEquals(1000, Screen.preferences("input_tuning").getInt("steer_rise", 0));
        Screen.find(launcher, "Steering build time: 1000 ms"::equals);
        Screen.tap(launcher, "Restore defaults");
        assertFalse(Screen.preferences("input_tuning").contains("steer_rise"));
        // Restore defaults removes the key rather than writing a value, and the label falls back
        // to 250 ms.
        Screen.find(launcher, "Steering build time: 250 ms"::equals);
    }

    @Test public void choosingSpanishTurnsTheLauncherSpanish() throws Exception {
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "Language");
        Screen.tap(launcher, "Español");
        assertEquals("es", Screen.preferences("launcher").getString("language", null));
        // The same activity shows Spanish labels immediately, without being launched again.
        assertTrue(Screen.texts(launcher).containsAll(java.util.List.of("Inicio", "Gráficos", "Controles", "Idioma del juego")));
    }
}

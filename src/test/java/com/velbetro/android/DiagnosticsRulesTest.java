/*
 * Checks Diagnostics under Robolectric. With profiling off, start returns null and no profiles
 * folder is made. With it on, a sampled sensors.csv row carries the battery temperature and
 * percentage from a sticky battery broadcast, and once the private samples counter is pushed high
 * by reflection, a later run adds only its paused row. sessions lists only the twelve newest
 * folders, newest first.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics: when it records, what a sensor row holds, its row cap and which sessions it lists. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRulesTest {

    @Test public void nothingIsRecordedWithProfilingOff() throws Exception {
        assertNull(Diagnostics.start(Screen.app()));
        assertFalse(new File(Screen.app().getFilesDir(), "profiles").exists());
    }

    private static List<String> rows() throws Exception {
        // Index 0 is the newest session, the one just recorded.
        return Files.readAllLines(new File(Diagnostics.sessions(Screen.app())[0], "sensors.csv").toPath());
    }

    @Test public void sampleRowsHoldTemperatureAndPercentUpToTheCap() throws Exception {
        Screen.preferences("graphics").edit().putBoolean("profiling", true).commit();
        // Temperature 315 is in tenths of a degree, giving 31.5; level 45 of scale 50 gives 90.0
        // percent, as the row pattern expects.
        Screen.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        Diagnostics diagnostics = Diagnostics.start(Screen.app());
        diagnostics.resume();
        Thread.sleep(500);
        diagnostics.pause();
        List<String> rows = rows();
        // Three rows after the first run; row 1 is an active sample.
        assertEquals(rows.toString(), 3, rows.size());
        assertTrue(rows.get(1), rows.get(1).matches("\\d+,31\\.5,90\\.0,.*,active"));

        Field samples = Diagnostics.class.getDeclaredField("samples");
        samples.setAccessible(true);
        // Sets the private row counter to 300 through reflection, so the next run may add only the
        // paused row, making four.
        samples.setInt(diagnostics, 300);
        diagnostics.resume();
        Thread.sleep(300);
        diagnostics.pause();
        assertTrue(rows().get(3).endsWith(",paused"));
        assertEquals(4, rows().size());
    }

    @Test public void sessionsAreTheTwelveNewest() {
        // Fourteen folders whose names sort in creation order; the list keeps the twelve with the
        // greatest names, greatest first.
        for (int i = 10; i < 24; i++) new File(Screen.app().getFilesDir(), "profiles/202601" + i).mkdirs();
        File[] sessions = Diagnostics.sessions(Screen.app());
        assertEquals(12, sessions.length);
        assertEquals("20260123", sessions[0].getName());
        assertEquals("20260112", sessions[11].getName());
    }
}

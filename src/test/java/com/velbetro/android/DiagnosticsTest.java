/*
 * Drives the launcher end to end under Robolectric through the Screen helpers. Each recording test
 * turns one Diagnostics switch on, runs the game activity once through its whole lifecycle, then
 * exports through the create-document picker and checks the names inside the written ZIP. A third
 * test checks the messages both export buttons show when nothing has been recorded.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * A fresh folder per test, holding the export target file.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Taps "On" of the Diagnostics section's switch (0: performance, 1: error logs), then plays once. */
    private static Activity recordOnePlay(int recording) throws Exception {
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "Diagnostics");
        // The Diagnostics page has two On/Off groups, performance first, so On buttons are
        // collected in page order and the index picks one.
        List<RadioButton> on = new ArrayList<>();
        for (RadioButton option : Screen.views(launcher.getWindow().getDecorView(), RadioButton.class, new ArrayList<>()))
            if (option.getText().toString().equals("On")) on.add(option);
        on.get(recording).performClick();
        // setup creates and resumes the game; pause and destroy then run onPause and onDestroy,
        // where diagnostics pause and ErrorLogs.finishGame is called, before the launcher reads
        // the session.
        Robolectric.buildActivity(VelbetroActivity.class).setup().pause().stop().destroy();
        return launcher;
    }

    /** Taps the export button, picks the destination in the system picker, returns the ZIP's entries. */
    private List<String> export(Activity launcher, String button, String done) throws Exception {
        File zip = folder.newFile("export.zip");
        Screen.pick(launcher, button, Intent.ACTION_CREATE_DOCUMENT, zip);
        // The assertion compares what Screen.await returns with the success text.
        assertEquals(done, Screen.await(launcher, done, "Cannot", "/"));
        return Screen.entries(zip);
    }

    @Test public void performanceRecordingAndItsExport() throws Exception {
        Activity launcher = recordOnePlay(0);
        File session = Diagnostics.sessions(launcher)[0];
        // metadata.json names the game of the default edition.
        assertTrue(Screen.read(new File(session, "metadata.json")).contains("\"game\": \"Carmageddon\""));
        assertTrue(Files.readAllLines(new File(session, "sensors.csv").toPath()).size() > 1);
        List<String> names = export(launcher, "Export diagnostics ZIP  ↑", "Diagnostics exported. Send the ZIP for analysis.");
        // Entries sit under a folder named after their session.
        assertTrue(names.toString(), names.containsAll(List.of(session.getName() + "/metadata.json", session.getName() + "/sensors.csv")));
    }

    @Test public void errorLogRecordingAndItsExport() throws Exception {
        Activity launcher = recordOnePlay(1);
        String session = ErrorLogStore.sessions(ErrorLogs.root(launcher))[0].getName();
        List<String> names = export(launcher, "Export error logs ZIP  ↑", "Error logs exported. Share the ZIP for investigation.");
        // The error export adds ABOUT.txt at the ZIP's root next to the session files.
        assertTrue(names.toString(), names.containsAll(List.of("ABOUT.txt", session + "/metadata.json", session + "/lifecycle.log")));
    }

    @Test public void exportsWithNoSessionsSaySo() throws Exception {
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "Diagnostics");
        Screen.tap(launcher, "Export diagnostics ZIP  ↑");
        Screen.find(launcher, "No profiling sessions yet. Enable recording and start a race first."::equals);
        Screen.tap(launcher, "Export error logs ZIP  ↑");
        Screen.find(launcher, text -> text.startsWith("No error sessions yet."));
    }
}

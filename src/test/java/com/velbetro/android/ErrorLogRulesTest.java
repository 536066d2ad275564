/*
 * Checks the error-log rules without the launcher: ErrorLogStore's size-limited append with one
 * rotated generation, the twelve-session limit for listing and pruning, bounded copying, and which
 * files export takes. It also checks that ErrorExceptionHandler caps the trace it writes and
 * either hands the error on or terminates, how ErrorLogs files system exit reports into sessions,
 * and that turning logging off ends the session.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** ErrorLogStore, ErrorExceptionHandler and ErrorLogs: what the error sessions keep and export. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void appendRotatesOneGenerationAndCutsToTheLimit() throws IOException {
        File log = new File(folder.getRoot(), "engine.log"), previous = new File(folder.getRoot(), "engine.log.previous");
        // Limit 10: eight characters then two fit exactly; one more would pass 10, so the file
        // moves to .previous and c starts anew.
        ErrorLogStore.append(log, "12345678", 10);
        ErrorLogStore.append(log, "ab", 10);
        assertEquals("12345678ab", Screen.read(log));
        ErrorLogStore.append(log, "c", 10);
        assertEquals("c", Screen.read(log));
        assertEquals("12345678ab", Screen.read(previous));
        // Thirteen characters pass the limit, so c rotates out and only the first ten are kept.
        ErrorLogStore.append(log, "defghijklmnop", 10);
        assertEquals("defghijklm", Screen.read(log));
        assertEquals("c", Screen.read(previous));
    }

    @Test public void sessionsAndPruneKeepTheTwelveNewest() throws IOException {
        File root = folder.getRoot();
        // Fourteen sessions named 10 to 23; the newest twelve run from 23 down to 12, and prune
        // deletes 10 and 11.
        for (int i = 10; i < 24; i++) new File(new File(root, String.valueOf(i)), "lifecycle.log").mkdirs();
        File[] sessions = ErrorLogStore.sessions(root);
        assertEquals(12, sessions.length);
        assertEquals("23", sessions[0].getName());
        ErrorLogStore.prune(root);
        assertFalse(new File(root, "10").exists() || new File(root, "11").exists());
        assertEquals(12, root.listFiles().length);
    }

    @Test public void copyBoundedNeverReadsPastItsLimit() throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[10]);
        // Copies 4 of 10 bytes and leaves 6 unread; a limit of 0 copies nothing.
        assertEquals(4, ErrorLogStore.copyBounded(in, new ByteArrayOutputStream(), 4));
        assertEquals(6, in.available());
        assertEquals(0, ErrorLogStore.copyBounded(in, new ByteArrayOutputStream(), 0));
    }

    @Test public void exportTakesOnlyAllowedNamesInsideTheSession() throws Exception {
        File session = folder.newFolder("s");
        // Of these files and the symbolic link to a file outside, only metadata.json and
        // exit-12-3.json are exported, after a generated ABOUT.txt.
        for (String name : new String[] {"metadata.json", "exit-12-3.json", "exit-1.json", "notes.txt"})
            Files.write(new File(session, name).toPath(), name.getBytes());
        Files.createSymbolicLink(new File(session, "logcat.log").toPath(), folder.newFile("outside").toPath());
        File zip = folder.newFile("errors.zip");
        ErrorLogStore.export(new FileOutputStream(zip), new File[] {session});
        assertEquals(Arrays.asList("ABOUT.txt", "s/exit-12-3.json", "s/metadata.json"), Screen.entries(zip));
    }

    @Test public void uncaughtTraceIsCappedThenHandedOnOrTerminates() throws Exception {
        File session = folder.newFolder();
        Throwable[] handed = new Throwable[1];
        // A 300 KiB message; the written trace stops at 256 KiB.
        Throwable error = new RuntimeException(String.join("", Collections.nCopies(300 * 1024, "x")));
        // With a session and a previous handler, the trace is written and the same throwable is
        // handed on; terminating would fail the test.
        new ErrorExceptionHandler(() -> session, (thread, e) -> handed[0] = e, () -> fail("terminated"))
                .uncaughtException(Thread.currentThread(), error);
        assertEquals(256 * 1024, new File(session, "java-exception.txt").length());
        assertSame(error, handed[0]);
        boolean[] terminated = {false};
        // With no session and no previous handler, the handler terminates instead.
        new ErrorExceptionHandler(() -> null, null, () -> terminated[0] = true)
                .uncaughtException(Thread.currentThread(), error);
        assertTrue(terminated[0]);
    }

    /**
     * Writes metadata with a pid and start time; an end of 0 leaves the session open.
     */
    private static File session(File root, String name, int pid, long start, long end) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        JSONObject metadata = new JSONObject().put("pid", pid).put("started_utc_ms", start);
        if (end > 0) metadata.put("ended_utc_ms", end);
        Files.write(new File(dir, "metadata.json").toPath(), metadata.toString().getBytes());
        return dir;
    }

    private static List<String> reports(File session) {
        List<String> names = new ArrayList<>(Arrays.asList(session.list((dir, name) -> name.endsWith(".json"))));
        names.remove("metadata.json");
        Collections.sort(names);
        return names;
    }

    @Test public void recoveryFilesExitReportsInTheMatchingSessionAtMostTwo() throws Exception {
        Context app = Screen.app();
        File root = ErrorLogs.root(app);
        // Session 1 (pid 7) ran from 1000 to 2000, session 2 (pid 7) is open from 10000, and
        // session 3 belongs to pid 8.
        File ended = session(root, "1", 7, 1000, 2000), open = session(root, "2", 7, 10000, 0), other = session(root, "3", 8, 500, 0);
        new File(root, "4").mkdirs(); // a start whose metadata.json could not be written
        // 1500 falls in session 1, pid 9 matches no session, 8000 falls in no window, and the
        // three from 11000 go to the open session, which keeps two.
        for (long[] exit : new long[][] {{7, 1500}, {7, 8000}, {9, 1500}, {7, 11000}, {7, 12000}, {7, 13000}})
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                    ApplicationExitInfoBuilder.newBuilder().setPid((int) exit[0]).setTimestamp(exit[1])
                            .setReason(ApplicationExitInfo.REASON_CRASH).build());
        // The export call is what files the exit reports into the session folders.
        ErrorLogs.export(app, Uri.fromFile(folder.newFile()));
        assertEquals(List.of("exit-1500-4.json"), reports(ended));
        // The report for REASON_CRASH names it JAVA_CRASH.
        assertTrue(Screen.read(new File(ended, "exit-1500-4.json")).contains("\"reason\": \"JAVA_CRASH\""));
        assertEquals(2, reports(open).size());
        assertEquals(List.of(), reports(other));
    }

    @Test public void turningLoggingOffEndsTheSession() throws Exception {
        Context app = Screen.app();
        ErrorLogs.setEnabled(app, true);
        ErrorLogs.startGame(app);
        File session = ErrorLogStore.sessions(ErrorLogs.root(app))[0];
        // Disabling writes an end time to the session, and later events are no longer logged into
        // it.
        ErrorLogs.setEnabled(app, false);
        ErrorLogs.event("after");
        assertTrue(new JSONObject(Screen.read(new File(session, "metadata.json"))).has("ended_utc_ms"));
        assertFalse(Screen.read(new File(session, "lifecycle.log")).contains("after"));
    }
}

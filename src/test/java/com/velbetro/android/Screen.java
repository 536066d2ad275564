/*
 * Helpers that let tests act through the screen. Each action finds a TextView by its text and
 * clicks it, then idles the main looper, so work posted by the click has run before the next
 * check. Views are found by a depth-first walk from the window's decor view. Background work is
 * waited for by await, which idles and polls the visible texts. The helpers also build test ZIPs,
 * compute where the GAS button sits, and send single-pointer touches.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user does: started from the manifest's launcher entry, views found by text. */
final class Screen {
    private Screen() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity of the manifest's MAIN/LAUNCHER entry, as Android's home screen does. */
    static Activity launch() throws Exception {
        // Resolves the MAIN/LAUNCHER activity from the manifest instead of naming a class, so a
        // test breaks if the launcher entry changes.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher entry", intent);
        // asSubclass throws if the manifest entry names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs work the activity posted during setup before any test reads the screen.
        idle();
        return activity;
    }

    static SharedPreferences preferences(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Pre-order walk with the root included: a parent is added before its children, so the
        // first match is the outermost one in layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static <T extends View> T view(View root, Class<T> type) {
        // Throws IndexOutOfBoundsException when no view of the type exists.
        return views(root, type, new ArrayList<>()).get(0);
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            texts.add(view.getText().toString());
        return texts;
    }

    /**
     * Returns the first matching TextView in walk order. On failure, the message lists every text
     * on screen to show what was there instead.
     */
    static TextView find(Activity activity, Predicate<String> text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (text.test(view.getText().toString())) return view;
        throw new AssertionError("not on screen; shown: " + texts(activity));
    }

    static void tap(Activity activity, String text) {
        // Idles after the click so that handlers, dialogs and posted work triggered by it have run
        // before the caller looks.
        find(activity, text::equals).performClick();
        idle();
    }

    /** Taps the button, checks the system picker that it opens and picks the file in it. */
    static void pick(Activity activity, String button, String action, File file) {
        tap(activity, button);
        // Takes the activity the tap started for a result and fails if it was not a picker for the
        // given action.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Returns the file as a file Uri with RESULT_OK. No idle follows here, so callers wait
        // with await to see the outcome.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The minimal file sets used as edition data. The other edition swaps CITYA1.TXT for the two
     * CASTLE race files.
     */
    static final String[] ORIGINAL = {"DATA/GENERAL.TXT", "DATA/KEYMAP_0.TXT", "DATA/CARS/", "DATA/RACES/CITYA1.TXT"};
    static final String[] SPLAT = {"DATA/GENERAL.TXT", "DATA/KEYMAP_0.TXT", "DATA/CARS/",
            "DATA/RACES/CASTLE.TXT", "DATA/RACES/CASTLE2.TXT"};

    /** A ZIP holding the named entries; a name ending in "/" is a folder, a file holds its own name. */
    static File zip(File file, String... names) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Folder entries get no bytes. A file entry's content is its own name, so tests
                // can tell which entry an extracted file came from.
                if (!name.endsWith("/")) zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return file;
    }

    static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) names.add(entry.getName());
        }
        return names;
    }

    /** The centre of the GAS button in TouchOverlayView's default layout. */
    static float[] gas(View overlay) {
        // The button size and margin come from the height alone. With an 800×400 overlay, the
        // margin is 16 and the button 76, which gives x = 800 − 16 − 38 = 746 and y = 400 − 16 −
        // 45.6 = 338.4.
        float height = overlay.getHeight(), margin = height * .04f, button = height * .19f;
        return new float[] {overlay.getWidth() - margin - button / 2, height - margin - button * .6f};
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer with down and event time both set to now and metaState 0, followed by an
        // idle so that the view's reaction has been processed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Waits for work off the UI thread until a text starting with one of the prefixes shows. */
    static String await(Activity activity, String... prefixes) throws InterruptedException {
        // 600 rounds with a 50 ms sleep each give a limit of about 30 seconds. Each round idles
        // the main looper first, so results posted back from the worker thread reach the screen.
        for (int i = 0; i < 600; i++) {
            idle();
            for (String text : texts(activity)) for (String prefix : prefixes)
                if (text.startsWith(prefix)) return text;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; shown: " + texts(activity));
    }
}

/*
 * Builds the launcher's pages in code and writes each choice straight to the shared preferences
 * that the game screen reads on Play. show rebuilds the whole view tree for one section. Each
 * section method appends its labels, radio groups and buttons to the shared content column, so
 * content must be set before any of them runs. Imports and ZIP exports pick a document through the
 * system picker, come back through onActivityResult and run one at a time on a single-thread
 * worker, which reports back to the UI thread as the status line. The layout editor replaces the
 * page with a landscape overlay until Save or Cancel rebuilds Controls.
 */
package com.velbetro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/**
 * The start: the edition and its data, Play, and the settings that the game and the diagnostic
 * sessions read. Views are built in code, and every text goes through UiLanguage.
 */
public class LauncherActivity extends Activity {
    /**
     * Request codes sent with each picker intent; onActivityResult tells by them which picker
     * returned.
     */
    private static final int PICK_IMPORT = 1, EXPORT_DIAGNOSTICS = 2, EXPORT_ERRORS = 3;
    /**
     * Row order of the edition dialog: the index chooseEdition gets from a tapped row indexes this
     * array.
     */
    private static final String[] EDITIONS = {GameContent.ORIGINAL, GameContent.SPLAT};
    /**
     * Nav buttons in this order; each name is passed to show, whose switch sends Home and any name
     * it does not list to home().
     */
    private static final String[] SECTIONS = {"Home", "Graphics", "Controls", "Diagnostics", "Language"};
    /**
     * Stored language codes, index-aligned with the native names offered in language().
     */
    private static final String[] LANGUAGES = {"en", "es", "it", "fr"};
    /**
     * On is index 0, so the boolean choices map true to 0 and a picked 0 back to true.
     */
    private static final String[] ON_OFF = {"On", "Off"};
    /**
     * Status texts are kept untranslated in status and translated only when shown, so a page
     * rebuilt in another language shows them in that language.
     */
    private static final String IMPORTING = "Importing game data… Please wait; large files can take a few minutes.";
    private static final String WAIT = "Wait for the import to finish.";
    private static final String READY = "●  Ready to race";

    /**
     * One thread, so an import and an export never run at once; shutdown in onDestroy lets queued
     * jobs finish but accepts no more.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * volatile because the worker clears it in the import job's finally while clicks on the UI
     * thread read it.
     */
    private volatile boolean importing;
    /**
     * The untranslated status; it outlives show, which redraws it after the section is built, and
     * nav taps clear it so each section can choose its own default.
     */
    private String status = "";
    /**
     * Replaced by each show, so label, choice and the section methods always add to the page being
     * built.
     */
    private LinearLayout content;
    /**
     * Replaced by each show; setStatus writes into whichever page is current.
     */
    private TextView statusView;

    /**
     * Like Runnable but allowed to throw, so background can turn any exception into the failure
     * status.
     */
    private interface Job {
        void run() throws Exception;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language must be set before show, because every text is translated as its view is
        // built.
        UiLanguage.set(preferences("launcher").getString("language", "en"));
        ErrorLogs.install(this);
        ErrorLogs.recoverAsync(this);
        show("Home");
    }

    @Override protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private SharedPreferences preferences(String name) {
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Delegates to GameDataZip with the edition's directory under the app's private files, the
     * same directory the game screen loads from.
     */
    private boolean ready(String edition) {
        return GameDataZip.isReady(GameContent.directory(getFilesDir(), edition), edition);
    }

    /** Builds the launcher anew: the logo, the nav row and the named section, then the status. */
    private void show(String section) {
        // A new column each time; the old page is dropped with its views and listeners.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 16, 32, 32);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.androgaming_logo);
        logo.setAdjustViewBounds(true);
        logo.setMaxHeight(96);
        content.addView(logo);
        LinearLayout nav = new LinearLayout(this);
        // Each nav tap clears the status first, so the target section starts from its own default
        // instead of an old message.
        for (String name : SECTIONS) button(nav, name, v -> {
            status = "";
            show(name);
        });
        HorizontalScrollView navScroll = new HorizontalScrollView(this);
        navScroll.addView(nav);
        content.addView(navScroll);
        switch (section) {
            case "Graphics": graphics(); break;
            case "Controls": controls(); break;
            case "Diagnostics": diagnostics(); break;
            case "Language": language(); break;
            default: home(); break;
        }
        // The status view goes after the section because home() may set status while it builds;
        // adding it earlier would show the old text.
        statusView = label(status);
        ScrollView page = new ScrollView(this);
        page.addView(content);
        setContentView(page);
        // The layout editor hides the action bar and locks landscape; undoing both here restores
        // the launcher however show was reached.
        if (getActionBar() != null) getActionBar().show();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Translates and appends to content, returning the view so callers can restyle it or keep it
     * for later updates.
     */
    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(UiLanguage.text(text));
        view.setPadding(0, 16, 0, 8);
        content.addView(view);
        return view;
    }

    /**
     * Takes its parent so the layout editor can put buttons in its own row instead of the page
     * column.
     */
    private void button(ViewGroup parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(UiLanguage.text(text));
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    /**
     * Keeps the raw text so a later show redraws it, and updates the visible status at once.
     */
    private void setStatus(String text) {
        status = text;
        statusView.setText(UiLanguage.text(text));
    }

    private void home() {
        // needed names the chosen game, so the missing-data message fits the edition.
        String edition = VelbetroActivity.editionPreference(this), game = GameContent.label(edition), needed = "Import " + game + " data to begin";
        label("CLASSIC CHAOS. BACK ON THE ROAD.").setTextSize(24);
        label("Your next race starts here.");
        button(content, "Game: " + game + "  ›", unlessImporting(this::chooseEdition));
        // Any MIME type is allowed, since the button accepts a ZIP or an installer; the chosen
        // document returns as PICK_IMPORT.
        button(content, "Import " + game + " ZIP or GOG installer", unlessImporting(() ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_IMPORT)));
        button(content, "PLAY " + game + "  ›", unlessImporting(() -> {
            // Readiness is checked at tap time, so data imported after the page was built counts.
            if (!ready(edition)) setStatus(needed);
            else startActivity(new Intent(this, VelbetroActivity.class));
        }));
        // Only the field is set here; show creates the status view after home returns. A running
        // import wins, an earlier message is kept, and only an empty status gets the ready or
        // needed default.
        if (importing) status = IMPORTING;
        else if (status.isEmpty()) status = ready(edition) ? READY : needed;
    }

    /** While an import runs, the Home buttons answer that it must finish first. */
    private View.OnClickListener unlessImporting(Runnable action) {
        // importing is read at each tap, so buttons built before an import started still refuse
        // while it runs.
        return v -> {
            if (importing) setStatus(WAIT);
            else action.run();
        };
    }

    private void chooseEdition() {
        String[] names = new String[EDITIONS.length];
        // Installed state is read per edition each time the dialog opens.
        for (int i = 0; i < names.length; i++) names[i] = UiLanguage.text(GameContent.label(EDITIONS[i])
                + (ready(EDITIONS[i]) ? " — Installed" : " — Import needed"));
        // getView puts the same icon before every row; the cast relies on each row view being a
        // TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, names) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carmageddon_icon, 0, 0, 0);
                view.setCompoundDrawablePadding(24);
                return view;
            }
        };
        new AlertDialog.Builder(this).setTitle(UiLanguage.text("Choose game"))
                .setAdapter(adapter, (dialog, which) -> {
                    // which indexes EDITIONS because names was built in the same order; the game
                    // file is where editionPreference reads it.
                    preferences("game").edit().putString("edition", EDITIONS[which]).apply();
                    status = "";
                    show("Home");
                }).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker gives no result data or URI, and nothing runs.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_IMPORT) {
            // The edition is read now, so data goes to the edition chosen when the import began.
            String edition = VelbetroActivity.editionPreference(this);
            // Where an installed app keeps its executables; absent, GogInstaller says it is unavailable.
            File extractor = new File(getApplicationInfo().nativeLibraryDir, "libinnoextract.so");
            // Set on the UI thread before the job is queued so Home refuses at once; the job's
            // finally clears it on success or failure, before background posts the status.
            importing = true;
            setStatus(IMPORTING);
            background(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // openInputStream may return null; throwing routes that case to the failure
                    // status.
                    if (in == null) throw new IOException("Storage unavailable");
                    GameContent.install(in, getFilesDir(), edition, extractor);
                } finally {
                    importing = false;
                }
            }, READY, "Import failed\n");
        } else if (request == EXPORT_DIAGNOSTICS) {
            // An empty failure prefix shows the exception message alone.
            background(() -> Diagnostics.export(this, uri, Diagnostics.sessions(this)),
                    "Diagnostics exported. Send the ZIP for analysis.", "");
        } else if (request == EXPORT_ERRORS) {
            background(() -> ErrorLogs.export(this, uri),
                    "Error logs exported. Share the ZIP for investigation.", "");
        }
    }

    /** Runs the job off the UI thread, then shows done, or failed followed by the error's message. */
    private void background(Job job, String done, String failed) {
        // The job and the status text are computed on the worker; only setStatus goes back to the
        // UI thread.
        worker.execute(() -> {
            String message;
            try {
                job.run();
                message = done;
            } catch (Exception e) {
                // With the import prefix, an IOException saying Storage unavailable shows as
                // Import failed, a new line, then Storage unavailable.
                message = failed + e.getMessage();
            }
            // A final copy, because message is assigned on two paths and the lambda cannot capture
            // it.
            String shown = message;
            runOnUiThread(() -> setStatus(shown));
        });
    }

    /** One setting: a label, then one option a row; picking one hands its index on. */
    private void choice(String label, String[] options, int selected, IntConsumer picked) {
        label(label);
        RadioGroup group = new RadioGroup(this);
        String[] shown = UiLanguage.labels(options);
        for (int i = 0; i < shown.length; i++) {
            RadioButton option = new RadioButton(this);
            // RadioGroup.check works by id, so each option gets a generated one.
            option.setId(View.generateViewId());
            option.setText(shown[i]);
            group.addView(option);
            // A selected of -1, as indexOf gives for an unknown stored value, leaves every option
            // unchecked.
            if (i == selected) group.check(option.getId());
            // A copy per iteration, since the listener cannot capture the loop counter.
            int index = i;
            // A click listener instead of the group's change listener, so the initial check above
            // stores nothing.
            option.setOnClickListener(v -> picked.accept(index));
        }
        content.addView(group);
    }

    private void setting(String file, String key, String label, String[] options, String[] values,
                         String fallback) {
        SharedPreferences stored = preferences(file);
        // values must be index-aligned with options: a stored 16:9 checks the second row, and
        // tapping the third row stores full.
        choice(label, options, Arrays.asList(values).indexOf(stored.getString(key, fallback)),
                i -> stored.edit().putString(key, values[i]).apply());
    }

    private void graphics() {
        label("Set up your next run. Changes apply when you press Play.");
        // The fallback 4:3 matches the default VelbetroActivity.aspectPreference uses when nothing
        // is stored.
        setting("graphics", "aspect", "Aspect ratio",
                new String[] {"4:3 — Classic", "16:9 — Widescreen", "Full screen — fit device"},
                new String[] {"4:3", "16:9", "full"}, "4:3");
        setting("graphics", "quality", "3D resolution",
                new String[] {"Standard", "High — sharper edges", "Performance — lower resolution"},
                new String[] {"standard", "high", "performance"}, "standard");
        setting("graphics", "filtering", "3D texture filtering",
                new String[] {"Sharp — original textures", "Smooth — bilinear textures"},
                new String[] {"sharp", "smooth"}, "sharp");
        label("Smooth blends 3D texture colors within the game palette. Menus and HUD stay sharp. Changes apply on the next Play.");
        setting("graphics", "distance", "Draw distance",
                new String[] {"Original", "Extended (1.5×)", "Far (2×)"},
                new String[] {"original", "extended", "far"}, "original");
        setting("graphics", "fps_cap", "Frame-rate cap", new String[] {"30", "60", "120", "Uncapped"},
                new String[] {"30", "60", "120", "uncapped"}, "60");
        label("The cap covers menus and races. Higher settings may reduce performance. A higher cap does not change your display’s refresh rate.");
    }

    private void controls() {
        label("Make it feel right.");
        // Steering is stored in the graphics file alongside the other game options, not in
        // controls.
        setting("graphics", "steering", "Steering · touch & left stick", new String[] {"Analog", "Digital"},
                new String[] {"analog", "digital"}, "analog");
        SharedPreferences controls = preferences("controls");
        // Haptics default to on: with nothing stored, On (index 0) is checked.
        choice("Haptic feedback", ON_OFF, controls.getBoolean("haptics", true) ? 0 : 1,
                i -> controls.edit().putBoolean("haptics", i == 0).apply());
        button(content, "Customize touch layout  ›", v -> editLayout());
        label("Move and resize touch controls in the layout editor.");
        SharedPreferences tuning = preferences("input_tuning");
        // One label and slider per tuning key, all stored in input_tuning.
        for (int i = 0; i < InputTuning.KEYS.length; i++) tuningRow(tuning, i);
        button(content, "Restore defaults", v -> {
            // Clearing the file returns every slider to its default, and rebuilding the section
            // reloads them.
            tuning.edit().clear().apply();
            show("Controls");
        });
    }

    private void tuningRow(SharedPreferences tuning, int index) {
        // The empty label is added first so the text sits above the slider, then filled with the
        // value.
        TextView label = label("");
        SeekBar slider = new SeekBar(this);
        slider.setMin(InputTuning.MIN[index]);
        slider.setMax(InputTuning.MAX[index]);
        // The stored value, or the default, passes through InputTuning.clamp before the slider and
        // label show it.
        int value = InputTuning.clamp(index, tuning.getInt(InputTuning.KEYS[index], InputTuning.DEFAULTS[index]));
        // Set before the listener is attached, so loading a value writes nothing back.
        slider.setProgress(value);
        label.setText(tuningText(index, value));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int clamped = InputTuning.clamp(index, progress);
                // Writes on every move, not only when the drag stops.
                tuning.edit().putInt(InputTuning.KEYS[index], clamped).apply();
                label.setText(tuningText(index, clamped));
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {}

            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        content.addView(slider);
    }

    private static String tuningText(int index, int value) {
        return UiLanguage.text(InputTuning.LABELS[index]) + ": " + value + InputTuning.unit(index);
    }

    /**
     * The touch layout editor, full screen over the launcher until Save or Cancel, in the game's
     * landscape so that the saved positions and the overlap check match the game's screen.
     */
    private void editLayout() {
        TextView message = new TextView(this);
        TextView size = new TextView(this);
        // The listener ignores input and reset, since no engine runs in the editor.
        TouchOverlayView overlay = new TouchOverlayView(this, new TouchOverlayView.Listener() {
            @Override public void input(int mask, int steering, boolean steeringTouched) {}

            @Override public void reset() {}
        }) {
            // Rereads the overlay's edit message after each touch it handles, so the text follows
            // the edit.
            @Override public boolean onTouchEvent(MotionEvent event) {
                boolean handled = super.onTouchEvent(event);
                message.setText(UiLanguage.text(getEditMessage()));
                return handled;
            }
        };
        overlay.setEditing(true);
        // A one-element array so the button lambdas can change it; it starts from the stored
        // mirrored flag in controls.
        boolean[] mirrored = {preferences("controls").getBoolean("mirrored", false)};
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hint = new TextView(this);
        hint.setText(UiLanguage.text("Drag controls to move. Tap an icon for its name. Recovery needs a 0.6 second hold."));
        message.setText(UiLanguage.text(overlay.getEditMessage()));
        Runnable showSize = () -> size.setText(UiLanguage.text("Size: " + overlay.getSizePercent() + "%"));
        showSize.run();
        LinearLayout buttons = new LinearLayout(this);
        // Steps of ten percent; the label rereads getSizePercent instead of adding the step
        // itself.
        for (int step : new int[] {-10, 10}) button(buttons, step < 0 ? "−" : "+", v -> {
            overlay.setSizePercent(overlay.getSizePercent() + step);
            showSize.run();
        });
        // Flips the flag and applies the matching preset in one expression.
        button(buttons, "Mirrored", v -> overlay.setPreset(mirrored[0] = !mirrored[0]));
        button(buttons, "Reset", v -> {
            overlay.restoreDefaults();
            // Reset returns to the unmirrored layout, so the flag follows.
            mirrored[0] = false;
            showSize.run();
        });
        button(buttons, "Save", v -> {
            // Only a successful save leaves the editor; otherwise the overlay's message is shown
            // and editing goes on.
            if (overlay.saveLayout()) {
                status = "Controls saved";
                show("Controls");
            } else {
                message.setText(UiLanguage.text(overlay.getEditMessage()));
            }
        });
        button(buttons, "Cancel", v -> {
            status = "";
            show("Controls");
        });
        for (View view : new View[] {hint, message, size, buttons}) bar.addView(view);
        FrameLayout editor = new FrameLayout(this);
        editor.addView(overlay);
        editor.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Replaces the whole launcher page; Save and Cancel bring it back through show.
        setContentView(editor);
        if (getActionBar() != null) getActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void diagnostics() {
        label("Optional tools for testing and troubleshooting.");
        SharedPreferences graphics = preferences("graphics");
        // The profiling flag lives in the graphics file and defaults to off, so Off (index 1) is
        // checked.
        choice("Record performance diagnostics", ON_OFF, graphics.getBoolean("profiling", false) ? 0 : 1,
                i -> graphics.edit().putBoolean("profiling", i == 0).apply());
        setting("graphics", "monitor", "Monitor overlay",
                new String[] {"Off", "FPS only", "FPS + temperature", "Battery temperature"},
                new String[] {"off", "fps", "fps_temperature", "battery"}, "off");
        button(content, "Export diagnostics ZIP  ↑", v -> {
            // Sessions are checked before the picker opens, so an empty export never reaches the
            // file chooser.
            if (Diagnostics.sessions(this).length == 0)
                setStatus("No profiling sessions yet. Enable recording and start a race first.");
            else createZip(EXPORT_DIAGNOSTICS, "diagnostics.zip");
        });
        label("Includes the latest 12 sessions, graphics settings and battery/thermal readings. No game data. Nothing is uploaded automatically.");
        choice("Record error logs", ON_OFF,
                preferences("diagnostics").getBoolean("error_logging", false) ? 0 : 1,
                i -> ErrorLogs.setEnabled(this, i == 0));
        label("Off by default. Enable before Play. After an unexpected exit, return here and export the error ZIP. Recording is separate from performance diagnostics.");
        button(content, "Export error logs ZIP  ↑", v -> {
            if (ErrorLogStore.sessions(ErrorLogs.root(this)).length == 0)
                setStatus("No error sessions yet. Enable Record error logs, then press Play. After an unexpected exit, reopen the launcher and export here.");
            else createZip(EXPORT_ERRORS, "error-logs.zip");
        });
        label("Keeps up to 12 bounded sessions: app errors, lifecycle events and available Android exit reports. Reports vary by Android/device. Logs may contain app messages and file paths. Nothing is uploaded automatically.");
    }

    /**
     * The user picks where the ZIP goes; the suggested name is only a default, and the request
     * code brings the URI back to onActivityResult.
     */
    private void createZip(int request, String name) {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, name), request);
    }

    private void language() {
        label("Choose your language here. English is the default, regardless of your phone language.");
        SharedPreferences launcher = preferences("launcher");
        choice("Game language", new String[] {"English", "Español", "Italiano", "Français"},
                Arrays.asList(LANGUAGES).indexOf(UiLanguage.normalize(launcher.getString("language", "en"))), i -> {
                    launcher.edit().putString("language", LANGUAGES[i]).apply();
                    // Setting the language and rebuilding the page switches the launcher at once.
                    UiLanguage.set(LANGUAGES[i]);
                    show("Language");
                });
        label("Launcher changes immediately. Game text changes on the next Play. Original voices and videos are preserved. Some artwork and untranslated text remain in English.");
    }
}

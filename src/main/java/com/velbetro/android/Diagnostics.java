/*
 * Records one profiling session only when the "profiling" graphics preference is on. start makes a
 * fresh timestamped folder, writes a settings and device snapshot, and seeds the sensor CSV with
 * its header. Between resume and pause, a single scheduled thread appends battery, thermal and
 * power-save rows every two seconds. sample is synchronized on the instance, as are resume and
 * pause, so timed rows and the paused row never interleave in the file. The static helpers list
 * the newest twelve session folders and zip their known files to a content URI.
 */
package com.velbetro.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Captures one profiling session into its own folder under files/profiles: metadata.json and
 * sensors.csv are written here, and the frames.csv path is published through
 * VELBETRO_PROFILE_PATH.
 */
final class Diagnostics {
    private final Context context;
    private final File directory;
    /**
     * Non-null only while a resume schedule is running; pause shuts it down and clears it so a
     * later resume can build a new one.
     */
    private ScheduledExecutorService sampler;
    /**
     * Counts timed ticks across every resume period and is never reset, so once it reaches 300
     * further resumes take no timed samples.
     */
    private int samples;

    private Diagnostics(Context context, File directory) {
        this.context = context;
        this.directory = directory;
    }

    /**
     * Returns null when profiling is off, leaving the path variable empty; any I/O, JSON or
     * package lookup failure throws before the path is published.
     */
    static Diagnostics start(Context context) throws Exception {
        // Clear first so a toggle or path is never inherited from the ambient
        // process environment.
        Os.setenv("VELBETRO_PROFILE_PATH", "", true);
        // A missing preference reads as false, so profiling is off unless explicitly enabled.
        if (!context.getSharedPreferences("graphics", Context.MODE_PRIVATE)
                .getBoolean("profiling", false)) return null;
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // The name is the fixed-width local start time plus the elapsed-realtime clock in hex, so
        // two sessions started in the same second still differ and names sort by start time.
        File dir = new File(new File(context.getFilesDir(), "profiles"), stamp + '-'
                + Long.toHexString(SystemClock.elapsedRealtime()));
        // mkdirs also creates the profiles parent, but returns false if the folder already exists,
        // which fails the session instead of reusing it.
        if (!dir.mkdirs()) throw new IOException("Cannot create profiling directory");

        JSONObject metadata = new JSONObject();
        metadata.put("app_version", context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName);
        // The stored edition, defaulting to "original", is normalized before being turned into a
        // label.
        metadata.put("game", GameContent.label(GameContent.normalize(context
                .getSharedPreferences("game", Context.MODE_PRIVATE)
                .getString("edition", "original"))));
        metadata.put("device", Build.MANUFACTURER + ' ' + Build.MODEL);
        metadata.put("android", Build.VERSION.RELEASE);
        metadata.put("api", Build.VERSION.SDK_INT);
        metadata.put("hardware", Build.HARDWARE);
        // Unlike the local-time folder name, this start time is rendered in UTC with a literal Z
        // suffix.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        metadata.put("started_utc", utc.format(new Date()));
        // Sensor rows carry the same elapsed-realtime clock, so they can be offset against this
        // value.
        metadata.put("started_elapsed_ms", SystemClock.elapsedRealtime());
        metadata.put("aspect", VelbetroActivity.aspectPreference(context));
        // Keys and defaults are matched by index, so a new key needs its default at the same
        // position in the array below.
        String[] graphicsKeys = {"quality", "distance", "steering", "monitor",
                "fps_cap", "filtering"};
        String[] graphicsDefaults = {"standard", "original", "analog", "off", "60", "sharp"};
        for (int i = 0; i < graphicsKeys.length; i++) {
            metadata.put(graphicsKeys[i], context.getSharedPreferences("graphics", Context.MODE_PRIVATE)
                    .getString(graphicsKeys[i], graphicsDefaults[i]));
        }
        JSONObject input = new JSONObject();
        // Each stored tuning value, read with its indexed default, passes through
        // InputTuning.clamp before being recorded.
        for (int i = 0; i < InputTuning.KEYS.length; i++) {
            input.put(InputTuning.KEYS[i], InputTuning.clamp(i,
                    context.getSharedPreferences("input_tuning", Context.MODE_PRIVATE)
                            .getInt(InputTuning.KEYS[i], InputTuning.DEFAULTS[i])));
        }
        metadata.put("input_tuning", input);
        metadata.put("display_width", context.getResources().getDisplayMetrics().widthPixels);
        metadata.put("display_height", context.getResources().getDisplayMetrics().heightPixels);
        metadata.put("timing_notes", "CPU wall-clock ms. Render includes readback/copy/presentation/swap; do not sum nested fields. Readback includes queued GPU work and transfer. No forced GPU sync or GPU timer queries. Draw calls/triangles count model geometry only. Race-loop frames only; exclude rows with excluded=1. Capture stops after 120 seconds of non-excluded race frame time. Sensors stop after 10 minutes. Battery temperature is not CPU/GPU temperature; thermal status -1 means unavailable.");

        try (FileOutputStream out = new FileOutputStream(new File(dir, "metadata.json"))) {
            // toString(2) writes the JSON indented by two spaces.
            out.write(metadata.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        // Created holding only the header; sample appends rows matching these seven columns.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "sensors.csv"))) {
            out.write("elapsed_realtime_ms,battery_c,battery_percent,plugged,thermal_status,power_save,event\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Set last, so if any earlier step throws, the variable stays empty from the clear above.
        Os.setenv("VELBETRO_PROFILE_PATH", new File(dir, "frames.csv").getAbsolutePath(), true);
        return new Diagnostics(context, dir);
    }

    /**
     * Battery data comes from the sticky ACTION_BATTERY_CHANGED broadcast, read by registering a
     * null receiver.
     */
    private synchronized void sample(String event) {
        try {
            Intent battery = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The extra is in tenths of a degree, so 312 becomes "31.2"; a missing value leaves
            // the field empty.
            int temperature = battery == null ? Integer.MIN_VALUE
                    : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // Percent is 100 * level / scale, so level 45 with scale 50 gives 90.0; either value
            // missing gives -1.0.
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Thermal status needs API 29 (Q); older devices record -1, matching the timing notes.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String row = String.format(Locale.US, "%d,%s,%.1f,%d,%d,%s,%s\n",
                    SystemClock.elapsedRealtime(),
                    temperature == Integer.MIN_VALUE ? "" : String.format(Locale.US, "%.1f", temperature / 10.0),
                    level >= 0 && scale > 0 ? 100.0 * level / scale : -1.0,
                    battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? powerManager.getCurrentThermalStatus() : -1,
                    powerManager.isPowerSaveMode(), event);
            // Opened in append mode for each row, so every row is on disk once this returns.
            try (FileOutputStream out = new FileOutputStream(new File(directory, "sensors.csv"), true)) {
                out.write(row.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            // Caught and logged because an exception escaping a scheduleAtFixedRate task would
            // cancel all later runs.
            Log.w("CarmaProfile", "Sensor sample failed", exception);
        }
    }

    synchronized void resume() {
        // No-op if sampling is already running or the 300-tick budget is spent.
        if (sampler != null || samples >= 300) return;
        // A fresh executor each time, since one that was shut down cannot be rescheduled.
        sampler = Executors.newSingleThreadScheduledExecutor();
        // Hard 10-minute cap: 300 two-second samples.
        sampler.scheduleAtFixedRate(() -> {
            // Ticks past 300 still fire until pause but write nothing.
            if (samples++ < 300) sample("active");
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * The "paused" row is written on every call, is not counted against the 300-tick budget, and
     * still appears after the budget is spent.
     */
    synchronized void pause() {
        if (sampler != null) {
            sampler.shutdownNow();
            sampler = null;
        }
        sample("paused");
    }

    /**
     * Returns the twelve newest session folders; a missing profiles folder gives an empty array.
     */
    static File[] sessions(Context context) {
        File[] files = new File(context.getFilesDir(), "profiles")
                .listFiles(File::isDirectory);
        if (files == null) return new File[0];
        // The fixed-width timestamp prefix makes reverse name order newest first.
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        return Arrays.copyOf(files, Math.min(files.length, 12));
    }

    static void export(Context context, Uri destination, File[] sessions) throws IOException {
        // Mode "wt" truncates an existing document before writing.
        OutputStream raw = context.getContentResolver().openOutputStream(destination, "wt");
        if (raw == null) throw new IOException("Cannot open export destination");
        // Closing the zip also closes the buffered wrapper and the raw stream.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw))) {
            byte[] buffer = new byte[32768];
            for (File session : sessions) {
                for (String name : new String[]{"metadata.json", "sensors.csv", "frames.csv"}) {
                    File file = new File(session, name);
                    // Absent files are skipped, so a session with no frames.csv yields only its
                    // other entries.
                    if (!file.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(session.getName() + '/' + name));
                    try (FileInputStream in = new FileInputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) zip.write(buffer, 0, read);
                    }
                    zip.closeEntry();
                }
            }
        }
    }
}

/*
 * Collects opt-in diagnostics for each game session. startGame creates a session directory under
 * files/errors and writes metadata.json to it. It then gives the engine that directory through an
 * environment variable and starts a daemon thread that copies this process's logcat warnings into
 * it. event appends to lifecycle.log only while logging is enabled and a session is active, and
 * finishGame stamps an end time and stops logcat. recover matches Android's recorded process exits
 * to sessions by PID and time window and writes exit reports and traces; export runs recover and
 * then zips every session. Most entry points lock the class, and the logcat reader takes the same
 * lock so it cannot write after a session switch.
 */
package com.velbetro.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Opt-in diagnostic collector. */
final class ErrorLogs {
  /**
   * Mirrors the "error_logging" preference; volatile because the crash handler's supplier and
   * recoverAsync read it without the lock.
   */
  private static volatile boolean enabled;
  /**
   * Directory of the current session, or null when none is open; the crash handler receives it
   * only while enabled is true.
   */
  private static volatile File active;
  private static Process logcat;
  private static Thread reader;
  /**
   * Ensures the default exception handler is chained only once, even though install reloads
   * enabled on every call.
   */
  private static boolean installed;
  /**
   * Set before the recovery thread starts and cleared in its finally block, so repeated launches
   * do not queue overlapping scans.
   */
  private static volatile boolean recovering;

  static File root(Context c) {
    return new File(c.getFilesDir(), "errors");
  }

  /**
   * The new handler wraps whatever default handler existed before. Its exit action kills the
   * process and then calls System.exit with status 10.
   */
  static synchronized void install(Context c) {
    enabled = c.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getBoolean("error_logging", false);
    if (installed) return;
    installed = true;
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new ErrorExceptionHandler(
        () -> enabled ? active : null, previous,
        () -> { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }));
  }

  /**
   * The preference is saved with apply, which writes asynchronously, while the in-memory flag
   * changes at once. Disabling closes any open session and blanks the engine's directory variable.
   */
  static synchronized void setEnabled(Context c, boolean on) {
    c.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putBoolean("error_logging", on).apply();
    enabled = on;
    if (!on) {
      finishGame();
      try {
        android.system.Os.setenv("VELBETRO_ERROR_DIRECTORY", "", true);
      } catch (Exception ignored) {
      }
    }
  }

  static synchronized void startGame(Context c) {
    finishGame();
    // Never inherit the previous game's engine destination into settings or a failed/opt-out launch.
    try {
      android.system.Os.setenv("VELBETRO_ERROR_DIRECTORY", "", true);
    } catch (Exception ignored) {
    }
    // The variable is already blank here, so an opted-out launch leaves the engine no destination.
    if (!enabled) return;
    try {
      // The name is the local time formatted as yyyyMMdd-HHmmss plus the elapsed-realtime
      // milliseconds, so two starts in the same second still differ; mkdirs fails if the directory
      // already exists.
      File dir = new File(root(c), new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
          .format(new Date()) + "-" + SystemClock.elapsedRealtime());
      if (!dir.mkdirs()) throw new IOException("Cannot create error session");
      JSONObject m = new JSONObject();
      m.put("app_version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
      // normalize turns any unknown or missing edition into the original, so the label is always
      // one of the two names.
      m.put("game", GameContent.label(GameContent.normalize(c.getSharedPreferences("game", Context.MODE_PRIVATE)
          .getString("edition", GameContent.ORIGINAL))));
      m.put("version_code", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode);
      m.put("device", Build.MANUFACTURER + " " + Build.MODEL);
      m.put("android", Build.VERSION.RELEASE);
      m.put("api", Build.VERSION.SDK_INT);
      m.put("error_logging", true);
      m.put("pid", android.os.Process.myPid());
      m.put("started_utc_ms", System.currentTimeMillis());
      m.put("started_elapsed_ms", SystemClock.elapsedRealtime());
      // Only non-secret rendering and input-binding choices. Never save URIs, tokens, or import paths.
      m.put("graphics", new JSONObject(
          c.getSharedPreferences("graphics", Context.MODE_PRIVATE).getAll()));
      m.put("controller_bindings", ControllerBindings.serialize(
          c.getSharedPreferences("controller", Context.MODE_PRIVATE)));
      JSONObject inputTuning = new JSONObject();
      // Each stored tuning value is clamped by its index before recording, so the metadata shows
      // the effective value rather than the raw one.
      for (int i = 0; i < InputTuning.KEYS.length; i++) inputTuning.put(InputTuning.KEYS[i],
          InputTuning.clamp(i, c.getSharedPreferences("input_tuning", Context.MODE_PRIVATE)
              .getInt(InputTuning.KEYS[i], InputTuning.DEFAULTS[i])));
      m.put("input_tuning", inputTuning);
      m.put("aspect", VelbetroActivity.aspectPreference(c));
      m.put("limits", "Engine 2 MiB x2; logcat 1 MiB x2; Java exception 256 KiB; at most two 1 MiB system traces per session; latest 12 sessions retained. Traces are best effort, not guaranteed.");
      // Metadata must be complete before active is set, because recovery later reads
      // started_utc_ms and pid from this file.
      writeJson(new File(dir, "metadata.json"), m);
      active = dir;
      // event returns immediately while active is null, so this line can only be logged after the
      // assignment above.
      event("game.start");
      // Exported only after the directory and metadata exist, so the engine never receives a path
      // without a session behind it.
      android.system.Os.setenv("VELBETRO_ERROR_DIRECTORY", dir.getAbsolutePath(), true);
      startLogcat(dir);
      ErrorLogStore.prune(root(c));
    } catch (Exception e) {
      // This diagnostic feature must never prevent the game from starting.
      event("Error capture setup failed: " + e);
      android.util.Log.w("CarmaErrors", "Error capture unavailable", e);
    }
  }

  private static void startLogcat(File dir) {
    try {
      // Follow this process's warnings and errors from the current time onward.
      String since = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
      Process p = new ProcessBuilder("/system/bin/logcat", "-v", "threadtime",
          "--pid=" + android.os.Process.myPid(), "-b", "main", "-b", "system", "-b", "crash", "-T", since, "*:W")
          .redirectErrorStream(true).start();
      logcat = p;
      reader = new Thread(() -> {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(),
            java.nio.charset.StandardCharsets.UTF_8))) {
          String line;
          while ((line = r.readLine()) != null) {
            synchronized (ErrorLogs.class) {
              // Checked under the class lock for every line, so a reader left over from a closed
              // or replaced session stops before writing into the new one.
              if (!enabled || active != dir || logcat != p) break;
              ErrorLogStore.append(new File(dir, "logcat.log"), line + "\n", ErrorLogStore.LOG_BYTES);
            }
          }
        } catch (IOException e) {
          synchronized (ErrorLogs.class) {
            if (enabled && active == dir) event("App log stream unavailable: " + e);
          }
        } finally {
          // Ends the logcat child even when the loop exits through the break.
          p.destroy();
        }
      }, "CarmaErrorLogcat");
      // Daemon so the follower never keeps the runtime alive.
      reader.setDaemon(true);
      reader.start();
    } catch (Exception e) {
      event("App logcat unavailable: " + e);
    }
  }

  /**
   * Each line holds wall-clock ms, elapsed ms and the text; the file is capped at 262144 bytes
   * (256 KiB), and write failures are ignored.
   */
  static synchronized void event(String text) {
    File dir = active;
    if (!enabled || dir == null) return;
    try {
      ErrorLogStore.append(new File(dir, "lifecycle.log"),
          System.currentTimeMillis() + " " + SystemClock.elapsedRealtime() + " " + text + "\n",
          262144L);
    } catch (Exception ignored) {
    }
  }

  /**
   * Safe with no open session: it then only stops logcat. The reader is not joined; it notices
   * logcat no longer equals its process and exits.
   */
  static synchronized void finishGame() {
    File dir = active;
    if (dir != null) {
      event("game.activity_destroyed_or_session_closed (not a crash diagnosis)");
      try {
        JSONObject m = readJson(new File(dir, "metadata.json"));
        m.put("ended_utc_ms", System.currentTimeMillis());
        writeJson(new File(dir, "metadata.json"), m);
      } catch (Exception ignored) {
      }
    }
    active = null;
    if (logcat != null) {
      logcat.destroy();
      logcat = null;
    }
    reader = null;
  }

  static void recoverAsync(Context c) {
    if (!enabled || recovering) return;
    recovering = true;
    // The application context keeps the background thread from holding an Activity.
    Context app = c.getApplicationContext();
    new Thread(() -> {
      try { recover(app); } finally { recovering = false; }
    }, "CarmaErrorRecovery").start();
  }

  private static synchronized void recover(Context c) {
    // getHistoricalProcessExitReasons exists only from API 30 (R).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    try {
      recoverApi30(c);
    } catch (Exception e) {
      // Exit history is best effort; do not block launch or export when it fails.
      android.util.Log.w("CarmaErrors", "Exit history unavailable", e);
    }
  }

  private static void recoverApi30(Context c) throws Exception {
    ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    File[] sessions = ErrorLogStore.sessions(root(c));
    if (am == null || sessions.length == 0) return;
    // Asks for up to 32 recent exits of this package; a PID of 0 means all processes.
    for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 32)) {
      File match = null;
      long best = 0;
      for (File dir : sessions) {
        JSONObject m;
        // A session whose metadata.json was never written matches no exit and must not stop the rest.
        try { m = readJson(new File(dir, "metadata.json")); } catch (Exception unreadable) { continue; }
        long start = m.optLong("started_utc_ms");
        // A session without an end is treated as open-ended; subtracting 5000 keeps end + 5000
        // from overflowing, because Long.MAX_VALUE - 5000 + 5000 equals Long.MAX_VALUE.
        long end = m.optLong("ended_utc_ms", Long.MAX_VALUE - 5000);
        // Require both a PID match and an interval containing the exit; older reused PIDs should
        // stay unknown rather than becoming misleading history in a guessed session.
        if (m.optInt("pid") == exit.getPid() && start <= exit.getTimestamp()
            && start > best && exit.getTimestamp() <= end + 5000) {
          match = dir;
          best = start;
        }
      }
      if (match == null) continue;
      // Timestamp and reason make the name stable, so an exit seen again on a later scan is
      // skipped rather than duplicated.
      String prefix = "exit-" + exit.getTimestamp() + "-" + exit.getReason();
      File report = new File(match, prefix + ".json");
      if (report.exists()) continue;
      File[] prior = match.listFiles((d, n) -> n.startsWith("exit-") && n.endsWith(".json"));
      // At most two exit reports are written per session.
      if (prior != null && prior.length >= 2) continue;
      JSONObject m = new JSONObject();
      m.put("timestamp_utc_ms", exit.getTimestamp());
      m.put("reason_code", exit.getReason());
      m.put("reason", reasonName(exit.getReason()));
      m.put("status", exit.getStatus());
      m.put("description", exit.getDescription());
      m.put("importance", exit.getImportance());
      m.put("pss_kib", exit.getPss());
      m.put("rss_kib", exit.getRss());
      m.put("process_name", exit.getProcessName());
      // On Android S and later, native crash traces are protobuf tombstones; other traces are
      // stored as text.
      String suffix = exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? ".trace.pb" : ".trace.txt";
      try (InputStream in = exit.getTraceInputStream();
           OutputStream out = in == null ? null : new FileOutputStream(new File(match, prefix + suffix))) {
        if (in == null) m.put("trace_status", "Not supplied by Android");
        else {
          long n = ErrorLogStore.copyBounded(in, out, 1048576L);
          m.put("trace_bytes", n);
          // A trace of exactly 1048576 bytes is also flagged, because a capped copy cannot be told
          // apart from one that fits.
          m.put("trace_limit_reached", n == 1048576L);
        }
      } catch (Exception e) {
        // The report is still written, recording why the trace is missing.
        m.put("trace_status", "Unavailable: " + e.getClass().getSimpleName());
      }
      writeJson(report, m);
    }
  }

  static String reasonName(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
      case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
      case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
      case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
      case ApplicationExitInfo.REASON_CRASH: return "JAVA_CRASH";
      case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE_CRASH";
      case ApplicationExitInfo.REASON_ANR: return "ANR";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
      // Reasons not listed keep their numeric code so that no exit goes unnamed.
      default: return "ANDROID_REASON_" + reason;
    }
  }

  private static JSONObject readJson(File file) throws Exception {
    try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // The copy is bounded at 128 << 10 = 131072 bytes, so anything longer is cut off and the
      // parse below fails.
      ErrorLogStore.copyBounded(in, out, 128 << 10);
      return new JSONObject(out.toString("UTF-8"));
    }
  }

  private static void writeJson(File file, JSONObject data) throws Exception {
    // Complete a temporary sibling before replacing metadata so an end timestamp cannot be lost.
    File tmp = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(data.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      out.getFD().sync();
    }
    // The temp file was synced before this rename, so a failure leaves the previous metadata
    // untouched.
    if (!tmp.renameTo(file)) throw new IOException("Cannot save error metadata");
  }

  static void export(Context c, Uri uri) throws IOException {
    // Runs recovery on the caller's thread so the archive includes exits that Android has already
    // recorded.
    recover(c);
    // Mode "wt" truncates any existing content at the destination.
    OutputStream out = c.getContentResolver().openOutputStream(uri, "wt");
    if (out == null) throw new IOException("Cannot open error ZIP destination");
    // Holds the class lock so event and finishGame cannot modify session files while they are
    // being zipped.
    synchronized (ErrorLogs.class) {
      ErrorLogStore.export(out, ErrorLogStore.sessions(root(c)));
    }
  }

  private ErrorLogs() {}
}

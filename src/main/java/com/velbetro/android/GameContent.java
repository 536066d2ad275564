package com.velbetro.android;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Names and installs the game-data directory of each edition. */
final class GameContent {
  static final String ORIGINAL = "original";
  static final String SPLAT = "splat";

  static String normalize(String edition) {
    // Anything other than "splat", including null, is treated as the original edition.
    return SPLAT.equals(edition) ? SPLAT : ORIGINAL;
  }

  static String label(String edition) {
    return SPLAT.equals(edition) ? "Splat Pack" : "Carmageddon";
  }

  static File directory(File root, String edition) {
    return new File(root, SPLAT.equals(edition) ? "splatpack" : "game");
  }

  /**
   * Installs with no fallback output.
   */
  static synchronized void install(InputStream source, File root, String edition) throws IOException {
    install(source, root, edition, null);
  }

  /**
   * Never replaces an existing selection, so existing data and saves are preserved.
   */
  static synchronized void install(InputStream source, File root, String edition,
      File fallbackOutput) throws IOException {
    // Checked before any file work, because directory() would map an unknown name to "game".
    if (!ORIGINAL.equals(edition) && !SPLAT.equals(edition)) throw new IOException("Unknown game selection");
    File target = directory(root, edition);
    if (target.exists())
      throw new IOException(label(edition) + " data is already installed; existing data and saves are preserved.");
    // Remove import inputs left behind by an interrupted earlier import.
    File[] leftovers = root.listFiles();
    if (leftovers != null) for (File leftover : leftovers) {
      if (leftover.isFile() && ((leftover.getName().startsWith("carma-gog-") && leftover.getName().endsWith(".exe"))
          || (leftover.getName().startsWith("carma-archive-") && leftover.getName().endsWith(".zip")))
          && !leftover.delete()) throw new IOException("Cannot clean abandoned import input");
    }
    // Keep staging beside the destination so the final rename stays on one volume.
    File tmp = new File(root, "import-staging-" + edition);
    File stagedInstaller = new File(root, "installer-staging-" + edition);
    try {
      GameDataZip.deleteTree(tmp); GameDataZip.deleteTree(stagedInstaller);
      // Sniff the first two bytes without consuming them: MZ is an installer EXE, PK a ZIP.
      BufferedInputStream remembered = new BufferedInputStream(source);
      // mark(4) lets the two single-byte reads be rewound, so the extractor still sees the stream
      // from its first byte.
      remembered.mark(4);
      int b0 = remembered.read(), b1 = remembered.read();
      remembered.reset();
      if (b0 == 'M' && b1 == 'Z') {
        GogInstaller.extract(remembered, stagedInstaller, fallbackOutput);
        GameDataZip.extractDirectory(stagedInstaller, tmp, edition);
        // The installer's raw output is removed once the game data has been taken from it.
        GameDataZip.deleteTree(stagedInstaller);
      } else if (b0 == 'P' && b1 == 'K') GameDataZip.extract(remembered, tmp, edition);
      else throw new IOException("Choose a game ZIP or supported GOG offline installer EXE");
      // The target is rechecked in case it appeared during extraction, so existing data is never
      // replaced.
      if (target.exists() || !tmp.renameTo(target))
        throw new IOException("Cannot install " + label(edition) + " data directory");
    } catch (IOException | RuntimeException failure) {
      // Remove partial staging output before reporting the failure.
      try { GameDataZip.deleteTree(tmp); GameDataZip.deleteTree(stagedInstaller); }
      catch (IOException cleanup) { failure.addSuppressed(cleanup); }
      // IOException and RuntimeException are rethrown unchanged, with any cleanup failure attached
      // as suppressed.
      throw failure;
    }
  }

  private GameContent() {}
}

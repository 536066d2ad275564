/*
 * Manages error-capture session folders. append writes to a size-limited log and keeps one
 * .previous rotation, synchronized on the class so concurrent writers cannot interleave rotation
 * and writes. sessions and prune keep the twelve newest folders by descending name. export bundles
 * an ABOUT note plus allow-listed session files into a zip, each file cut at 2 MiB by copyBounded.
 */
package com.velbetro.android;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ErrorLogStore {
    static final long LOG_BYTES = 1024L * 1024L;
    static final int MAX_SESSIONS = 12;

    /**
     * Rotates when the write would pass the limit: with limit 1 MiB, a 1,048,000-byte file and
     * 1,000 new bytes, the file becomes .previous and the text starts a new file.
     */
    static synchronized void append(File file, String text, long limit) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A missing file has length 0, so its first write rotates only if the text alone exceeds
        // the limit.
        if (file.length() + bytes.length > limit) {
            File previous = new File(file.getPath() + ".previous");
            // The old rotated copy is removed first so at most one .previous exists.
            if (previous.exists() && !previous.delete())
                throw new IOException("Cannot rotate error log");
            if (file.exists() && !file.renameTo(previous))
                throw new IOException("Cannot rotate error log");
        }
        try (OutputStream out = new FileOutputStream(file, true)) {
            // A single text longer than the limit keeps only its first limit bytes.
            out.write(bytes, 0, (int) Math.min(bytes.length, limit));
        }
    }

    static File[] sessions(File root) {
        File[] files = root.listFiles(File::isDirectory);
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        return Arrays.copyOf(files, Math.min(files.length, MAX_SESSIONS));
    }

    /**
     * Deletes every folder after the twelve newest; the first failed delete throws and stops
     * pruning.
     */
    static void prune(File root) throws IOException {
        File[] directories = root.listFiles(File::isDirectory);
        if (directories == null) return;
        Arrays.sort(directories, Comparator.comparing(File::getName).reversed());
        for (int i = MAX_SESSIONS; i < directories.length; i++) delete(directories[i]);
    }

    /**
     * Children are removed first because a directory can only be deleted once empty.
     */
    private static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        if (!file.delete()) throw new IOException("Cannot remove old error session");
    }

    static long copyBounded(InputStream in, OutputStream out, long limit)
            throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int read;
        // Each read asks for at most the remaining budget: with limit 10000, reads take 8192 then
        // at most 1808 bytes, so output never passes the limit.
        while (copied < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length,
                limit - copied))) != -1) {
            out.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    /**
     * Accepts the fixed log names, their .previous rotations, and exit-<digits>-<digits> files
     * ending .json, .trace.pb or .trace.txt.
     */
    private static boolean allowed(String name) {
        return name.equals("metadata.json")
                || name.equals("lifecycle.log") || name.equals("lifecycle.log.previous")
                || name.equals("logcat.log") || name.equals("logcat.log.previous")
                || name.equals("engine.log") || name.equals("engine.log.previous")
                || name.equals("native-maps.txt") || name.equals("native-signal.txt")
                || name.equals("java-exception.txt")
                || name.matches("exit-[0-9]+-[0-9]+\\.(json|trace\\.pb|trace\\.txt)");
    }

    static void export(OutputStream stream, File[] sessions) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(stream))) {
            // The note is always the first entry, even when no session files qualify.
            zip.putNextEntry(new ZipEntry("ABOUT.txt"));
            zip.write(("Carmageddon Android Port opt-in error capture.\n"
                    + "A missing/unfinished session does not prove a crash. Android may omit exit traces.\n"
                    + "Native traces ending .pb are Android tombstone protobufs; .txt traces are text.\n"
                    + "Logs are size-limited, may include app messages/local paths, and are never uploaded automatically.\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (File session : sessions) {
                File[] files = session.listFiles();
                if (files == null) continue;
                // Sorting by name gives a stable entry order within each session.
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File file : files) {
                    if (!file.isFile() || !allowed(file.getName())) continue;
                    String base = session.getCanonicalPath() + File.separator;
                    // Skips files whose resolved path lies outside the session folder, such as
                    // links pointing elsewhere.
                    if (!file.getCanonicalPath().startsWith(base)) continue;
                    zip.putNextEntry(new ZipEntry(session.getName() + '/' + file.getName()));
                    try (FileInputStream input = new FileInputStream(file)) {
                        // Files over 2 MiB are cut short in the archive without any marker.
                        copyBounded(input, zip, 2L * 1024L * 1024L);
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private ErrorLogStore() {}
}

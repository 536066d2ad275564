/*
 * Copies an installer stream into a temporary .exe beside the destination, then runs an external
 * extractor that unpacks only the DATA and MUSIC folders into the destination. A daemon thread
 * drains the process's merged output into a message capped at 4096 characters. Meanwhile the
 * calling thread polls every 250 ms and stops the extractor once five minutes pass or the unpacked
 * tree passes GameDataZip.MAX_BYTES. A non-zero exit is reported with the captured output, and the
 * finally block stops any live process and tries to remove the temporary installer.
 */
package com.velbetro.android;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

/** Unpacks the DATA and MUSIC folders of a GOG installer with an external extractor. */
final class GogInstaller {
    private GogInstaller() {
    }

    /**
     * Throws before touching the disk when the extractor is absent or not executable, so no
     * temporary file is left behind in that case.
     */
    static void extract(InputStream input, File destination, File extractor) throws IOException {
        if (extractor == null || !extractor.canExecute()) {
            throw new IOException("GOG installer extraction is unavailable in this build. Import a ZIP of the installed game instead.");
        }
        // The temporary file is created in the destination's parent, so that folder must already
        // exist.
        File installer = File.createTempFile("carma-gog-",
                ".exe", destination.getAbsoluteFile().getParentFile());
        Process process = null;
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(installer))) {
                GameDataZip.copy(input, out, GameDataZip.MAX_BYTES);
            }
            // mkdirs returns false when the folder already exists, so an existing destination is
            // rejected here rather than merged into.
            if (!destination.mkdirs()) {
                throw new IOException("Cannot create installer staging folder");
            }
            process = new ProcessBuilder(extractor.getAbsolutePath(), "--extract", "--silent",
                    "--no-extract-unknown", "--exclude-temp", "--include", "DATA", "--include", "MUSIC",
                    "--output-dir", destination.getAbsolutePath(), installer.getAbsolutePath())
                    .redirectErrorStream(true).start();
            final Process running = process;
            final StringBuilder message = new StringBuilder();
            // Reading the output on its own thread keeps the extractor from stalling on a full
            // pipe while this thread polls. Characters past the 4096 cap are still read but
            // dropped.
            Thread reader = new Thread(() -> {
                try (Reader r = new InputStreamReader(running.getInputStream(), "UTF-8")) {
                    char[] buffer = new char[1024];
                    for (int read; (read = r.read(buffer)) != -1;) {
                        synchronized (message) {
                            if (message.length() < 4096) {
                                message.append(buffer, 0, Math.min(read, 4096 - message.length()));
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }, "gog-extractor-output");
            reader.setDaemon(true);
            reader.start();
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5L);
            // Polling instead of waitFor lets the deadline and size checks run while the extractor
            // works.
            while (isRunning(process)) {
                Thread.sleep(250L);
                if (System.nanoTime() > deadline || size(destination) > GameDataZip.MAX_BYTES) {
                    process.destroy();
                    throw new IOException("Installer extraction exceeded time or 2 GiB space limit");
                }
            }
            // Waits at most two seconds for the remaining output. The message is read under its
            // lock because the reader may still be appending.
            reader.join(2000L);
            if (process.exitValue() != 0) {
                String details;
                synchronized (message) {
                    details = message.toString().trim();
                }
                throw new IOException("Cannot unpack this GOG installer. Use the complete offline installer; if it needs companion BIN files, import a ZIP of the installed game instead. " + details);
            }
            // Catches growth between the last poll and the extractor's exit.
            if (size(destination) > GameDataZip.MAX_BYTES) {
                throw new IOException("Installer data exceeds 2 GiB limit");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Installer import interrupted", e);
        } finally {
            // Reached on timeout, interruption or any other failure; waiting after destroy lets
            // the process end before the installer file is deleted.
            if (process != null && isRunning(process)) {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!installer.delete() && installer.exists()) {
                installer.deleteOnExit();
            }
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is alive, which makes this a
     * non-blocking liveness test.
     */
    private static boolean isRunning(Process process) {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException running) {
            return true;
        }
    }

    private static long size(File root) throws IOException {
        return size(root, 0, new int[]{0});
    }

    /**
     * The one-element array carries a single entry count through the whole recursion. A child
     * whose canonical path differs from its parent's canonical path plus its name, such as a
     * symbolic link, is rejected. Once the total passes MAX_BYTES the method returns early, so the
     * result is then only known to exceed the limit, not exact.
     */
    private static long size(File root, int depth, int[] entries) throws IOException {
        if (depth > 64) {
            throw new IOException("Installer folder nesting exceeds limit");
        }
        long total = 0L;
        File[] children = root.listFiles();
        if (children == null) {
            throw new IOException("Cannot inspect installer staging");
        }
        for (File child : children) {
            if (++entries[0] > GameDataZip.MAX_ENTRIES
                    || !child.getCanonicalPath().equals(new File(root.getCanonicalFile(), child.getName()).getPath())) {
                throw new IOException("Unsafe or excessive installer files");
            }
            total += child.isDirectory() ? size(child, depth + 1, entries) : child.length();
            if (total > GameDataZip.MAX_BYTES) {
                return total;
            }
        }
        return total;
    }
}

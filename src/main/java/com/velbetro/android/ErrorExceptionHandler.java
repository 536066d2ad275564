/*
 * Handles an uncaught exception by writing the thread name and stack trace to java-exception.txt
 * in the current session folder, capped at 256 KiB, then passing the error on. The folder is
 * looked up through the supplier only when a crash happens, and a null folder skips the file. The
 * error then goes to the previously installed handler, or the terminate action runs when there was
 * none.
 */
package com.velbetro.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

final class ErrorExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Supplies the current session folder; may yield null when none is active.
     */
    private final Supplier<File> session;
    private final Thread.UncaughtExceptionHandler previous;
    private final Runnable terminate;

    ErrorExceptionHandler(Supplier<File> session, Thread.UncaughtExceptionHandler previous,
                          Runnable terminate) {
        this.session = session;
        this.previous = previous;
        this.terminate = terminate;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            File dir = session.get();
            if (dir != null) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, "java-exception.txt"))) {
                    // Writes past 256 KiB are dropped silently rather than failing, so a huge
                    // trace still leaves a truncated file.
                    OutputStream bounded = new OutputStream() {
                        long left = 256L * 1024L;

                        @Override public void write(int value) throws IOException {
                            if (left > 0) {
                                out.write(value);
                                left--;
                            }
                        }

                        @Override public void write(byte[] bytes, int off, int length)
                                throws IOException {
                            // Only the head of a partial write is kept: with 100 bytes left, a
                            // 4096-byte write stores 100 and left becomes 0.
                            int n = (int) Math.min(left, length);
                            if (n > 0) {
                                out.write(bytes, off, n);
                                left -= n;
                            }
                        }
                    };
                    // Autoflush is off; the flush below pushes all buffered text through the
                    // bounded wrapper.
                    PrintStream stream = new PrintStream(bounded, false, "UTF-8");
                    stream.println("Uncaught exception on thread: " + thread.getName());
                    error.printStackTrace(stream);
                    stream.flush();
                    // Forces the bytes to storage before the process is torn down by the next
                    // handler.
                    out.getFD().sync();
                }
            }
        } catch (Throwable captureFailure) {
            // Preserve the original failure. Do not let logging cause another
            // crash path or skip handing the error on.
        }
        // Runs whether or not capture succeeded, so normal crash handling always follows.
        if (previous != null) previous.uncaughtException(thread, error);
        else terminate.run();
    }
}

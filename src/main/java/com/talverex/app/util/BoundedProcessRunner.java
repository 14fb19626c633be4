package com.talverex.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Runs a started process to its end or a deadline, keeping only the newest output bytes. */
public final class BoundedProcessRunner {
    public static final class Result {
        /** stdout, and stderr as the tail; each keeps at most maxBytes. */
        public final String output, tail;
        public final boolean timedOut;
        /** -1 when the process had to be destroyed. */
        public final int exitCode;

        Result(String output, String tail, boolean timedOut, int exitCode) {
            this.output = output; this.tail = tail; this.timedOut = timedOut; this.exitCode = exitCode;
        }
    }

    private BoundedProcessRunner() {}

    public static Result collect(Process process, long timeoutMs, int maxBytes, Consumer<Process> destroyer)
            throws IOException, InterruptedException {
        process.getOutputStream().close();
        BoundedByteTail out = new BoundedByteTail(maxBytes), err = new BoundedByteTail(maxBytes);
        Thread outReader = drain(process.getInputStream(), out), errReader = drain(process.getErrorStream(), err);
        boolean timedOut = false;
        try {
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                timedOut = true;
                destroyer.accept(process);
                process.waitFor(2, TimeUnit.SECONDS);
            }
            outReader.join(2000);
            errReader.join(2000);
        } catch (InterruptedException e) {
            destroyer.accept(process);
            throw e;
        }
        int exit = process.isAlive() ? -1 : timedOut ? -1 : process.exitValue();
        synchronized (out) {
            synchronized (err) {
                return new Result(out.text(), err.text(), timedOut, exit);
            }
        }
    }

    private static Thread drain(InputStream input, BoundedByteTail sink) {
        Thread thread = new Thread(() -> {
            byte[] chunk = new byte[8192];
            try (InputStream in = input) {
                for (int read; (read = in.read(chunk)) != -1; ) {
                    synchronized (sink) { sink.write(chunk, 0, read); }
                }
            } catch (IOException ignored) {
                // The stream closes when the process is destroyed; what was read is kept.
            }
        }, "dsha-process-drain");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}

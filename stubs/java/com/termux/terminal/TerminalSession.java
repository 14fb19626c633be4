package com.termux.terminal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal library's session (not served by any registry here). It runs the
 * program with plain pipes instead of a pseudo-terminal (which needs native code): output feeds
 * the emulator on the main thread; input goes through TerminalInputQueue to a writer thread, with
 * the terminal's line discipline reduced to CR-to-LF and local echo. Own code written from the
 * app's callers.
 */
public final class TerminalSession {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public String mSessionName;
    private final String executable;
    private final String cwd;
    private final String[] args;
    private final String[] env;
    private final int transcriptRows;
    private final TerminalSessionClient client;
    private final TerminalInputQueue input = new TerminalInputQueue(64 * 1024);
    private TerminalEmulator emulator;
    private Process process;
    private volatile boolean running;
    private volatile int exitStatus;

    public TerminalSession(String executable, String cwd, String[] args, String[] env,
                           int transcriptRows, TerminalSessionClient client) {
        this.executable = executable;
        this.cwd = cwd;
        this.args = args == null ? new String[0] : args;
        this.env = env;
        this.transcriptRows = transcriptRows;
        this.client = client;
    }

    /** The first call creates the emulator and starts the process; later calls resize. */
    public void updateSize(int columns, int rows) {
        if (emulator != null) {
            emulator.resize(columns, rows);
            return;
        }
        emulator = new TerminalEmulator(columns, rows, transcriptRows);
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (cwd != null) builder.directory(new File(cwd));
        if (env != null) {
            Map<String, String> environment = builder.environment();
            environment.clear();
            for (String entry : env) {
                int eq = entry.indexOf('=');
                if (eq > 0) environment.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        try {
            process = builder.start();
        } catch (IOException e) {
            emulator.append("Failed to start " + executable + ": " + e.getMessage() + "\n");
            exitStatus = -1;
            input.close();
            MAIN.post(() -> { client.onTextChanged(this); client.onSessionFinished(this); });
            return;
        }
        running = true;
        start("reader", this::readOutput);
        start("writer", this::writeInput);
    }

    public TerminalEmulator getEmulator() {
        return emulator;
    }

    public boolean isRunning() {
        return running;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] data, int offset, int count) {
        byte[] bytes = Arrays.copyOfRange(data, offset, offset + count);
        for (int i = 0; i < bytes.length; i++) if (bytes[i] == '\r') bytes[i] = '\n';
        TerminalInputQueue.Offer offer = input.offer(bytes, 0, bytes.length);
        if (offer == TerminalInputQueue.Offer.FULL) {
            client.onInputError(this, count);
        } else if (offer == TerminalInputQueue.Offer.ACCEPTED && emulator != null) {
            emulator.append(new String(bytes, StandardCharsets.UTF_8).replace("\u007f", "\b \b"));
            client.onTextChanged(this);
        }
    }

    public void finishIfRunning() {
        if (!running) return;
        closeInput();
        process.destroy();
    }

    private void readOutput() {
        char[] buffer = new char[4096];
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = reader.read(buffer)) > 0) {
                String chunk = new String(buffer, 0, n);
                MAIN.post(() -> { emulator.append(chunk); client.onTextChanged(this); });
            }
        } catch (IOException ignored) {
        }
        int status;
        try {
            status = process.waitFor();
        } catch (InterruptedException e) {
            status = -1;
        }
        int finalStatus = status;
        closeInput();
        MAIN.post(() -> {
            exitStatus = finalStatus;
            running = false;
            client.onSessionFinished(this);
        });
    }

    private void writeInput() {
        try (OutputStream out = process.getOutputStream()) {
            byte[] chunk;
            while ((chunk = input.take()) != null) {
                try {
                    if (input.mayContinue(chunk)) {
                        out.write(chunk);
                        out.flush();
                    }
                } finally {
                    input.completed(chunk);
                }
                input.resumeAfterOverflow();
            }
        } catch (IOException | InterruptedException e) {
            closeInput();
        }
    }

    private void closeInput() {
        TerminalInputQueue.CloseResult result = input.close();
        if (result != null && result.discardedBytes > 0) {
            MAIN.post(() -> client.onInputError(this, result.discardedBytes));
        }
    }

    private void start(String name, Runnable body) {
        Thread thread = new Thread(body, "terminal-" + name);
        thread.setDaemon(true);
        thread.start();
    }
}

package com.talverex.app;

import android.content.Context;
import android.os.SystemClock;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.device.DeviceTransportIdentity;
import com.talverex.app.device.DeviceTransportResult;
import com.talverex.app.util.DeviceCommandResult;
import com.talverex.app.util.ExternalStepOutput;
import com.talverex.app.util.ExternalToolPolicy;
import com.talverex.app.util.HostDeviceCommandGuard;
import com.talverex.app.util.RootHelperSlots;
import com.talverex.app.util.RootHelperWatchdog;
import com.talverex.app.util.ShellQuote;
import com.talverex.app.util.UiText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Device commands through the device's own su. Runs only while the user allows Root Shell, keeps
 * HostDeviceCommandGuard's blocks, and holds at most four helpers at once.
 */
public final class RootShell {
    /** Where su is looked for, in order. */
    static volatile String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/debug_ramdisk/su", "/data/adb/ksu/bin/su", "/data/adb/ap/bin/su"};
    private static final int OUTPUT_LIMIT = 1 << 20;
    private static final RootHelperSlots<Process> SLOTS = new RootHelperSlots<>(4, Process::isAlive);
    private static volatile String lastResult = "";
    /** Exit code of the last command that reached su; -1 before any. */
    private static volatile int lastExit = -1;

    private RootShell() {}

    public static boolean enabled(Context context) {
        return context.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE)
                .getBoolean("root_shell_allowed", false);
    }

    /** The first executable su on the search list, or null. */
    static String su() {
        for (String path : suPaths) {
            File file = new File(path);
            if (file.isFile() && file.canExecute()) return path;
        }
        return null;
    }

    public static boolean present() {
        return su() != null;
    }

    /** Output followed by "[EXIT=n]" (or timeout); refusals carry a bracketed code first. */
    public static String exec(Context context, String command, int timeoutSeconds) {
        if (!enabled(context)) return "[NO_PERMISSION] Root Shell\n[EXIT=126]";
        String rejection = HostDeviceCommandGuard.rejection(command);
        if (rejection != null) return rejection + "\n[EXIT=126]";
        return run(command, timeoutSeconds);
    }

    private static String run(String command, int timeoutSeconds) {
        String su = su();
        if (su == null) return "[NOT_FOUND] su\n[EXIT=127]";
        long started = SystemClock.elapsedRealtime();
        RootHelperSlots.Ticket<Process> ticket = SLOTS.tryAcquire("exec", started);
        if (ticket == null) return "[BUSY] root helpers\n[EXIT=125]";
        String result;
        try {
            Process process = new ProcessBuilder(su, "-c", command).redirectErrorStream(true).start();
            SLOTS.attach(ticket, process);
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> copy(process.getInputStream(), output), "root-shell-output");
            reader.start();
            boolean finished = process.waitFor(RootHelperWatchdog.deadlineMs(timeoutSeconds * 1000L, 30_000L),
                    TimeUnit.MILLISECONDS);
            if (!finished) process.destroyForcibly();
            reader.join(1000);
            String text;
            synchronized (output) {
                text = output.toString(StandardCharsets.UTF_8.name());
            }
            if (!text.isEmpty() && !text.endsWith("\n")) text += "\n";
            result = text + (finished ? "[EXIT=" + process.exitValue() + "]" : "[EXIT=timeout]");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = "[EXIT=interrupted]";
        } catch (Exception e) {
            result = "[EXECUTION_FAILED] " + e.getClass().getSimpleName() + "\n[EXIT=125]";
        } finally {
            SLOTS.release(ticket, SystemClock.elapsedRealtime());
        }
        lastExit = DeviceCommandResult.exitCode(result);
        lastResult = "exit=" + lastExit + " ms=" + (SystemClock.elapsedRealtime() - started);
        return result;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[8192];
        try (InputStream input = in) {
            for (int n; (n = input.read(buffer)) > 0; ) {
                synchronized (out) {
                    if (out.size() < OUTPUT_LIMIT) out.write(buffer, 0, Math.min(n, OUTPUT_LIMIT - out.size()));
                }
            }
        } catch (Exception ignored) {
            // The process ended or was destroyed.
        }
    }

    /** The channel as the user sees it; it reports the last command that reached su. */
    public static String status(Context context) {
        if (!enabled(context)) return UiText.choose("Root Shell 未开启", "Root Shell is off");
        String su = su();
        if (su == null) return UiText.text("未找到 su，请检查 root 授权");
        int exit = lastExit;
        if (exit == 0) return UiText.format("su：%s\nroot 通道已响应 · 设备命令仍受策略保护", su);
        if (exit < 0) return UiText.format(UiText.choose("su：%s\n尚未验证 root 授权", "su: %s\nRoot access not verified yet"), su);
        return UiText.format(UiText.choose("su：%s\nroot 未响应（退出码 %s）", "su: %s\nRoot did not respond (exit %s)"),
                su, String.valueOf(exit));
    }

    public static String slotSnapshot() {
        return SLOTS.snapshot(SystemClock.elapsedRealtime()).render();
    }

    public static String lastResultSummary() {
        return lastResult;
    }

    /** Runs a virtual-screen core command the app built (not an agent command) under su. */
    public static DeviceTransportResult execVirtualScreenTyped(Context context, String command) {
        if (!enabled(context)) {
            return DeviceTransportResult.notSent("root", "ROOT_DISABLED", "[NO_PERMISSION] Root Shell\n[EXIT=126]");
        }
        if (su() == null) return DeviceTransportResult.notSent("root", "ROOT_NOT_FOUND", "[NOT_FOUND] su\n[EXIT=127]");
        return DeviceTransportResult.fromLegacy("root", run(command, 60), DeviceTransportIdentity.unknown());
    }

    public static String execVirtualScreen(Context context, String command) {
        return execVirtualScreenTyped(context, command).output;
    }

    /** One external tool argv (loader, library path, tool, arguments) as ExternalToolPolicy admits it. */
    public static String execExternal(Context context, List<String> argv, Map<String, String> environment,
            long timeoutMs, String expectedRoot, BooleanSupplier current) throws IOException {
        String rejection = ExternalToolPolicy.rejection(argv, expectedRoot);
        if (rejection != null) throw new IOException(rejection);
        return external(context, exports(environment) + words(argv), timeoutMs, current);
    }

    /** A private adb server for the length of one adb client command. */
    public static String execExternalAdbSession(Context context, List<String> server, List<String> client,
            Map<String, String> environment, long timeoutMs, String expectedRoot, BooleanSupplier current)
            throws IOException {
        String rejection = ExternalToolPolicy.rejectionAdbServer(server, expectedRoot);
        if (rejection == null) rejection = ExternalToolPolicy.rejection(client, expectedRoot);
        if (rejection == null && ExternalToolPolicy.adbSessionPort(client, server) < 0) rejection = "EXTERNAL_ADB_SESSION_PORT";
        if (rejection != null) throw new IOException(rejection);
        return external(context, exports(environment) + words(server) + " >/dev/null 2>&1 & server=$!; sleep 1; "
                + words(client) + " 2>&1; code=$?; kill $server 2>/dev/null; wait $server 2>/dev/null; exit $code",
                timeoutMs, current);
    }

    /**
     * Several adb client commands against one private server, each framed by ExternalStepOutput's
     * marker and exit line; stops at the first failure unless detecting.
     */
    public static String execExternalAdbSteps(Context context, List<String> server, List<List<String>> argvs,
            Map<String, String> environment, long timeoutMs, String expectedRoot, String importRoot, String nonce,
            boolean detection, BooleanSupplier current) throws IOException {
        String rejection = ExternalToolPolicy.rejectionAdbServer(server, expectedRoot);
        if (!ExternalStepOutput.validNonce(nonce) || argvs.isEmpty() || argvs.size() > 32) rejection = "EXTERNAL_STEPS_INVALID";
        StringBuilder steps = new StringBuilder();
        for (int i = 0; rejection == null && i < argvs.size(); i++) {
            List<String> argv = argvs.get(i);
            rejection = ExternalToolPolicy.rejection(argv, expectedRoot, importRoot);
            if (rejection == null && (argv.size() < 6 || !argv.get(4).equals("-P") || !argv.get(5).equals(server.get(5)))) {
                rejection = "EXTERNAL_ADB_SESSION_PORT";
            }
            steps.append("printf '%s' ").append(ShellQuote.arg(ExternalStepOutput.marker(nonce, i)))
                    .append("; ").append(words(argv)).append(" 2>&1; code=$?; echo; echo \"[EXIT=$code]\"; ")
                    .append(detection ? "" : "[ $code -eq 0 ] || { kill $server 2>/dev/null; exit 0; }; ");
        }
        if (rejection != null) throw new IOException(rejection);
        // The steps' own framing, without su's exit line after the last step.
        return external(context, exports(environment) + words(server) + " >/dev/null 2>&1 & server=$!; sleep 1; "
                + steps + "kill $server 2>/dev/null; wait $server 2>/dev/null; exit 0", timeoutMs, current)
                .replaceFirst("\\[EXIT=-?[0-9]+\\]$", "");
    }

    // The dispatch check runs right before su; a timed-out or interrupted run may have acted.
    private static String external(Context context, String script, long timeoutMs, BooleanSupplier current)
            throws IOException {
        if (!enabled(context)) throw new IOException("[NO_PERMISSION] Root Shell");
        if (su() == null) throw new IOException("[NOT_FOUND] su");
        if (current != null && !current.getAsBoolean()) throw new IOException("EXTERNAL_AUTHORITY_CHANGED_BEFORE_DISPATCH");
        String output = run("cd / && " + script, (int) Math.max(1, (timeoutMs + 999) / 1000));
        return output.endsWith("[EXIT=timeout]") || output.endsWith("[EXIT=interrupted]")
                ? "[EXECUTION_UNKNOWN]\n" + output : output;
    }

    private static String exports(Map<String, String> environment) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(environment).entrySet()) {
            if (!entry.getKey().matches("[A-Z_][A-Z0-9_]{0,63}")) throw new IOException("EXTERNAL_ENVIRONMENT");
            out.append("export ").append(entry.getKey()).append('=').append(ShellQuote.arg(entry.getValue())).append("; ");
        }
        return out.toString();
    }

    private static String words(List<String> argv) {
        StringBuilder out = new StringBuilder();
        for (String word : argv) out.append(out.length() == 0 ? "" : " ").append(ShellQuote.arg(word));
        return out.toString();
    }
}

package com.talverex.app;

import android.content.Context;
import android.os.SystemClock;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.DeviceCommandResult;
import com.talverex.app.util.HostDeviceCommandGuard;
import com.talverex.app.util.RootHelperSlots;
import com.talverex.app.util.UiText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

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
            long seconds = timeoutSeconds > 0 ? Math.min(timeoutSeconds, 930) : 30;
            boolean finished = process.waitFor(seconds, TimeUnit.SECONDS);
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
}

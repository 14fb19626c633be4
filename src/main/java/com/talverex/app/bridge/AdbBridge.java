package com.talverex.app.bridge;

import android.content.Context;

import com.talverex.app.RootShell;
import com.talverex.app.core.HarnessController;
import com.talverex.app.device.DeviceTransportResult;
import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.util.AdbEnvironmentTask;
import com.talverex.app.util.ShellQuote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * ADB over wireless debugging, run with the adb of the bundled environment against this device.
 */
public final class AdbBridge {
    private static final String HOST = "([A-Za-z0-9.-]{1,253}|\\[[0-9A-Fa-f:.]{2,45}\\])";
    private static volatile boolean pairing;

    private AdbBridge() {}

    public static boolean isPairing() {
        return pairing;
    }

    /** Pairs with a wireless-debugging pairing code; output ends with [EXIT=n]. */
    public static String pair(Context context, String host, int port, String code) {
        if (!valid(host, port) || code == null || !code.matches("[0-9]{6}")) {
            return "[POLICY_BLOCKED] pairing address or code\n[EXIT=126]";
        }
        pairing = true;
        try {
            return adb(context, "pair " + host + ":" + port + " " + code);
        } finally {
            pairing = false;
        }
    }

    /** Connects and proves a shell answers on the endpoint. */
    public static String connect(Context context, String host, int port) {
        if (!valid(host, port)) return "[POLICY_BLOCKED] address\n[EXIT=126]";
        String connected = adb(context, "connect " + host + ":" + port);
        if (!connected.endsWith("[EXIT=0]")) return connected;
        return adb(context, "-s " + host + ":" + port + " shell echo dsha-adb-ok");
    }

    public static String disconnect(Context context, String host, int port) {
        return valid(host, port) ? adb(context, "disconnect " + host + ":" + port) : "[EXIT=126]";
    }

    /** Tells the bundled environment which device channels the user allows. */
    public static void applySettings(Context context, ProotBootstrap proot) {
        File file = new File(proot.getRootfsDir(), "etc/dsha/device-channels");
        File parent = file.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return;
        String text = "root=" + RootShell.enabled(context) + "\nadb="
                + com.talverex.app.DeviceBridgeService.isAdbEnabled(context) + "\n";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // The environment keeps its previous view until the next apply.
        }
    }

    private static boolean valid(String host, int port) {
        return host != null && host.matches(HOST) && port > 0 && port < 65536;
    }

    private static String adb(Context context, String arguments) {
        try {
            Process process = HarnessController.get(context).proot().execRootfs("adb " + arguments + " 2>&1");
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (output.size() < 65536) output.write(buffer, 0, n);
                    }
                } catch (Exception ignored) {
                    // Output ends where the stream closes.
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                reader.join(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
                return output.toString(StandardCharsets.UTF_8.name()) + "\n[EXIT=timeout]";
            }
            reader.join(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
            String text = output.toString(StandardCharsets.UTF_8.name());
            return text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + "[EXIT=" + process.exitValue() + "]";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "[EXIT=interrupted]";
        } catch (Exception e) {
            return "[ENVIRONMENT_UNAVAILABLE] " + e.getClass().getSimpleName() + "\n[EXIT=125]";
        }
    }

    /** Runs a virtual-screen core command on this device through the connected ADB endpoint. */
    public static String executeVirtualScreen(Context context, String command, String ticket) {
        return executeVirtualScreenTyped(context, command, ticket).output;
    }

    /**
     * The launch needs a ticket the manager issued for this command; it is reported not sent only
     * when the core's complete output shows it failed before anything kept running.
     */
    public static DeviceTransportResult executeVirtualScreenTyped(Context context, String command, String ticket) {
        String endpoint = com.talverex.app.DeviceBridgeService.endpoint(context);
        String[] output = {""};
        return AdbVirtualScreenStart.executeTyped(ticket,
                () -> !"connected".equals(com.talverex.app.DeviceBridgeService.adbState) || !endpoint.matches(HOST + ":[0-9]{1,5}"),
                () -> "[POLICY_BLOCKED] ADB_START_BRIDGE_CHANNEL_UNAVAILABLE\n[EXIT=126]",
                boundary -> {
                    if (pairing) throw new AdbEnvironmentTask.Busy("pairing");
                    if (!boundary.enter()) return null;
                    output[0] = adb(context, "-s " + endpoint + " shell " + ShellQuote.arg(command));
                    boolean exited = output[0].matches("(?s).*\\[EXIT=[0-9]+\\]$");
                    return new AdbVirtualScreenStart.HelperResult(output[0], exited, exited);
                },
                () -> output[0].contains("DSHA_VSCREEN_ERROR=") && !output[0].contains("DSHA_VSCREEN_STARTED "));
    }
}

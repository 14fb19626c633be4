package com.talverex.app.runtime;

import android.content.Context;

import com.talverex.app.device.NetworkStateMonitor;
import com.talverex.app.util.GuestPaths;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The guest rootfs under filesDir/linux/ubuntu and the proot launcher shipped as the native
 * library libproot.so, which runs guest commands.
 */
public final class ProotBootstrap {
    public static final String LAUNCHER = "libproot.so";
    static final String GUEST_PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin";

    final Context context;
    private final File linux;

    public ProotBootstrap(Context context) {
        this.context = context.getApplicationContext();
        linux = new File(this.context.getFilesDir(), "linux");
        ResolverRefresher.start(this.context);
        NetworkEpochPublisher.start(this.context);
    }

    public File getRootfsDir() { return GuestPaths.rootfs(context.getFilesDir()); }

    File launcher() { return new File(context.getApplicationInfo().nativeLibraryDir, LAUNCHER); }

    /** The deploy wrote its extraction marker. */
    public boolean isEnvironmentInstalled() { return new File(linux, ".offline-extracted").isFile(); }

    /** Installed, with a runnable launcher and the guest files a Web start needs. */
    public boolean isEnvironmentReady() {
        return isEnvironmentInstalled() && launcher().canExecute() && RootfsReadiness.ready(getRootfsDir());
    }

    /** Installed, and the bundled runtime's DSH version differs from the installed one. */
    public boolean canUpdateManagedRuntime() {
        if (!isEnvironmentInstalled()) return false;
        String bundled = bundledDescriptor().optString("dshVersion", "");
        return !bundled.isEmpty() && !bundled.equals(installedDescriptor().optString("dshVersion", ""));
    }

    /** Bytes the bundled runtime takes once expanded ("expandedBytes" of its descriptor), 0 if unknown. */
    public long expandedEnvironmentBytes() {
        return Math.max(0L, bundledDescriptor().optLong("expandedBytes", 0L));
    }

    /** Writes Android's DNS servers into the guest resolv.conf and has the refresher follow changes. */
    public void prepareNetwork() throws IOException {
        List<String> dns = NetworkStateMonitor.ensureStarted(context).current().dnsServers;
        if (!dns.isEmpty()) RuntimeTools.refreshResolver(context, getRootfsDir(), dns);
        ResolverRefresher.register(context, getRootfsDir(), dns);
    }

    /** Runs a shell command line in the guest. */
    public Process execRootfs(String command) throws IOException {
        File files = context.getFilesDir();
        String token = BoundedGuestSessions.open(files);
        Process process;
        try {
            process = guest(List.of("/bin/sh", "-c", command), Map.of(BoundedGuestSessions.ENV, token)).start();
        } catch (IOException e) {
            BoundedGuestSessions.close(files, token);
            throw e;
        }
        BoundedGuestSessions.watch(files, token, process);
        return process;
    }

    /** A launcher command for guest argv, with the guest's base environment plus env. */
    public ProcessBuilder guest(List<String> argv, Map<String, String> env) throws IOException {
        File launcher = launcher(), rootfs = getRootfsDir();
        if (!launcher.canExecute()) throw new IOException("PROOT_LAUNCHER_MISSING");
        if (!rootfs.isDirectory()) throw new IOException("ROOTFS_MISSING");
        List<String> command = new ArrayList<>(List.of(launcher.getAbsolutePath(),
                "--kill-on-exit", "--link2symlink", "-0", "-r", rootfs.getAbsolutePath(),
                "-b", "/dev", "-b", "/proc", "-b", "/sys", "-w", "/root"));
        command.addAll(argv);
        ProcessBuilder builder = new ProcessBuilder(command).directory(rootfs);
        Map<String, String> environment = builder.environment();
        environment.clear();
        environment.put("PATH", GUEST_PATH);
        environment.put("HOME", "/root");
        environment.put("TMPDIR", "/tmp");
        environment.put("LANG", "C.UTF-8");
        environment.put("TERM", "xterm-256color");
        environment.put("PROOT_TMP_DIR", context.getCacheDir().getAbsolutePath());
        environment.putAll(env);
        return builder;
    }

    private JSONObject installedDescriptor() {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(linux, ".runtime-descriptor.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject bundledDescriptor() {
        try {
            return new JSONObject(RuntimeAssetText.read(context, "runtime-descriptor.json"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}

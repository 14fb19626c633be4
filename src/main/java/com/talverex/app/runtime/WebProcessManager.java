package com.talverex.app.runtime;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.talverex.app.util.DshEntrypoint;
import com.talverex.app.util.ProcStat;
import com.talverex.app.util.WebProcSel;
import com.talverex.app.util.WebProofStop;
import com.talverex.app.util.WebSessionProof;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Launches the DSH Web in the guest, finds its processes in /proc and stops them once verified. */
public final class WebProcessManager {
    public enum SessionObservation { LIVE, EXITED, UNKNOWN }

    private final ProotBootstrap proot;

    public WebProcessManager(ProotBootstrap proot) { this.proot = proot; }

    /**
     * Starts `dsh web` through node; env carries the run's DSH_TASK identity. The APK's launcher
     * preloads are written into the guest under their preloadId and required by node before the
     * script; the guest learns the APK's package-proof digest from DSHA_PACKAGE_PROOFS_SHA256.
     */
    public Process start(int port, Map<String, String> env) throws IOException {
        RuntimeApkAssets.Snapshot assets = RuntimeApkAssets.get(proot.context);
        String dir = "/run/dsha-launcher/" + assets.preloadId + "/";
        List<String> argv = new ArrayList<>(List.of(DshEntrypoint.NODE));
        for (Map.Entry<String, byte[]> preload : assets.preloads.entrySet()) {
            File file = new File(proot.getRootfsDir(), dir + preload.getKey());
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("LAUNCHER_PRELOAD_DIR");
            Files.write(file.toPath(), preload.getValue());
            argv.addAll(List.of("--require", dir + preload.getKey()));
        }
        argv.addAll(List.of(DshEntrypoint.SCRIPT, "web", "--port", Integer.toString(port), "--profile", WebProcSel.PROFILE));
        Map<String, String> all = new HashMap<>(env);
        all.put("DSHA_PACKAGE_PROOFS_SHA256", assets.packageProofSha256);
        return proot.guest(argv, all).start();
    }

    /**
     * Finds the processes carrying the run's token: the launcher is the one whose parent does not
     * carry it, the guest the one running the Web. Under a launcher that execs, both are one pid.
     */
    public WebSessionProof.Saved capture(long generation, String instance, String nonce) throws IOException {
        Map<Integer, WebSessionProof.Process> tagged = new HashMap<>();
        Map<Integer, Integer> parents = new HashMap<>();
        for (int pid : pids()) {
            WebSessionProof.Process process = process(pid);
            if (process == null || !process.alive() || !nonce.equals(process.nonce())) continue;
            tagged.put(pid, process);
            ProcStat stat = ProcStat.parse(read(new File("/proc/" + pid + "/stat")), pid);
            parents.put(pid, stat == null ? 0 : stat.ppid);
        }
        WebSessionProof.Process guest = null, launcher = null;
        for (WebSessionProof.Process process : tagged.values()) {
            if (WebProcSel.maySignalWeb(process.command()) && WebProcSel.trialProfile(process.command()).isEmpty()) guest = process;
            if (!tagged.containsKey(parents.get(process.pid()))) launcher = process;
        }
        if (guest == null || launcher == null) throw new IOException("WEB_SESSION_GUEST_PROCESS");
        return new WebSessionProof.Saved(bootId(), generation, instance, nonce,
                guest.pid(), guest.started(), guest.command(),
                launcher.pid(), launcher.started(), launcher.command());
    }

    public SessionObservation observe(WebSessionProof.Saved saved) {
        WebSessionProof.Process guest = process(saved.webPid());
        if (WebSessionProof.matches(saved, bootId(), android.os.Process.myUid(), guest, process(saved.launcherPid()))) return SessionObservation.LIVE;
        return !saved.boot().equals(bootId()) || guest == null || !guest.alive() || guest.started() != saved.webStarted()
                ? SessionObservation.EXITED : SessionObservation.UNKNOWN;
    }

    /** The recorded launcher is gone or its pid now belongs to another process. */
    public boolean launcherExited(WebSessionProof.Saved saved) {
        WebSessionProof.Process launcher = process(saved.launcherPid());
        return launcher == null || !launcher.alive() || launcher.started() != saved.launcherStarted();
    }

    /**
     * Stops the verified guest, then its launcher. A launcher this process started is signalled
     * through its Process when it is the guest itself.
     */
    public WebProofStop.Outcome stop(WebSessionProof.Saved saved, Process launched, boolean allowEscalation) {
        boolean same = saved.webPid() == saved.launcherPid();
        WebProofStop.Probe launcherProbe = () -> {
            if (WebSessionProof.matchesLauncher(saved, android.os.Process.myUid(), process(saved.launcherPid()))) return WebProofStop.Observation.LIVE;
            return launcherExited(saved) ? WebProofStop.Observation.EXITED : WebProofStop.Observation.UNKNOWN;
        };
        return WebProofStop.runRetiringLauncher(allowEscalation,
                () -> WebProofStop.Observation.valueOf(observe(saved).name()),
                signal(saved.webPid(), same ? launched : null, false),
                signal(saved.webPid(), same ? launched : null, true),
                launcherProbe,
                signal(saved.launcherPid(), launched, false),
                signal(saved.launcherPid(), launched, true),
                new WebProofStop.Clock() {
                    public long now() { return System.nanoTime() / 1_000_000L; }
                    public void pause(long ms) throws InterruptedException { Thread.sleep(ms); }
                });
    }

    private WebProofStop.SignalSender signal(int pid, Process own, boolean force) {
        return () -> {
            if (own != null) {
                if (!own.isAlive()) return WebProofStop.Signal.GONE;
                if (force) own.destroyForcibly(); else own.destroy();
                return WebProofStop.Signal.SENT;
            }
            try {
                Os.kill(pid, force ? OsConstants.SIGKILL : OsConstants.SIGTERM);
                return WebProofStop.Signal.SENT;
            } catch (ErrnoException e) {
                if (e.errno == OsConstants.ESRCH) return WebProofStop.Signal.GONE;
                if (e.errno == OsConstants.EPERM) return WebProofStop.Signal.DENIED;
                throw new IOException("WEB_SIGNAL_FAILED", e);
            }
        };
    }

    /** The process at pid as WebSessionProof sees it, or null when /proc has no readable entry. */
    static WebSessionProof.Process process(int pid) {
        File dir = new File("/proc/" + pid);
        ProcStat stat = ProcStat.parse(read(new File(dir, "stat")), pid);
        String status = read(new File(dir, "status"));
        if (stat == null || status == null) return null;
        int processUid = -1;
        for (String line : status.split("\n")) {
            if (line.startsWith("Uid:")) processUid = Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
        }
        String cmdline = read(new File(dir, "cmdline"));
        Map<String, String> env = environ(pid);
        return new WebSessionProof.Process(pid, stat.started, processUid,
                cmdline == null ? "" : cmdline.replace('\0', ' ').trim(),
                env.get("DSH_TASK_GENERATION"), env.get("DSH_TASK_INSTANCE"), env.get("DSH_TASK_TOKEN"),
                !stat.exited());
    }

    /** The process environment; empty when it cannot be read. */
    static Map<String, String> environ(int pid) {
        Map<String, String> env = new HashMap<>();
        String text = read(new File("/proc/" + pid + "/environ"));
        if (text == null) return env;
        for (String entry : text.split("\0")) {
            int eq = entry.indexOf('=');
            if (eq > 0) env.putIfAbsent(entry.substring(0, eq), entry.substring(eq + 1));
        }
        return env;
    }

    static List<Integer> pids() {
        List<Integer> pids = new ArrayList<>();
        String[] names = new File("/proc").list();
        if (names == null) return pids;
        for (String name : names) {
            if (name.matches("[0-9]{1,9}")) pids.add(Integer.parseInt(name));
        }
        return pids;
    }

    static String bootId() {
        String boot = read(new File("/proc/sys/kernel/random/boot_id"));
        return boot == null ? "" : boot.trim();
    }

    /** A small /proc file, or null when it is missing or unreadable. */
    static String read(File file) {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1 && out.size() < 256 * 1024; ) out.write(chunk, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

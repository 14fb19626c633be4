package com.talverex.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.BackupErrorCode;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.backup.BackupLimits;
import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.backup.PluginJournalQuarantine;
import com.talverex.app.backup.PrivateMaintenancePaths;
import com.talverex.app.backup.UserDataLayout;
import com.talverex.app.ui.DeployNotification;
import com.talverex.app.util.BackupTaskKinds;
import com.talverex.app.util.BackupTaskState;
import com.talverex.app.util.BoundedProcessRunner;
import com.talverex.app.util.DshVersionPolicy;
import com.talverex.app.util.EnvironmentTaskGate;
import com.talverex.app.util.FileIntegrity;
import com.talverex.app.util.GuestPaths;
import com.talverex.app.util.ManagedRuntimeLayout;
import com.talverex.app.util.MaintenanceGate;
import com.talverex.app.util.MaintenanceToolPaths;
import com.talverex.app.util.RootfsBootstrap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The one environment maintenance task: deploy, update or rebuild the guest runtime from the
 * packaged rootfs, and recover maintenance an earlier process left open. Each change runs inside
 * a record under files/maintenance, so it is either committed or rolled back.
 */
public final class BackupTask {
    static final String PREFS = "dsha-backup-task";
    /** The packaged guest rootfs, a tar the build makes from the runtime stand-in. */
    static final String ROOTFS_ASSET = "runtime-rootfs.tar";
    private static final String[] MARKERS = {".offline-extracted", ".offline-version", ".offline-identity",
            EnvironmentAccess.INSTALLED_DESCRIPTOR};
    private static final long SHARED_WORK_WAIT_MS = 60_000L;
    private static final ThreadLocal<BackupControl> CONTROL = new ThreadLocal<>();
    private static BackupTask instance;

    private interface Body { void run(BackupControl control) throws Exception; }

    private final Context context;
    private final SharedPreferences prefs;
    private final BackupFileSystem fs = new AndroidBackupFileSystem();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dsha-backup-task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile BackupTaskState.Snapshot snapshot;

    public static synchronized BackupTask get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new BackupTask(app);
        return instance;
    }

    private BackupTask(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        BackupTaskState.Status status;
        try {
            status = BackupTaskState.Status.valueOf(prefs.getString("status", "IDLE"));
        } catch (IllegalArgumentException e) {
            status = BackupTaskState.Status.IDLE;
        }
        BackupTaskState.Snapshot stored = new BackupTaskState.Snapshot(prefs.getLong("id", 0L),
                prefs.getString("kind", ""), status, prefs.getString("detail", ""), prefs.getString("lastStage", ""));
        snapshot = stored;
        // A task recorded as live did not survive the process that ran it.
        if (stored.busy()) {
            publish(stored.id, stored.kind, BackupTaskState.Status.INTERRUPTED, "INTERRUPTED", stored.lastStage);
        }
    }

    /** The task that owns the calling thread's maintenance, else {@code fallback}. */
    public static BackupControl currentControl(BackupControl fallback) {
        BackupControl control = CONTROL.get();
        return control != null ? control : fallback;
    }

    public BackupTaskState.Snapshot snapshot() { return snapshot; }

    public boolean busy() { return snapshot.busy(); }

    public boolean maintenanceBusy() { return busy() || MaintenanceGate.shared().isExclusive(); }

    /** Maintenance an earlier task or process left open. */
    public boolean pendingMaintenance() {
        return !busy() && MaintenanceCoordinator.pending(context.getFilesDir());
    }

    public boolean updateEnvironment() { return updateEnvironment(false); }

    /** Installs or updates the runtime; without {@code requested} only when it is not ready or not the latest. */
    public boolean updateEnvironment(boolean requested) {
        HarnessController controller = HarnessController.get(context);
        if (!requested && controller.isEnvironmentReady() && EnvironmentAccess.runtimeLatest(controller)) {
            return false;
        }
        boolean managed = controller.proot().canUpdateManagedRuntime();
        return start(BackupTaskKinds.UPDATE_RUNTIME, false, control -> deploy(controller, control, managed));
    }

    /** Rebuilds the whole rootfs from the packaged one, keeping the user's data and tools. */
    public boolean rebuild() {
        HarnessController controller = HarnessController.get(context);
        return start(BackupTaskKinds.REBUILD, false, control -> deploy(controller, control, false));
    }

    public boolean recoverMaintenance() {
        return start(BackupTaskKinds.RECOVER_MAINTENANCE, true, this::recover);
    }

    /** Moves the unreadable plugin journals the user reviewed ({@code digest}) aside, then recovers. */
    public boolean isolatePluginJournals(String digest) {
        return start(BackupTaskKinds.RECOVER_MAINTENANCE, true, control -> {
            stage("正在准备…");
            PluginJournalQuarantine.apply(fs, new UserDataLayout(fs, context.getFilesDir()).current(), digest);
            recover(control);
        });
    }

    /**
     * False while a task runs or the gate is held. Recovery needs pending work; the other kinds
     * need none, and never touch a runtime newer than the bundled one.
     */
    private synchronized boolean start(String kind, boolean recovery, Body body) {
        if (busy() || MaintenanceGate.shared().isExclusive() || EnvironmentTaskGate.isBusy()) return false;
        if (recovery != MaintenanceCoordinator.pending(context.getFilesDir())) return false;
        if (!recovery && EnvironmentAccess.runtimeVersionStatus(HarnessController.get(context))
                == DshVersionPolicy.Status.INSTALLED_NEWER) return false;
        long id = snapshot.id + 1;
        publish(id, kind, BackupTaskState.Status.RUNNING, "", "");
        DiagnosticLog.record(context, "MAINTENANCE_START", kind + " #" + id);
        worker.execute(() -> run(id, kind, body));
        return true;
    }

    private void run(long id, String kind, Body body) {
        BackupControl control = new BackupControl(null);
        String failure = null;
        EnvironmentTaskGate.Lease lease = EnvironmentTaskGate.tryAcquire(kind);
        try {
            if (lease == null) throw new IOException("RUNTIME_BUSY");
            lease.run(() -> {
                if (!MaintenanceGate.shared().enter()) throw new IOException("RUNTIME_BUSY");
                CONTROL.set(control);
                try {
                    synchronized (MaintenanceCoordinator.archiveLock()) {
                        body.run(control);
                    }
                } finally {
                    CONTROL.remove();
                    MaintenanceGate.shared().exit();
                }
                return null;
            });
        } catch (Exception e) {
            failure = e instanceof MaintenanceUnreadable ? e.getMessage() : describe(e);
        } finally {
            if (lease != null) lease.close();
        }
        BackupTaskState.Snapshot last = snapshot;
        publish(id, kind, failure == null ? BackupTaskState.Status.SUCCEEDED : BackupTaskState.Status.FAILED,
                failure == null ? "" : failure, last.lastStage);
        DiagnosticLog.record(context, "MAINTENANCE_END", kind + " #" + id + " " + snapshot.status
                + (failure == null ? "" : " " + failure));
    }

    /** "CODE" or "CODE: message" for the failure detail. */
    private static String describe(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage();
        if (message.matches("[A-Z][A-Z0-9_]+(:[\\s\\S]*)?")) return message;
        return BackupErrorCode.from(e) + (message.isEmpty() ? "" : ": " + message);
    }

    private synchronized void publish(long id, String kind, BackupTaskState.Status status, String detail, String stage) {
        snapshot = new BackupTaskState.Snapshot(id, kind, status, detail, stage);
        prefs.edit().putLong("id", id).putString("kind", kind).putString("status", status.name())
                .putString("detail", detail).putString("lastStage", stage).apply();
        DeployNotification.post(context, snapshot);
    }

    /** Posts one DeployStages message (the Chinese text, matched in every language). */
    private void stage(String message) {
        BackupTaskState.Snapshot now = snapshot;
        publish(now.id, now.kind, now.status, message, message);
    }

    private void trial() {
        BackupTaskState.Snapshot now = snapshot;
        publish(now.id, now.kind, BackupTaskState.Status.PREVIEW, now.detail, now.lastStage);
    }

    // ---- deploy, update, rebuild ----

    private void deploy(HarnessController controller, BackupControl control, boolean managedOnly) throws Exception {
        File rootfs = controller.proot().getRootfsDir();
        File linux = rootfs.getParentFile();
        boolean existing = fs.stat(rootfs).type.equals("DIRECTORY");
        stage("正在准备…");
        quiesce(controller, control);
        JSONObject descriptor = EnvironmentAccess.bundled(context);
        String version = descriptor.optString("dshVersion");
        if (version.isEmpty()) throw new IOException("DEPLOY_ASSET_INVALID");
        fs.directory(linux);
        Record record = Record.begin(fs, context.getFilesDir(),
                managedOnly ? "managed-runtime" : "environment-rebuild", snapshot.kind, snapshot.id);
        try {
            File staging = new File(record.dir, "staging");
            File fresh = new File(staging, "ubuntu");
            List<String> swaps = new ArrayList<>();
            if (managedOnly) {
                stage("正在解压新版 dsh（保留现有 Ubuntu 与个人目录）…");
                extract(fresh, MaintenanceToolPaths::managed, control, null);
                for (String path : ManagedRuntimeLayout.paths()) {
                    if (new File(fresh, path).exists()) swaps.add("ubuntu/" + path);
                }
            } else {
                Map<String, FileIntegrity.Result> sums = new HashMap<>();
                File data = new File(record.dir, "data");
                if (existing) {
                    stage("正在由 Android 保护应用数据与个人目录；不执行旧环境…");
                    fs.directory(data);
                    for (String name : fs.list(rootfs)) {
                        if (MaintenanceToolPaths.preservedByRebuild(name)) {
                            copyTree(fs.child(rootfs, name), fs.child(data, name), name, sums, false, control);
                        }
                    }
                    record.mark(HostMaintenancePending.DATA_PRESERVED);
                } else {
                    stage("准备解压");
                }
                int[] seen = {0, 0};
                extract(fresh, path -> true, control, path -> {
                    int step = MaintenanceToolPaths.managed(path) ? 2 : 1;
                    if (existing && seen[0]++ % 200 == 0) {
                        stage("正在解压内置环境… " + seen[0]);
                    } else if (!existing && seen[1] < step) {
                        seen[1] = step;
                        stage(step == 1 ? "解压 Ubuntu 与 Node" : "解压 dsh 与内置依赖");
                    }
                });
                if (existing) {
                    stage("正在恢复本机数据并逐文件校验…");
                    for (String name : fs.list(data)) {
                        copyTree(fs.child(data, name), fs.child(fresh, name), name, sums, true, control);
                    }
                } else {
                    stage("解压与离线安装完成");
                    stage("核对完整安装文件…");
                }
                if (!RootfsBootstrap.ready(path -> new File(fresh, path))) throw new IOException("DEPLOY_ASSET_INVALID");
                record.mark(HostMaintenancePending.VERIFIED);
                swaps.add("ubuntu");
                if (!existing) stage("确认安装文件并提交…");
            }
            writeMarkers(staging, descriptor);
            for (String marker : MARKERS) swaps.add(marker);
            if (managedOnly) stage("新版运行时准备完成，正在保留并切换受管文件…");
            record.swap(linux, swaps);
            if (!existing) stage("安装文件已提交");
            trial();
            stage(existing ? "正在核验原生模块…" : "检查启动配置…");
            checkDsh(controller, version);
            record.mark(HostMaintenancePending.COMMITTED);
        } catch (Exception e) {
            try {
                record.rollback(linux);
            } catch (IOException | RuntimeException rollback) {
                e.addSuppressed(rollback);
                throw new IOException("ROLLBACK_FAILED: " + describe(e), e);
            }
            throw e;
        }
        record.clean();
    }

    /** Stops the Web and waits for labelled runtime work (terminal, skills, logins) to end. */
    private void quiesce(HarnessController controller, BackupControl control)
            throws IOException, InterruptedException {
        if (!controller.isWebRunning() && EnvironmentTaskGate.sharedCount() == 0) return;
        stage("正在停止 Web，等待运行队列完成…");
        if (controller.isWebRunning()) controller.stopForMaintenance();
        long deadline = System.currentTimeMillis() + SHARED_WORK_WAIT_MS;
        while (EnvironmentTaskGate.sharedCount() > 0) {
            control.check();
            if (System.currentTimeMillis() >= deadline) {
                throw new IOException("RUNTIME_BUSY: " + String.join(", ", EnvironmentTaskGate.sharedKinds()));
            }
            Thread.sleep(200L);
        }
    }

    /** Extracts the packaged rootfs entries {@code wanted} selects into {@code root}. */
    private void extract(File root, Predicate<String> wanted, BackupControl control,
            Consumer<String> onEntry) throws IOException {
        fs.directory(root.getParentFile());
        fs.directory(root);
        try (InputStream raw = context.getAssets().open(ROOTFS_ASSET);
             TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(raw, 64 * 1024))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                control.check();
                String path = entry.getName();
                while (path.startsWith("./")) path = path.substring(2);
                while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                if (path.isEmpty() || path.equals(".") || !wanted.test(BackupLimits.path(path))) continue;
                if (onEntry != null) onEntry.accept(path);
                fs.parents(root, path);
                File target = new File(root, path);
                if (entry.isDirectory()) {
                    fs.directory(target);
                } else if (entry.isSymbolicLink()) {
                    Files.createSymbolicLink(target.toPath(), Paths.get(entry.getLinkName()));
                    continue;
                } else if (entry.isFile()) {
                    try (OutputStream output = fs.create(target)) {
                        FileIntegrity.copy(tar, output, entry.getSize(), control::check);
                    }
                } else {
                    throw new IOException("DEPLOY_ASSET_INVALID");
                }
                fs.mode(target, entry.getMode() & 0777 | (entry.isDirectory() ? 0700 : 0600));
            }
        } catch (java.io.FileNotFoundException e) {
            throw new IOException("DEPLOY_ASSET_INVALID", e);
        }
    }

    /**
     * Copies a tree without following links and without managed runtime paths. Protecting records
     * each file's sum; restoring requires the same sum again.
     */
    private void copyTree(File from, File to, String path, Map<String, FileIntegrity.Result> sums,
            boolean verify, BackupControl control) throws IOException {
        control.check();
        if (MaintenanceToolPaths.managed(path)) return;
        BackupFileSystem.Node node = fs.stat(from);
        String existing = fs.stat(to).type;
        if (!existing.equals("MISSING") && !(existing.equals("DIRECTORY") && node.type.equals("DIRECTORY"))) {
            fs.removeOwned(to.getParentFile(), to.getName());
        }
        switch (node.type) {
            case "DIRECTORY":
                fs.directory(to);
                for (String name : fs.list(from)) {
                    copyTree(fs.child(from, name), fs.child(to, name), path + "/" + name, sums, verify, control);
                }
                fs.mode(to, node.mode);
                break;
            case "LINK":
                Files.createSymbolicLink(to.toPath(), Paths.get(fs.readLink(from)));
                break;
            case "FILE":
                FileIntegrity.Result result;
                try (InputStream input = fs.read(from, node); OutputStream output = fs.create(to)) {
                    result = FileIntegrity.copy(input, output, node.size, control::check);
                }
                fs.mode(to, node.mode);
                if (!verify) {
                    sums.put(path, result);
                } else if (!result.matches(sums.get(path))) {
                    throw new IOException("DATA_VERIFY_FAILED: " + path);
                }
                break;
            default:
                // Sockets and pipes carry no data to keep.
                break;
        }
    }

    private void writeMarkers(File staging, JSONObject descriptor) throws IOException {
        String identity = descriptor.optString("runtimeId") + "/" + descriptor.optString("dshVersion")
                + "/" + descriptor.optString("baseVersion") + "\n";
        String[] values = {identity, descriptor.optString("dshVersion") + "\n", identity,
                PackagedAssets.read(context, EnvironmentAccess.DESCRIPTOR)};
        for (int i = 0; i < MARKERS.length; i++) {
            fs.atomic(staging, MARKERS[i], values[i].getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The isolated trial: the new guest must run and report the bundled dsh version. */
    private static void checkDsh(HarnessController controller, String version)
            throws IOException, InterruptedException {
        Process process = controller.proot().execRootfs("dsh --version");
        BoundedProcessRunner.Result result =
                BoundedProcessRunner.collect(process, 30_000L, 16 * 1024, Process::destroyForcibly);
        if (result.exitCode != 0 || !result.output.trim().equals(version)) {
            String evidence = (result.output + " " + result.tail).trim();
            throw new IOException("RUNTIME_CHECK_FAILED: exit " + result.exitCode
                    + (evidence.isEmpty() ? "" : " " + evidence));
        }
    }

    // ---- recovery ----

    /** Finishes each open record (cleans a committed one, rolls back the rest); unreadable ones stop it. */
    private void recover(BackupControl control) throws IOException {
        stage("正在准备…");
        File files = context.getFilesDir();
        File linux = GuestPaths.rootfs(files).getParentFile();
        MaintenanceUnreadable unreadable = null;
        boolean homeReadable = true;
        try {
            new UserDataLayout(fs, files).current();
        } catch (IOException e) {
            homeReadable = false;
        }
        for (HostMaintenancePending.Check check : HostMaintenancePending.inspectAll(files)) {
            control.check();
            if (!check.blocked) continue;
            if (check.unreadable()) {
                if (unreadable == null) unreadable = MaintenanceUnreadable.explain(check, homeReadable);
                continue;
            }
            Record record = new Record(fs, new File(new File(files, HostMaintenancePending.DIRECTORY), check.operation));
            if (check.state == HostMaintenancePending.State.COMMITTED
                    || check.state == HostMaintenancePending.State.ROLLED_BACK) {
                record.clean();
            } else {
                record.rollback(linux);
            }
        }
        if (unreadable != null) throw unreadable;
    }

    /** One maintenance record: the intent, a line per swapped path, the originals and the markers. */
    private static final class Record {
        final BackupFileSystem fs;
        final File dir;

        Record(BackupFileSystem fs, File dir) {
            this.fs = fs;
            this.dir = dir;
        }

        /** The record appears under its id only once its intent is complete. */
        static Record begin(BackupFileSystem fs, File files, String domain, String kind, long task) throws IOException {
            File root = new File(files, HostMaintenancePending.DIRECTORY);
            fs.directory(root);
            String id = UUID.randomUUID().toString();
            File temporary = fs.child(root, "." + id + ".tmp");
            fs.directory(temporary);
            Properties intent = new Properties();
            intent.setProperty("domain", domain);
            intent.setProperty("kind", kind);
            intent.setProperty("task", Long.toString(task));
            intent.setProperty("started", Long.toString(System.currentTimeMillis()));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            intent.store(bytes, null);
            fs.atomic(temporary, HostMaintenancePending.INTENT, bytes.toByteArray());
            File dir = fs.child(root, id);
            fs.move(temporary, dir);
            fs.syncDirectory(root);
            return new Record(fs, dir);
        }

        void mark(String marker) throws IOException {
            fs.atomic(dir, marker, new byte[0]);
        }

        /** Each path (under linux/) moves aside into previous/, then its staged copy moves in. */
        void swap(File linux, List<String> paths) throws IOException {
            File staging = new File(dir, "staging"), previous = new File(dir, "previous");
            fs.directory(previous);
            for (String path : paths) {
                File live = PrivateMaintenancePaths.target(fs, linux, new File(linux, path));
                boolean existed = !fs.stat(live).type.equals("MISSING");
                Files.write(new File(dir, "swaps").toPath(),
                        ((existed ? "1 " : "0 ") + path + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
                if (existed) {
                    fs.parents(previous, path);
                    fs.move(live, new File(previous, path));
                }
                fs.parents(linux, path);
                fs.move(new File(staging, path), live);
            }
        }

        /** Undoes the swaps newest first: a moved original comes back, a new path goes. */
        void rollback(File linux) throws IOException {
            File swaps = new File(dir, "swaps");
            List<String> lines = swaps.isFile()
                    ? new ArrayList<>(Files.readAllLines(swaps.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
            Collections.reverse(lines);
            for (String line : lines) {
                if (line.length() < 3) continue;
                String path = BackupLimits.path(line.substring(2));
                File live = PrivateMaintenancePaths.target(fs, linux, new File(linux, path));
                File saved = new File(new File(dir, "previous"), path);
                boolean existed = line.charAt(0) == '1';
                if (existed && fs.stat(saved).type.equals("MISSING")) continue;
                fs.removeOwned(live.getParentFile(), live.getName());
                if (existed) fs.move(saved, live);
            }
            mark(HostMaintenancePending.ROLLED_BACK);
            clean();
        }

        void clean() throws IOException {
            for (String name : new String[]{"staging", "previous", "data", "swaps"}) fs.removeOwned(dir, name);
            mark(HostMaintenancePending.CLEANED);
        }
    }
}

/*
 * Runs a one-click backup from a view model whose state survives Activity recreation. start() or
 * directoryResult() claims the preparing flag, creates a cancellable BackupControl and moves to a
 * worker thread. There, submit() builds a data selection and hands it to NativeBackupJobs, or to
 * an injected Exporter. Job progress arrives through an observer on the main thread. changed()
 * records it and reads the finished job's manifest to show where the file went. render() folds the
 * volatile fields into the LiveData outputs with postValue, because it is called from both the
 * main thread and worker threads.
 */
package com.talverex.app.backup;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.provider.DocumentsContractCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.talverex.app.util.Fmt;
import com.talverex.app.util.GuestPaths;
import com.talverex.app.util.UiText;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Application-owned one-click backup coordinator that survives Activity recreation. */
public final class OneClickBackup extends AndroidViewModel {
    /**
     * Replaces NativeBackupJobs when injected. If it is non-null, the constructor registers no
     * observer, and submit() and cancel() delegate to it.
     */
    interface Exporter {
        NativeBackupJobs.State submit(Uri directory, BackupControl control) throws IOException;
        void cancel(String id);
    }

    /**
     * Preferences file and key under which directoryResult() stores the chosen tree URI string.
     */
    private static final String PREFS = "dsha_one_click_backup";
    private static final String TREE = "destination_tree";

    private final Context context;
    private final Executor executor;
    private final Exporter exporter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet in start() and directoryResult(), and reset in their finally blocks, so
     * only one preparation runs at a time.
     */
    private final AtomicBoolean preparing = new AtomicBoolean();
    /**
     * Set by onCleared() and checked by the posted observer registration, so no observer is
     * attached after the model is cleared.
     */
    private volatile boolean cleared;
    /**
     * Control of the latest preparation; cancel() cancels whichever one is stored here.
     */
    private volatile BackupControl preparation;
    private volatile NativeBackupJobs jobs;
    public final MutableLiveData<String> status = new MutableLiveData<>("");
    public final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> chooseDirectory = new MutableLiveData<>(false);
    public final MutableLiveData<String> failure = new MutableLiveData<>("");
    /**
     * Last known job state, set by submit() and changed(); start() refuses to run while it reports
     * busy.
     */
    private volatile NativeBackupJobs.State job;
    /**
     * Error code from a failed preparation, or "CANCELLED". When it is non-empty, render() shows
     * it instead of the job description.
     */
    private volatile String issue = "";
    private volatile String destination = "";
    private volatile boolean directoryNeeded;
    private volatile boolean directoryClaimed;
    private volatile boolean cancelRequested;
    /**
     * Held in a field so that onCleared() can remove the same instance that was registered.
     */
    private final Observer<NativeBackupJobs.State> observer = this::changed;

    /**
     * Creates the production coordinator, which runs each task on a fresh background thread.
     */
    public OneClickBackup(Application application) {
        // Each task gets its own new thread, and the null exporter selects the real
        // NativeBackupJobs path.
        this(application, task -> new Thread(task, "one-click-backup").start(), null);
    }

    OneClickBackup(Application application, Executor executor, Exporter exporter) {
        super(application);
        context = application.getApplicationContext();
        this.executor = executor;
        this.exporter = exporter;
        // NativeBackupJobs is obtained off the main thread, but observeForever must be called on
        // the main thread, so registration is posted back to it.
        if (exporter == null)
            worker(() -> {
                jobs = NativeBackupJobs.get(context);
                main.post(() -> { if (!cleared) jobs.changes().observeForever(observer); });
            });
    }

    private void worker(Runnable task) {
        executor.execute(task);
    }

    /** Starts the one-click backup flow unless a backup is running or a destination choice is pending. */
    public boolean start() {
        // Refuses while a directory choice is pending, while the current job is busy, or while
        // another preparation holds the flag. compareAndSet makes the claim atomic, so two quick
        // taps start only one preparation.
        if (directoryNeeded || (job != null && job.busy) || !preparing.compareAndSet(false, true)) return false;
        issue = "";
        destination = "";
        cancelRequested = false;
        // A fresh control per run means a cancel() from an earlier run does not stop this one.
        preparation = new BackupControl(null);
        render();
        worker(() -> {
            try {
                BackupControl control = preparation;
                // The control is checked again inside submit(), both before and after the slow
                // selection step.
                control.check();
                submit(null, control);
            } catch (Exception error) {
                // Errors are logged, then reduced to a code that render() and failureCode() show.
                // The finally block releases the flag and re-renders, so busy clears.
                Log.w("DshaBackup", BackupFailureDiagnostic.describe("ONE_CLICK_PREPARING", error));
                issue = BackupErrorCode.from(error);
            } finally { preparing.set(false); render(); }
        });
        return true;
    }

    /** Claims the one-shot SAF picker request, preventing duplicate system UIs. */
    public boolean claimDirectoryPicker() {
        // Synchronized so that two callers cannot both see the request as unclaimed and each open
        // a picker.
        synchronized (this) {
            if (!directoryNeeded || directoryClaimed) return false;
            directoryClaimed = true;
            return true;
        }
    }

    /** Handles and persists the result of the first-time directory choice. */
    public void directoryResult(Uri uri) {
        // Results that arrive when no choice is pending are ignored, for example after cancel()
        // has cleared the flag.
        if (!directoryNeeded) return;
        directoryNeeded = false;
        directoryClaimed = false;
        // A null URI means the picker was dismissed. failureCode() maps "CANCELLED" to an empty
        // failure.
        if (uri == null) { issue = "CANCELLED"; render(); return; }
        // If a preparation is already running, the result is dropped, although the pending flags
        // were already cleared above.
        if (!preparing.compareAndSet(false, true)) return;
        preparation = new BackupControl(null);
        render();
        worker(() -> {
            try {
                BackupControl control = preparation;
                control.check();
                String host = context.getPackageName() + ".documents";
                // Only content tree URIs from another provider are accepted. For package
                // com.example, the authority com.example.documents is rejected.
                if (!"content".equals(uri.getScheme()) || !DocumentsContractCompat.isTreeUri(uri)
                        || host.equals(uri.getAuthority())) throw new IOException("SAF_TREE_REQUIRED");
                // The persistable grant and the synchronous commit() keep the tree usable later. A
                // failed commit is raised as an error instead of being ignored.
                context.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(TREE, uri.toString()).commit())
                    throw new IOException("SAF_PERMISSION_NOT_RETAINED");
                submit(uri, control);
            } catch (Exception error) {
                Log.w("DshaBackup", BackupFailureDiagnostic.describe("ONE_CLICK_DIRECTORY", error));
                issue = BackupErrorCode.from(error);
            }
            finally { preparing.set(false); render(); }
        });
    }

    /**
     * Without an exporter, the selection comes from the guest rootfs, external storage and the
     * configured workdir. A null directory exports to Downloads.
     */
    private void submit(Uri directory, BackupControl control) throws IOException {
        control.check();
        if (exporter != null) { job = exporter.submit(directory, control); return; }
        BackupFileSystem fs = new AndroidBackupFileSystem();
        NativeDataLocations.Selection selection = selection(fs,
                GuestPaths.rootfs(context.getFilesDir().getCanonicalFile()),
                Environment.getExternalStorageDirectory().getCanonicalFile(),
                NativeDataLocations.workdir(context));
        control.check();
        NativeBackupJobs backupJobs = NativeBackupJobs.get(context);
        jobs = backupJobs;
        // Locking on the jobs object keeps the accept, the state read and the cancel check
        // together. A cancel() that ran before job was set can send only an empty id, so the
        // recheck here cancels the newly accepted task by its own id.
        synchronized (backupJobs) {
            boolean accepted = directory == null
                    ? backupJobs.exportToDownloads(selection, false)
                    : backupJobs.exportToDirectory(selection, directory);
            if (!accepted) throw new IOException("BACKUP_TASK_BUSY_OR_PENDING");
            NativeBackupJobs.State state = job = backupJobs.state();
            if (control.isCancelled()) backupJobs.cancelIfCurrent(state.id);
        }
    }

    /**
     * Only guest project paths are chosen. A relative "src/app" becomes "/root/src/app".
     * "/sdcard/x" and "/root/.dsh/y" return an empty selection. "/", "/root", "/usr/" and "/etc"
     * throw PROJECT_SCOPE_TOO_BROAD.
     */
    static NativeDataLocations.Selection selection(BackupFileSystem fs, File rootfs,
            File external, String projectPath) throws IOException {
        NativeDataLocations.Selection selection = new NativeDataLocations.Selection();
        // No project folder configured: the backup takes the DSH home and settings alone.
        if (projectPath.isEmpty()) return selection;
        String guestProject = projectPath.startsWith("/") ? projectPath : "/root/" + projectPath;
        // Projects on shared storage or inside /root/.dsh are not added as guest projects.
        if (guestProject.matches("^/(?:sdcard|storage|mnt)(?:/.*)?$") || guestProject.equals("/root/.dsh") || guestProject.startsWith("/root/.dsh/")) return selection;
        if (guestProject.matches("^/(?:root|usr|etc)?/?$")) throw new IOException("PROJECT_SCOPE_TOO_BROAD");
        // The path is added only when it resolves inside rootfs to a directory. A missing path
        // adds nothing, another file type throws, and a path resolving outside rootfs is skipped.
        GuestDataResolver resolver = new GuestDataResolver(fs, rootfs, external, List.of(external));
        File project = resolver.resolve(resolver.guest(guestProject)).file;
        if (GuestDataResolver.within(rootfs, project)) switch (fs.stat(project).type) {
            case "DIRECTORY" -> selection.guestProjects.add(guestProject);
            case "MISSING" -> { }
            default -> throw new IOException("WORKSPACE_SOURCE_TYPE");
        }
        return selection;
    }

    /** Cancels the current preparation or task. */
    public void cancel() {
        // The flags are set at once, so render() shows the cancellation text immediately. The job
        // id is captured now, and it is empty if no job exists yet. The actual cancel call runs on
        // a worker.
        cancelRequested = true;
        directoryNeeded = false;
        directoryClaimed = false;
        BackupControl control = preparation;
        if (control != null) control.cancel();
        NativeBackupJobs.State current = job;
        String id = current == null ? "" : current.id;
        render();
        worker(() -> {
            NativeBackupJobs backupJobs = jobs;
            Exporter backupExporter = exporter;
            if (backupExporter != null) backupExporter.cancel(id);
            else if (backupJobs != null) backupJobs.cancelIfCurrent(id);
        });
    }

    /**
     * The observer delivers on the main thread. A new job id clears the shown destination. A busy
     * state clears old issues, and a finished state ends the cancellation notice.
     */
    private void changed(NativeBackupJobs.State state) {
        if (job == null || !job.id.equals(state.id)) destination = "";
        if (state.busy) issue = "";
        else cancelRequested = false;
        job = state;
        render();
        // Once a job with an id finishes, its exported.json manifest (read up to 16384 bytes)
        // supplies the destination. A media-store URI with name b.tar shows as
        // "Download/DSHA/b.tar". Any other URI is shown followed by the name on the next line.
        if (!state.busy && !state.id.isEmpty()) worker(() -> {
            try {
                BackupFileSystem fs = new AndroidBackupFileSystem();
                File slot = HostOperationArchive.locate(fs,
                        HostOperationArchive.root(context.getFilesDir().getCanonicalFile()), state.id);
                File manifest = fs.child(slot, "exported.json");
                if (fs.stat(manifest).type.equals("FILE")) {
                    Map<String, Object> object = BackupJson.read(fs.small(manifest, 16384), 16384);
                    String name = BackupJson.string(object, "name");
                    String uri = BackupJson.string(object, "uri");
                    // Only show the destination if this state is still current and no new backup is preparing.
                    if (state == job && !preparing.get())
                        destination = uri.startsWith("content://media/") ? "Download/DSHA/" + name : uri + "\n" + name;
                }
            } catch (IOException ignored) { }
            render();
        });
    }

    /**
     * Later assignments override earlier ones: the issue or job description first, then the
     * preparing text, the cancellation notice and the directory prompt. The destination is
     * appended last.
     */
    private void render() {
        NativeBackupJobs.State current = job;
        boolean active = preparing.get() || (current != null && current.busy);
        String text = issue.isEmpty()
                ? (current == null ? "" : describe(current))
                : String.format(Locale.ROOT,
                        UiText.choose("备份未完成：%s。未自动重新启动 DSH。",
                                "Backup did not finish: %s. DSH was not automatically restarted."), issue);
        if (preparing.get()) text = UiText.choose("正在准备一键备份…", "Preparing one-click backup…");
        if (cancelRequested && active)
            text = UiText.choose("已请求取消，等待当前安全步骤结束。DSH 不会自动重新启动。",
                    "Cancellation requested; waiting for the current safe step to finish. DSH will not restart automatically.");
        if (directoryNeeded) text = UiText.choose("首次备份请选择保存目录，之后会复用此授权。",
                "Choose a backup folder once; its grant will be reused.");
        if (!destination.isEmpty()) text = String.format(Locale.ROOT, "%s\n%s", text, destination);
        status.postValue(text);
        busy.postValue(active);
        failure.postValue(failureCode(active, issue, current));
        chooseDirectory.postValue(directoryNeeded);
    }

    /**
     * Nothing is reported while work is active. A preparation issue takes precedence, except
     * "CANCELLED", which reports nothing. Otherwise the error of a finished job is reported.
     */
    static String failureCode(boolean active, String preparationIssue, NativeBackupJobs.State current) {
        if (active) return "";
        if (!preparationIssue.isEmpty()) return "CANCELLED".equals(preparationIssue) ? "" : preparationIssue;
        if (current != null && !current.busy) return current.error;
        return "";
    }

    /**
     * A busy state shows stage, entry count and formatted bytes. An error shows the error.
     * Otherwise the result picks the message, and an unknown result shows the cancelled text only
     * when the stage is "CANCELLED", or else nothing.
     */
    static String describe(NativeBackupJobs.State s) {
        if (s.busy) return String.format(Locale.ROOT,
                UiText.choose("正在安全备份：%s\n%s 项 · %s", "Safely backing up: %s\n%s entries · %s"),
                s.stage, s.entries, Fmt.bytes(s.bytes));
        if (!s.error.isEmpty()) return String.format(Locale.ROOT,
                UiText.choose("备份未完成：%s。原数据和已有备份已保留。",
                        "Backup did not finish: %s. Original data and existing backups were retained."),
                s.error);
        return switch (s.result) {
            case "COMPLETE" -> UiText.choose("备份完成，目标文件已读回校验。可手动启动 DSH。",
                    "Backup complete; the destination was read back and verified. Start DSH manually when ready.");
            case "PARTIAL_RESCUE" -> UiText.choose("仅保存部分数据，不能视为完整备份。",
                    "Only part of the data was saved; this is not a complete backup.");
            case "BEST_EFFORT_RESCUE" -> UiText.choose("尽力导出，未承诺应用级一致性。",
                    "Best-effort export without an application-consistency guarantee.");
            case "DATA_SAVED_PLUGIN_WARNINGS" -> UiText.choose(
                    "备份已保存，但插件依赖有缺失或未确认项。请查看备份详情。",
                    "Backup saved with missing or unverified plugin dependencies. Review backup details.");
            case "WRITTEN_UNVERIFIED" -> UiText.choose(
                    "文件已写入，但目标未完成读回校验，不能视为已验证备份。",
                    "The file was written, but destination readback was not verified; this is not a verified backup.");
            default -> s.stage.equals("CANCELLED")
                    ? UiText.choose("备份已取消，未自动重新启动 DSH。",
                            "Backup cancelled; DSH was not automatically restarted.")
                    : "";
        };
    }

    /**
     * cleared is set before removing the observer, so a registration still queued on the main
     * thread does nothing. A running job is left to continue.
     */
    @Override protected void onCleared() {
        cleared = true;
        NativeBackupJobs journal = jobs;
        if (journal != null) journal.changes().removeObserver(observer);
    }
}

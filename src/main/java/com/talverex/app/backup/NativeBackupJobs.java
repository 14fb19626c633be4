package com.talverex.app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.talverex.app.core.BackupTask;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.MaintenanceCoordinator;
import com.talverex.app.util.FileIntegrity;
import com.talverex.app.util.GuestPaths;
import com.talverex.app.util.Ids;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The native backup job: a zip of the DSH home, the host settings and the chosen guest projects,
 * built in the slot {@code host-backup-operations/<id>}, published to Download/DSHA (or a chosen
 * folder) and read back; the slot then moves to {@code completed/<id>}.
 */
public final class NativeBackupJobs {
    public static final class State {
        public final String id;
        public final boolean busy;
        public final String stage;
        public final long entries, bytes;
        public final String error, result;

        State(String id, boolean busy, String stage, long entries, long bytes, String error, String result) {
            this.id = id;
            this.busy = busy;
            this.stage = stage;
            this.entries = entries;
            this.bytes = bytes;
            this.error = error;
            this.result = result;
        }
    }

    private static final int RECORD_LIMIT = 16384;
    private static final String ARTIFACT = "portable.dshbak";
    private static NativeBackupJobs instance;

    private final Context context;
    private final BackupFileSystem fs = new AndroidBackupFileSystem();
    private final MutableLiveData<State> changes;
    private volatile State state = new State("", false, "IDLE", 0, 0, "", "");
    private BackupControl control;

    public static synchronized NativeBackupJobs get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new NativeBackupJobs(app);
        return instance;
    }

    private NativeBackupJobs(Context context) {
        this.context = context;
        changes = new MutableLiveData<>(state);
        closeInterrupted();
    }

    public LiveData<State> changes() { return changes; }

    public State state() { return state; }

    public boolean exportToDownloads(NativeDataLocations.Selection selection, boolean automatic) {
        return submit(selection, null, automatic);
    }

    public boolean exportToDirectory(NativeDataLocations.Selection selection, Uri tree) {
        return submit(selection, tree, false);
    }

    public synchronized void cancelIfCurrent(String id) {
        if (state.busy && state.id.equals(id) && control != null) control.cancel();
    }

    /** False while a backup or a maintenance task runs. */
    private synchronized boolean submit(NativeDataLocations.Selection selection, Uri tree, boolean automatic) {
        if (state.busy || BackupTask.get(context).maintenanceBusy()) return false;
        Job job = new Job(UUID.randomUUID().toString());
        control = new BackupControl(null);
        BackupControl jobControl = control;
        publish(job);
        new Thread(() -> run(job, List.copyOf(selection.guestProjects), tree, automatic, jobControl), "native-backup").start();
        return true;
    }

    private void run(Job job, List<String> projects, Uri tree, boolean automatic, BackupControl control) {
        File slot = null;
        Uri written = null;
        try {
            File files = context.getFilesDir().getCanonicalFile();
            File root = HostOperationArchive.root(files);
            fs.directory(root);
            slot = fs.child(root, job.id);
            fs.directory(slot);
            record(slot, job);
            File artifact = fs.child(slot, ARTIFACT);
            String sha;
            synchronized (MaintenanceCoordinator.archiveLock()) {
                HarnessController controller = HarnessController.get(context);
                if (controller.isWebRunning()) {
                    if (automatic) throw new IOException("AUTOMATIC_BACKUP_DEFERRED");
                    stage(slot, job, "STOPPING_WRITERS");
                    controller.stopForMaintenance();
                }
                stage(slot, job, "ARCHIVING");
                job.artifact = ARTIFACT;
                sha = archive(files, artifact, projects, slot, job, control);
            }
            stage(slot, job, "VERIFYING");
            FileIntegrity.Result local;
            try (InputStream input = fs.read(artifact, null)) {
                local = FileIntegrity.copy(input, null, Long.MAX_VALUE, control::check);
            }
            if (!local.sha256.equals(sha)) throw new IOException("PRIVATE_ARTIFACT_VERIFICATION");
            stage(slot, job, "EXPORTING");
            String name = "dsha-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".dshbak";
            ContentResolver resolver = context.getContentResolver();
            written = tree == null ? download(resolver, name) : document(resolver, tree, name);
            try (InputStream input = fs.read(artifact, null); OutputStream output = DocumentStreams.output(resolver, written, control)) {
                FileIntegrity.copy(input, output, local.size, control::check);
            }
            // Read back: other bytes fail the job; a destination that cannot be read leaves it unverified.
            FileIntegrity.Result back = null;
            try (InputStream input = DocumentStreams.input(resolver, written, control)) {
                back = FileIntegrity.copy(input, null, Long.MAX_VALUE, control::check);
            } catch (IOException unreadable) {
                control.check();
            }
            if (back != null && !back.matches(local)) throw new IOException("DESTINATION_CHECKSUM");
            job.result = back == null ? "WRITTEN_UNVERIFIED" : "COMPLETE";
            stage(slot, job, "COMMITTING");
            if (tree == null) {
                ContentValues visible = new ContentValues();
                visible.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (resolver.update(written, visible, null, null) != 1) throw new IOException("EXPORT_DOWNLOADS_FAILED");
            }
            Map<String, Object> exported = new LinkedHashMap<>();
            exported.put("name", name);
            exported.put("uri", written.toString());
            fs.atomic(slot, "exported.json", BackupJson.write(exported, RECORD_LIMIT));
            written = null;
            job.stage = "FINISHED";
        } catch (Exception e) {
            String code = BackupErrorCode.from(e);
            job.result = "";
            job.stage = code.equals("CANCELLED") ? "CANCELLED" : "FAILED";
            job.error = code.equals("CANCELLED") ? "" : code;
            DiagnosticLog.record(context, "BACKUP_FAILED", job.id + " " + code);
        }
        if (written != null) {
            try { context.getContentResolver().delete(written, null, null); } catch (RuntimeException ignored) { }
        }
        job.busy = false;
        try {
            if (slot != null) finish(slot, job);
        } catch (IOException e) {
            job.stage = "FAILED";
            job.error = "STATE_PERSISTENCE_FAILED";
        }
        publish(job);
    }

    /** Writes the zip; returns the SHA-256 of the bytes written. */
    private String archive(File files, File target, List<String> projects, File slot, Job job, BackupControl control)
            throws IOException {
        MessageDigest digest = BackupArchive.sha();
        File rootfs = GuestPaths.rootfs(files);
        File external = Environment.getExternalStorageDirectory().getCanonicalFile();
        GuestDataResolver resolver = new GuestDataResolver(fs, rootfs, external, List.of(external));
        try (ZipOutputStream zip = new ZipOutputStream(new DigestOutputStream(fs.create(target), digest))) {
            zip.putNextEntry(new ZipEntry("settings.json"));
            zip.write(BackupJson.write(new ConfigStore(context).hostSettingsState(), RECORD_LIMIT));
            zip.closeEntry();
            add(zip, new UserDataLayout(fs, files).current(), "dsh", slot, job, control);
            for (String project : projects) {
                File source = resolver.resolve(resolver.guest(project)).file;
                if (!GuestDataResolver.within(rootfs, source)) throw new IOException("DATA_LOCATION_CHANGED");
                add(zip, source, "projects" + project, slot, job, control);
            }
        }
        return BackupArchive.hex(digest.digest());
    }

    /** Directories and regular files; links and special files are not archived. */
    private void add(ZipOutputStream zip, File file, String name, File slot, Job job, BackupControl control)
            throws IOException {
        control.check();
        BackupFileSystem.Node node = fs.stat(file);
        if (node.type.equals("DIRECTORY")) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            progress(slot, job, 0);
            for (String child : fs.list(file)) add(zip, fs.child(file, child), name + "/" + child, slot, job, control);
        } else if (node.type.equals("FILE")) {
            zip.putNextEntry(new ZipEntry(name));
            try (InputStream input = fs.read(file, node)) {
                if (FileIntegrity.copy(input, zip, node.size, control::check).size != node.size)
                    throw new IOException("SOURCE_CHANGED");
            }
            zip.closeEntry();
            progress(slot, job, node.size);
        }
    }

    private void progress(File slot, Job job, long bytes) throws IOException {
        job.entries++;
        job.bytes += bytes;
        if (job.entries % 256 == 0) record(slot, job);
        publish(job);
    }

    private Uri download(ContentResolver resolver, String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DSHA/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("EXPORT_DOWNLOADS_FAILED");
        return uri;
    }

    private static Uri document(ContentResolver resolver, Uri tree, String name) throws IOException {
        try {
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Uri uri = DocumentsContract.createDocument(resolver, parent, "application/octet-stream", name);
            if (uri == null) throw new IOException("SAF_WRITE_FAILED");
            return uri;
        } catch (SecurityException e) {
            throw new IOException("SAF_PERMISSION_REVOKED", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("SAF_IO_FAILURE", e);
        }
    }

    private void stage(File slot, Job job, String stage) throws IOException {
        job.stage = stage;
        record(slot, job);
        publish(job);
    }

    /** Drops the private archive, writes the final record and moves the slot to completed/. */
    private void finish(File slot, Job job) throws IOException {
        new BackupTemporaryFiles(fs, fs.child(slot, ARTIFACT)).close();
        job.artifact = "";
        record(slot, job);
        File completed = fs.child(slot.getParentFile(), "completed");
        fs.directory(completed);
        fs.move(slot, fs.child(completed, job.id));
    }

    private void record(File slot, Job job) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("version", 1L);
        values.put("id", job.id);
        values.put("stage", job.stage);
        values.put("result", job.result);
        values.put("error", job.error);
        values.put("artifact", job.artifact);
        values.put("entries", job.entries);
        values.put("bytes", job.bytes);
        values.put("busy", job.busy);
        values.put("updatedAt", System.currentTimeMillis());
        fs.atomic(slot, "operation.json", BackupJson.write(values, RECORD_LIMIT));
    }

    private void publish(Job job) {
        State now = new State(job.id, job.busy, job.stage, job.entries, job.bytes, job.error, job.result);
        state = now;
        changes.postValue(now);
    }

    /** A slot still active at start belongs to a process that died: it is closed as INTERRUPTED. */
    private void closeInterrupted() {
        try {
            File root = HostOperationArchive.root(context.getFilesDir().getCanonicalFile());
            if (!fs.stat(root).type.equals("DIRECTORY")) return;
            for (String name : fs.list(root)) {
                if (!Ids.uuid(name)) continue;
                Job job = new Job(name);
                job.busy = false;
                job.stage = "INTERRUPTED";
                finish(fs.child(root, name), job);
            }
        } catch (IOException ignored) {
            // The slot stays for the diagnostics report.
        }
    }

    private static final class Job {
        final String id;
        String stage = "PREPARING", result = "", error = "", artifact = "";
        long entries, bytes;
        boolean busy = true;

        Job(String id) { this.id = id; }
    }
}

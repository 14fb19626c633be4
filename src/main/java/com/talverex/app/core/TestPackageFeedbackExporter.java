/*
 * Builds a gzip tar feedback archive from device and build facts, a tail of this process's own
 * logcat, tails of app and guest log files, and the newest startup, maintenance, health and plugin
 * transaction records. stage gathers everything into one FeedbackCapture, writes the archive into
 * the cache and returns that file. The caller then passes the file to writeTo, which copies it to
 * a document Uri and verifies the copy, or to shareIntent, which hands it to another app. filename
 * supplies a display name for the saved copy. Most collection failures are recorded with
 * capture.fail rather than thrown, so one unreadable source still leaves an archive.
 */
package com.talverex.app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.backup.BackupJson;
import com.talverex.app.backup.BackupOperationDiagnostics;
import com.talverex.app.backup.DiagnosticExportArchive;
import com.talverex.app.backup.DocumentStreams;
import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.backup.UserDataLayout;
import com.talverex.app.recovery.RecoveryController;
import com.talverex.app.util.BoundedByteTail;
import com.talverex.app.util.Compat;
import com.talverex.app.util.FeedbackCapture;
import com.talverex.app.util.FileIntegrity;
import com.talverex.app.util.Ids;
import com.talverex.app.util.PluginJournalNames;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.TextLogTail;
import com.talverex.app.util.UiText;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

public final class TestPackageFeedbackExporter {
    /**
     * Logcat output is kept in a tail buffer of this size, so only the newest 256 KiB of the dump
     * reach the archive.
     */
    private static final int LOGCAT_MAX_BYTES = 256 * 1024;
    /**
     * Byte budget for the tails of the larger log files.
     */
    private static final int FILE_TAIL_BYTES = 256 * 1024;
    /**
     * Smaller budget for short records such as properties, JSON state files and journal markers;
     * it also bounds the serialized device.json.
     */
    private static final int SMALL_TAIL_BYTES = 64 * 1024;
    /**
     * The record counts below are applied by recent() after sorting newest first; older entries
     * are not read at all.
     */
    private static final int MAX_STARTUP_RECORDS = 5;
    private static final int MAX_MEND_RECORDS = 3;
    private static final int MAX_HEALTH_RECORDS = 3;
    private static final int MAX_PLUGIN_JOURNALS = 3;
    /**
     * Watchdog delay before a still-running logcat is killed. It is measured from process start,
     * separately from the later 10 second waitFor.
     */
    private static final long LOGCAT_TIMEOUT_MILLIS = 20_000L;
    /**
     * 24 h × 60 × 60 × 1000 = 86,400,000 ms; pruneStaged deletes staged archives older than this.
     */
    private static final long STAGED_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Archive limits of at most 48 entries, 256 KiB per entry and 8 MiB in total. The README text
     * written in stage repeats these three numbers, so a change here also needs a change there.
     */
    private static final DiagnosticExportArchive.Limits LIMITS =
        new DiagnosticExportArchive.Limits(
            48,
            256 * 1024,
            8 * 1024 * 1024);

    private TestPackageFeedbackExporter() {}

    /**
     * The name combines second-resolution local time with a random UUID, so two exports in the
     * same second still get distinct names. It is only a suggested name; the staged file in the
     * cache uses its own UUID name.
     */
    public static String filename() {
        return "DSHA-feedback-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
            + "-" + UUID.randomUUID() + ".tar.gz";
    }

    /**
     * Sources are collected in a fixed order: device, logcat, private files, guest files, then the
     * README. collectLogcat fills logcatEvidence, which is copied into the status map only after
     * every source has run. The archive is written only after the status map is complete.
     */
    public static File stage(Context context) throws IOException {
        long capturedAt = System.currentTimeMillis();
        FeedbackCapture capture = new FeedbackCapture();
        List<Map<String, Object>> logcatEvidence = new ArrayList<>(1);
        collectDevice(context, capture, capturedAt);
        collectLogcat(capture, logcatEvidence);
        collectPrivateFiles(context, capture);
        collectGuestFiles(context, capture);
        capture.addText("README", "README.txt",
            "DSHA 测试包反馈与诊断导出\n"
                + "这不是数据备份，也没有自动上传；文件由本机生成，是否发送由你决定。\n\n"
                + "包含：本进程 logcat（仅自己的 pid）、本应用与 DSH 日志尾部、最近启动记录、"
                + "维护与运行时健康记录、插件安装事务记录、设备与运行环境信息。\n"
                + "边界：单文件 ≤256 KB、总量 ≤8 MB、最多 48 条；超出时保留最近输出；"
                + "所有文本经 SensitiveData 规则脱敏（API key / token / 私钥 / Authorization 等）。\n"
                + "不包含：IMEI、序列号、账号、API key、全量 logcat、业务正文的主动采集。\n"
                + "注意：自由格式日志仍可能包含个人信息或业务内容，脱敏规则不可能覆盖所有自定义格式；"
                + "请检查内容后再决定是否分享。manifest.json 记录每条文件的大小与 sha256。\n");
        // The status map comes from the capture, so it reflects every addText, addFile and fail
        // call made above. The test-package block is attached to it afterwards.
        Map<String, Object> status = capture.status(capturedAt);
        Map<String, Object> testPackage = new LinkedHashMap<>();
        testPackage.put("logcatPidOnly", true);
        testPackage.put("fullLogcat", false);
        testPackage.put("deviceIdentifiers", "NOT_COLLECTED");
        testPackage.put("redaction", "SensitiveData.RULES");
        testPackage.put("logcat", new ArrayList<>(logcatEvidence));
        status.put("testPackageDiagnostics", testPackage);
        // The cache directory is canonicalized first, so the output path contains no symbolic path
        // segments.
        File directory = new File(context.getCacheDir().getCanonicalFile(), "diagnostic-exports");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("FEEDBACK_EXPORT_DIRECTORY");
        }
        // Pruning runs before the new archive is created, so the file about to be written can
        // never be removed by its own export.
        pruneStaged(directory);
        File output = new File(directory, UUID.randomUUID() + ".tar.gz");
        // The buffered stream is closed by try-with-resources, which flushes it. If write throws,
        // the partly written file stays in the directory until a later prune ages it out.
        try (OutputStream base = new BufferedOutputStream(new FileOutputStream(output), 64 * 1024)) {
            DiagnosticExportArchive.write(
                base, capture.entries(), status, new BackupControl(null), LIMITS);
        }
        return output;
    }

    /**
     * Copies a staged archive to a user-chosen document and then reads the destination back. A
     * result from the write that does not match the result from the read-back is reported as an
     * IOException.
     */
    public static void writeTo(Context context, Uri destination, File staged) throws IOException {
        if (destination == null || staged == null) {
            throw new IOException("FEEDBACK_EXPORT_DESTINATION");
        }
        File source = staged.getCanonicalFile();
        AndroidBackupFileSystem fileSystem = new AndroidBackupFileSystem();
        BackupFileSystem.Node node = fileSystem.stat(source);
        // Only a plain file is accepted as the source. Any other node type reported by stat, such
        // as a directory, throws FEEDBACK_EXPORT_STAGED before the destination is opened.
        if (!"FILE".equals(node.type)) {
            throw new IOException("FEEDBACK_EXPORT_STAGED");
        }
        BackupControl control = new BackupControl(null);
        FileIntegrity.Result writtenResult;
        try (InputStream input = fileSystem.read(source, node);
             OutputStream output = DocumentStreams.output(
                 context.getContentResolver(), destination, control)) {
            // try-with-resources accepts a null resource, so a null output reaches this check
            // rather than failing at open.
            if (output == null) {
                throw new IOException(UiText.text("无法写入所选位置"));
            }
            // The expected size from stat is passed in, and control::check is given as the
            // callback for the copy. The returned result is kept for comparison with the
            // read-back.
            writtenResult = FileIntegrity.copy(input, output, node.size, control::check);
        }
        try (InputStream readBack = DocumentStreams.input(
            context.getContentResolver(), destination, control)) {
            // The same copy routine runs over the destination with no output stream, producing a
            // result comparable to writtenResult.
            FileIntegrity.Result verify = FileIntegrity.copy(readBack, null, node.size, control::check);
            if (!writtenResult.matches(verify)) {
                throw new IOException(UiText.text("保存后的反馈日志校验失败"));
            }
        }
    }

    /**
     * The archive must lie under a path covered by the FileProvider registered with the authority
     * packageName + ".updates"; otherwise getUriForFile throws IllegalArgumentException. The read
     * grant lets the receiving app open the content Uri without storage permission.
     */
    public static Intent shareIntent(Context context, File archive) {
        Uri uri = FileProvider.getUriForFile(
            context, context.getPackageName() + ".updates", archive);
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("application/gzip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(send, UiText.text("分享反馈日志"));
    }

    /**
     * Assembles device.json as nested ordered maps, so keys keep their insertion order in the
     * JSON. Each sub-status helper catches its own failures and stores an error field. Only
     * serialization failure makes the whole entry a capture failure.
     */
    private static void collectDevice(
        Context context, FeedbackCapture capture, long capturedAt) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("schema", 1L);
        device.put("capturedAtMillis", capturedAt);
        Map<String, Object> pkg = new LinkedHashMap<>();
        pkg.put("applicationId", context.getPackageName());
        pkg.put("versionCode", 357L);
        // Package identity is written as constants here, not read from the package manager.
        pkg.put("versionName", "0.2.2-20261111.0200-dsh0.2.2-rc.1");
        pkg.put("testPackage", true);
        pkg.put("exporter", "TEST_PACKAGE_FEEDBACK");
        device.put("package", pkg);
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("manufacturer", Build.MANUFACTURER);
        build.put("brand", Build.BRAND);
        build.put("model", Build.MODEL);
        build.put("device", Build.DEVICE);
        build.put("product", Build.PRODUCT);
        build.put("display", Build.DISPLAY);
        build.put("androidRelease", Build.VERSION.RELEASE);
        // Integer Build values are widened to long, the same as the pid and counts elsewhere, so
        // all numbers in this map share one numeric type.
        build.put("sdk", (long) Build.VERSION.SDK_INT);
        build.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        List<String> abis = new ArrayList<>();
        for (String abi : Build.SUPPORTED_ABIS) {
            abis.add(abi);
        }
        build.put("abis", abis);
        device.put("build", build);
        device.put("locale", currentLocale(context));
        Map<String, Object> process = new LinkedHashMap<>();
        process.put("pid", (long) android.os.Process.myPid());
        // elapsedRealtime counts since device boot, so this is device uptime in whole seconds, not
        // process age.
        process.put("uptimeSeconds", SystemClock.elapsedRealtime() / 1000L);
        device.put("process", process);
        device.put("runtime", runtimeStatus(context, capture));
        device.put("startup", startupStatus(context));
        device.put("maintenance", maintenanceStatus(context.getFilesDir()));
        device.put("recovery", recoveryStatus(context));
        try {
            // Serialization is capped at SMALL_TAIL_BYTES. An oversized or failing write leaves no
            // device.json, and only a redacted error code is recorded under "device".
            capture.addBytes("device", "device.json",
                BackupJson.write(device, SMALL_TAIL_BYTES));
        } catch (IOException | RuntimeException error) {
            capture.fail("device", stableError(error));
        }
    }

    /**
     * The first configured locale is used. If the configuration lookup throws, the JVM default
     * locale is the fallback.
     */
    private static String currentLocale(Context context) {
        try {
            return context.getResources().getConfiguration().getLocales().get(0).toString();
        } catch (RuntimeException ignored) {
            return Locale.getDefault().toString();
        }
    }

    /**
     * Reports the configured runtime mode and selected fields of a runtime descriptor. The
     * installed descriptor under files/linux is preferred and the bundled asset is the fallback.
     * descriptorSource stays UNAVAILABLE only when neither one parses.
     */
    private static Map<String, Object> runtimeStatus(
        Context context, FeedbackCapture capture) {
        Map<String, Object> runtime = new LinkedHashMap<>();
        runtime.put("configured", new ConfigStore(context).isProroot() ? "proroot" : "proot");
        Map<String, Object> descriptor = null;
        String source = "UNAVAILABLE";
        try {
            File installed = new File(
                new File(context.getFilesDir(), "linux"),
                ".runtime-descriptor.json");
            // A symbolic link in place of the descriptor is not followed; the bundled asset is
            // used instead.
            if (installed.isFile() && !Files.isSymbolicLink(installed.toPath())) {
                // The file is read as a text tail bounded at 2 MiB and re-encoded to UTF-8 bytes.
                // The JSON reader then applies the same 2 MiB bound.
                byte[] bytes = TextLogTail.read(installed, 2 * 1024 * 1024)
                    .getBytes(StandardCharsets.UTF_8);
                descriptor = BackupJson.read(bytes, 2 * 1024 * 1024);
                source = "INSTALLED";
            }
        } catch (IOException | RuntimeException error) {
            // A failed installed read is noted in the runtime map only. Control falls through to
            // the bundled asset because descriptor is still null.
            runtime.put("installedDescriptorError", stableError(error));
        }
        if (descriptor == null) {
            try (InputStream input = context.getAssets().open("runtime-descriptor.json")) {
                byte[] bytes = readFully(input, 2 * 1024 * 1024);
                descriptor = BackupJson.read(bytes, 2 * 1024 * 1024);
                source = "BUNDLED";
            } catch (IOException | RuntimeException error) {
                // When the bundled asset also fails, the failure is recorded on the capture
                // itself, not in the runtime map.
                capture.fail("runtime-descriptor", stableError(error));
            }
        }
        runtime.put("descriptorSource", source);
        if (descriptor != null) {
            // stringValue turns missing or non-string descriptor fields into "" rather than null,
            // so these three keys always appear whenever a descriptor parsed.
            runtime.put("runtimeId", stringValue(descriptor.get("runtimeId")));
            runtime.put("dshVersion", stringValue(descriptor.get("dshVersion")));
            runtime.put("baseVersion", stringValue(descriptor.get("baseVersion")));
        }
        return runtime;
    }

    /**
     * Reads the current startup trace snapshot. Only the redacted stage, the boolean flags and the
     * issue count are exported, never the issue contents.
     */
    private static Map<String, Object> startupStatus(Context context) {
        Map<String, Object> status = new LinkedHashMap<>();
        try {
            StartupTrace.Snapshot snapshot =
                HarnessController.get(context).startupDiagnostics().snapshot();
            status.put("stage", SensitiveData.redact(snapshot.stage));
            status.put("browserReady", snapshot.browserReady);
            status.put("backendReady", snapshot.backendReady);
            status.put("safe", snapshot.safe);
            status.put("ended", snapshot.ended);
            status.put("issueCount", (long) snapshot.issues.size());
        } catch (RuntimeException error) {
            status.put("error", stableError(error));
        }
        return status;
    }

    /**
     * Lists each pending host maintenance check found under filesDir. An error string is included,
     * redacted, only when it is non-empty. Any runtime failure while inspecting replaces the
     * checks list with an error entry.
     */
    private static Map<String, Object> maintenanceStatus(File filesDir) {
        Map<String, Object> maintenance = new LinkedHashMap<>();
        try {
            List<Map<String, Object>> checks = new ArrayList<>();
            for (HostMaintenancePending.Check check : HostMaintenancePending.inspectAll(filesDir)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("domain", check.domain);
                item.put("operation", check.operation);
                item.put("state", check.state.name());
                item.put("code", check.code);
                if (!check.error.isEmpty()) {
                    item.put("error", SensitiveData.redact(check.error));
                }
                checks.add(item);
            }
            maintenance.put("checks", checks);
        } catch (RuntimeException error) {
            maintenance.put("error", stableError(error));
        }
        return maintenance;
    }

    /**
     * Exports the recovery controller's state, generation and redacted error code, or a redacted
     * exception description if the snapshot throws.
     */
    private static Map<String, Object> recoveryStatus(Context context) {
        Map<String, Object> recovery = new LinkedHashMap<>();
        try {
            RecoveryController.Snapshot snapshot =
                RecoveryController.get(context).snapshot();
            recovery.put("state", snapshot.state);
            recovery.put("generation", snapshot.generation);
            recovery.put("errorCode", SensitiveData.redact(snapshot.errorCode));
        } catch (RuntimeException error) {
            recovery.put("error", stableError(error));
        }
        return recovery;
    }

    /**
     * Runs a one-shot logcat dump limited to this process's pid and the last 4000 lines, with
     * stderr merged into the same stream. The result is one evidence map plus either logcat.txt
     * or, after a failure, logcat-error.txt holding whatever output was captured.
     */
    private static void collectLogcat(
        FeedbackCapture capture, List<Map<String, Object>> evidence) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("scope", "SELF_PID_ONLY");
        item.put("pid", (long) android.os.Process.myPid());
        BoundedByteTail tail = new BoundedByteTail(LOGCAT_MAX_BYTES);
        Process process = null;
        Thread timeout = null;
        // -1 remains as the exit code whenever the process never reports an exit value, as after a
        // start failure or a waitFor timeout.
        int exit = -1;
        String failureCode = "";
        try {
            process = new ProcessBuilder(
                "logcat", "-d", "--pid=" + android.os.Process.myPid(), "-v", "threadtime", "-t", "4000")
                .redirectErrorStream(true)
                .start();
            // The lambda needs an effectively final reference, so process is copied here.
            Process expiring = process;
            AtomicBoolean timedOut = new AtomicBoolean();
            // Watchdog that kills logcat if it is still running after the timeout.
            timeout = new Thread(() -> {
                try {
                    TimeUnit.MILLISECONDS.sleep(LOGCAT_TIMEOUT_MILLIS);
                    if (expiring.isAlive()) {
                        timedOut.set(true);
                        Compat.destroy(expiring);
                    }
                } catch (InterruptedException ignored) {
                }
            }, "feedback-logcat-timeout");
            // As a daemon, the watchdog never keeps the VM alive. The finally block interrupts it
            // so its sleep ends early once logcat has finished.
            timeout.setDaemon(true);
            timeout.start();
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                // The loop reads until end of stream. When the watchdog kills logcat, the stream
                // ends, the loop exits, and timedOut then marks the run as TIMEOUT even though an
                // exit value exists.
                while ((count = input.read(buffer)) > 0) {
                    tail.write(buffer, 0, count);
                }
            }
            // After end of stream the process gets 10 more seconds to exit. If it has not exited
            // by then it is killed and reported as TIMEOUT.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                Compat.destroy(process);
                failureCode = "TIMEOUT";
            } else {
                exit = process.exitValue();
                if (timedOut.get()) {
                    failureCode = "TIMEOUT";
                }
            }
        } catch (IOException | InterruptedException error) {
            failureCode = stableError(error);
        } finally {
            if (timeout != null) {
                timeout.interrupt();
            }
            // Whatever path was taken, a still-alive logcat is killed here, so no child process
            // outlives this call.
            if (process != null && process.isAlive()) {
                Compat.destroy(process);
            }
        }
        item.put("exitCode", (long) exit);
        item.put("truncated", tail.truncated());
        item.put("bytes", (long) tail.size());
        // A clean run with a non-zero exit becomes a failure code. For example, exit 1 with no
        // timeout gives "EXIT_1".
        if (failureCode.isEmpty() && exit != 0) {
            failureCode = "EXIT_" + exit;
        }
        if (!failureCode.isEmpty()) {
            item.put("failure", failureCode);
            capture.fail("logcat", failureCode);
            if (tail.size() > 0) {
                capture.addText("logcat", "logcat-error.txt", tail.text());
            }
        } else if (tail.size() > 0) {
            capture.addText("logcat", "logcat.txt", tail.text());
        }
        evidence.add(item);
    }

    /**
     * Adds tails of fixed diagnostic files from the app's private files directory, then the newest
     * startup-history, maintenance and runtime-health records, and a text summary of backup
     * operations.
     */
    private static void collectPrivateFiles(Context context, FeedbackCapture capture) {
        File files = context.getFilesDir();
        capture.addFile("last-startup-failure", "last-startup-failure.log",
            new File(files, "last-startup-failure.log"), files, FILE_TAIL_BYTES);
        for (String name : List.of(
            "diagnostic-events.txt", "diagnostic-events.1.txt",
            "cold-install-diagnostics.txt")) {
            capture.addFile(name, name, new File(files, name), files, FILE_TAIL_BYTES);
        }
        // Both current .properties files and their .properties.previous companions are accepted.
        addRecentFiles(capture, "startup-history", new File(files, "startup-history"),
            files, MAX_STARTUP_RECORDS, SMALL_TAIL_BYTES,
            name -> name.endsWith(".properties") || name.endsWith(".properties.previous"));
        addMaintenanceRecords(capture, new File(files, "maintenance"));
        capture.addText("backup-operations", "backup-operations.txt",
            BackupOperationDiagnostics.describe(new AndroidBackupFileSystem(), files));
        addRecentFiles(capture, "runtime-health", new File(files, "runtime-health"),
            files, MAX_HEALTH_RECORDS, SMALL_TAIL_BYTES, name -> name.endsWith(".json"));
    }

    /**
     * Exports up to MAX_MEND_RECORDS of the newest maintenance directories. Each directory becomes
     * one text entry that joins the known marker and intent files under "# name" headers.
     */
    private static void addMaintenanceRecords(FeedbackCapture capture, File maintenance) {
        for (File directory : recent(maintenance, MAX_MEND_RECORDS, File::isDirectory)) {
            String id = directory.getName();
            // recent() rejects a symlinked parent but not symlinked children, so each child
            // directory is checked here. A name that Ids.uuid rejects is also skipped, which keeps
            // the entry name maintenance/<id>.txt within known ids.
            if (Files.isSymbolicLink(directory.toPath()) || !Ids.uuid(id)) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (String name : List.of(
                "intent.properties", "verified", "data-preserved", "committed",
                "rolled-back", "cleaned")) {
                File file = new File(directory, name);
                try {
                    if (file.isFile() && !Files.isSymbolicLink(file.toPath())) {
                        text.append("# ").append(name).append('\n')
                            .append(TextLogTail.read(file, SMALL_TAIL_BYTES)).append('\n');
                    }
                } catch (IOException | RuntimeException error) {
                    // An unreadable marker is noted in place, so the rest of the record is still
                    // exported.
                    text.append("# ").append(name).append(" UNREADABLE\n");
                }
            }
            // A directory with none of the listed files produces no entry.
            if (text.length() > 0) {
                capture.addText("maintenance", "maintenance/" + id + ".txt", text.toString());
            }
        }
    }

    /**
     * The record limit is applied before the name filter. For example, if two of the three newest
     * files fail the filter, only one record is exported even when older matching files exist.
     */
    private static void addRecentFiles(
        FeedbackCapture capture,
        String category,
        File directory,
        File root,
        int maxRecords,
        int maxBytes,
        Predicate<String> filter) {
        List<File> files = recent(directory, maxRecords, File::isFile);
        for (File file : files) {
            String name = file.getName();
            if (!filter.test(name)) {
                continue;
            }
            capture.addFile(category, category + "/" + name, file, root, maxBytes);
        }
    }

    /**
     * Returns up to maxRecords accepted children of directory, newest lastModified first, with
     * ties ordered by name. A symlinked directory, or one that cannot be listed because it is
     * missing or not a directory, yields an empty list.
     */
    private static List<File> recent(File directory, int maxRecords,
                                     Predicate<File> accepted) {
        File[] candidates = Files.isSymbolicLink(directory.toPath())
            ? null : directory.listFiles();
        if (candidates == null) {
            return Collections.emptyList();
        }
        List<File> values = new ArrayList<>();
        for (File candidate : candidates) {
            if (candidate != null && accepted.test(candidate)) {
                values.add(candidate);
            }
        }
        values.sort(Comparator.comparingLong(File::lastModified)
            .reversed().thenComparing(File::getName));
        if (values.size() <= maxRecords) {
            return values;
        }
        // The slice is copied into a new list rather than returning a subList view of the full
        // list.
        return new ArrayList<>(values.subList(0, maxRecords));
    }

    /**
     * Adds DSH web and LAN log tails from the guest rootfs, then repair and plugin state files
     * from the current user-data home, and up to MAX_PLUGIN_JOURNALS plugin transaction journals.
     * A missing rootfs skips only the guest logs. A missing home ends the method early.
     */
    private static void collectGuestFiles(Context context, FeedbackCapture capture) {
        File rootfs = null;
        try {
            rootfs = HarnessController.get(context).proot().getRootfsDir();
        } catch (RuntimeException error) {
            capture.fail("rootfs", stableError(error));
        }
        if (rootfs != null) {
            File work = new File(rootfs, "root");
            for (String name : List.of("dsh-web.log", "dsh-lan.log")) {
                capture.addFile(name, name, new File(work, name), rootfs, FILE_TAIL_BYTES);
            }
        }
        File home = null;
        try {
            home = new UserDataLayout(
                new AndroidBackupFileSystem(),
                context.getFilesDir().getCanonicalFile()).current();
        } catch (IOException | RuntimeException error) {
            capture.fail("dsh-home", stableError(error));
        }
        if (home == null) {
            return;
        }
        capture.addFile("repair-builtin", "repair-builtin.log",
            new File(home, "repair-builtin.log"), home, FILE_TAIL_BYTES);
        for (String name : List.of("plugin-activations.json", "plugin-safe-mode.json")) {
            capture.addFile("plugin", name, new File(home, name), home, SMALL_TAIL_BYTES);
        }
        File operations = new File(home, "plugin-install-operations");
        capture.addFile("plugin", "plugin-install-completed.json",
            new File(home, "plugin-install-completed-v1.json"), home, FILE_TAIL_BYTES);
        // Counts only journals that produced text, so the NO_TRANSACTION_RECORD failure also
        // covers directories whose marker files were all absent.
        int journals = 0;
        for (File directory : recent(operations, MAX_PLUGIN_JOURNALS, File::isDirectory)) {
            String id = directory.getName();
            // Only names that are valid UUIDs and classified as TRANSACTION kind are exported.
            // These are filtered after the three newest directories have been selected.
            if (!Ids.uuid(id)
                || PluginJournalNames.kind(id) != PluginJournalNames.Kind.TRANSACTION) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (String name : List.of("plan.json", "committed", "rolled-back")) {
                File file = new File(directory, name);
                try {
                    if (file.isFile() && !Files.isSymbolicLink(file.toPath())) {
                        text.append("# ").append(name).append('\n')
                            .append(TextLogTail.read(file, SMALL_TAIL_BYTES)).append('\n');
                    }
                } catch (IOException | RuntimeException error) {
                    text.append("# ").append(name).append(" UNREADABLE\n");
                }
            }
            if (text.length() > 0) {
                capture.addText("plugin-journal", "plugin-journal/" + id + ".txt", text.toString());
                journals++;
            }
        }
        if (journals == 0) {
            capture.fail("plugin-journal", "NO_TRANSACTION_RECORD");
        }
    }

    /**
     * Deletes staged .tar.gz archives last modified more than STAGED_MAX_AGE_MILLIS ago. For
     * example, one written 25 h earlier is removed and one written 23 h earlier is kept. Only
     * regular, non-symlinked files are touched, and a failed delete is ignored.
     */
    private static void pruneStaged(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (file != null
                && file.getName().endsWith(".tar.gz")
                && now - file.lastModified() > STAGED_MAX_AGE_MILLIS
                && file.isFile()
                && !Files.isSymbolicLink(file.toPath())) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Reads the whole stream into memory but throws STREAM_LIMIT as soon as the next chunk would
     * pass maxBytes. A stream of exactly maxBytes is accepted.
     */
    private static byte[] readFully(InputStream input, int maxBytes)
        throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) > 0) {
            if (output.size() + count > maxBytes) {
                throw new IOException("STREAM_LIMIT");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Produces "SimpleClassName:message", or just the class name when the message is null or
     * empty, then redacts it. For example, an IOException with message "denied" becomes
     * "IOException:denied". A null error becomes "UNKNOWN".
     */
    private static String stableError(Throwable error) {
        String message = error == null ? "" : error.getMessage();
        return SensitiveData.redact(
            (error == null ? "UNKNOWN" : error.getClass().getSimpleName())
                + (message == null || message.isEmpty() ? "" : ":" + message));
    }

    /**
     * Anything that is not a String, including null, maps to "".
     */
    private static String stringValue(Object value) {
        return value instanceof String ? (String) value : "";
    }
}

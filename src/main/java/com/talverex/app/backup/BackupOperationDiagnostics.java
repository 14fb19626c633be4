/*
 * Builds a plain-text status report of persisted backup operation records without ever throwing.
 * describe checks the canonical files directory and its "host-backup-operations" root. collect
 * then scans the root and its "completed" subdirectory for UUID-named job directories, using
 * record and the marker stats to build one Row per job, and all of it accumulates in a single
 * shared Scan. render sorts the rows so jobs needing attention and the newest come first, caps
 * them by count and by text size, and puts a summary header in front. Early failures instead yield
 * one "unavailable" line whose Failure gives the phase, exception kind, errno and code site, never
 * the exception message.
 */
package com.talverex.app.backup;

import com.talverex.app.util.Ids;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bounded, descriptor-free, content-free aggregate status of persisted operation records. */
public final class BackupOperationDiagnostics {
    /**
     * The cap counts jobs across both locations together, because the counter lives in Scan, so a
     * full active directory can leave no quota for completed.
     */
    private static final int MAX_JOBS = 400;
    /**
     * A directory listing more names than this is skipped whole as NAME_LIMIT rather than partly
     * read.
     */
    private static final int MAX_NAMES = 500;
    /**
     * At most this many job lines are rendered; the rest are counted in the omitted field.
     */
    private static final int MAX_ROWS = 40;
    /**
     * Largest record size in bytes that is read and parsed; a larger record is reported as
     * UNREADABLE without being opened.
     */
    private static final int RECORD_LIMIT = 16384;
    /**
     * render stops adding job lines once they would pass this size less 512 characters, which
     * leaves room for the header.
     */
    private static final int MAX_TEXT = 32 * 1024;

    private static final String ROOT = "host-backup-operations";
    /**
     * Record values are only echoed when they are in one of these sets; anything else prints as
     * UNRECOGNIZED, so free text from a record never reaches the report.
     */
    private static final Set<String> STAGES = Set.of(
            "IDLE", "PREPARING", "VERIFYING", "COPYING_INPUT", "AUTHENTICATING", "PREVIEW",
            "STOPPING_WRITERS", "CAPTURING", "ARCHIVING", "WRITING", "ENCRYPTING", "EXPORTING",
            "COMMITTING", "FINISHED", "FAILED", "FAILED_RETAINED", "CANCELLED",
            "CANCELLED_RETAINED", "INTERRUPTED", "INTERRUPTED_RETAINED");
    /**
     * The empty string is allowed so that a blank result passes the check and is then printed as
     * NONE by empty().
     */
    private static final Set<String> RESULTS = Set.of("",
            "COMPLETE",
            "DATA_SAVED_PLUGIN_WARNINGS",
            "WRITTEN_UNVERIFIED",
            "PARTIAL_RESCUE",
            "BEST_EFFORT_RESCUE",
            "CONFIRM_STOP_AND_RESTORE",
            "DATA_RESTORED",
            "DATA_RESTORED_WITH_WARNINGS",
            "DATA_RESTORED_PLUGINS_QUARANTINED",
            "DATA_RESTORED_SETTINGS_REVIEW",
            "DATA_RESTORED_API_KEY_MISSING",
            "DATA_RESTORED_API_KEY_OMITTED",
            "RECOVERED_INTERRUPTED_COMMIT");
    /**
     * Besides these names, record also passes through errors matching FILESYSTEM_ followed by one
     * to four digits.
     */
    private static final Set<String> ERRORS = Set.of("",
            "IO_FAILURE", "NO_SPACE",
            "PERMISSION_DENIED", "CANCELLED",
            "SOURCE_CHANGED", "DATA_LOCATION_CHANGED",
            "PASSWORD_NOT_RETAINED", "STATE_PERSISTENCE_FAILED",
            "OPERATION_RECORD_UNREADABLE",
            "SAF_PERMISSION_REVOKED", "SAF_IO_FAILURE",
            "SAF_UNREADABLE", "SAF_WRITE_FAILED",
            "EXPORT_DOWNLOADS_FAILED",
            "EXPORT_DIGEST_MISMATCH",
            "ENVELOPE_VERIFICATION",
            "DESTINATION_CHECKSUM",
            "DESTINATION_NOT_NEW",
            "EXISTING_BACKUP_DESTINATION",
            "AUTOMATIC_BACKUP_DEFERRED",
            "PRIVATE_ARTIFACT_VERIFICATION",
            "TEMPORARY_FILE_TYPE",
            "WORKER_UNAVAILABLE",
            "FACTORY_RESET_QUIESCING",
            "FOREGROUND_SERVICE_UNAVAILABLE");
    /**
     * Each pair is a report label and a file name inside a job directory; the file is only
     * statted, never opened, and is reported in this order as MISSING, FILE:size or NON_FILE.
     */
    private static final String[][] MARKERS = {
            {"record", "operation.json"},
            {"previous", "operation.json.previous"},
            {"verified", "verified.json"},
            {"exported", "exported.json"},
            {"failure", "failure.json"},
            {"portable", "portable.dshbak"},
            {"snapshot", "snapshot.dshdata"},
            {"sourceChecks", "source-checks"},
            {"capture", "capture"},
            {"envelope", "export.tar.gz"},
            {"envelopeCheck", "export-verified.dshbak"}
    };

    private BackupOperationDiagnostics() {
    }

    /**
     * phase names the last step started, so a thrown exception is tagged with where it happened;
     * for example, a failing fs.stat(root) reports failureStage=ROOT_STAT, and canonicalSame stays
     * UNKNOWN if getCanonicalFile throws.
     */
    public static String describe(BackupFileSystem fs, File filesDir) {
        String phase = "FILES_CANONICAL";
        String canonicalSame = "UNKNOWN";
        try {
            File canonical = filesDir.getCanonicalFile();
            // This is true only when the absolute path already equals its canonical form; either
            // way, the canonical file is what gets scanned.
            canonicalSame = Boolean.toString(filesDir.getAbsoluteFile().equals(canonical));
            phase = "FILES_STAT";
            if (!fs.stat(canonical).type.equals("DIRECTORY")) {
                return unavailable("FILES_ROOT_UNAVAILABLE", canonicalSame, Failure.none());
            }
            File root = new File(canonical, ROOT);
            phase = "ROOT_STAT";
            BackupFileSystem.Node rootNode = fs.stat(root);
            if (rootNode.type.equals("MISSING")) {
                return unavailable("ROOT_MISSING", canonicalSame, Failure.none());
            }
            if (!rootNode.type.equals("DIRECTORY")) {
                return unavailable("ROOT_TYPE_UNAVAILABLE", canonicalSame, Failure.none());
            }
            Scan scan = new Scan();
            scan.canonicalSame = canonicalSame;
            // The active scan runs before the completed one, so it gets first use of the shared
            // MAX_JOBS quota.
            scan.active = collect(fs, root, "ACTIVE", scan);
            File completed = new File(root, "completed");
            phase = "COMPLETED_STAT";
            BackupFileSystem.Node completedNode = fs.stat(completed);
            if (completedNode.type.equals("MISSING")) {
                scan.completed = "MISSING";
            } else if (completedNode.type.equals("DIRECTORY")) {
                scan.completed = collect(fs, completed, "COMPLETED", scan);
            } else {
                // A completed entry that is neither missing nor a directory marks the report
                // incomplete but still lets the active rows render.
                scan.completed = "TYPE_UNAVAILABLE";
                scan.complete = false;
            }
            phase = "ROOT_RECHECK";
            // The root is statted again after both scans; if it no longer matches, rows may mix
            // old and new states, so the active status becomes CHANGED.
            if (!rootNode.same(fs.stat(root))) {
                scan.active = "CHANGED";
                scan.complete = false;
            }
            return render(scan);
        } catch (IOException e) {
            return unavailable("IO_UNAVAILABLE", canonicalSame, Failure.from(phase, e));
        } catch (RuntimeException e) {
            return unavailable("RUNTIME_UNAVAILABLE", canonicalSame, Failure.from(phase, e));
        }
    }

    /**
     * Used only when no rows can be produced; the failure fields are appended with the "failure"
     * prefix, for example " failureStage=NONE failureType=NONE failureErrno=-1 failureSite=NONE"
     * for Failure.none().
     */
    private static String unavailable(String code, String canonical, Failure failure) {
        return "BACKUP_OPERATIONS version=1 status=" + code
                + " complete=false jobs=UNKNOWN canonicalSame=" + canonical + failure.fields("failure");
    }

    /**
     * Returns this location's status word (READ, CHANGED, NAME_LIMIT, JOB_LIMIT or UNAVAILABLE),
     * and adds rows and counters to scan as it goes; rows added before an early return stay in the
     * scan.
     */
    private static String collect(BackupFileSystem fs, File dir, String location, Scan scan) {
        String phase = "DIRECTORY_STAT";
        try {
            BackupFileSystem.Node dirNode = fs.stat(dir);
            if (!dirNode.type.equals("DIRECTORY")) {
                // The empty IOException goes to the outer catch, so a non-directory is recorded as
                // a failure in phase DIRECTORY_STAT.
                throw new IOException();
            }
            phase = "DIRECTORY_LIST";
            List<String> names = fs.list(dir);
            if (names.size() > MAX_NAMES) {
                scan.complete = false;
                return "NAME_LIMIT";
            }
            phase = "ITERATING_JOBS";
            for (String name : names) {
                // Names that fail the UUID check are skipped silently and do not count toward
                // MAX_JOBS.
                if (!Ids.uuid(name)) continue;
                // The check comes before the increment: with 400 already attempted, the next job
                // ends this location with JOB_LIMIT.
                if (scan.attempted >= MAX_JOBS) {
                    scan.complete = false;
                    return "JOB_LIMIT";
                }
                scan.attempted++;
                Row row = new Row();
                row.location = location;
                // A failure here is contained to this job: the row falls back to UNAVAILABLE and
                // the loop moves on to the next name.
                try {
                    File jobDir = new File(dir, name);
                    BackupFileSystem.Node jobNode = fs.stat(jobDir);
                    if (!jobNode.type.equals("DIRECTORY")) throw new IOException();
                    // Only the current record sets the row's readable, attention and updated
                    // fields; the previous record just contributes text.
                    row.current = record(fs, jobDir, name, "operation.json", false, row);
                    row.previous = record(fs, jobDir, name, "operation.json.previous", true, row);
                    StringBuilder markers = new StringBuilder();
                    for (String[] marker : MARKERS) {
                        BackupFileSystem.Node node = fs.stat(new File(jobDir, marker[1]));
                        markers.append(' ').append(marker[0]).append('=');
                        if (node.type.equals("MISSING")) {
                            markers.append("MISSING");
                        } else if (node.type.equals("FILE")) {
                            markers.append("FILE:").append(Math.max(0L, node.size));
                        } else {
                            markers.append("NON_FILE");
                        }
                    }
                    row.markers = markers.toString();
                    // The job directory is statted again, so one replaced while being read counts
                    // as a failed row rather than a mixed one.
                    if (!jobNode.same(fs.stat(jobDir))) throw new IOException();
                } catch (IOException | RuntimeException e) {
                    row.current = "recordState=UNAVAILABLE";
                    row.previous = "";
                    row.markers = "";
                    row.attention = true;
                    row.readable = false;
                }
                // readable is set only by record() for a current record that parsed and validated,
                // so a MISSING, INVALID or UNREADABLE current record also counts as unavailable.
                if (!row.readable) {
                    scan.unavailable++;
                    scan.complete = false;
                }
                scan.rows.add(row);
            }
            phase = "DIRECTORY_RECHECK";
            if (!dirNode.same(fs.stat(dir))) {
                scan.complete = false;
                return "CHANGED";
            }
            return "READ";
        } catch (IOException | RuntimeException e) {
            scan.complete = false;
            if (location.equals("ACTIVE")) {
                scan.activeFailure = Failure.from(phase, e);
            } else {
                scan.completedFailure = Failure.from(phase, e);
            }
            return "UNAVAILABLE";
        }
    }

    /**
     * Returns a text fragment for one record file; the previous-record fragment begins with a
     * space, and a missing previous file yields "" so the row just leaves it out.
     */
    private static String record(BackupFileSystem fs, File jobDir, String expectedId,
            String name, boolean previous, Row row) throws IOException {
        File file = new File(jobDir, name);
        BackupFileSystem.Node node = fs.stat(file);
        String prefix = previous ? " previousRecordState=" : "recordState=";
        if (node.type.equals("MISSING")) return previous ? "" : prefix + "MISSING";
        if (!node.type.equals("FILE")
                || node.size < 0
                || node.size > RECORD_LIMIT) return prefix + "UNREADABLE";
        Map<String, Object> values;
        try {
            // The read is bounded by RECORD_LIMIT, and any read or parse failure is reported as
            // UNREADABLE rather than failing the row.
            values = BackupJson.read(fs.small(file, RECORD_LIMIT), RECORD_LIMIT);
        } catch (IOException | RuntimeException e) {
            return prefix + "UNREADABLE";
        }
        // The id must equal the directory name and version must be the Long 1; any other version
        // type, such as an Integer 1, yields INVALID.
        if (!expectedId.equals(values.get("id")) || !Long.valueOf(1L).equals(values.get("version")))
                return prefix + "INVALID";
        String stage = allowed(values.get("stage"), STAGES);
        String error = allowed(values.get("error"), ERRORS);
        // This overrides the allowlist, so "FILESYSTEM_28" is shown as is, while
        // "FILESYSTEM_12345" stays UNRECOGNIZED.
        if (values.get("error") instanceof String text && text.matches("FILESYSTEM_[0-9]{1,4}")) {
            error = text;
        }
        // A missing, negative or non-Long timestamp gives -1, which sorts last among rows with the
        // same attention value.
        long updated = number(values.get("updatedAt"));
        if (previous) return prefix + "READ previousStage=" + stage
                + " previousError=" + empty(error) + " previousUpdatedAtMs=" + updated;
        row.updated = updated;
        row.readable = true;
        // A row needs attention if any error is set or the stage is not FINISHED; FINISHED with an
        // empty error is the only quiet case.
        row.attention = !error.isEmpty() || !stage.equals("FINISHED");
        String artifact = "portable.dshbak".equals(values.get("artifact")) ? "PORTABLE"
                : "".equals(values.get("artifact")) ? "NONE" : "UNRECOGNIZED";
        String busy = values.get("busy") instanceof Boolean b ? b.toString() : "UNKNOWN";
        return prefix + "READ stage=" + stage + " result="
                + empty(allowed(values.get("result"), RESULTS)) + " error=" + empty(error)
                + " artifact=" + artifact + " entries=" + number(values.get("entries"))
                + " bytes=" + number(values.get("bytes")) + " busy=" + busy
                + " updatedAtMs=" + updated;
    }

    /**
     * Null, non-String and unlisted values all map to UNRECOGNIZED.
     */
    private static String allowed(Object value, Set<String> values) {
        return value instanceof String s && values.contains(s) ? s : "UNRECOGNIZED";
    }

    private static String empty(String value) {
        return value.isEmpty() ? "NONE" : value;
    }

    /**
     * Only a non-negative Long survives; null, other number types and negatives give -1.
     */
    private static long number(Object value) {
        return value instanceof Long v && v >= 0 ? v : -1L;
    }

    private static String render(Scan scan) {
        // Sorting on !attention puts attention rows first, because false orders before true;
        // within each group, rows are ordered by most recent updated time first.
        scan.rows.sort(Comparator
                .comparing((Row r) -> !r.attention)
                .thenComparing(Comparator.comparingLong((Row r) -> r.updated).reversed()));
        StringBuilder rows = new StringBuilder();
        int shown = 0;
        for (Row row : scan.rows) {
            // Rows that are cut off here are still counted in scanned and reported as omitted.
            if (shown >= MAX_ROWS) break;
            String line = "\njob[" + (shown + 1) + "] location=" + row.location + " "
                    + row.current + row.previous + row.markers;
            // Leave room for the summary header.
            if (rows.length() + line.length() > MAX_TEXT - 512) break;
            rows.append(line);
            shown++;
        }
        StringBuilder out = new StringBuilder("BACKUP_OPERATIONS version=1 status=OBSERVED")
                .append(" active=").append(scan.active)
                .append(" completed=").append(scan.completed)
                .append(" scanned=").append(scan.attempted)
                .append(" shown=").append(shown)
                .append(" omitted=").append(scan.rows.size() - shown)
                .append(" unavailable=").append(scan.unavailable)
                .append(" complete=").append(scan.complete && shown == scan.rows.size())
                .append(" canonicalSame=").append(scan.canonicalSame)
                .append(scan.activeFailure.fields("activeFailure"))
                .append(scan.completedFailure.fields("completedFailure"))
                .append(rows);
        return out.toString();
    }

    /**
     * The mutable accumulator shared by describe, collect and record across both locations within
     * a single describe call.
     */
    private static final class Scan {
        int attempted;
        int unavailable;
        String active = "UNKNOWN";
        String completed = "UNKNOWN";
        String canonicalSame = "UNKNOWN";
        Failure activeFailure = Failure.none();
        Failure completedFailure = Failure.none();
        boolean complete = true;
        final List<Row> rows = new ArrayList<>();
    }

    /**
     * The defaults describe a job whose record was never reached; attention starts true so failed
     * rows sort first.
     */
    private static final class Row {
        String location;
        boolean readable;
        String current = "recordState=UNKNOWN";
        String previous = "";
        String markers = "";
        long updated = -1L;
        boolean attention = true;
    }

    /**
     * A compact exception summary of phase, exception kind, errno and first matching code site,
     * with no message text.
     */
    private static final class Failure {
        private static final Set<String> SITES = Set.of(
                "BackupOperationDiagnostics", "AndroidBackupFileSystem",
                "BackupFileSystem", "BackupJson");
        final String phase;
        final String type;
        final int errno;
        final String site;

        Failure(String phase, String type, int errno, String site) {
            this.phase = phase;
            this.type = type;
            this.errno = errno;
            this.site = site;
        }

        static Failure none() {
            return new Failure("NONE", "NONE", -1, "NONE");
        }

        static Failure from(String phase, Throwable failure) {
            // InterruptedIOException is tested before IOException because it is a subclass and
            // would otherwise be labelled IO.
            String type = failure instanceof InterruptedIOException ? "INTERRUPTED_IO"
                    : failure instanceof IOException ? "IO"
                    : failure instanceof SecurityException ? "SECURITY"
                    : failure instanceof IllegalArgumentException ? "ARGUMENT"
                    : failure instanceof IllegalStateException ? "STATE"
                    : failure instanceof RuntimeException ? "RUNTIME" : "OTHER";
            // The identity set stops cycles in the cause chain, and the loop examines at most 8
            // distinct throwables, outermost first.
            Set<Throwable> seen = Collections
                    .newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
            int errno = -1;
            String site = "NONE";
            Throwable cursor = failure;
            while (cursor != null && seen.size() < 8 && seen.add(cursor)) {
                // The class is matched by name and its errno field is read reflectively, so this
                // compiles without the Android class; a code outside 0 to 4095 leaves -1.
                if (errno == -1 && cursor.getClass().getName()
                        .equals("android.system.ErrnoException")) {
                    try {
                        int code = cursor.getClass().getField("errno").getInt(cursor);
                        errno = code >= 0 && code <= 4095 ? code : -1;
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
                // The first frame of this package whose class is in SITES, within each throwable's
                // first 64 frames, gives the site, and the first throwable that yields one wins.
                if (site.equals("NONE")) {
                    int scanned = 0;
                    for (StackTraceElement frame : cursor.getStackTrace()) {
                        if (++scanned > 64) break;
                        String className = frame.getClassName();
                        String pkg = "com.talverex.app.backup.";
                        if (!className.startsWith(pkg)) continue;
                        // The split drops any nested-class suffix. For example,
                        // "com.talverex.app.backup.BackupJson$Reader" becomes "BackupJson".
                        String candidate = className.substring(pkg.length()).split("\\$", 2)[0];
                        // Frames without a positive line number are skipped, so the site always
                        // carries a usable line.
                        if (SITES.contains(candidate) && frame.getLineNumber() > 0
                                && frame.getLineNumber() < 1_000_000) {
                            site = candidate + ":" + frame.getLineNumber();
                            break;
                        }
                    }
                }
                cursor = cursor.getCause();
            }
            return new Failure(phase, type, errno, site);
        }

        String fields(String prefix) {
            return " " + prefix + "Stage=" + phase
                    + " " + prefix + "Type=" + type
                    + " " + prefix + "Errno=" + errno
                    + " " + prefix + "Site=" + site;
        }
    }
}

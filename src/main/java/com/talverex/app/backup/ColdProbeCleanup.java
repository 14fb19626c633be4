/*
 * Deletes one cold-install probe directory tree under the files root, after recording the
 * identities of the files root, its probe parent and the probe when the object is captured. clean
 * rechecks those identities before and after emptying the tree, then deletes the probe, syncs the
 * parent and marks itself completed, so later calls return at once. Emptying alternates between
 * contents and remove, bounded by a depth limit and a pass limit, with control.check() polled
 * before each step.
 */
package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;

public final class ColdProbeCleanup {
    /**
     * Caps how often a directory is relisted, or its delete retried, before failing.
     */
    private static final int MAX_PASSES = 8;
    private static final int MAX_DEPTH = 512;
    private final BackupFileSystem fs;
    private final File files;
    private final File parent;
    private final File probe;
    private final BackupFileSystem.Node filesIdentity;
    private final BackupFileSystem.Node parentIdentity;
    private final BackupFileSystem.Node probeIdentity;
    /**
     * Set only after the probe is deleted and the parent synced; clean is synchronized, so
     * concurrent calls do not both walk the tree.
     */
    private boolean completed;

    public static ColdProbeCleanup capture(File filesRoot, File probe) throws IOException {
        return capture(new AndroidBackupFileSystem(), filesRoot, probe);
    }

    static ColdProbeCleanup capture(BackupFileSystem fs, File filesRoot, File probe) throws IOException {
        return new ColdProbeCleanup(fs, filesRoot, probe);
    }

    private ColdProbeCleanup(BackupFileSystem fs, File filesRoot, File probe) throws IOException {
        this.fs = fs;
        files = filesRoot.getAbsoluteFile();
        parent = new File(files, "cold-install-probes");
        this.probe = probe.getAbsoluteFile();
        // The probe must be a UUID-named directory directly inside the probe parent.
        if (!this.probe.getName().matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") ||
                !parent.equals(this.probe.getParentFile())) {
            throw new IOException("COLD_PROBE_SCOPE");
        }
        // These nodes are the identity baselines that verifyScope compares against.
        filesIdentity = directory(fs.stat(files));
        parentIdentity = directory(fs.stat(parent));
        probeIdentity = directory(fs.stat(this.probe));
        // All three directories must share one device, so the tree cannot span a different mount.
        if (filesIdentity.device != parentIdentity.device || filesIdentity.device != probeIdentity.device) {
            throw new IOException("COLD_PROBE_DEVICE");
        }
    }

    public synchronized void clean(BackupControl control) throws IOException {
        if (completed) return;
        verifyScope();
        // The Android backend walks through a tree handle rooted at the probe, which
        // try-with-resources closes after the walk.
        if (fs instanceof AndroidBackupFileSystem) {
            try (AndroidTreeFileSystem tree = new AndroidTreeFileSystem(probe)) {
                contents(tree, probe, control, 0);
            }
        } else contents(fs, probe, control, 0);
        // Catches a swap of any scope directory during the walk before the final delete.
        verifyScope();
        fs.delete(probe);
        fs.syncDirectory(parent);
        completed = true;
    }

    private void verifyScope() throws IOException {
        if (!same(filesIdentity, fs.stat(files)) || !same(parentIdentity, fs.stat(parent)) ||
                !same(probeIdentity, fs.stat(probe))) throw new IOException("COLD_PROBE_CHANGED");
    }

    private static BackupFileSystem.Node directory(BackupFileSystem.Node node) throws IOException {
        if (!node.type.equals("DIRECTORY")) throw new IOException("COLD_PROBE_DIRECTORY");
        return node;
    }

    /**
     * Fails if the path is no longer a directory or now has a different key or device.
     */
    private static boolean same(BackupFileSystem.Node expected, BackupFileSystem.Node actual) {
        return actual.type.equals("DIRECTORY") &&
                expected.key.equals(actual.key) && expected.device == actual.device;
    }

    /**
     * A pass succeeds only if the directory is empty both before and after the sync; entries that
     * keep reappearing exhaust MAX_PASSES and end in COLD_PROBE_BUSY.
     */
    private static void contents(BackupFileSystem fs, File directory, BackupControl control,
                                 int depth) throws IOException {
        control.check();
        if (depth > MAX_DEPTH) throw new IOException("COLD_PROBE_DEPTH");
        BackupFileSystem.Node expected = directory(fs.stat(directory));
        fs.prepareOwnedRemoval(directory);
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            control.check();
            for (String name : fs.list(directory)) {
                BackupLimits.path(name);
                // An empty name or one containing a slash would resolve outside this directory.
                if (name.isEmpty() || name.contains("/")) throw new IOException("COLD_PROBE_ENTRY");
                remove(fs, new File(directory, name), control, depth + 1);
            }
            if (!same(expected, fs.stat(directory))) throw new IOException("COLD_PROBE_CHANGED");
            if (fs.list(directory).isEmpty()) {
                fs.syncDirectory(directory);
                if (fs.list(directory).isEmpty()) return;
            }
        }
        throw new IOException("COLD_PROBE_BUSY");
    }

    private static void remove(BackupFileSystem fs, File target, BackupControl control, int depth)
            throws IOException {
        control.check();
        BackupFileSystem.Node node = fs.stat(target);
        // An entry that vanished between list and stat needs no removal.
        if (node.type.equals("MISSING")) return;
        if (node.type.equals("DIRECTORY")) {
            // A not-empty delete failure means entries appeared after emptying, so the directory
            // is emptied again; on the last pass the failure is rethrown.
            for (int pass = 0; pass < MAX_PASSES; pass++) {
                // The depth is not incremented here because contents already did so when calling
                // remove.
                contents(fs, target, control, depth);
                if (!same(node, fs.stat(target))) throw new IOException("COLD_PROBE_CHANGED");
                try {
                    fs.delete(target);
                    return;
                } catch (IOException exception) {
                    if (!directoryNotEmpty(exception) || pass + 1 == MAX_PASSES) throw exception;
                }
            }
        } else {
            fs.delete(target);
        }
    }

    /**
     * Walks the whole cause chain and compares class names up each superclass chain, so subclasses
     * of DirectoryNotEmptyException also match.
     */
    private static boolean directoryNotEmpty(IOException exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if ("FILESYSTEM_39".equals(message) || "DIRECTORY_NOT_EMPTY".equals(message)) return true;
            for (Class<?> type = cause.getClass(); type != null; type = type.getSuperclass()) {
                if (type.getName().equals("java.nio.file.DirectoryNotEmptyException")) return true;
            }
        }
        return false;
    }
}

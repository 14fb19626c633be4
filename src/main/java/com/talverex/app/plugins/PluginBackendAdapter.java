/*
 * Resolves a plugin source snapshot for the host files directory, the guest rootfs and the current
 * user-data directory. It requires each to be a directory reached through plain directories,
 * hashes a fixed list of marker files and builds the paths a change detector should watch. Then it
 * repeats the digest, the directory identities and the generation read, so that a change made
 * during resolution throws PLUGIN_SOURCE_CHANGED instead of returning a mixed identity. When a
 * framework data directory is set, every path is reached through a bound host root that is
 * verified last. Only instances built from a Context refuse the main thread and report maintenance
 * or busy-task blocks.
 */
package com.talverex.app.plugins;

import android.content.Context;
import android.os.Looper;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.backup.UserDataLayout;
import com.talverex.app.core.MaintenanceCoordinator;
import com.talverex.app.util.BuiltinPluginRegistry;
import com.talverex.app.util.ColdInstallPackages;
import com.talverex.app.util.EnvironmentTaskGate;
import com.talverex.app.util.GuestPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Resolves the plugin source roots and fingerprints their marker files. */
public final class PluginBackendAdapter {
    /**
     * Size cap passed to fs.small for each marker read: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int MARKER_LIMIT = 2 * 1024 * 1024;
    /**
     * Resolved in the rootfs parent directory, not inside rootfs.
     */
    private static final String[] BASE_MARKERS = {
        ".offline-extracted", ".offline-version", ".offline-identity", ".runtime-descriptor.json"
    };
    /**
     * Resolved relative to rootfs itself.
     */
    private static final String[] ROOT_MARKERS = {
        "usr/local/share/dsha/dsh-runtime.version",
        "usr/local/share/dsha/managed-assets-v2",
        "root/.dsh/script-version",
        "root/.dsh/builtin-plugins.json",
        "root/.dsh/managed-package-proofs.json",
    };

    private final BackupFileSystem fs;
    /**
     * Null means no host binding: paths are read under filesDir directly and no host verification
     * runs.
     */
    private final File frameworkDataDir;
    private final File filesDir;
    private final File rootfs;
    /**
     * Read once before and once after the marker digest in resolveSource; a different second value
     * counts as a source change.
     */
    private final LongSupplier webGeneration;
    /**
     * True only through the Context constructors; it enables the main-thread refusal and the
     * maintenance and busy-task messages.
     */
    private final boolean nativeBackend;

    /**
     * Derives the rootfs from the application files directory through GuestPaths.
     */
    public PluginBackendAdapter(Context context, LongSupplier generation) {
        this(context, GuestPaths.rootfs(context.getApplicationContext().getFilesDir()), generation);
    }

    public PluginBackendAdapter(Context context, File rootfs, LongSupplier generation) {
        this(new AndroidBackupFileSystem(),
            new File(context.getApplicationContext().getApplicationInfo().dataDir),
            context.getApplicationContext().getFilesDir(),
            rootfs, generation, true);
    }

    /**
     * Builds a non-native instance with no framework data directory, so no host binding, thread
     * refusal or block message applies.
     */
    public PluginBackendAdapter(BackupFileSystem fs, File filesDir, File rootfs,
                                LongSupplier generation) {
        this(fs, null, filesDir, rootfs, generation, false);
    }

    PluginBackendAdapter(BackupFileSystem fs, File frameworkDataDir, File filesDir, File rootfs,
                         LongSupplier generation) {
        this(fs, frameworkDataDir, filesDir, rootfs, generation, false);
    }

    private PluginBackendAdapter(BackupFileSystem fs, File frameworkDataDir, File filesDir,
                                 File rootfs, LongSupplier generation, boolean nativeBackend) {
        this.fs = Objects.requireNonNull(fs);
        this.frameworkDataDir = frameworkDataDir;
        // Stored in absolute form because relative() compares absolute path strings.
        this.filesDir = Objects.requireNonNull(filesDir).getAbsoluteFile();
        this.rootfs = Objects.requireNonNull(rootfs).getAbsoluteFile();
        this.webGeneration = Objects.requireNonNull(generation);
        this.nativeBackend = nativeBackend;
    }

    /**
     * An empty result means nothing blocks plugin work. When a host root is bound it is verified
     * after the check, and that verification can throw.
     */
    public String environmentBlockMessage() throws IOException {
        requireBackground();
        ColdInstallPackages.HostRoot host = bindHost();
        String value = environmentBlockMessage(host == null ? filesDir : host.files);
        if (host != null) {
            host.verify(fs);
        }
        return value;
    }

    private String environmentBlockMessage(File hostFiles) {
        if (!nativeBackend) {
            return "";
        }
        // Pending maintenance is checked first, so its message takes precedence over the busy-task
        // message.
        if (MaintenanceCoordinator.pending(hostFiles)) {
            return "环境维护尚未完成，请先恢复维护，再刷新或操作插件";
        }
        // Blocks only when another party holds exclusive maintenance or the task gate; the current
        // owner passes.
        if ((MaintenanceCoordinator.isExclusive() && !MaintenanceCoordinator.isOwner())
                || (EnvironmentTaskGate.isBusy() && !EnvironmentTaskGate.ownsCurrentThread())) {
            return "已有环境任务启动，请稍后刷新或重试插件操作";
        }
        return "";
    }

    private ColdInstallPackages.HostRoot bindHost() throws IOException {
        if (frameworkDataDir == null) {
            return null;
        }
        return ColdInstallPackages.bindPrivateFiles(fs, frameworkDataDir, filesDir);
    }

    /**
     * Builds the directory identities, marker digest and watch list in one pass, then checks each
     * of them a second time before returning.
     */
    public ResolvedSource resolveSource() throws IOException {
        requireBackground();
        ColdInstallPackages.HostRoot host = bindHost();
        File hostFiles = host == null ? filesDir : host.files;
        BackupFileSystem.Node filesNode = requireDirectory(hostFiles);
        String blocked = environmentBlockMessage(hostFiles);
        if (!blocked.isEmpty()) {
            throw new IOException(blocked);
        }
        // Computed against the configured filesDir and re-anchored under hostFiles: with filesDir
        // /x/files and rootfs /x/files/a/b this yields "a/b", giving hostFiles/a/b. A rootfs
        // outside filesDir throws PLUGIN_SOURCE_OUTSIDE_ROOT.
        String rootfsRelative = relative(filesDir, rootfs);
        File observedRootfs = new File(hostFiles, rootfsRelative);
        checkedPath(hostFiles, observedRootfs);
        BackupFileSystem.Node rootfsNode = requireDirectory(observedRootfs);
        // Captured before the markers are read, so a generation bump during resolution is caught
        // by the final comparison.
        long generation = webGeneration.getAsLong();
        List<File> markers = markerPaths(hostFiles, observedRootfs);
        String markerDigest = markerDigest(hostFiles, markers);
        UserDataLayout layout = new UserDataLayout(fs, hostFiles);
        File current = layout.current();
        checkedPath(hostFiles, current);
        BackupFileSystem.Node currentNode = requireDirectory(current);
        List<PluginChangeDetector.WatchPath> observed =
            observedPaths(hostFiles, observedRootfs, current, markers);
        // Any difference between the first and second readings of the digest, current directory,
        // directory identities or generation means the source moved while it was being read.
        if (!markerDigest.equals(markerDigest(hostFiles, markers))
                || !current.equals(layout.current())
                || !sameIdentity(filesNode, fs.stat(hostFiles))
                || !sameIdentity(rootfsNode, fs.stat(observedRootfs))
                || !sameIdentity(currentNode, fs.stat(current))
                || generation != webGeneration.getAsLong()) {
            throw new IOException("PLUGIN_SOURCE_CHANGED");
        }
        // Host verification runs last so that it covers every read above.
        if (host != null) {
            host.verify(fs);
        }
        return new ResolvedSource(new PluginSourceIdentity(current, currentNode.key, currentNode.device,
            observedRootfs, rootfsNode.key, rootfsNode.device, markerDigest, generation), observed);
    }

    /**
     * Runs at entry and before each marker read. It leaves the interrupt flag set and skips the
     * main-thread check when no main looper exists.
     */
    private void requireBackground() throws IOException {
        if (nativeBackend) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                throw new IOException("PLUGIN_SOURCE_REQUIRES_BACKGROUND");
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("PLUGIN_SOURCE_INTERRUPTED");
        }
    }

    /**
     * Order matters because the digest depends on it: two data-location files, four base markers,
     * then five rootfs markers, eleven paths in total.
     */
    private List<File> markerPaths(File files, File rootfs) {
        List<File> out = new ArrayList<>();
        out.add(new File(files, "data-locations-v5.json"));
        out.add(new File(files, "data-locations-v5.json.previous"));
        for (String marker : BASE_MARKERS) {
            out.add(new File(rootfs.getParentFile(), marker));
        }
        for (String marker : ROOT_MARKERS) {
            out.add(new File(rootfs, marker));
        }
        return out;
    }

    /**
     * Each marker adds its relative path, node type and contents, each length-prefixed. A missing
     * marker hashes as empty bytes with type MISSING, so it differs from an empty file. A
     * directory or any other type throws.
     */
    private String markerDigest(File files, List<File> markers) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SHA256_UNAVAILABLE", ex);
        }
        for (File marker : markers) {
            requireBackground();
            BackupFileSystem.Node node = checkedPath(files, marker);
            byte[] value;
            if (node.type.equals("MISSING")) {
                value = new byte[0];
            } else if (node.type.equals("FILE")) {
                value = fs.small(marker, MARKER_LIMIT);
            } else {
                throw new IOException("PLUGIN_SOURCE_MARKER_TYPE");
            }
            digestPart(digest, relative(files, marker).getBytes(StandardCharsets.UTF_8));
            digestPart(digest, node.type.getBytes(StandardCharsets.US_ASCII));
            digestPart(digest, value);
        }
        // Renders the 32 digest bytes as 64 lowercase hex characters, high nibble first.
        StringBuilder out = new StringBuilder(64);
        for (byte item : digest.digest()) {
            out.append(Character.forDigit((item >>> 4) & 0xf, 16));
            out.append(Character.forDigit(item & 0xf, 16));
        }
        return out.toString();
    }

    /**
     * The four-byte big-endian length prefix keeps fields apart, so "ab" followed by "c" hashes
     * differently from "a" followed by "bc". For example, a length of 300 writes bytes 00 00 01
     * 2C.
     */
    private static void digestPart(MessageDigest digest, byte[] bytes) {
        int length = bytes.length;
        digest.update((byte)(length >>> 24));
        digest.update((byte)(length >>> 16));
        digest.update((byte)(length >>> 8));
        digest.update((byte)length);
        digest.update(bytes);
    }

    /**
     * Marker, rootfs and current paths are SOURCE_IDENTITY watches. Plugin data directories and
     * the node_modules trees are recursive CONTENT watches, single files are non-recursive, and
     * the web activity file is RUNTIME_PROJECTION.
     */
    private List<PluginChangeDetector.WatchPath> observedPaths(File files, File rootfs, File current,
                                                               List<File> markers) throws IOException {
        ArrayList<PluginChangeDetector.WatchPath> out = new ArrayList<>();
        addWatch(out, files, rootfs, PluginChangeDetector.Kind.SOURCE_IDENTITY, false);
        addWatch(out, files, current, PluginChangeDetector.Kind.SOURCE_IDENTITY, false);
        for (File marker : markers) {
            addWatch(out, files, marker, PluginChangeDetector.Kind.SOURCE_IDENTITY, false);
        }
        for (String dir : new String[]{"plugin-src", "node_modules", "profiles", "plugin-previews",
            "plugin-history", "plugin-dependency-locks", "plugin-install-operations"}) {
            addWatch(out, current, new File(current, dir), PluginChangeDetector.Kind.CONTENT, true);
        }
        for (String file : new String[]{
            "plugin-sources.json", "plugin-updates.json", "plugin-activations.json", "plugin-safe-mode.json"
        }) {
            addWatch(out, current, new File(current, file), PluginChangeDetector.Kind.CONTENT, false);
        }
        // Checked against the files root, so the parent of current must also lie under files.
        addWatch(out, files, new File(current.getParentFile(), ".dsha-restore-journal.json"),
            PluginChangeDetector.Kind.CONTENT, false);
        addWatch(out, rootfs, new File(rootfs, "root/node_modules"),
            PluginChangeDetector.Kind.CONTENT, true);
        addWatch(out, rootfs, new File(rootfs, "usr/local/lib/node_modules"),
            PluginChangeDetector.Kind.CONTENT, true);
        addWatch(out, rootfs, new File(rootfs, "root/dsha-builtin.txt"),
            PluginChangeDetector.Kind.CONTENT, false);
        for (String builtin : BuiltinPluginRegistry.SIGNED) {
            String guestDir = BuiltinPluginRegistry.guestDirectory(builtin);
            // Guest directories must sit under /root/. The leading slash is stripped so that
            // "/root/x" resolves to rootfs/root/x.
            if (!guestDir.startsWith("/root/")) {
                throw new IOException("PLUGIN_BUILTIN_PATH");
            }
            addWatch(out, rootfs, new File(rootfs, guestDir.substring(1)),
                PluginChangeDetector.Kind.CONTENT, true);
        }
        addWatch(out, rootfs, new File(rootfs, "root/.dsha-web-activity.json"),
            PluginChangeDetector.Kind.RUNTIME_PROJECTION, false);
        return out;
    }

    private void addWatch(List<PluginChangeDetector.WatchPath> out, File root, File watched,
                          PluginChangeDetector.Kind kind, boolean recursive) throws IOException {
        // Each watch is validated before it is added, so one unsafe path aborts the whole resolve.
        checkedPath(root, watched);
        out.add(new PluginChangeDetector.WatchPath(root, watched, kind, recursive));
    }

    /**
     * Stats each component from root toward claimed. It rejects links and special files, and any
     * non-directory before the last component. A MISSING component returns at once, so the
     * components after it are never stat-ed. An empty relative path returns the root's own node.
     */
    private BackupFileSystem.Node checkedPath(File root, File claimed) throws IOException {
        String relative = relative(root, claimed);
        BackupFileSystem.Node node = requireDirectory(root);
        if (relative.isEmpty()) {
            return node;
        }
        File current = root;
        String[] parts = relative.split("/");
        for (int i = 0; i < parts.length; i++) {
            File next = new File(current, parts[i]);
            node = fs.stat(next);
            if (node.type.equals("MISSING")) {
                return node;
            }
            if (node.type.equals("LINK") || node.type.equals("SPECIAL")) {
                throw new IOException("PLUGIN_SOURCE_UNSAFE_PATH");
            }
            if (i < parts.length - 1 && !node.type.equals("DIRECTORY")) {
                throw new IOException("PLUGIN_SOURCE_PARENT_TYPE");
            }
            current = next;
        }
        return node;
    }

    /**
     * A non-empty key is required because sameIdentity compares keys.
     */
    private BackupFileSystem.Node requireDirectory(File directory) throws IOException {
        BackupFileSystem.Node node = fs.stat(directory);
        if (!node.type.equals("DIRECTORY") || node.key == null || node.key.isEmpty()) {
            throw new IOException("PLUGIN_SOURCE_ROOT_UNAVAILABLE");
        }
        return node;
    }

    /**
     * Two nodes match only when type, key and device all agree.
     */
    private static boolean sameIdentity(BackupFileSystem.Node left, BackupFileSystem.Node right) {
        return left.type.equals(right.type) && left.key.equals(right.key) && left.device == right.device;
    }

    /**
     * Appending the separator stops /a/files2 from counting as inside /a/files. getAbsolutePath
     * does not normalize, so "x/../y" reaches the component loop and is rejected there. Empty
     * components from doubled or trailing separators are rejected too.
     */
    private static String relative(File root, File claimed) throws IOException {
        String base = root.getAbsolutePath();
        String path = claimed.getAbsolutePath();
        if (path.equals(base)) {
            return "";
        }
        if (!path.startsWith(base + File.separator)) {
            throw new IOException("PLUGIN_SOURCE_OUTSIDE_ROOT");
        }
        String relative = path.substring(base.length() + 1).replace(File.separatorChar, '/');
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("PLUGIN_SOURCE_UNSAFE_PATH");
            }
        }
        return relative;
    }

    public static final class ResolvedSource {
        public final PluginSourceIdentity identity;
        public final List<PluginChangeDetector.WatchPath> observedPaths;

        private ResolvedSource(PluginSourceIdentity identity,
                               List<PluginChangeDetector.WatchPath> observedPaths) {
            this.identity = identity;
            // Copied into an unmodifiable list, so later changes to the caller's list do not show
            // here.
            this.observedPaths = Collections.unmodifiableList(
                new ArrayList<>(observedPaths));
        }
    }
}

/*
 * Loads three fixed preload script assets and a package-proofs JSON asset from the app's
 * AssetManager and turns them into a Snapshot holding the preload bytes and two hex digests. One
 * process-wide Cache keeps the last Snapshot, keyed by the AssetManager instance and an identity
 * string built from lstat metadata of the base and split APK files. A cache miss clears the stored
 * state, rereads every asset, and then checks owner and identity again before storing. If they
 * changed during the read, it throws instead of keeping mixed data. A null identity makes every
 * call reread and return an uncached snapshot.
 */
package com.talverex.app.runtime;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.talverex.app.backup.BackupArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RuntimeApkAssets {
    /**
     * The owner is compared by reference and the identity by equals; a null identity turns caching
     * off for that call.
     */
    interface Source {
        Object owner();
        String identity();
        InputStream open(String name) throws IOException;
    }
    /**
     * The preloads keep PRELOADS order because they come from a LinkedHashMap wrapped in an
     * unmodifiable view; preloadId and packageProofSha256 are hex digests from
     * BackupArchive.sha().
     */
    static final class Snapshot {
        final Map<String, byte[]> preloads;
        final String preloadId;
        final String packageProofSha256;
        Snapshot(Map<String, byte[]> preloads, String preloadId, String packageProofSha256) {
            this.preloads = Collections.unmodifiableMap(preloads);
            this.preloadId = preloadId;
            this.packageProofSha256 = packageProofSha256;
        }
    }
    static final class Cache {
        private Object owner;
        private String identity;
        private Snapshot snapshot;

        synchronized Snapshot get(Source source) throws IOException {
            Object currentOwner = source.owner();
            String currentIdentity = source.identity();
            // A hit needs a non-null identity, the very same owner object and an equal identity
            // string.
            if (currentIdentity != null
                    && currentOwner == owner && currentIdentity.equals(identity)) return snapshot;
            // State is cleared before reading, so an IOException part way through leaves nothing
            // cached and the next call reads again.
            owner = null; identity = null; snapshot = null;
            LinkedHashMap<String, byte[]> preloads = new LinkedHashMap<>();
            MessageDigest preloadDigest = BackupArchive.sha();
            for (String name : PRELOADS) {
                // Each preload is capped at 512 KiB; a missing asset fails with the IOException
                // thrown by open.
                byte[] value = read(source, name, 512 * 1024);
                preloads.put(name, value);
                // For each preload the digest takes the ASCII name and then the content, so
                // changing a name, the list order or any bytes changes preloadId.
                preloadDigest.update(name.getBytes(StandardCharsets.US_ASCII));
                preloadDigest.update(value);
            }
            String preloadId = BackupArchive.hex(preloadDigest.digest());
            MessageDigest proofDigest = BackupArchive.sha();
            proofDigest.update(read(source, "managed-package-proofs.json", 2 * 1024 * 1024));
            Snapshot next = new Snapshot(preloads, preloadId, BackupArchive.hex(proofDigest.digest()));
            // Without a stable identity the result is not cached.
            if (currentIdentity == null) return next;
            // Owner and identity are read a second time after reading; if the APK was replaced
            // meanwhile, the mismatch throws LAUNCHER_APK_ASSETS_CHANGED and nothing is stored.
            if (currentOwner != source.owner() || !currentIdentity.equals(source.identity())) {
                throw new IOException("LAUNCHER_APK_ASSETS_CHANGED");
            }
            owner = currentOwner; identity = currentIdentity; snapshot = next;
            return next;
        }

        /**
         * The limit is checked before each chunk is appended, so a stream of exactly limit bytes
         * passes. With 524288 a 524289-byte asset fails on the 65th read, when 524288 + 1 exceeds
         * it.
         */
        private static byte[] read(Source source, String name, int limit) throws IOException {
            try (InputStream input = source.open(name);
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (output.size() + read > limit) {
                        throw new IOException(name.equals("managed-package-proofs.json")
                                ? "PACKAGE_PROOFS_LIMIT" : "LAUNCHER_ASSET_LIMIT");
                    }
                    output.write(chunk, 0, read);
                }
                return output.toByteArray();
            }
        }
    }

    /**
     * Shared by every caller in the process; the synchronized get makes concurrent loads wait for
     * one another.
     */
    private static final Cache CACHE = new Cache();
    private static final List<String> PRELOADS = List.of(
        "bridge-token-compat.cjs", "native-consent.cjs", "bridge-port.cjs");
    private RuntimeApkAssets() {}
    static Snapshot get(Context appContext) throws IOException {
        AssetManager assets = appContext.getAssets();
        return CACHE.get(new Source() {
            public Object owner() { return assets; }
            // Joins one record for the base APK and then one for each split in order. Any rejected
            // path or thrown exception gives null, which disables caching.
            public String identity() {
                try {
                    ApplicationInfo info = appContext.getApplicationInfo();
                    StringBuilder value = new StringBuilder();
                    if (!appendApk(value, info.sourceDir)) return null;
                    if (info.splitSourceDirs != null) {
                        for (String path : info.splitSourceDirs) {
                            if (!appendApk(value, path)) return null;
                        }
                    }
                    return value.toString();
                } catch (Exception ignored) { return null; }
            }
            public InputStream open(String name) throws IOException { return assets.open(name); }
        });
    }

    /**
     * Rejects a null path, a path with no parent, a non-canonical path, a non-regular file, a
     * parent that is not a directory, a file or parent that fails immutableToApp, and an empty
     * file. lstat does not follow symlinks.
     */
    private static boolean appendApk(StringBuilder value, String path) throws Exception {
        if (path == null) return false;
        File file = new File(path), parent = file.getParentFile();
        if (parent == null || !file.getCanonicalPath().equals(path)) return false;
        StructStat stat = Os.lstat(path), dir = Os.lstat(parent.getPath());
        int uid = android.os.Process.myUid();
        if (!OsConstants.S_ISREG(stat.st_mode) || !OsConstants.S_ISDIR(dir.st_mode)
                || !immutableToApp(stat.st_uid, stat.st_mode, uid)
                || !immutableToApp(dir.st_uid, dir.st_mode, uid) || stat.st_size < 1) return false;
        // The path-length prefix keeps a path containing ':' from blending into the following
        // fields. The ';' ends each record, so records for several APKs concatenate without
        // ambiguity.
        value.append(path.length()).append(':').append(path).append(':')
                .append(dir.st_dev).append(':').append(dir.st_ino)
                .append(':').append(dir.st_uid).append(':')
                .append(dir.st_mode).append(':').append(stat.st_dev)
                .append(':').append(stat.st_ino)
                .append(':').append(stat.st_size)
                .append(':').append(stat.st_mtime).append(':').append(stat.st_mtim.tv_nsec)
                .append(':').append(stat.st_ctime).append(':').append(stat.st_ctim.tv_nsec)
                .append(':').append(stat.st_uid).append(':').append(stat.st_mode).append(';');
        return true;
    }

    // Not owned by the app and not writable by group or others.
    static boolean immutableToApp(int uid, int mode, int appUid) {
        // 0022 masks the group-write and other-write bits: mode 0100644 gives 0 and passes, while
        // 0100664 gives 0020 and fails.
        return uid != appUid && (mode & 0022) == 0;
    }
}

/*
 * Keeps one JSON session record under a root directory, stamped with schema 1, this installation's
 * identity and the application id. On load, a record whose stamp does not match is rejected as
 * foreign. save() writes a .pending sibling with owner-only permissions, forces it to disk and
 * then moves it atomically over the journal. An in-memory revision rejects saves older than the
 * last successful one. load() refuses links, non-regular files and anything over 8192 bytes. Both
 * methods lock on the instance.
 */
package com.talverex.app.vscreen;

import com.talverex.app.core.NioInstallationIdentity;
import com.talverex.app.util.AppIdentity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;

final class VirtualScreenSessionJournal implements VirtualScreenJournal {
    private final Path path;
    private final String installation;
    /**
     * Starts at -1, so any non-negative first save is accepted. It is never read from the file, so
     * it resets with each new instance. Equal revisions pass, so saving the same revision again
     * overwrites the file.
     */
    private long revision = -1L;
    VirtualScreenSessionJournal(File root) throws IOException {
        if (root == null) throw new IOException("VSCREEN_JOURNAL_ROOT_UNAVAILABLE");
        installation = NioInstallationIdentity.loadOrCreate(root);
        path = root.toPath().resolve("vscreen-session-v1.json");
    }
    @Override
    public JSONObject load() throws Exception {
        synchronized (this) {
            // A missing journal means no saved session and returns null, not an error.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null;
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
                Files.isSymbolicLink(path) || Files.size(path) > 8192) {
                throw new IOException("VSCREEN_JOURNAL_INVALID");
            }
            // One byte over the limit: if the file grew after the size check, the read fills all
            // 8193 bytes and the position check below rejects it. A 9000-byte file therefore gives
            // position 8193 and is rejected.
            ByteBuffer buffer = ByteBuffer.allocate(8193);
            // The file is opened without following links, so a link created between the checks
            // above and the open is not followed.
            try (FileChannel input = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                while (buffer.hasRemaining() && input.read(buffer) >= 0) {
                    // The fixed buffer is the independent size limit.
                }
            }
            if (buffer.position() > 8192) throw new IOException("VSCREEN_JOURNAL_LIMIT");
            JSONObject object = new JSONObject(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8));
            // optInt gives 0 when schema is absent, so an unstamped file fails here along with any
            // mismatch in installation or application id.
            if (object.optInt("schema") != 1 || !installation.equals(object.optString("installation")) ||
                !AppIdentity.applicationId().equals(object.optString("applicationId"))) {
                throw new IOException("VSCREEN_JOURNAL_FOREIGN");
            }
            return object;
        }
    }
    @Override
    public synchronized boolean save(long newer, JSONObject value) throws Exception {
        if (newer < revision) return false;
        // The caller's JSONObject is modified in place with the stamp fields before it is
        // serialized.
        value.put("schema", 1).put("installation", installation)
                .put("applicationId", AppIdentity.applicationId());
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        // This matches the load limit, so every record saved here can be loaded back.
        if (bytes.length > 8192) throw new IOException("VSCREEN_JOURNAL_LIMIT");
        Path pending = path.resolveSibling(path.getFileName() + ".pending");
        if (Files.isSymbolicLink(pending)) throw new IOException("VSCREEN_JOURNAL_LINK");
        try (FileChannel output = FileChannel.open(pending, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            PosixFileAttributeView posix = Files.getFileAttributeView(pending, PosixFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS);
            // Permissions are restricted before any data is written. If a '/'-separator system
            // offers no POSIX view, the save fails rather than write with default permissions;
            // other systems carry on without them.
            if (posix != null) posix.setPermissions(PosixFilePermissions.fromString("rw-------"));
            else if (File.separatorChar == '/') throw new IOException("VSCREEN_JOURNAL_PERMISSIONS");
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) output.write(buffer);
            // Data and metadata are flushed before the rename, so the renamed file already has its
            // full contents on disk.
            output.force(true);
        }
        // The journal is either the old or the new complete file. If the move throws, the revision
        // stays unchanged and the .pending file is left in place.
        Files.move(pending, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        revision = newer;
        return true;
    }
}

/*
 * Returns a random per-installation UUID kept in a small file under the given directory, creating
 * the file on first use. Every call first tries to create the file with `CREATE_NEW` and a freshly
 * generated UUID. If the file already exists that write is dropped, and the file on disk is read
 * and validated, so whichever write created the file decides the value from then on. The record is
 * a fixed prefix line, the application id line and the UUID line. Links, files over 256 bytes,
 * records for another application id and non-canonical UUIDs are rejected.
 */
package com.talverex.app.core;

import com.talverex.app.util.AppIdentity;
import com.talverex.app.util.AppInstallIdentity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.UUID;

public final class NioInstallationIdentity {
    private static final String FILE_NAME = "app-installation-identity-v1";
    private static final String PREFIX = "DSHA-INSTALLATION/1\n";

    private NioInstallationIdentity() {}

    public static String loadOrCreate(File root) throws IOException {
        // Serializes calls in this process on the `AppInstallIdentity` class monitor; concurrent
        // creation from outside that lock is settled by `CREATE_NEW`.
        synchronized (AppInstallIdentity.class) {
            return load(root);
        }
    }

    private static String load(File root) throws IOException {
        Path directory = root.toPath();
        // Rejects a missing root or one reached through a symbolic link.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(directory)) {
            throw new IOException("INSTALLATION_IDENTITY_ROOT_INVALID");
        }
        Path file = directory.resolve(FILE_NAME);
        // Generated on every call but written only when the file does not exist yet.
        String random = UUID.randomUUID().toString();
        byte[] record = (PREFIX + AppIdentity.applicationId() + "\n" + random + "\n").getBytes(StandardCharsets.UTF_8);
        LinkOption[] links = {LinkOption.NOFOLLOW_LINKS};
        PosixFileAttributeView posix =
                Files.getFileAttributeView(directory, PosixFileAttributeView.class, links);
        // On a '/'-separated file system, a missing POSIX view means owner-only permissions cannot
        // be applied, so creation is refused rather than falling back to defaults.
        if (posix == null && File.separatorChar == '/') {
            throw new IOException("INSTALLATION_IDENTITY_PERMISSIONS");
        }
        try (FileChannel channel = FileChannel.open(file, Set.of(
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS),
                posix == null ? new FileAttribute[0] : new FileAttribute[] {
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
                })) {
            ByteBuffer output = ByteBuffer.wrap(record);
            while (output.hasRemaining()) channel.write(output);
            // Flushes content and metadata to storage before the file is read back as the result.
            channel.force(true);
        } catch (FileAlreadyExistsException ignored) {
            // The file already exists; the checks below validate it.
        }
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)
                || Files.size(file) > 256L) throw new IOException("INSTALLATION_IDENTITY_INVALID");
        final byte[] raw;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // One byte more than the limit, so a file that grew past 256 bytes after the size
            // check is still caught; the loop stops at end of file or when the buffer is full.
            ByteBuffer input = ByteBuffer.allocate(257);
            while (input.hasRemaining() && channel.read(input) >= 0) {}
            if (input.position() > 256) throw new IOException("INSTALLATION_IDENTITY_INVALID");
            raw = new byte[input.position()];
            input.flip();
            input.get(raw);
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        String prefix = PREFIX + AppIdentity.applicationId() + "\n";
        // A record that is only the prefix plus "\n" passes here with an empty value and is then
        // rejected by the UUID parse below.
        if (!text.startsWith(prefix) || !text.endsWith("\n") || text.length() <= prefix.length()) {
            throw new IOException("INSTALLATION_IDENTITY_INVALID");
        }
        String value = text.substring(prefix.length(), text.length() - 1);
        // `UUID.fromString` also accepts non-canonical spellings such as uppercase hex, so only
        // values that round-trip unchanged are accepted.
        try { if (!UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException(); }
        catch (IllegalArgumentException e) { throw new IOException("INSTALLATION_IDENTITY_INVALID", e); }
        return value;
    }
}

/*
 * Reads, or on first use creates, a random UUID stored in a file under the given directory as a
 * fixed header line, the application id line and the UUID line. loadOrCreate() writes through
 * encode() and reads through decode(), and it checks the directory and the file with stat before
 * and after reading. The method is static synchronized, so calls through this class run one at a
 * time.
 */
package com.talverex.app.util;

import com.talverex.app.backup.BackupFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Opaque per-installation identifier kept in a private file. */
public final class AppInstallIdentity {
    public static final String FILE_NAME = "app-installation-identity-v1";
    private static final String PREFIX = "DSHA-INSTALLATION/1\n";

    private AppInstallIdentity() { }

    public static synchronized String loadOrCreate(BackupFileSystem fs, File root) throws IOException {
        File parent = root.getAbsoluteFile();
        BackupFileSystem.Node parentNode = fs.stat(parent);
        if (!parentNode.type.equals("DIRECTORY")) {
            throw new IOException("INSTALLATION_IDENTITY_ROOT_INVALID");
        }
        File file = fs.child(parent, FILE_NAME);
        if (fs.stat(file).type.equals("MISSING")) {
            byte[] created = encode(UUID.randomUUID().toString());
            try (OutputStream output = fs.create(file)) {
                // Permissions are set before any bytes are written.
                fs.mode(file, 0600);
                output.write(created);
            }
            // Syncs the directory so the new entry is recorded.
            fs.syncDirectory(parent);
        }
        BackupFileSystem.Node node = fs.stat(file);
        // Rejects anything but a regular file of 1 to 256 bytes with no group or other permission
        // bits.
        if (!node.type.equals("FILE") || node.size < 1 || node.size > 256
                || (node.mode & 0077) != 0) {
            throw new IOException("INSTALLATION_IDENTITY_INVALID");
        }
        String value = decode(fs.small(file, 256));
        BackupFileSystem.Node afterParent = fs.stat(parent);
        // A directory or file replaced during the read makes the value unusable.
        if (!afterParent.type.equals("DIRECTORY") || !parentNode.key.equals(afterParent.key)
                || parentNode.device != afterParent.device || !node.same(fs.stat(file))) {
            throw new IOException("INSTALLATION_IDENTITY_CHANGED");
        }
        return value;
    }

    public static byte[] encode(String uuid) {
        // UUID.fromString also accepts uppercase hex, so the round trip requires the lowercase
        // canonical form.
        if (!UUID.fromString(uuid).toString().equals(uuid)) {
            throw new IllegalArgumentException("INSTALLATION_IDENTITY_INVALID");
        }
        return (PREFIX + AppIdentity.applicationId() + "\n" + uuid + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > 256) {
            throw new IOException("INSTALLATION_IDENTITY_INVALID");
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        String header = PREFIX + AppIdentity.applicationId() + "\n";
        // The header must name this application and be followed by a value.
        if (!text.startsWith(header) || !text.endsWith("\n") || text.length() <= header.length()) {
            throw new IOException("INSTALLATION_IDENTITY_INVALID");
        }
        // Drops the final newline.
        String value = text.substring(header.length(), text.length() - 1);
        try {
            if (!UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException error) {
            throw new IOException("INSTALLATION_IDENTITY_INVALID", error);
        }
    }
}

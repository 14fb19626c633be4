package com.talverex.app.backup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** {@link BackupFileSystem} on the device's own files, through java.nio without following links. */
public final class AndroidBackupFileSystem implements BackupFileSystem {
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

    @Override public Node stat(File file) throws IOException {
        Map<String, Object> a;
        try {
            a = Files.readAttributes(file.toPath(), "unix:dev,ino,mode,size", NOFOLLOW);
        } catch (NoSuchFileException e) {
            return new Node("MISSING", 0, 0, 0, 0);
        }
        int mode = (Integer) a.get("mode");
        int format = mode & 0170000;
        String type = format == 0100000 ? "FILE" : format == 0040000 ? "DIRECTORY" : format == 0120000 ? "LINK" : "SPECIAL";
        return new Node(type, (Long) a.get("dev"), (Long) a.get("ino"), (Long) a.get("size"), mode & 07777);
    }

    @Override public File child(File parent, String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0)
            throw new IOException("INVALID_NAME");
        return new File(parent, name);
    }

    @Override public void directory(File directory) throws IOException {
        Node node = stat(directory);
        if (node.type.equals("DIRECTORY")) return;
        if (!node.type.equals("MISSING")) throw new IOException("NOT_A_DIRECTORY");
        Files.createDirectory(directory.toPath());
        mode(directory, 0700);
    }

    @Override public OutputStream create(File file) throws IOException {
        return Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, NOFOLLOW);
    }

    @Override public InputStream read(File file, Node expected) throws IOException {
        InputStream input = Files.newInputStream(file.toPath(), StandardOpenOption.READ, NOFOLLOW);
        Node now = stat(file);
        if (!now.type.equals("FILE") || (expected != null && !expected.same(now))) {
            input.close();
            throw new IOException("FILE_CHANGED");
        }
        return input;
    }

    @Override public byte[] small(File file, int max) throws IOException {
        Node node = stat(file);
        if (!node.type.equals("FILE")) throw new IOException(node.type.equals("MISSING") ? "FILE_MISSING" : "NOT_A_FILE");
        if (node.size > max) throw new IOException("FILE_TOO_LARGE");
        try (InputStream input = read(file, node)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                if (out.size() + n > max) throw new IOException("FILE_TOO_LARGE");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Override public List<String> list(File directory) throws IOException {
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath())) {
            for (Path path : stream) names.add(path.getFileName().toString());
        }
        Collections.sort(names);
        return names;
    }

    @Override public void delete(File file) throws IOException {
        try {
            Files.delete(file.toPath());
        } catch (DirectoryNotEmptyException e) {
            throw new IOException("DIRECTORY_NOT_EMPTY", e);
        }
    }

    @Override public void move(File source, File target) throws IOException {
        if (!stat(target).type.equals("MISSING")) throw new IOException("TARGET_EXISTS");
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    @Override public void atomic(File directory, String name, byte[] data) throws IOException {
        File target = child(directory, name);
        File temporary = child(directory, name + ".tmp");
        Files.deleteIfExists(temporary.toPath());
        try (FileChannel channel = FileChannel.open(temporary.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, NOFOLLOW)) {
            channel.write(java.nio.ByteBuffer.wrap(data));
            channel.force(true);
        }
        mode(temporary, 0600);
        if (stat(target).type.equals("FILE"))
            Files.move(target.toPath(), child(directory, name + ".previous").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        syncDirectory(directory);
    }

    @Override public void syncDirectory(File directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
            // Some file systems refuse to open a directory for sync; the data itself was forced.
        }
    }

    @Override public void mode(File file, int mode) throws IOException {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        for (int i = 0; i < 9; i++) if ((mode & (0400 >> i)) != 0) set.add(bits[i]);
        Files.setPosixFilePermissions(file.toPath(), set);
    }

    @Override public String readLink(File file) throws IOException {
        return stat(file).type.equals("LINK") ? Files.readSymbolicLink(file.toPath()).toString() : null;
    }

    @Override public void parents(File root, String relative) throws IOException {
        File current = root;
        String[] parts = BackupLimits.path(relative).split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            current = child(current, parts[i]);
            directory(current);
        }
    }

    @Override public void prepareOwnedRemoval(File directory) throws IOException {
        Node node = stat(directory);
        if (!node.type.equals("DIRECTORY")) return;
        mode(directory, 0700);
        for (String name : list(directory)) prepareOwnedRemoval(child(directory, name));
    }

    @Override public void removeOwned(File parent, String name) throws IOException {
        File file = child(parent, name);
        Node node = stat(file);
        if (node.type.equals("MISSING")) return;
        if (node.type.equals("DIRECTORY")) {
            prepareOwnedRemoval(file);
            for (String child : list(file)) removeOwned(file, child);
        }
        delete(file);
    }
}

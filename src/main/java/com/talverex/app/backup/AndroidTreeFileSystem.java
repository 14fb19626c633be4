package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** {@link AndroidBackupFileSystem} held to one tree: a path outside {@code root} fails. */
public final class AndroidTreeFileSystem implements BackupFileSystem, AutoCloseable {
    private final AndroidBackupFileSystem fs = new AndroidBackupFileSystem();
    private final String root;

    public AndroidTreeFileSystem(File root) {
        this.root = root.toPath().toAbsolutePath().normalize().toString();
    }

    private File in(File file) throws IOException {
        String path = file.toPath().toAbsolutePath().normalize().toString();
        if (!path.equals(root) && !path.startsWith(root + File.separator)) throw new IOException("TREE_SCOPE");
        return new File(path);
    }

    @Override public Node stat(File file) throws IOException { return fs.stat(in(file)); }
    @Override public File child(File parent, String name) throws IOException { return fs.child(in(parent), name); }
    @Override public void directory(File directory) throws IOException { fs.directory(in(directory)); }
    @Override public OutputStream create(File file) throws IOException { return fs.create(in(file)); }
    @Override public InputStream read(File file, Node expected) throws IOException { return fs.read(in(file), expected); }
    @Override public byte[] small(File file, int max) throws IOException { return fs.small(in(file), max); }
    @Override public List<String> list(File directory) throws IOException { return fs.list(in(directory)); }
    @Override public void delete(File file) throws IOException { fs.delete(in(file)); }
    @Override public void move(File source, File target) throws IOException { fs.move(in(source), in(target)); }
    @Override public void atomic(File directory, String name, byte[] data) throws IOException { fs.atomic(in(directory), name, data); }
    @Override public void syncDirectory(File directory) throws IOException { fs.syncDirectory(in(directory)); }
    @Override public void mode(File file, int mode) throws IOException { fs.mode(in(file), mode); }
    @Override public String readLink(File file) throws IOException { return fs.readLink(in(file)); }
    @Override public void parents(File root, String relative) throws IOException { fs.parents(in(root), relative); }
    @Override public void prepareOwnedRemoval(File directory) throws IOException { fs.prepareOwnedRemoval(in(directory)); }
    @Override public void removeOwned(File parent, String name) throws IOException { fs.removeOwned(in(parent), name); }
    @Override public void close() { }
}

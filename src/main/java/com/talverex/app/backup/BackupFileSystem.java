package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The file operations the backup, skill, restore and plugin code uses, none following links. */
public interface BackupFileSystem {
    /** What lstat reports of one path; {@code key} is exactly {@code st_dev + ":" + st_ino}. */
    final class Node {
        public final String type;
        public final String key;
        public final long device;
        public final long size;
        public final int mode;

        public Node(String type, long device, long inode, long size, int mode) {
            this.type = type;
            this.key = type.equals("MISSING") ? "" : device + ":" + inode;
            this.device = device;
            this.size = size;
            this.mode = mode;
        }

        public boolean same(Node other) {
            return other != null && type.equals(other.type) && key.equals(other.key) && device == other.device;
        }
    }

    Node stat(File file) throws IOException;
    File child(File parent, String name) throws IOException;
    void directory(File directory) throws IOException;
    OutputStream create(File file) throws IOException;
    InputStream read(File file, Node expected) throws IOException;
    byte[] small(File file, int max) throws IOException;
    List<String> list(File directory) throws IOException;
    void delete(File file) throws IOException;
    void move(File source, File target) throws IOException;
    /** Writes {@code name} in {@code directory} whole or not at all; the old copy stays as {@code name.previous}. */
    void atomic(File directory, String name, byte[] data) throws IOException;
    void syncDirectory(File directory) throws IOException;
    void mode(File file, int mode) throws IOException;
    String readLink(File file) throws IOException;
    /** Creates the missing directories between {@code root} and the parent of {@code relative}. */
    void parents(File root, String relative) throws IOException;
    /** Makes the tree under {@code directory} writable by its owner so that it can be removed. */
    void prepareOwnedRemoval(File directory) throws IOException;
    /** Removes {@code parent/name} and everything under it, without following links. */
    void removeOwned(File parent, String name) throws IOException;
}

package com.talverex.app.saf;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static android.system.OsConstants.EEXIST;
import static android.system.OsConstants.ENOENT;
import static android.system.OsConstants.F_GETFL;
import static android.system.OsConstants.F_SETFL;
import static android.system.OsConstants.O_CLOEXEC;
import static android.system.OsConstants.O_CREAT;
import static android.system.OsConstants.O_NOFOLLOW;
import static android.system.OsConstants.O_NONBLOCK;
import static android.system.OsConstants.O_RDONLY;
import static android.system.OsConstants.O_WRONLY;
import static android.system.OsConstants.S_ISDIR;
import static android.system.OsConstants.S_ISREG;

public final class SafLocalFiles {
    private static final String LINK2SYMLINK = ".l2s";
    private static final int O_PATH = 0x00200000;
    private static volatile DirectoryLister directoryLister = fd -> {
        String[] names = new File("/proc/self/fd/" + fd).list();
        return names == null ? new String[0] : names;
    };

    private SafLocalFiles() {}

    /* Anchored opens are symlink-, hardlink-, type-, path-, post-open denial-verified. */

    public static InputStream openRead(File file) throws IOException {
        return openRead(file, null);
    }

    public static InputStream openRead(File file, PathCheck denyCheck) throws IOException {
        FileDescriptor fd = pin(file, O_RDONLY, 0, true, denyCheck);
        try {
            return new OwningInputStream(new FileInputStream(fd), fd);
        } catch (RuntimeException e) {
            closeRaw(fd);
            throw e;
        }
    }

    public static OutputStream openWrite(File file) throws IOException {
        FileDescriptor fd = pin(file, O_WRONLY | O_CREAT, 0600, false, null);
        try {
            truncateAfterVerify(fd);
            return new OwningOutputStream(new FileOutputStream(fd), fd);
        } catch (IOException | RuntimeException e) {
            closeRaw(fd);
            throw e;
        }
    }

    public static final class AnchoredDirectory implements AutoCloseable {
        private final ParcelFileDescriptor handle;
        public final int fd;
        private final String path;

        private AnchoredDirectory(ParcelFileDescriptor handle, String path) {
            this.handle = handle;
            this.fd = handle.getFd();
            this.path = path;
        }

        public String path() { return path; }

        @Override
        public void close() {
            try { handle.close(); } catch (IOException ignored) {}
        }
    }

    public static AnchoredDirectory openAnchoredDirectory(File directory) throws IOException {
        return openAnchoredDirectory(directory, null);
    }

    public static AnchoredDirectory openAnchoredDirectory(File directory, PathCheck denyCheck) throws IOException {
        FileDescriptor dir = walkOpen(directory, false);
        try {
            String proven = readlinkOf(dir);
            String expected = normalized(directory);
            if (!expected.equals(proven)) throw new IOException("PARENT_CHANGED");
            if (denyCheck != null && denyCheck.denied(proven)) throw new IOException("DENIED");
            ParcelFileDescriptor dup = dupOf(dir);
            try {
                return new AnchoredDirectory(dup, expected);
            } catch (RuntimeException e) {
                closeQuietly(dup);
                throw e;
            }
        } finally {
            closeRaw(dir);
        }
    }

    /* Ancestors are opened O_PATH|O_NOFOLLOW one name at a time; readlink proves the path. */

    public static AnchoredDirectory ensureAnchoredDirectory(File directory, PathCheck denyCheck) throws IOException {
        FileDescriptor dir = walkOpen(directory, true);
        try {
            String proven = readlinkOf(dir);
            String expected = normalized(directory);
            if (!expected.equals(proven)) throw new IOException("PARENT_CHANGED");
            if (denyCheck != null && denyCheck.denied(proven)) throw new IOException("DENIED");
            ParcelFileDescriptor dup = dupOf(dir);
            try {
                return new AnchoredDirectory(dup, expected);
            } catch (RuntimeException e) {
                closeQuietly(dup);
                throw e;
            }
        } finally {
            closeRaw(dir);
        }
    }

    public static OutputStream createInDirectory(AnchoredDirectory dir, String name) throws IOException {
        return createInDirectory(dir, name, null);
    }

    public static OutputStream createInDirectory(AnchoredDirectory dir, String name, PathCheck denyCheck) throws IOException {
        if (dir == null || !validName(name)) throw new IOException("BAD_PATH");
        String proc = "/proc/self/fd/" + dir.fd + "/" + name;
        FileDescriptor fd;
        try {
            fd = Os.open(proc, O_WRONLY | O_CREAT | O_NOFOLLOW | O_NONBLOCK | O_CLOEXEC, 0600);
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
        try {
            StructStat st = Os.fstat(fd);
            if (!S_ISREG(st.st_mode)) throw new IOException("NOT_REGULAR");
            if (st.st_nlink > 1L) throw new IOException("HARDLINK");
            String proven = readlinkOf(fd);
            if (!dir.path.concat("/").concat(name).equals(proven)) throw new IOException("PATH_CHANGED");
            if (denyCheck != null && denyCheck.denied(proven)) throw new IOException("DENIED");
            truncateAfterVerify(fd);
            clearNonBlock(fd);
            return new OwningOutputStream(new FileOutputStream(fd), fd);
        } catch (IOException | ErrnoException e) {
            closeRaw(fd);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    public static void publishInDirectory(AnchoredDirectory dir, String from, String to) throws IOException {
        if (dir == null || !validName(from) || !validName(to)) throw new IOException("BAD_PATH");
        String base = "/proc/self/fd/" + dir.fd + "/";
        try {
            Os.rename(base + from, base + to);
        } catch (ErrnoException e) {
            throw new IOException("PUBLISH_FAILED", e);
        }
    }

    public static void deleteInDirectory(AnchoredDirectory dir, String name) throws IOException {
        if (dir == null || !validName(name)) throw new IOException("BAD_PATH");
        try {
            Os.remove("/proc/self/fd/" + dir.fd + "/" + name);
        } catch (ErrnoException e) {
            if (e.errno != ENOENT) throw new IOException(e);
        }
    }

    interface DirectoryLister { String[] list(int fd); }

    static void setDirectoryListerForTests(DirectoryLister lister) {
        directoryLister = lister == null ? fd -> new String[0] : lister;
    }

    public static String[] listInDirectory(AnchoredDirectory dir) {
        return dir == null ? new String[0] : directoryLister.list(dir.fd);
    }

    public static boolean link2SymlinkPath(String path) {
        if (path == null || path.isEmpty()) return false;
        for (String part : path.split("/")) {
            if (LINK2SYMLINK.equals(part)) return true;
        }
        return false;
    }

    public static void deleteQuietly(File file) {
        try {
            if (file != null) Files.deleteIfExists(file.toPath());
        } catch (Throwable ignored) {
        }
    }

    private static FileDescriptor pin(File file, int oflag, int mode, boolean mustExist, PathCheck denyCheck)
            throws IOException {
        if (file == null) throw new IOException("NO_PATH");
        String path = file.getPath();
        if (link2SymlinkPath(path)) throw new IOException("LINK2SYMLINK");
        StructStat before = lstatOrNull(path);
        if (mustExist && before == null) throw new IOException("NOT_FOUND");
        if (before != null && !S_ISREG(before.st_mode)) throw new IOException("NOT_REGULAR");
        FileDescriptor fd;
        try {
            fd = Os.open(path, oflag | O_NOFOLLOW | O_NONBLOCK | O_CLOEXEC, mode);
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
        try {
            StructStat st = Os.fstat(fd);
            if (!S_ISREG(st.st_mode)) throw new IOException("NOT_REGULAR");
            if (st.st_nlink > 1L) throw new IOException("HARDLINK");
            StructStat after = lstatOrNull(path);
            if (after == null) throw new IOException("PATH_CHANGED");
            boolean existing = before != null && before.st_dev == after.st_dev
                    && before.st_ino == after.st_ino;
            boolean same = st.st_dev == after.st_dev && st.st_ino == after.st_ino;
            if (!mustExist && before == null && same) {
                verifyOpenedPath(fd, path, denyCheck);
                clearNonBlock(fd);
                return fd;
            }
            if (!existing || !same) throw new IOException("PATH_CHANGED");
            if (before.st_nlink > 1L) throw new IOException("HARDLINK");
            verifyOpenedPath(fd, path, denyCheck);
            clearNonBlock(fd);
            return fd;
        } catch (IOException | ErrnoException e) {
            closeRaw(fd);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /* Absolute walk from / through /proc per step; every component must be a directory. */

    private static FileDescriptor walkOpen(File target, boolean createMissing) throws IOException {
        if (target == null) throw new IOException("NO_PATH");
        String raw = target.getPath();
        if (!raw.startsWith("/") || raw.contains("/../") || raw.equals("/..")) throw new IOException("BAD_PATH");
        if (link2SymlinkPath(raw)) throw new IOException("LINK2SYMLINK");
        String norm = normalized(target);
        FileDescriptor fd;
        try {
            fd = Os.open("/", O_PATH | O_CLOEXEC, 0);
        } catch (ErrnoException e) {
            throw new IOException("PARENT_UNVERIFIED", e);
        }
        if (norm.equals("/")) return fd;
        try {
            for (String part : norm.substring(1).split("/")) {
                if (!validName(part)) throw new IOException("BAD_PATH");
                FileDescriptor child;
                try {
                    child = openChild(fd, part);
                } catch (ErrnoException e) {
                    if (!createMissing || e.errno != ENOENT) throw e;
                    ParcelFileDescriptor parentDup = dupOf(fd);
                    try {
                        Os.mkdir("/proc/self/fd/" + parentDup.getFd() + "/" + part, 0700);
                    } catch (ErrnoException mk) {
                        if (mk.errno != EEXIST) throw mk;
                    } finally {
                        closeQuietly(parentDup);
                    }
                    child = openChild(fd, part);
                } catch (IOException e) {
                    throw e;
                }
                boolean isDir;
                try {
                    isDir = S_ISDIR(Os.fstat(child).st_mode);
                } catch (ErrnoException e) {
                    closeRaw(child);
                    throw new IOException("PARENT_UNVERIFIED", e);
                }
                if (!isDir) {
                    closeRaw(child);
                    throw new IOException("PARENT_NOT_DIRECTORY");
                }
                closeRaw(fd);
                fd = child;
            }
            return fd;
        } catch (ErrnoException e) {
            closeRaw(fd);
            throw new IOException("PARENT_CHANGED", e);
        } catch (IOException e) {
            closeRaw(fd);
            throw e;
        }
    }

    private static FileDescriptor openChild(FileDescriptor dir, String name) throws ErrnoException, IOException {
        ParcelFileDescriptor dup = dupOf(dir);
        try {
            return Os.open("/proc/self/fd/" + dup.getFd() + "/" + name,
                    O_NOFOLLOW | O_PATH | O_CLOEXEC, 0);
        } finally {
            closeQuietly(dup);
        }
    }

    private static void verifyOpenedPath(FileDescriptor fd, String expected, PathCheck denyCheck)
            throws IOException {
        String proven = readlinkOf(fd);
        if (proven == null || !proven.equals(expected)) throw new IOException("PATH_CHANGED");
        if (denyCheck != null && denyCheck.denied(proven)) throw new IOException("DENIED");
    }

    public interface PathCheck { boolean denied(String path); }

    private static String readlinkOf(FileDescriptor fd) throws IOException {
        ParcelFileDescriptor dup = dupOf(fd);
        try {
            return Os.readlink("/proc/self/fd/" + dup.getFd());
        } catch (ErrnoException e) {
            throw new IOException("PATH_UNVERIFIED", e);
        } finally {
            closeQuietly(dup);
        }
    }

    private static ParcelFileDescriptor dupOf(FileDescriptor fd) throws IOException {
        try {
            return ParcelFileDescriptor.dup(fd);
        } catch (IOException e) {
            throw new IOException("PATH_UNVERIFIED", e);
        }
    }

    private static void truncateAfterVerify(FileDescriptor fd) throws IOException {
        try {
            Os.ftruncate(fd, 0);
        } catch (ErrnoException e) {
            throw new IOException("TRUNCATE_FAILED", e);
        }
    }

    private static void clearNonBlock(FileDescriptor fd) throws IOException {
        try {
            int flags = Os.fcntlInt(fd, F_GETFL, 0);
            Os.fcntlInt(fd, F_SETFL, flags & ~O_NONBLOCK);
        } catch (ErrnoException e) {
            throw new IOException("NONBLOCK_CLEAR", e);
        }
    }

    private static StructStat lstatOrNull(String path) {
        try {
            return Os.lstat(path);
        } catch (ErrnoException ignored) {
            return null;
        }
    }

    private static void closeRaw(FileDescriptor fd) {
        if (fd == null) return;
        try { Os.close(fd); } catch (ErrnoException ignored) {}
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    private static String normalized(File file) {
        String path = file.getPath();
        if (path.equals("/")) return "/";
        if (path.endsWith("/")) return path.substring(0, path.length() - 1);
        return path;
    }

    private static boolean validName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\u0000') < 0;
    }

    /* Streams own the raw fd and close it after the delegate. */

    static final class OwningOutputStream extends OutputStream {
        private final FileOutputStream delegate;
        private final FileDescriptor fd;
        private boolean closed;

        OwningOutputStream(FileOutputStream delegate, FileDescriptor fd) {
            this.delegate = delegate;
            this.fd = fd;
        }

        @Override public void write(int b) throws IOException { delegate.write(b); }
        @Override public void write(byte[] b, int off, int len) throws IOException { delegate.write(b, off, len); }
        @Override public void flush() throws IOException { delegate.flush(); }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            try {
                delegate.close();
            } finally {
                closeRaw(fd);
            }
        }
    }

    static final class OwningInputStream extends InputStream {
        private final FileInputStream delegate;
        private final FileDescriptor fd;
        private boolean closed;

        OwningInputStream(FileInputStream delegate, FileDescriptor fd) {
            this.delegate = delegate;
            this.fd = fd;
        }

        @Override public int read() throws IOException { return delegate.read(); }
        @Override public int read(byte[] b, int off, int len) throws IOException { return delegate.read(b, off, len); }
        @Override public int available() throws IOException { return delegate.available(); }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            try {
                delegate.close();
            } finally {
                closeRaw(fd);
            }
        }
    }
}

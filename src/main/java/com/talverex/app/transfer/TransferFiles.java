/*
 * Filesystem helpers for download files, mostly passing through to an AndroidBackupFileSystem:
 * directory and size act on what a stat reports, and read opens a file against its stat. write
 * opens a partial file for writing without following symbolic links anywhere on its path, checking
 * that the file is the one stat saw and that a resume offset matches its size. The returned stream
 * syncs to storage on close.
 */
package com.talverex.app.transfer;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupFileSystem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Transfer file operations, delegated to the backup filesystem implementation. */
final class TransferFiles {
  // Linux open(2) flags not exposed by OsConstants.
  private static final int O_CLOEXEC = 524288;
  private static final int O_PATH = 2097152;
  static final BackupFileSystem FS = new AndroidBackupFileSystem();

  private TransferFiles() {}

  /**
   * Creates the child directory when missing and refuses any existing entry that is not a
   * directory.
   */
  static File directory(File parent, String name) throws IOException {
    File child = FS.child(parent, name);
    BackupFileSystem.Node node = FS.stat(child);
    if (node.type.equals("MISSING")) FS.directory(child);
    else if (!node.type.equals("DIRECTORY")) throw new IOException("FILE_DIRECTORY_UNSAFE");
    return child;
  }

  static long size(File file) throws IOException {
    BackupFileSystem.Node node = FS.stat(file);
    // A missing partial counts as zero bytes, so the download starts from the beginning.
    if (node.type.equals("MISSING")) return 0;
    if (!node.type.equals("FILE")) throw new IOException("FILE_PARTIAL_UNSAFE");
    return node.size;
  }

  static InputStream read(File file) throws IOException {
    return FS.read(file, FS.stat(file));
  }

  static OutputStream write(File file, long offset) throws IOException {
    BackupFileSystem.Node node = FS.stat(file);
    if (!node.type.equals("MISSING") && !node.type.equals("FILE"))
      throw new IOException("FILE_PARTIAL_UNSAFE");
    // Offset 0 truncates and rewrites; a positive offset resumes and needs the existing file to be
    // exactly that long, e.g. offset 4096 with a 4,000-byte file fails.
    int guard = offset < 0 ? -1 : offset == 0 ? 0 : 1;
    if (guard > 0 && (!node.type.equals("FILE") || node.size != offset))
      throw new IOException("FILE_PARTIAL_CHANGED");
    // Drops the leading slash so the first component is opened relative to the root descriptor
    // below.
    String[] parts = file.getAbsoluteFile().getPath().substring(1).split("/");
    FileDescriptor current = null;
    FileDescriptor next = null;
    try {
      // Walk the path one component at a time relative to the parent fd, never following links.
      current = Os.open("/", O_PATH | O_CLOEXEC, 0);
      for (int index = 0; index < parts.length; index++) {
        String name = parts[index];
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
          throw new IOException("FILE_PATH_UNSAFE");
        boolean leaf = index == parts.length - 1;
        // The duplicate supplies an integer fd for the /proc/self/fd path and is closed after each
        // step.
        ParcelFileDescriptor parentPfd = ParcelFileDescriptor.dup(current);
        try {
          // Intermediate components open as O_PATH with O_NOFOLLOW, so a link yields a
          // non-directory and stops the walk; the leaf opens for writing, created exclusively when
          // stat saw it missing, so a file appearing in between makes the open fail.
          int flags = leaf
              ? OsConstants.O_WRONLY | OsConstants.O_NONBLOCK | O_CLOEXEC
                | OsConstants.O_NOFOLLOW
                | (node.type.equals("MISSING")
                    ? OsConstants.O_CREAT | OsConstants.O_EXCL : 0)
              : OsConstants.O_NOFOLLOW | O_PATH | O_CLOEXEC;
          next = Os.open("/proc/self/fd/" + parentPfd.getFd() + "/" + name, flags, 0600);
          StructStat openedStat = Os.fstat(next);
          if (leaf) {
            // The opened leaf must be a regular file and, if it existed, have the same
            // device:inode key as the earlier stat.
            if (!OsConstants.S_ISREG(openedStat.st_mode)
                || (node.type.equals("FILE") && !node.key.equals(
                    openedStat.st_dev + ":" + openedStat.st_ino)))
              throw new IOException("FILE_PARTIAL_CHANGED");
            if (guard == 0) Os.ftruncate(next, 0);
            else Os.lseek(next, offset, OsConstants.SEEK_SET);
          } else if (!OsConstants.S_ISDIR(openedStat.st_mode)) {
            throw new IOException("FILE_PARENT_UNSAFE");
          }
        } finally {
          if (parentPfd != null) parentPfd.close();
        }
        // Each parent descriptor is closed once its child is open, so only one stays held across
        // the loop.
        Os.close(current);
        current = next;
        next = null;
      }
      // The stream owns its own duplicate, leaving the finally block free to close current.
      ParcelFileDescriptor dupPfd = ParcelFileDescriptor.dup(current);
      FileDescriptor fd = dupPfd.getFileDescriptor();
      return new FilterOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(dupPfd)) {
        @Override public void write(byte[] bytes, int start, int length) throws IOException {
          out.write(bytes, start, length);
        }
        // Close flushes and fsyncs so written data reaches storage before returning, and still
        // closes the descriptor when sync fails.
        @Override public void close() throws IOException {
          try {
            flush();
            Os.fsync(fd);
          } catch (ErrnoException error) {
            throw new IOException("FILE_SYNC_FAILED", error);
          } finally {
            super.close();
          }
        }
      };
    } catch (ErrnoException error) {
      throw new IOException("FILE_PRIVATE_IO", error);
    } finally {
      if (next != null) try { Os.close(next); } catch (ErrnoException ignored) {}
      if (current != null) try { Os.close(current); } catch (ErrnoException ignored) {}
    }
  }

}

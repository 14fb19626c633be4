package com.talverex.app.util;

import com.talverex.app.backup.BackupArchive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** Copies a stream while measuring its size and SHA-256. */
public final class FileIntegrity {
    public interface Check { void check() throws IOException; }

    public static final class Result {
        public final long size;
        public final String sha256;

        Result(long size, String sha256) { this.size = size; this.sha256 = sha256; }

        public boolean matches(Result other) {
            return other != null && size == other.size && sha256.equals(other.sha256);
        }
    }

    public static Result copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
        return copy(input, output, maxBytes, () -> { });
    }

    /** Copies {@code input} to {@code output} (or only measures it when null), failing past {@code maxBytes}. */
    public static Result copy(InputStream input, OutputStream output, long maxBytes, Check check) throws IOException {
        MessageDigest digest = BackupArchive.sha();
        byte[] buffer = new byte[65536];
        long size = 0;
        for (int n; (n = input.read(buffer)) != -1; ) {
            check.check();
            size += n;
            if (size > maxBytes) throw new IOException("FILE_TOO_LARGE");
            digest.update(buffer, 0, n);
            if (output != null) output.write(buffer, 0, n);
        }
        if (output != null) output.flush();
        return new Result(size, BackupArchive.hex(digest.digest()));
    }

    private FileIntegrity() {}
}

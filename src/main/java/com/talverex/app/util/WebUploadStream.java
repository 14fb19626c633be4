/*
 * Streams an InputStream into a Sink through one reused 64 KiB buffer, counting bytes itself
 * rather than trusting the stream. The running batch total comes in as bytes and is returned
 * updated. Each read is checked against both the per-file and the batch limit before it is
 * written.
 */
package com.talverex.app.util;

import java.io.IOException;
import java.io.InputStream;

/** Copies one selected file with bounded memory and no source-supplied byte trust. */
public final class WebUploadStream {
    public static final int BUFFER_BYTES = 64 * 1024;

    public interface Sink { void write(byte[] data, int count) throws IOException; }

    /** Thrown when either the per-file or the per-batch byte limit is exceeded. */
    public static final class LimitExceededException extends IOException {
        private static final long serialVersionUID = 1L;
        private final boolean fileLimit;

        private LimitExceededException(boolean fileLimit) {
            super(fileLimit ? "UPLOAD_FILE_BYTES" : "UPLOAD_BATCH_BYTES");
            this.fileLimit = fileLimit;
        }

        /** True if the per-file limit was exceeded, false for the batch limit. */
        public boolean fileLimit() { return fileLimit; }
    }

    private WebUploadStream() {}

    public static long copy(InputStream input, long bytes, long limit, Sink sink,
                            WebUploadSourceRetry.Check check) throws IOException {
        // With Long.MAX_VALUE as the file limit, only the batch limit can fail.
        return copy(input, bytes, limit, Long.MAX_VALUE, sink, check);
    }

    public static long copy(InputStream input, long bytes, long limit, long fileLimit, Sink sink,
                            WebUploadSourceRetry.Check check) throws IOException {
        // bytes is what the batch has already used, so it must lie between 0 and limit.
        if (bytes < 0L || limit < 0L || bytes > limit) throw new IllegalArgumentException("UPLOAD_BYTE_COUNT");
        if (fileLimit < 0L) throw new IllegalArgumentException("UPLOAD_FILE_BYTE_COUNT");
        byte[] buffer = new byte[BUFFER_BYTES];
        long copiedForFile = 0L;
        while (true) {
            // Checking before and after each read stops the copy promptly even after a blocking
            // read.
            check.check();
            int count = input.read(buffer);
            check.check();
            if (count == -1) return bytes;
            if (count == 0) continue;
            if (count < 0 || count > buffer.length) throw new IOException("UPLOAD_SOURCE_READ_COUNT");
            // Comparing with the remaining room avoids overflow; e.g. fileLimit 100 with 90 copied
            // rejects an 11-byte read, and nothing is written.
            if (count > fileLimit - copiedForFile) throw new LimitExceededException(true);
            if (count > limit - bytes) throw new LimitExceededException(false);
            sink.write(buffer, count);
            bytes += count;
            copiedForFile += count;
        }
    }
}

package com.talverex.app.util;

import java.io.IOException;

/** Space rules for files the page hands to the app. */
public final class WebTransferPolicy {
    /** Free space an upload copy must leave behind. */
    static final long UPLOAD_RESERVE = 64L * 1024L * 1024L;
    /** The most one picked file, and all files of one upload request together, may copy. */
    public static final long UPLOAD_FILE_BYTES = 100L * 1024L * 1024L;
    public static final long UPLOAD_BATCH_BYTES = 2L * UPLOAD_FILE_BYTES;

    private WebTransferPolicy() {}

    public static void checkUploadSpace(long sourceBytes, long availableBytes) throws IOException {
        if (sourceBytes < 0 || availableBytes < 0) throw new IOException("UPLOAD_SIZE_UNKNOWN");
        // Subtracting keeps the check free of overflow for any two non-negative longs.
        if (availableBytes - sourceBytes < UPLOAD_RESERVE) throw new IOException("UPLOAD_NO_SPACE");
    }
}

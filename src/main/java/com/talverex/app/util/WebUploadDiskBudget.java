package com.talverex.app.util;

import java.io.IOException;
import java.util.function.LongSupplier;

/** Couples the upload space check and the subsequent write in one critical section. */
public final class WebUploadDiskBudget {
    public interface Write {
        void run() throws IOException;
    }

    /**
     * Serialized per instance so two uploads cannot both pass the check against the same free
     * space.
     */
    public synchronized void write(long sourceBytes, LongSupplier available, Write write)
            throws IOException {
        WebTransferPolicy.checkUploadSpace(sourceBytes, available.getAsLong());
        write.run();
    }
}

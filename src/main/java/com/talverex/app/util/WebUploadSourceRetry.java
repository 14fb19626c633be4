/*
 * Opens an upload source and, if that open throws FileNotFoundException, waits DELAY_MILLIS and
 * opens once more. The check runs before each open and around the wait, so a failing check aborts
 * by throwing.
 */
package com.talverex.app.util;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Applies one delayed retry when the upload source cannot be found. */
public final class WebUploadSourceRetry {
    public static final long DELAY_MILLIS = 400L;

    private WebUploadSourceRetry() {}

    public interface Check { void check() throws IOException; }
    public interface Opener<T> { T open() throws IOException; }
    public interface Delay { void await(long millis) throws IOException; }

    public static <T> T open(Opener<T> opener, Check check, Delay delay) throws IOException {
        check.check();
        try {
            return opener.open();
        } catch (FileNotFoundException first) {
            check.check();
            delay.await(DELAY_MILLIS);
            check.check();
            try {
                return opener.open();
            } catch (FileNotFoundException second) {
                // The second failure carries the first as suppressed; the identity test avoids
                // adding an exception to itself, which addSuppressed refuses.
                if (first != second) second.addSuppressed(first);
                throw second;
            }
        }
    }
}

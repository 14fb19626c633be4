/*
 * Returns the canonical import directory, creating it when absent and refusing a path whose last
 * element is a symbolic link.
 */
package com.talverex.app.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class ExternalImportRoot {
    private ExternalImportRoot() {
    }

    public static File resolve(File directory) throws IOException {
        if (directory == null) throw new IOException("IMPORT_DIRECTORY");
        Path path = directory.toPath();
        // The link test runs before and after creation, so a link found at the path either time is
        // refused.
        if (Files.isSymbolicLink(path)) throw new IOException("IMPORT_PATH_ALIAS");
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            // mkdirs returning false, for example when a regular file already sits at the path, is
            // reported as IMPORT_DIRECTORY.
            if (!directory.mkdirs()) throw new IOException("IMPORT_DIRECTORY");
            if (Files.isSymbolicLink(path)) throw new IOException("IMPORT_PATH_ALIAS");
        }
        return directory.getCanonicalFile();
    }
}

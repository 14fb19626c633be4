/*
 * Resolves a file against a private root and returns its absolute form only after checks. It
 * rejects a file outside the root or with no path below it, and requires the root itself to be a
 * directory. It then walks the relative path one component at a time through fs.stat, so that each
 * existing ancestor is a directory on the root's device.
 */
package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;

/** Component-wise checked access under one app-private parent. */
public final class PrivateMaintenancePaths {
    private PrivateMaintenancePaths() {}

    public static File target(BackupFileSystem fs, File root, File file)
            throws IOException {
        File rootAbsolute = root.getAbsoluteFile();
        File fileAbsolute = file.getAbsoluteFile();
        String rootPath = rootAbsolute.getPath();
        // Adding the separator keeps a sibling such as /data/appX from passing as inside
        // /data/app.
        if (!fileAbsolute.getPath().startsWith(rootPath + File.separator))
            throw new IOException("MAINTENANCE_EXTERNAL_PRESERVED");
        String relative = fileAbsolute.getPath().substring(rootPath.length() + 1)
                .replace(File.separatorChar, '/');
        BackupLimits.path(relative);
        if (relative.isEmpty())
            throw new IOException("MAINTENANCE_PRIVATE_ROOT");

        BackupFileSystem.Node rootNode = fs.stat(rootAbsolute);
        if (!rootNode.type.equals("DIRECTORY"))
            throw new IOException("MAINTENANCE_PRIVATE_ROOT");

        // For root /data/app and file /data/app/a/b.db, parts is [a, b.db]: a must be a directory,
        // while b.db may be any type.
        String[] parts = relative.split("/");
        boolean missing = false;
        File cursor = rootAbsolute;
        for (int i = 0; i < parts.length; i++) {
            cursor = new File(cursor, parts[i]);
            // Components below the first missing one are not checked.
            if (missing)
                continue;
            BackupFileSystem.Node node = fs.stat(cursor);
            if (node.type.equals("MISSING")) {
                missing = true;
                continue;
            }
            if (i < parts.length - 1 && !node.type.equals("DIRECTORY"))
                throw new IOException("MAINTENANCE_PARENT_LINK_OR_SPECIAL");
            // Only existing components reach this device comparison with the root.
            if (node.device != rootNode.device)
                throw new IOException("MAINTENANCE_FILESYSTEM_BOUNDARY");
        }
        return fileAbsolute;
    }
}

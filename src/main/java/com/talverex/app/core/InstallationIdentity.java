/*
 * Loads or creates the installation identity kept in the app's private files directory, which is
 * bound under the app's data directory.
 */
package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.util.AppInstallIdentity;
import com.talverex.app.util.ColdInstallPackages;

import java.io.File;
import java.io.IOException;

public final class InstallationIdentity
{
    private InstallationIdentity() {
        super();
    }

    public static String loadOrCreate(final Context context) throws IOException {
        final AndroidBackupFileSystem backupFs = new AndroidBackupFileSystem();
        final ColdInstallPackages.HostRoot privateFiles = ColdInstallPackages.bindPrivateFiles(backupFs, new File(context.getApplicationInfo().dataDir), context.getFilesDir());
        final String installationIdentity = AppInstallIdentity.loadOrCreate(backupFs, privateFiles.files);
        // Verification runs after the identity is loaded or created; if it throws, the identity is
        // not returned.
        privateFiles.verify(backupFs);
        return installationIdentity;
    }
}

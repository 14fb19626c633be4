package com.talverex.app.backup;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class BackupOperationDiagnosticsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A listing that fails inside the file system names it as the failure site. */
    @Test
    public void failureNamesTheBackupClassWhereItArose() throws Exception {
        File files = tmp.newFolder("files");
        new File(files, "host-backup-operations").mkdir();
        BackupFileSystem real = new AndroidBackupFileSystem();
        BackupFileSystem failing = (BackupFileSystem) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BackupFileSystem.class}, (proxy, method, args) -> {
                    if (method.getName().equals("list")) return real.list(new File((File) args[0], "gone"));
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        String report = BackupOperationDiagnostics.describe(failing, files);
        assertTrue(report, report.contains(" activeFailureStage=DIRECTORY_LIST activeFailureType=IO activeFailureErrno=-1 activeFailureSite=AndroidBackupFileSystem:"));
    }
}

package com.talverex.app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class OneClickBackupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private List<String> projects(File rootfs, File external, String workdir) throws IOException {
        return OneClickBackup.selection(new AndroidBackupFileSystem(), rootfs, external, workdir).guestProjects;
    }

    @Test
    public void projectSelectionFollowsGuestLinksAndRefusesBroadOrOddScopes() throws Exception {
        File rootfs = tmp.newFolder("ubuntu"), external = tmp.newFolder("sdcard");
        new File(rootfs, "root/proj").mkdirs();
        new File(rootfs, "root/notes.txt").createNewFile();
        Files.createSymbolicLink(Paths.get(rootfs.getPath(), "root/inside"), Paths.get("../root/proj"));
        Files.createSymbolicLink(Paths.get(rootfs.getPath(), "root/shared"), Paths.get("/sdcard/Documents"));
        assertEquals(List.of("/root/proj"), projects(rootfs, external, "proj"));
        assertEquals(List.of("/root/inside"), projects(rootfs, external, "/root/inside"));
        assertEquals(List.of(), projects(rootfs, external, "shared"));
        assertEquals(List.of(), projects(rootfs, external, "/sdcard/work"));
        assertEquals(List.of(), projects(rootfs, external, "/root/.dsh/skills"));
        assertEquals(List.of(), projects(rootfs, external, "missing"));
        for (String broad : new String[]{"/", "/root/", "/etc"}) {
            try {
                projects(rootfs, external, broad);
                fail(broad);
            } catch (IOException e) {
                assertEquals("PROJECT_SCOPE_TOO_BROAD", e.getMessage());
            }
        }
        try {
            projects(rootfs, external, "notes.txt");
            fail();
        } catch (IOException e) {
            assertEquals("WORKSPACE_SOURCE_TYPE", e.getMessage());
        }
    }
}

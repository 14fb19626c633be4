package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.util.MaintenanceExitPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceUnreadableTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File home = new File(app.getFilesDir(), "linux/ubuntu/root/.dsh");

    @Test
    public void unreadablePluginJournalOffersIsolation() throws Exception {
        GuestFixture.write(new File(home, "plugin-install-operations/0b6e3f8e-5a4c-4c2e-9d1a-3f2b1c0d9e8f/plan.json"), "{not json");
        HostMaintenancePending.Check check = only(HostMaintenancePending.inspectAll(app.getFilesDir()));
        assertEquals(MaintenanceExitPolicy.PLUGIN_DOMAIN, check.domain);
        assertTrue(check.blocked && check.unreadable());
        assertEquals(MaintenanceExitPolicy.Exit.ISOLATE_PLUGIN_JOURNALS, MaintenanceUnreadable.explain(check, true).exit);
        assertEquals(MaintenanceExitPolicy.Exit.DIAGNOSTICS, MaintenanceUnreadable.explain(check, false).exit);
    }

    @Test
    public void linkedDataHomeAsksToChooseIt() throws Exception {
        home.getParentFile().mkdirs();
        Files.createSymbolicLink(home.toPath(), app.getCacheDir().toPath());
        HostMaintenancePending.Check check = only(HostMaintenancePending.inspectAll(app.getFilesDir()));
        assertEquals("DATA_LOCATION_CHANGED", check.code);
        assertEquals(MaintenanceExitPolicy.Exit.SELECT_DATA_HOME, MaintenanceUnreadable.explain(check, false).exit);
    }

    @Test
    public void recordWithoutIntentIsUnreadableAndBlocks() throws Exception {
        new File(app.getFilesDir(), "maintenance/0b6e3f8e-5a4c-4c2e-9d1a-3f2b1c0d9e8f").mkdirs();
        HostMaintenancePending.Check check = only(HostMaintenancePending.inspectAll(app.getFilesDir()));
        assertEquals("MAINTENANCE_RECORD_UNREADABLE", check.code);
        assertTrue(check.blocked && MaintenanceCoordinator.pending(app.getFilesDir()));
        assertEquals(MaintenanceExitPolicy.Exit.DIAGNOSTICS, MaintenanceUnreadable.explain(check, true).exit);
    }

    private static HostMaintenancePending.Check only(List<HostMaintenancePending.Check> checks) {
        assertEquals(1, checks.size());
        return checks.get(0);
    }
}

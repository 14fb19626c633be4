package com.talverex.app.core;

import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.util.MaintenanceGate;

import java.io.File;

/** Pending host maintenance and the exclusive maintenance hold, as other features see them. */
public final class MaintenanceCoordinator {
    private static final Object ARCHIVE = new Object();

    private MaintenanceCoordinator() {}

    public static boolean pending(HarnessController controller) {
        return pending(controller.context().getFilesDir());
    }

    /** True when any host maintenance began and did not finish. */
    public static boolean pending(File filesDir) {
        for (HostMaintenancePending.Check check : HostMaintenancePending.inspectAll(filesDir)) {
            if (check.blocked) return true;
        }
        return false;
    }

    public static boolean isOwner() { return MaintenanceGate.shared().isOwner(); }

    public static boolean isExclusive() { return MaintenanceGate.shared().isExclusive(); }

    /** Held by work on the app's data, so that it never overlaps a maintenance task. */
    public static Object archiveLock() { return ARCHIVE; }
}

package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.backup.HostMaintenancePending;

/** A configuration repair of the host data that began and did not finish. */
public final class StartupRepairs {
    private StartupRepairs() {}

    public static boolean pending(Context context) {
        for (HostMaintenancePending.Check check : HostMaintenancePending.inspectAll(context.getFilesDir())) {
            if (check.blocked && "host-data".equals(check.domain)) return true;
        }
        return false;
    }
}

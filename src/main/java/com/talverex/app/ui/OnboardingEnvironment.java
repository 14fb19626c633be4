/*
 * Answers onboarding's questions about the environment: whether the main screen may open, how many
 * bytes are needed, whether it is installed, and how much space is free. Each method turns a
 * runtime exception into a fixed fallback value.
 */
package com.talverex.app.ui;

import android.content.Context;

import com.talverex.app.core.BackupTask;
import com.talverex.app.core.EnvironmentAccess;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.MaintenanceCoordinator;

final class OnboardingEnvironment {

    // 在环境展开大小之上额外预留 64 MiB。
    static final long SPACE_MARGIN = 64L * 1024L * 1024L;

    private OnboardingEnvironment() {
    }

    /**
     * Ready only when no backup maintenance is busy or pending, the environment reports ready, and
     * no maintenance is required before start. Any exception counts as not ready.
     */
    static boolean readyForMain(Context context) {
        try {
            HarnessController controller = HarnessController.get(context);
            boolean maintenanceActive = BackupTask.get(context).maintenanceBusy()
                    || MaintenanceCoordinator.pending(controller);
            return !maintenanceActive
                    && controller.isEnvironmentReady()
                    && !EnvironmentAccess.requiresMaintenanceBeforeStart(controller);
        } catch (RuntimeException error) {
            return false;
        }
    }

    static long requiredBytes(Context context) {
        try {
            // On overflow, addExact throws ArithmeticException, a RuntimeException, so overflow
            // yields 0 like any other failure.
            return Math.addExact(HarnessController.get(context)
                    .proot().expandedEnvironmentBytes(), SPACE_MARGIN);
        } catch (RuntimeException error) {
            return 0L;
        }
    }

    static boolean installed(Context context) {
        try {
            return HarnessController.get(context).proot().isEnvironmentInstalled();
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * The value -1 marks free space as unknown, distinct from 0, which means no usable space.
     */
    static long usableBytes(Context context) {
        try {
            return context.getFilesDir().getUsableSpace();
        } catch (RuntimeException error) {
            return -1L;
        }
    }
}

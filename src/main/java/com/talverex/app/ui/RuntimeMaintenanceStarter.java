/*
 * Decides whether to start environment maintenance automatically and, when the user asks to retry,
 * which kind of maintenance to offer and confirm. Automatic starts go through guard checks and
 * then attemptOnce, which records the candidate identity in the ATTEMPTS preferences before asking
 * BackupTask to update. Manual retries go from confirmRetry to retryKind and then to a
 * confirmation dialog; the recovery case first scans for unreadable plugin journals on a
 * background thread. Every start that BackupTask accepts is reported to DeployMonitor.noteStarted
 * with the new task's snapshot id and whether the environment was installed beforehand.
 */
package com.talverex.app.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.backup.PluginInstallJournals;
import com.talverex.app.core.EnvironmentAccess;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.PluginJournalIsolation;

import java.io.IOException;

final class RuntimeMaintenanceStarter {

    /**
     * Outcome of an automatic attempt. NOT_ELIGIBLE covers any refused guard or a failed
     * preference write; DECLINED means the identity was already recorded but BackupTask refused to
     * start; STARTED means the update began and was noted.
     */
    enum Auto {
        NOT_ELIGIBLE,
        STARTED,
        DECLINED,
    }

    /**
     * Preference file and key holding the identity of the last automatic attempt, which
     * shouldAutoStart receives as the previously attempted identity.
     */
    static final String ATTEMPTS = "dsha_environment_upgrade";
    static final String ATTEMPTED_IDENTITY = "attempted_identity";

    /**
     * Retry kinds, picked by retryKind in this priority order.
     */
    enum Retry {RECOVER, UPDATE, DEPLOY, REBUILD}

    private RuntimeMaintenanceStarter() {
    }

    /**
     * Refuses when the installed runtime is newer, BackupTask is busy or has maintenance pending,
     * or the environment is already ready; otherwise it attempts with attemptedRepair false.
     */
    static boolean startInitialDeploy(Context context) {
        HarnessController controller = HarnessController.get(context);
        com.talverex.app.core.BackupTask backup = com.talverex.app.core.BackupTask.get(context);
        if (EnvironmentAccess.runtimeVersionStatus(controller)
                == com.talverex.app.util.DshVersionPolicy.Status.INSTALLED_NEWER) {
            return false;
        }
        if (backup.maintenanceBusy() || backup.busy() || backup.pendingMaintenance() || controller.isEnvironmentReady()) {
            return false;
        }
        return attemptOnce(context, controller, backup, false) == Auto.STARTED;
    }

    static boolean autoStartUpdateIfEligible(Context context) {
        return autoStart(context) == Auto.STARTED;
    }

    /**
     * Not eligible when the installed runtime is newer, maintenance is busy, recovery is needed,
     * or the environment is ready and needs no maintenance before start; runtimeLatest decides the
     * attemptedRepair flag.
     */
    static Auto autoStart(Context context) {
        HarnessController controller = HarnessController.get(context);
        com.talverex.app.core.BackupTask backup = com.talverex.app.core.BackupTask.get(context);
        if (EnvironmentAccess.runtimeVersionStatus(controller)
                == com.talverex.app.util.DshVersionPolicy.Status.INSTALLED_NEWER
                || backup.maintenanceBusy()
                || needsRecovery(context)
                || (controller.isEnvironmentReady()
                    && !EnvironmentAccess.requiresMaintenanceBeforeStart(controller))) {
            return Auto.NOT_ELIGIBLE;
        }
        return attemptOnce(context, controller, backup,
                EnvironmentAccess.runtimeLatest(controller));
    }

    private static Auto attemptOnce(Context context, HarnessController controller,
            com.talverex.app.core.BackupTask backup, boolean attemptedRepair) {
        if (EnvironmentAccess.runtimeVersionStatus(controller)
                == com.talverex.app.util.DshVersionPolicy.Status.INSTALLED_NEWER) {
            return Auto.NOT_ELIGIBLE;
        }
        android.content.SharedPreferences attempts = context.getApplicationContext()
                .getSharedPreferences(ATTEMPTS, Context.MODE_PRIVATE);
        String candidateIdentity = "";
        try {
            candidateIdentity = EnvironmentAccess.candidateAttemptKey(controller);
        } catch (java.io.IOException ignored) {
            // An unreadable key falls back to an empty identity.
        }
        boolean environmentReady = controller.isEnvironmentReady();
        // Arguments are positional, so their order must match shouldAutoStart; the first one is
        // true only when the environment is ready and a repair attempt was requested.
        boolean decide = com.talverex.app.util.EnvironmentIdentity.shouldAutoStart(
                environmentReady && attemptedRepair,
                backup.busy(),
                backup.pendingMaintenance(),
                candidateIdentity,
                attempts.getString(ATTEMPTED_IDENTITY, ""),
                backup.snapshot().status,
                environmentReady,
                controller.hasUnresolvedWebSession());
        if (!decide) return Auto.NOT_ELIGIBLE;
        // commit writes synchronously and reports success, so the identity is stored before any
        // start; if the write fails, nothing is started.
        if (!attempts.edit().putString(ATTEMPTED_IDENTITY, candidateIdentity).commit()) {
            return Auto.NOT_ELIGIBLE;
        }
        // Read before the update begins, since the update can change the installation state that
        // noteStarted is told about.
        boolean wasInstalled = controller.proot().isEnvironmentInstalled();
        if (!backup.updateEnvironment()) return Auto.DECLINED;
        DeployMonitor.noteStarted(context, backup.snapshot().id, wasInstalled);
        return Auto.STARTED;
    }

    /**
     * A RuntimeException while checking counts as installed, which steers retryKind away from
     * DEPLOY.
     */
    static boolean firstInstall(Context context) {
        try {
            return !HarnessController.get(context).proot().isEnvironmentInstalled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean pendingTrial(Context context) {
        return scanPendingTrial(context);
    }

    /**
     * An open trial is a subdirectory of filesDir/runtime-trials whose name matches a lowercase
     * hex UUID and that has no "closed" file. Other names are skipped, a missing root (list
     * returns null) gives false, and IO or runtime failures also give false.
     */
    private static boolean scanPendingTrial(Context context) {
        try {
            java.io.File root = new java.io.File(context.getFilesDir().getCanonicalFile(),
                    "runtime-trials");
            String[] names = root.list();
            if (names == null) return false;
            for (String name : names) {
                if (!name.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) continue;
                java.io.File directory = new java.io.File(root, name);
                if (directory.isDirectory() && !new java.io.File(directory, "closed").exists()) return true;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * True when BackupTask has maintenance pending or a runtime trial directory is still open.
     */
    static boolean needsRecovery(Context context) {
        return com.talverex.app.core.BackupTask.get(context).pendingMaintenance()
                || pendingTrial(context);
    }

    /**
     * For example, with rebuild true, no pending recovery and an installed environment, UPDATE is
     * skipped and DEPLOY fails, so REBUILD is returned; with rebuild false and an updatable
     * managed runtime, UPDATE wins.
     */
    static Retry retryKind(Context context, boolean rebuild) {
        HarnessController controller = HarnessController.get(context);
        if (needsRecovery(context)) return Retry.RECOVER;
        if (!rebuild && controller.proot().canUpdateManagedRuntime()) return Retry.UPDATE;
        if (firstInstall(context)) return Retry.DEPLOY;
        return Retry.REBUILD;
    }

    /**
     * The rebuild flag comes from whether the current BackupTask snapshot kind is
     * "DSHA_REBUILD_V1".
     */
    static void confirmRetry(AppCompatActivity activity, Runnable afterStart) {
        confirmRetry(activity, afterStart,
                com.talverex.app.util.BackupTaskKinds.is(
                        "DSHA_REBUILD_V1",
                        com.talverex.app.core.BackupTask.get(activity).snapshot().kind));
    }

    static void confirmRetry(AppCompatActivity activity, Runnable afterStart,
            boolean rebuildAfterStatusForRecovery) {
        // Returns quietly when no dialog can be shown on this activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        Retry retry = retryKind(activity, rebuildAfterStatusForRecovery);
        // Recovery takes a detour so that unreadable plugin journals can be isolated first.
        if (retry == Retry.RECOVER) {
            offerRecoveryOrIsolation(activity, afterStart, rebuildAfterStatusForRecovery);
            return;
        }

        showRetryDialog(activity, afterStart, rebuildAfterStatusForRecovery, retry);
    }

    /**
     * offerOrNull reads the files directory off the UI thread; the result comes back through
     * runOnUiThread, where the activity is checked again because it may have finished in the
     * meantime. A null offer falls back to the plain recovery dialog.
     */
    private static void offerRecoveryOrIsolation(AppCompatActivity activity, Runnable afterStart,
            boolean rebuild) {
        java.io.File filesDir = activity.getFilesDir();
        new Thread(() -> {
            PluginJournalIsolation.Offer offer = PluginJournalIsolation.offerOrNull(filesDir);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (offer == null) {
                    showRetryDialog(activity, afterStart, rebuild, Retry.RECOVER);
                } else {
                    confirmIsolation(activity, afterStart, offer);
                }
            });
        }, "plugin-journal-isolation-plan").start();
    }

    /**
     * Shows at most 8 problems as bullet lines "path (reason)", then a count of the rest. For
     * example, 11 problems give 8 bullets and a remainder of 3, all after a header formatted with
     * the total of 11.
     */
    static String isolationSummary(java.util.List<PluginInstallJournals.Problem> problems) {
        StringBuilder items = new StringBuilder();
        int shown = Math.min(problems.size(), 8);
        for (int index = 0; index < shown; index++) {
            items.append("\n• ").append(problems.get(index).path)
                    .append(" (").append(problems.get(index).reason).append(")");
        }
        if (problems.size() > shown) {
            items.append("\n").append(com.talverex.app.util.UiText.format("另有 %s 条", problems.size() - shown));
        }
        return com.talverex.app.util.UiText.format(
                "检测到 %s 条无法读取的插件事务日志，恢复中断维护会因此一直失败。将把下列记录原样移入 plugin-install-quarantine 隔离区并留下清单，不删除、不重放；会话与配置不受影响，相关插件之后可能需要重新安装。",
                problems.size()) + items;
    }

    /**
     * Confirming passes the offer's digest to isolatePluginJournals. If that starts, the task is
     * noted and afterStart runs; otherwise a toast appears if the activity is still alive. Cancel
     * does nothing.
     */
    private static void confirmIsolation(AppCompatActivity activity, Runnable afterStart,
                                         PluginJournalIsolation.Offer offer) {
        com.talverex.app.core.BackupTask backup =
                com.talverex.app.core.BackupTask.get(activity);
        HarnessController controller = HarnessController.get(activity);
        new com.talverex.app.ui.DshaDialogBuilder(activity, true)
                .setTitle(com.talverex.app.util.UiText.text("隔离无法读取的插件日志？"))
                .setMessage(isolationSummary(offer.problems))
                .setPositiveButton(com.talverex.app.util.UiText.text("隔离并保留原件"),
                (dialog, which) -> {
            // Read at click time, just before the isolation task starts.
            boolean wasInstalled = controller.proot().isEnvironmentInstalled();
            if (backup.isolatePluginJournals(offer.digest)) {
                DeployMonitor.noteStarted(activity, backup.snapshot().id, wasInstalled);
                if (afterStart != null) afterStart.run();
            } else if (!activity.isFinishing() && !activity.isDestroyed()) {
                android.widget.Toast.makeText(activity,
                        com.talverex.app.util.UiText.text("隔离未能开始：已有任务正在进行。"),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }).setNegativeButton(com.talverex.app.util.UiText.text("取消"), null).show();
    }

    /**
     * The dialog text follows the retry kind, but the action started on confirm follows the
     * rebuild flag unless the kind is RECOVER. With rebuild false, confirming DEPLOY or REBUILD
     * also calls updateEnvironment(true).
     */
    private static void showRetryDialog(AppCompatActivity activity, Runnable afterStart,
                                        boolean rebuild, Retry retry) {
        com.talverex.app.core.BackupTask backup =
                com.talverex.app.core.BackupTask.get(activity);
        HarnessController controller = HarnessController.get(activity);
        String title;
        String message;
        switch (retry) {
            case RECOVER:
                title = com.talverex.app.util.UiText.text("恢复原环境？");
                message = com.talverex.app.util.UiText.text("先停止 Web，再回切旧环境，保留所有安全副本。");
                break;
            case UPDATE:
                title = com.talverex.app.util.UiText.text("更新运行时？");
                message = com.talverex.app.util.UiText.text("会停止 Web 和终端任务，再更新 dsh 和内置插件，个人目录、会话和配置保持原位。验证失败回切原运行时。");
                break;
            case DEPLOY:
                title = com.talverex.app.util.UiText.choose(
                        "重试部署？", "Retry deployment?");
                message = com.talverex.app.util.UiText.choose(
                        "将在应用私有目录重新部署内置 Ubuntu 与运行组件，并完成启动检查与隔离试运行；已有数据按维护规则保留。",
                        "The bundled Ubuntu and runtime components will be deployed again to the app's private storage, followed by startup checks and an isolated trial. Existing data is retained under the maintenance rules.");
                break;
            default:
                title = com.talverex.app.util.UiText.text("保护个人数据并重建？");
                message = com.talverex.app.util.UiText.text("将停止 Web 和终端，只备份对话、附件、配置、插件与个人项目，不打包 Ubuntu / Node 系统。数据保护失败不切换环境，重建失败保留原环境。");
                break;
        }
        new com.talverex.app.ui.DshaDialogBuilder(activity, true)
                .setTitle(title).setMessage(message)
                .setPositiveButton(com.talverex.app.util.UiText.text("继续"), (dialog, which) -> {
                    // Captured before starting, as in attemptOnce, so DeployMonitor knows the
                    // prior installation state.
                    boolean wasInstalled = controller.proot().isEnvironmentInstalled();
                    boolean started = retry == Retry.RECOVER ? backup.recoverMaintenance()
                            : rebuild ? backup.rebuild() : backup.updateEnvironment(true);
                    if (started) {
                        DeployMonitor.noteStarted(activity, backup.snapshot().id, wasInstalled);
                        if (afterStart != null) afterStart.run();
                    } else if (!activity.isFinishing() && !activity.isDestroyed()) {
                        android.widget.Toast.makeText(activity, com.talverex.app.util.UiText.choose(
                                        "维护未能开始：已有任务正在进行，或需要先恢复中断维护。",
                                        "Maintenance did not start: another task is running, or interrupted maintenance must be recovered first."),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(com.talverex.app.util.UiText.text("取消"), null).show();
    }

    /**
     * Button label for a retry kind. The rebuild flag switches UPDATE and DEPLOY to retry wording,
     * while RECOVER and the default REBUILD label ignore it; retryKind itself never returns UPDATE
     * when rebuild is true.
     */
    static String retryLabel(Retry retry, boolean rebuild) {
        switch (retry) {
            case RECOVER: return com.talverex.app.util.UiText.text("恢复中断维护");
            case UPDATE:
                return rebuild
                        ? com.talverex.app.util.UiText.choose(
                                "重试更新运行时", "Retry runtime update")
                        : com.talverex.app.util.UiText.text("更新运行时");
            case DEPLOY:
                if (rebuild) {
                    return com.talverex.app.util.UiText.choose(
                            "重试部署", "Retry deployment");
                }
                return com.talverex.app.util.UiText.choose(
                        "开始部署", "Start deployment");
            default:
                return com.talverex.app.util.UiText.text("保护数据并重建");
        }
    }
}

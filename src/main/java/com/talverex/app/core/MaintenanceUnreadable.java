/*
 * Builds the `IOException` thrown for an unreadable maintenance record. `explain` asks
 * `MaintenanceExitPolicy` which exit applies for the check's code and domain and whether the data
 * home is readable. It then picks a localized message for that exit and keeps `domain`, `code` and
 * `exit` as public fields, so callers can act on the exit without parsing text.
 */
package com.talverex.app.core;

import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.util.MaintenanceExitPolicy;
import com.talverex.app.util.UiText;

import java.io.IOException;

/**
 * Thrown when a recorded maintenance transaction cannot be read. The message
 * explains the exit chosen by {@link MaintenanceExitPolicy}; nothing on disk
 * is changed.
 */
public final class MaintenanceUnreadable extends IOException {
    public final String domain;
    public final String code;
    /**
     * The chosen exit; callers can branch on this to offer the matching recovery action.
     */
    public final MaintenanceExitPolicy.Exit exit;

    private MaintenanceUnreadable(String domain, String code,
            MaintenanceExitPolicy.Exit exit, String message) {
        super(message);
        this.domain = domain;
        this.code = code;
        this.exit = exit;
    }

    /**
     * The `dataHomeReadable` argument is passed straight to the policy and affects only which exit
     * is chosen, not the wording.
     */
    static MaintenanceUnreadable explain(HostMaintenancePending.Check checked,
            boolean dataHomeReadable) {
        MaintenanceExitPolicy.Exit exit =
                MaintenanceExitPolicy.exit(
                        checked.code, checked.domain, dataHomeReadable);
        String message;
        // Only two exits get specific wording with the code alone; every other exit falls to the
        // default, which includes both domain and code.
        switch (exit) {
            case ISOLATE_PLUGIN_JOURNALS:
                message = UiText.format(
                        "插件事务日志有记录无法读取（%s），恢复已停止，原件未改动。"
                                + "可在维护页选择「隔离无法读取的插件日志」，把这些记录原样移入隔离区后再恢复。",
                        checked.code);
                break;
            case SELECT_DATA_HOME:
                message = UiText.format(
                        "无法确定使用哪个数据目录（%s），恢复已停止，两份数据都未改动。"
                                + "请在「数据与备份」中选择要使用的数据目录后再恢复。",
                        checked.code);
                break;
            default:
                message = UiText.format(
                        "维护记录无法读取（%s / %s），恢复已停止，原件未改动。"
                                + "这类记录可能处于半完成状态，不提供自动隔离；请导出诊断并联系支持。",
                        checked.domain, checked.code);
                break;
        }
        return new MaintenanceUnreadable(checked.domain, checked.code, exit, message);
    }
}

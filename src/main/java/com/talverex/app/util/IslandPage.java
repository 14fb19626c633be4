/*
 * Turns integer codes and task lists into the decisions an island page needs: a permission status,
 * whether settings or promotion are offered, per-level counts of live tasks, the lead task's rank,
 * and a preview card. All ranking and choosing is delegated to IslandText, so the levels here
 * follow IslandText.rank and the preview's lead comes from IslandText.pickForDisplay. The codes
 * from supportState line up with status: 0 unsupported, 1 denied, 2 allowed, 3 undetermined.
 * Nothing is stored between calls.
 */
package com.talverex.app.util;

import java.util.List;

/** 岛页面的纯决策层：权限态、档位计数、预览与示例文案。 */
public final class IslandPage {
    /** 档位编号，从高到低（5–1）；[levelCounts] 的下标与此对应。 */
    public static final int[] LEVELS = { 5, 4, 3, 2, 1 };

    private IslandPage() {}

    /** 权限态。 */
    public enum Status { ALLOWED, DENIED, UNDETERMINED, UNSUPPORTED }

    /** 线上编码 → 权限态：0 不支持、1 拒绝、2 允许，其余未确定。 */
    public static Status status(int wire) {
        return switch (wire) {
            case 0 -> Status.UNSUPPORTED;
            case 1 -> Status.DENIED;
            case 2 -> Status.ALLOWED;
            default -> Status.UNDETERMINED;
        };
    }

    /** 仅“不支持”态不给设置口；DENIED 仍给设置口。 */
    public static boolean offersSettings(Status status) {
        // A denied user can still be sent to settings to change the choice, so only an unsupported
        // device hides the entry point.
        return status != Status.UNSUPPORTED;
    }

    /** ALLOWED 与 UNDETERMINED 视为可上岛；DENIED/UNSUPPORTED 为 false。 */
    public static boolean mayPromote(Status status) {
        // An undetermined permission is treated optimistically, so promotion is attempted before
        // the user has answered.
        return status == Status.ALLOWED || status == Status.UNDETERMINED;
    }

    /** 用编码对应的阶段生成一条示例短文（经 [IslandText.shortText]）。 */
    public static String sample(int wire, boolean chinese) {
        // These phase codes are separate from the permission codes in status: here 2 means the
        // reply phase, not ALLOWED, and any code outside 2–5 falls back to running.
        String phase = switch (wire) {
            case 2 -> "reply";
            case 3 -> "tool";
            case 4 -> "stop-requested";
            case 5 -> "waiting";
            default -> "running";
        };
        // For wire 3 the detail "read · file" is cut by IslandText.toolName to "read". The tool
        // label is then at most 9 code points in English ("Tool read") and 7 in Chinese
        // ("执行·read"), which fits each clip limit.
        return IslandText.shortText(new AgentTaskState.View(
                new AgentTaskState.Key(0, "", "", 0), phase, "", true,
                0, 0, "", false, false,
                wire == 3 ? "read · file" : "", "", 0), chinese);
    }

    /** 按 [IslandText.rank] 统计各档件数，下标 0 对应档位 5；null→全零。 */
    public static int[] levelCounts(List<AgentTaskState.View> tasks) {
        int[] counts = new int[LEVELS.length];
        if (tasks == null) return counts;
        for (AgentTaskState.View task : tasks) {
            int rank = IslandText.rank(task);
            // Rank 0 covers tasks that are missing, dismissed, inactive or unknown, and it is
            // skipped so it never reaches an index. The range check also guards the index below.
            if (rank < 1 || rank > 5) continue;
            // The rank is mirrored onto the LEVELS order: rank 5 goes to index 0, and rank 1 goes
            // to index 4.
            counts[LEVELS.length - rank]++;
        }
        return counts;
    }

    /** [IslandText.pick] 选出主件的 rank；无主件为 0。 */
    public static int liveRank(List<AgentTaskState.View> tasks) {
        return IslandText.rank(IslandText.pick(tasks));
    }

    /** 展示卡：主件 shown + 除主件外仍可见的件数 others。 */
    public record Preview(AgentTaskState.View shown, int others) {
        public boolean empty() { return shown == null; }
    }

    /** 主件取自 [IslandText.pickForDisplay]；可见件 = 未关闭且（实况中或终局未超 terminalGraceMs）。 */
    public static Preview preview(List<AgentTaskState.View> candidates, long now, long terminalGraceMs) {
        AgentTaskState.View shown = IslandText.pickForDisplay(candidates, now, terminalGraceMs);
        // When no task qualifies as shown, the card is empty and others is 0, even if some tasks
        // would pass the visibility loop.
        if (shown == null || candidates == null) return new Preview(null, 0);
        int visible = 0;
        for (AgentTaskState.View task : candidates) {
            if (task == null || task.dismissed()) continue;
            // An active task counts however old its seen time is. An inactive one counts only
            // within the grace window, and a seen time in the future (negative age) excludes it.
            if (!task.active()) {
                long age = now - task.seen();
                if (age < 0 || age > terminalGraceMs) continue;
            }
            visible++;
        }
        // Subtracting one removes the shown task, which is itself visible. The clamp keeps others
        // at 0 rather than -1 if the shown task was not counted.
        return new Preview(shown, Math.max(0, visible - 1));
    }

    /** 支持态编码：不可用 0、已允许 2、已拒绝 1、其余 3。 */
    public static int supportState(boolean supported, boolean granted, boolean denied) {
        if (!supported) {
            return 0;
        }
        // Granted is checked before denied, so if both flags are set the result is 2 (allowed).
        if (granted) {
            return 2;
        }
        if (denied) {
            return 1;
        }
        return 3;
    }
}

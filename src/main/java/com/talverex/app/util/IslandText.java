/*
 * Builds the short status text for an island row and chooses which agent task to show. rank scores
 * live tasks; pick takes the highest score; pickForDisplay falls back to a recently ended task
 * when none are live. shortText maps a task's phase, and its end reason when ended, to a label in
 * Chinese or English, then trims it with clip to a per-language code-point limit. quickSlots lays
 * out up to ACTION_LIMIT buttons, and duration formats elapsed time. Every method is static and
 * keeps no state.
 */
package com.talverex.app.util;

import java.util.List;

/** 岛行文案、限长与候选选取。 */
public final class IslandText {
    public static final int ACTION_LIMIT = 3;
    public static final int EN_LIMIT = 9;
    public static final int QUICK_OPTION_LIMIT = 2;
    public static final long TERMINAL_GRACE_MS = 8_000;
    public static final int ZH_LIMIT = 7;

    private IslandText() {}

    /** 快捷选项数限制在 0..[QUICK_OPTION_LIMIT]。 */
    public static int quickOptionCount(int offered) {
        return Math.max(0, Math.min(QUICK_OPTION_LIMIT, offered));
    }

    /** 按钮槽：chip、发送（有输入且已订阅且有 chip）、输入（未满 [ACTION_LIMIT]）、打开 app（无 chip 时）。 */
    public static QuickSlots quickSlots(int offered, boolean hasInput, boolean subscribed) {
        int chips = quickOptionCount(offered);
        boolean submit = hasInput && subscribed && chips > 0;
        // The custom-input slot appears only while the buttons so far leave room under
        // ACTION_LIMIT. Offered 5 with input and subscribed gives 2 chips + submit = 3, so there
        // is no custom slot.
        boolean custom = chips + (submit ? 1 : 0) < ACTION_LIMIT;
        // The open-app slot shows only when there are no chips. Offered 0 gives 0 chips, no
        // submit, custom true (0 < 3), and openApp true (1 < 3), so count() is 2.
        boolean openApp = chips == 0 && chips + (custom ? 1 : 0) < ACTION_LIMIT;
        return new QuickSlots(chips, submit, custom, openApp);
    }

    /** trim 后按码点截到中 [ZH_LIMIT] / 英 [EN_LIMIT]，不加后缀；null→""。 */
    public static String clip(String text, boolean chinese) {
        if (text == null) return "";
        String value = text.trim();
        int limit = chinese ? ZH_LIMIT : EN_LIMIT;
        // Cutting at offsetByCodePoints keeps surrogate pairs whole. A 12-code-point English
        // string keeps its first 9 code points.
        return value.codePointCount(0, value.length()) <= limit ? value : value.substring(0, value.offsetByCodePoints(0, limit));
    }

    /** 实况权重 5(等你确认)4(停止中)3(执行)2(思考中)1(运行中)0(无实况/未知/已关闭)。 */
    public static int rank(AgentTaskState.View task) {
        // Dismissed or inactive tasks score 0 whatever their phase, so pick and levelCounts ignore
        // them.
        if (task == null || task.dismissed() || !task.active()) return 0;
        if ("unknown".equals(task.phase())) return 0;
        // The stopping flag outranks every phase except waiting. A tool-phase task that is
        // stopping scores 4, not 3.
        if (task.stopping() || "stop-requested".equals(task.phase())) return 4;
        return switch (task.phase()) {
            case "waiting" -> 5;
            case "tool" -> 3;
            case "reply" -> 2;
            default -> 1;
        };
    }

    /** 最高 rank 胜出，平手取 started 较早者；无实况件返回 null。 */
    public static AgentTaskState.View pick(List<AgentTaskState.View> entries) {
        if (entries == null) return null;
        AgentTaskState.View best = null;
        int bestRank = 0;
        for (AgentTaskState.View task : entries) {
            int rank = rank(task);
            if (rank == 0) continue;
            // On an equal rank with an equal start time, the earlier entry in the list is kept,
            // because the comparison is strict.
            if (best == null || rank > bestRank
                    || (rank == bestRank && task.started() < best.started())) {
                best = task;
                bestRank = rank;
            }
        }
        return best;
    }

    /** 先取实况主件；没有则取 ttlMs 内 seen 最近的未关闭终局件。 */
    public static AgentTaskState.View pickForDisplay(List<AgentTaskState.View> entries, long now, long ttlMs) {
        AgentTaskState.View live = pick(entries);
        if (live != null) return live;
        if (entries == null) return null;
        AgentTaskState.View best = null;
        for (AgentTaskState.View task : entries) {
            // Only ended tasks that are not dismissed are considered. The fallback then picks the
            // one seen most recently, not the one that started earliest.
            if (task == null || task.active() || task.dismissed()) continue;
            long age = now - task.seen();
            if (age < 0 || age > ttlMs) continue;
            if (best == null || task.seen() > best.seen()) best = task;
        }
        return best;
    }

    /** 通知 tag："dsha-task:" + key；null→null。 */
    public static String tagOf(AgentTaskState.View task) {
        return task == null ? null : "dsha-task:" + task.key();
    }

    /** 按阶段生成岛行短文；stopping 时改为停止中；经 [clip] 限长。 */
    public static String shortText(AgentTaskState.View task, boolean chinese) {
        if (task == null) return "";
        String text = switch (task.phase()) {
            case "waiting" -> chinese ? "等你确认" : "Needs you";
            case "stop-requested" -> chinese ? "正在停止" : "Stopping";
            case "tool" -> {
                String tool = toolName(task.detail());
                // toolName returns at most 4 code points, so "Tool " + tool stays within EN_LIMIT
                // (9) and "执行·" + tool within ZH_LIMIT (7). The clip below does not cut the tool
                // name.
                yield tool.isEmpty() ? (chinese ? "执行中" : "Working")
                        : (chinese ? "执行·" + tool : "Tool " + tool);
            }
            case "reply" -> chinese ? "思考中" : "Thinking";
            case "ended" -> endedText(task.reason(), chinese);
            case "unknown" -> chinese ? "状态未知" : "Unknown";
            default -> chinese ? "运行中" : "Running";
        };
        // This override applies whatever the phase is, so a stopping task shows the stopping label
        // even when its phase is ended or unknown.
        if (task.stopping() && !"stop-requested".equals(task.phase())) {
            text = chinese ? "正在停止" : "Stopping";
        }
        return clip(text, chinese);
    }

    /** ended 的结束原因文案。 */
    private static String endedText(String reason, boolean chinese) {
        // Null is turned into "" because a switch on a null String throws NullPointerException. An
        // empty reason falls to the generic ended label.
        reason = reason == null ? "" : reason;
        return switch (reason) {
            case "completed" -> chinese ? "完成" : "Done";
            case "interrupted", "aborted" -> chinese ? "已停止" : "Stopped";
            case "max-tokens" -> chinese ? "已达上限" : "Limit";
            case "connection-lost" -> chinese ? "已断开" : "Offline";
            case "error", "blocked" -> chinese ? "需处理" : "Attention";
            default -> chinese ? "已结束" : "Ended";
        };
    }

    /** 从 `detail` 取工具短名（≤4 码点），示例 "read · file" → "read"；null→""。 */
    static String toolName(String detail) {
        if (detail == null) return "";
        // The separator is space, middle dot, space. With "search web · x" the head is "search
        // web", the first word is "search", and the 4-code-point cut gives "sear".
        int sep = detail.indexOf(" \u00b7 ");
        String head = (sep >= 0 ? detail.substring(0, sep) : detail).trim();
        int space = head.indexOf(' ');
        if (space >= 0) head = head.substring(0, space);
        return head.codePointCount(0, head.length()) > 4
                ? head.substring(0, head.offsetByCodePoints(0, 4)) : head;
    }

    /**
     * Formats elapsed time, with negative input clamped to 0 and fractional seconds dropped.
     * 45_000 gives "45s" in both languages; 90_000 gives "1m30s" or "1分30秒"; 3_725_000 gives 62
     * minutes and 5 seconds, shown as "1h02m" or "1小时02分", because seconds are dropped once the
     * time reaches an hour.
     */
    public static String duration(long millis, boolean chinese) {
        long s = Math.max(0, millis) / 1000;
        if (s < 60) return s + "s";
        long m = s / 60;
        long rs = s % 60;
        if (m < 60) {
            if (chinese) return rs == 0 ? m + "分" : m + "分" + rs + "秒";
            return rs == 0 ? m + "m" : m + "m" + rs + "s";
        }
        long h = m / 60;
        long rm = m % 60;
        // Minutes are padded to two digits only in the hour form, so 1 hour 2 minutes reads
        // "1h02m" rather than "1h2m".
        String pad = rm < 10 ? "0" + rm : Long.toString(rm);
        return chinese ? h + "小时" + pad + "分" : h + "h" + pad + "m";
    }

    /** 最终按钮槽；[count] 为总按钮数。 */
    public record QuickSlots(int options, boolean submit, boolean custom, boolean openApp) {
        /**
         * The total is the number of buttons drawn. quickSlots keeps it at or below ACTION_LIMIT,
         * because submit needs a chip, and openApp needs no chips.
         */
        public int count() { return options + (submit ? 1 : 0) + (custom ? 1 : 0) + (openApp ? 1 : 0); }
    }
}

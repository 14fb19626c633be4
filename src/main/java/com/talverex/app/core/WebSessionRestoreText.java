/*
 * Supplies bilingual wording for recovering a previous Web instance, with each message chosen
 * through UiText.choose between a Chinese and an English form. Callers pass phase or reason codes
 * as plain strings. progress turns a live phase and attempt count into a line shown while
 * checking, state turns a reason code into a short label, and unresolved turns the same code into
 * a full explanation when recovery ends without a start. The other methods return fixed text for
 * settled outcomes.
 */
package com.talverex.app.core;

import com.talverex.app.util.UiText;

/**
 * User-facing wording for Web session recovery.
 */
public final class WebSessionRestoreText {
    private WebSessionRestoreText() {
    }

    /**
     * Groups a reason code, an attempt count and a notice text into one immutable value.
     */
    public record Status(String reason, int attempts, String notice) {
    }

    /**
     * Shown when a start request waits on the recovery check and resumes by itself once the check
     * finishes.
     */
    public static String deferred() {
        return UiText.choose(
                "正在核对原 Web 实例，完成后会自动继续这次启动",
                "Checking the previous Web instance; this start will continue automatically.");
    }

    public static String progress(String phaseName, int attempts) {
        // A null phase is mapped to the empty string because a switch on a null String throws
        // NullPointerException, and the empty string falls through to the default message.
        return switch (phaseName == null ? "" : phaseName) {
            case "AUTHENTICATING" -> UiText.choose(
                    "正在恢复原 Web 连接…",
                    "Reconnecting to the existing Web instance…");
            // A positive count is capped at 3 to match the "up to 3" wording, so attempts 5 prints
            // 3 while attempts 2 prints 2. A count of zero or below selects the wording without a
            // number.
            case "AUTH_UNAVAILABLE" -> attempts > 0
                    ? UiText.format(UiText.choose(
                            "原 Web 仍存活，第 %s 次复核未通过，正在重试（最多 3 次）",
                            "The existing Web is still alive; check %s failed "
                                    + "and is retrying (up to 3)."),
                            Math.min(attempts, 3))
                    : UiText.choose(
                            "原 Web 仍存活，正在复核连接…",
                            "The existing Web is alive; rechecking the link…");
            // Both launcher phases share one message, since in either case the Web itself has
            // already exited.
            case "LAUNCHER_EXIT", "LAUNCHER_PENDING" -> UiText.choose(
                    "原 Web 已退出，正在确认启动器退出…",
                    "The previous Web exited; confirming its launcher has exited…");
            default -> UiText.choose(
                    "正在核对原 Web 实例…",
                    "Checking the previous Web instance…");
        };
    }

    /**
     * Returns a short label for a reason code. Null or unrecognised codes get the generic
     * "unconfirmed" label, which reads the same as IDENTITY_UNKNOWN in English.
     */
    public static String state(String code) {
        return switch (code == null ? "" : code) {
            case "AUTH_UNAVAILABLE" -> UiText.choose("原实例连接不可用", "Existing Web unreachable");
            case "LAUNCHER_PENDING" -> UiText.choose("启动器仍在退出", "Launcher still exiting");
            case "LAUNCHER_UNKNOWN" -> UiText.choose("启动器状态未知", "Launcher state unknown");
            case "RETIRE_UNAVAILABLE" -> UiText.choose("旧实例记录未清理", "Old instance record not cleared");
            case "RECORD_UNAVAILABLE" -> UiText.choose("实例记录不可读", "Instance record unreadable");
            case "IDENTITY_UNKNOWN" -> UiText.choose("原实例身份待确认", "Previous instance unconfirmed");
            case "INCOMPATIBLE" -> UiText.choose("原实例版本不兼容", "Instance version incompatible");
            case "INTERRUPTED" -> UiText.choose("恢复核对被中断", "Recovery check interrupted");
            default -> UiText.choose("原实例待确认", "Previous instance unconfirmed");
        };
    }

    /**
     * Returns the full explanation for the same codes that state labels, used once recovery has
     * stopped without starting a new instance. Null falls to the default text as in progress.
     */
    public static String unresolved(String code) {
        return switch (code == null ? "" : code) {
            case "AUTH_UNAVAILABLE" -> UiText.choose("原 Web 实例仍然存活，但连接暂不可用；自动复核已结束。返回本页会再核对一次，也可查看诊断。", "The previous Web is still alive but not reachable. Automatic checks ended; returning to this page checks once more. Diagnostics are available.");
            case "LAUNCHER_PENDING" -> UiText.choose("原 Web 已退出，但启动器仍在退出；为避免重复实例，暂未启动。稍后重试。", "The previous Web exited but its launcher is still exiting. No new instance was started; retry shortly.");
            case "LAUNCHER_UNKNOWN" -> UiText.choose("原 Web 已退出，但无法确认启动器状态；暂未启动新实例。可查看诊断，或正常停止后重试。", "The previous Web exited, but its launcher's state is unknown. No new instance was started. Inspect diagnostics or stop normally before retrying.");
            case "RETIRE_UNAVAILABLE" -> UiText.choose("已确认原 Web 与启动器退出，但旧实例记录清理失败；记录已保留，稍后重试。", "The previous Web and launcher exited, but its record could not be retired. The record was kept; retry shortly.");
            case "RECORD_UNAVAILABLE" -> UiText.choose("原实例记录不可读，现场已保留；可查看诊断。", "The previous instance record is unreadable; its state was kept. Diagnostics are available.");
            case "IDENTITY_UNKNOWN" -> UiText.choose("原 Web 实例身份无法确认；为避免重复实例，本次没有启动。可查看诊断了解核对阶段；点停止后，普通停止无法确认退出时会提示按身份核验强制结束。重启 App 会重新核对。", "The previous Web instance cannot be identified, so no new instance was started. Inspect diagnostics for the check stage; tap Stop — if a normal stop cannot confirm exit, a verified forced stop is offered. Restarting the app rechecks.");
            case "INCOMPATIBLE" -> UiText.choose("原实例来自不兼容的应用版本，未自动接回；确认旧进程退出后可启动。", "The existing instance belongs to an incompatible app version and was not reattached. Start after confirming its exit.");
            case "INTERRUPTED" -> UiText.choose("恢复核对被中断，未启动新实例；请重试。", "The recovery check was interrupted and no new instance was started. Retry.");
            default -> UiText.choose("原 Web 实例状态待确认，请查看诊断或正常停止后重试", "The previous Web instance is unconfirmed. Inspect diagnostics or stop it normally before retrying.");
        };
    }

    /**
     * Final message once both the exit and the retirement of the old record are confirmed.
     */
    public static String exited() {
        return UiText.choose("已确认原 Web 实例退出，旧记录已清理；可以直接启动。", "The previous Web instance exited and its record was retired. You can start now.");
    }

    /**
     * Used when reattaching succeeded, so no new start is needed.
     */
    public static String restoredNoStart() {
        return UiText.choose("已重新接入原 Web 实例，无需重新启动。", "Reconnected to the existing Web instance; no restart is needed.");
    }

    /**
     * Unlike exited, this message marks a pending start that is now proceeding rather than waiting
     * for the user.
     */
    public static String continuingAfterExit() {
        return UiText.choose("旧 Web 实例已确认退出，正在继续这次启动…", "The previous Web instance has exited; continuing this start…");
    }

    public static String continuingAfterNoRecord() {
        return UiText.choose("没有待恢复的旧实例，正在继续这次启动…", "There is no previous instance to recover; continuing this start…");
    }

    /**
     * Generic failure message for a deferred start that could not resume; it carries no reason
     * code.
     */
    public static String continuationBlocked() {
        return UiText.choose("启动请求未能继续，请检查运行状态后重试。", "The start request could not continue. Check the run status and retry.");
    }
}

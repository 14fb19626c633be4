/*
 * Turns screen-mode switching into user-facing text: the confirmation asked before turning a mode
 * on, display names for each mode, and a Result for each outcome ScreenModePolicy reports. Every
 * string is passed to UiText.choose as a Chinese and English pair, so the text follows the
 * language at call time. result picks kind, status line and toast from the outcome, the mode
 * involved and any virtual screen detail.
 */
package com.talverex.app.util;

public final class ScreenModeFeedback {

    /** Result of switching to a screen mode, already translated to current UI text. */
    public static final class Result {
        /**
         * FAILURE is also used when VIRTUAL was switched to or kept but its screen was not
         * created.
         */
        public final Kind kind;
        /**
         * The mode name plus a short suffix, or the bare name for UNCHANGED.
         */
        public final String status;
        public final String toast;

        Result(Kind kind, String status, String toast) {
            this.kind = kind;
            this.status = status;
            this.toast = toast;
        }
    }

    public enum Kind { SUCCESS, UNCHANGED, FAILURE }

    private ScreenModeFeedback() {
    }

    /** Turning a screen ON takes an explicit confirmation; turning OFF never does. */
    public static boolean needsConfirmation(ScreenModePolicy.Mode current, ScreenModePolicy.Mode target) {
        // For example, OFF to PHYSICAL needs it, PHYSICAL to PHYSICAL does not, and a null target
        // does not.
        return target != null && target != ScreenModePolicy.Mode.OFF && target != current;
    }

    public static String confirmTitle(ScreenModePolicy.Mode mode) {
        // Any mode other than VIRTUAL, including OFF or null, gets the physical wording; the same
        // holds for confirmMessage and confirmAction.
        return mode == ScreenModePolicy.Mode.VIRTUAL
            ? UiText.choose("开启虚拟识屏？", "Turn on virtual screen?")
            : UiText.choose("开启实体识屏？", "Turn on physical screen?");
    }

    public static String confirmMessage(ScreenModePolicy.Mode mode) {
        if (mode == ScreenModePolicy.Mode.VIRTUAL) {
            return UiText.choose(
                "开启后，助手在一块独立的虚拟屏上读取和操作，不会直接操作你的主屏。虚拟屏由本应用持有；不需要时可在本页切回「关闭」并回收。",
                "Once on, the assistant reads and operates a separate virtual screen, not your main screen. The app owns that screen; switch back to Off on this page to reclaim it.");
        }
        return UiText.choose(
            "开启后，助手可以读取主屏当前显示的内容，并在你明确要求时点按或输入。每次任务仍需你确认开始；不需要时可在本页切回「关闭」，撤销无障碍也会自动关闭。",
            "Once on, the assistant can read what the main screen shows and tap or type only when you ask. Each task still needs your start confirmation; switch back to Off on this page anytime, and revoking accessibility turns it off too.");
    }

    public static String confirmAction(ScreenModePolicy.Mode mode) {
        return mode == ScreenModePolicy.Mode.VIRTUAL
            ? UiText.choose("开启虚拟识屏", "Turn on virtual")
            : UiText.choose("开启实体识屏", "Turn on physical");
    }

    public static String modeName(ScreenModePolicy.Mode mode) {
        // A null mode throws NullPointerException, as a switch on an enum does; successToast and
        // unchangedToast behave the same.
        switch (mode) {
            case PHYSICAL:
                return UiText.choose("实体识屏", "Physical screen");
            case VIRTUAL:
                return UiText.choose("虚拟识屏", "Virtual screen");
            case OFF:
            default:
                return offStateWord();
        }
    }

    public static String offStateWord() {
        String language = UiText.language();
        // Both Chinese codes get the shorter Chinese word; other languages pass the longer Chinese
        // wording to choose. The English text is Off either way.
        if ("zh".equals(language) || "zh-Hant".equals(language)) {
            return UiText.choose("关闭", "Off");
        }
        return UiText.choose("已关闭", "Off");
    }

    public static String cleanupPendingToast() {
        return UiText.choose(
            "虚拟屏还在收尾（待清理），暂不能切换；请到虚拟识屏页点「核验关闭」后再试。",
            "The virtual screen is still being cleaned up; open the virtual screen page, confirm it closed, then try again.");
    }

    public static Result result(
        ScreenModePolicy.Mode target, ScreenModePolicy.Mode current,
        ScreenModePolicy.Switch outcome, String cleanupDetail) {
        // A null detail becomes empty so the VIRTUAL checks below need only isEmpty. A non-empty
        // detail means the virtual screen was not created.
        String detail = cleanupDetail == null ? "" : cleanupDetail;
        // A missing outcome counts as a failure, and the status keeps the current mode because
        // nothing moved.
        if (outcome == null) {
            return new Result(Kind.FAILURE,
                status(current, UiText.choose(" · 切换未完成", " · not switched")),
                UiText.choose("切换失败，请重试。", "Could not switch. Try again."));
        }
        switch (outcome) {
            case ALLOWED:
                // Even though the switch was allowed, a VIRTUAL target with a detail is reported
                // as FAILURE. The status names the target and the toast includes the detail.
                if (target == ScreenModePolicy.Mode.VIRTUAL && !detail.isEmpty()) {
                    return new Result(Kind.FAILURE,
                        status(target, UiText.choose(" · 虚拟屏未创建", " · screen not created")),
                        UiText.format(UiText.choose(
                            "已开启虚拟识屏，但虚拟屏未创建：%s",
                            "Virtual mode is on but the screen was not created: %s"), detail));
                }
                return new Result(Kind.SUCCESS,
                    status(target, UiText.choose(" · 已切换", " · switched")),
                    successToast(target));
            case UNCHANGED:
                // The same failure applies when VIRTUAL was already the mode but its screen still
                // does not exist.
                if (target == ScreenModePolicy.Mode.VIRTUAL && !detail.isEmpty()) {
                    return new Result(Kind.FAILURE,
                        status(target, UiText.choose(" · 虚拟屏未创建", " · screen not created")),
                        UiText.format(UiText.choose(
                            "已开启虚拟识屏，但虚拟屏未创建：%s",
                            "Virtual mode is on but the screen was not created: %s"), detail));
                }
                return new Result(Kind.UNCHANGED, modeName(target), unchangedToast(target));
            case NOT_ADMITTED:
                // Failure statuses name current because the mode stayed put, while this toast
                // names the target that was refused.
                return new Result(Kind.FAILURE,
                    status(current, UiText.choose(" · 条件未满足", " · requirements not met")),
                    UiText.format(UiText.choose(
                        "条件未满足，无法开启：%s", "Requirements not met: %s"),
                        modeName(target)));
            case CLEANUP_PENDING:
                return new Result(Kind.FAILURE,
                    status(current, UiText.choose(" · 待清理", " · cleanup pending")),
                    cleanupPendingToast());
            // Falls back to the same text as a missing outcome.
            default:
                return new Result(Kind.FAILURE,
                    status(current, UiText.choose(" · 切换未完成", " · not switched")),
                    UiText.choose("切换失败，请重试。", "Could not switch. Try again."));
        }
    }

    private static String status(ScreenModePolicy.Mode mode, String suffix) {
        // For example, VIRTUAL with " · switched" gives "Virtual screen · switched" in English.
        return modeName(mode) + suffix;
    }

    private static String successToast(ScreenModePolicy.Mode mode) {
        switch (mode) {
            case PHYSICAL:
                return UiText.choose("已切换到实体识屏；可在此页随时关闭。",
                    "Physical screen is on; turn it off on this page anytime.");
            case VIRTUAL:
                return UiText.choose("已切换到虚拟识屏；可在此页随时关闭。",
                    "Virtual screen is on; turn it off on this page anytime.");
            case OFF:
            default:
                return UiText.choose("已关闭识屏。", "Screen access is off.");
        }
    }

    private static String unchangedToast(ScreenModePolicy.Mode mode) {
        switch (mode) {
            case PHYSICAL:
                return UiText.choose("当前已是实体识屏。", "Physical screen is already on.");
            case VIRTUAL:
                return UiText.choose("当前已是虚拟识屏。", "Virtual screen is already on.");
            case OFF:
            default:
                return UiText.choose("识屏已是关闭。", "Screen access is already off.");
        }
    }
}

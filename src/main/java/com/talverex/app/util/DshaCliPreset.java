/*
 * Builds the bash script for the DSH CLI terminal preset, with its messages in Chinese or English.
 * The script restores terminal modes, reports whether `dsh --version` succeeds, prints usage
 * guidance, then hands over to a login shell.
 */
package com.talverex.app.util;

/** Shell script for the DSH CLI terminal preset. */
public final class DshaCliPreset {
    public static final String TITLE = "DSH CLI";

    private DshaCliPreset() {}

    public static String[] guestCommand(String language) {
        // The whole script is passed as the single argument to `bash -c`.
        return new String[] {"/bin/bash", "-c", script(language)};
    }

    public static String script(String language) {
        // A language of "zh-CN" or "zh-TW" gives Chinese, and null or any other value gives
        // English.
        boolean chinese = language != null && language.startsWith("zh");
        // Script lines are joined with newlines. `exec` must come last because it replaces the
        // script's shell, so nothing after it would run.
        return String.join("\n",
                "stty sane 2>/dev/null || stty echo icanon 2>/dev/null || true",
                // Probe the launcher with --version only; actual work stays explicit.
                "if _dsha_cli_version=$(dsh --version 2>/dev/null); then",
                "  printf 'DSH CLI \u00b7 dsh %s\\n' \"$_dsha_cli_version\"",
                "else",
                "  " + say(chinese
                        ? "DSH CLI：dsh 不可用，请先完成环境安装；当前仍是普通 shell。"
                        : "DSH CLI: dsh is unavailable; finish the environment installation first. This is still a plain shell."),
                "fi",
                say(chinese
                        ? "DSH CLI：这里没有交互式 dsh TUI，只有 dsh 启动器 + 登录 shell。"
                        : "DSH CLI: there is no interactive dsh TUI here, only the dsh launcher plus a login shell."),
                say(chinese
                        ? "一次性任务用 dsh --profile headless \"<任务>\"；headless 默认不读取 GUI 保存的凭据，需要时自行提供环境变量或 .env。"
                        : "For one-shot tasks use dsh --profile headless \"<task>\"; headless does not read GUI-saved credentials by default, so provide env vars or .env yourself."),
                say(chinese
                        ? "不要在终端启动 dsh web，也不要对 Web 正在使用的 profile 执行 dsh plugin --profile web ...；Web 由 DSHA 管理。"
                        : "Do not start dsh web here, and do not run dsh plugin --profile web ... against the profile Web is using; DSHA manages Web."),
                say(chinese ? "可先用 dsh --help 查看启动器命令。"
                        : "Start with dsh --help to inspect launcher commands."),
                "exec /bin/bash -l");
    }

    private static String say(String message) {
        // The message is printf's argument, not its format, so `%` or backslashes in it are
        // printed as they are.
        return "printf '%s\\n' " + ShellQuote.arg(message);
    }
}

/*
 * Classifies startup failure text into a Failure, turns recorded startup status into an Outcome,
 * and chooses which Kind the recovery page shows, with its localized title, detail text, history
 * labels and action blocks. classify tries causes in a fixed priority order, and the first match
 * wins: port conflict, process exit, health timeout, unreadable credential, plugin registration
 * markers, plugin log lines, config check, then a catch-all. page(Input) ranks live state above
 * stored history. The Kind and Failure it settles on feed title, detail, blocked and key. All
 * methods are static, and the class holds no mutable state.
 */
package com.talverex.app.util;

import java.util.Locale;
import java.util.regex.Pattern;

/** Pure startup outcome and recovery-page decisions. */
public final class StartupRecoveryState {
    /**
     * Chinese source message. anyLanguage compares the trimmed evidence to this message in every
     * UI language, and the whole string must match.
     */
    private static final String HEALTH_REASON = "服务连续三次健康检查未响应";
    /**
     * In both exit templates, the first %s becomes Failure.subject and the second becomes
     * Failure.code. exit() tries each template in every UI language.
     */
    private static final String EXIT_BEFORE = "%s 进程退出，退出码 %s（鉴权前）";
    private static final String EXIT_AFTER = "%s 进程退出，退出码 %s（鉴权后）";
    /**
     * Captures one to five digits without checking the port range. classify runs it over the
     * evidence and the log joined together.
     */
    private static final Pattern PORT_LINE = Pattern.compile("Web 端口被占用：([0-9]{1,5})");
    /**
     * Captures at most 180 characters up to the line end. classify keeps only the last match in
     * the log.
     */
    private static final Pattern PLUGIN_LINE = Pattern.compile("插件加载异常：([^\\n]{1,180})");
    /**
     * Only the presence of this prefix matters. Nothing after it is captured.
     */
    private static final Pattern CONFIG_LINE = Pattern.compile("启动配置检查失败：");
    /**
     * Each entry must equal the whole trimmed evidence in some UI language. A reason that only
     * contains one of them does not count.
     */
    private static final String[] CREDENTIAL_REASONS = {
            "API Key 暂时无法读取，请解锁设备后重试。原凭据已保留。",
            "保存 API Key 的设备密钥已失效，请重新输入。原记录未自动删除。",
            "当前设备无法读取已保存的 API Key，请重试或重新输入。原记录已保留。"
    };

    /**
     * tone sets how serious a state looks on screen, and code is a stable identifier. The code is
     * empty for the four non-failure states. PORT failures copy this code into Failure.code, while
     * REGISTER and EXIT failures carry their own codes instead.
     */
    public enum Kind {
        IDLE(Tone.IDLE, ""),
        RUNNING(Tone.GOOD, ""),
        STARTING(Tone.INFO, ""),
        STOPPED(Tone.IDLE, ""),
        PORT(Tone.BAD, "WEB_PORT_IN_USE"),
        PLUGIN(Tone.BAD, "PLUGIN_LOAD_FAILED"),
        REGISTER(Tone.BAD, "PLUGIN_REGISTER_FAILED"),
        PAGE(Tone.BAD, "WEB_PAGE_FATAL"),
        CONFIG(Tone.BAD, "CONFIG_CHECK_FAILED"),
        EXIT(Tone.BAD, "PROCESS_EXITED"),
        CREDENTIAL(Tone.BAD, "API_KEY_UNREADABLE"),
        HEALTH(Tone.BAD, "HEALTH_CHECK_TIMEOUT"),
        FAILED(Tone.BAD, "STARTUP_FAILED"),
        ENVIRONMENT(Tone.BAD, "RUNTIME_BROKEN"),
        INTERRUPTED(Tone.WARN, "STARTUP_INTERRUPTED"),
        PENDING(Tone.WARN, "REPAIR_PENDING"),
        BUSY(Tone.WARN, "ENV_TASK_BUSY");

        public final Tone tone;
        public final String code;
        Kind(Tone tone, String code) { this.tone = tone; this.code = code; }
    }

    /**
     * Produced by outcome() from a status record. It also decides which elapsed figure
     * elapsedLabel shows.
     */
    public enum Outcome {
        READY(Tone.GOOD),
        READY_SAFE(Tone.GOOD),
        READY_THEN_STOPPED(Tone.GOOD),
        READY_WAITING(Tone.INFO),
        RUNNING(Tone.INFO),
        CANCELLED(Tone.IDLE),
        INTERRUPTED(Tone.WARN),
        FAILED(Tone.BAD),
        LOST_AFTER_READY(Tone.BAD);

        public final Tone tone;
        Outcome(Tone tone) { this.tone = tone; }
    }

    /**
     * Selects the rule set in blocked(). PENDING_ONLY is the only guard that is allowed just when
     * a repair is pending.
     */
    public enum Guard { START, CHANGE, RESTORE, PENDING_ONLY }

    public enum Tone { GOOD, INFO, IDLE, WARN, BAD }

    /**
     * Mutable snapshot the caller fills before calling page(). environmentReady defaults to true,
     * so an Input left unset never reports ENVIRONMENT.
     */
    public static final class Input {
        public boolean busy;
        public boolean environmentReady = true;
        public boolean pending;
        public boolean starting;
        public boolean running;
        public Outcome latest;
        public Failure storedFailure;
        public Failure latestFailure;
    }

    public static final class Failure {
        public final Kind kind;
        public final String subject;
        public final String code;
        public final String raw;

        /**
         * Null parts become empty strings, so title can read subject and key can hash raw without
         * null checks.
         */
        Failure(Kind kind, String subject, String code, String raw) {
            this.kind = kind;
            this.subject = subject == null ? "" : subject;
            this.code = code == null ? "" : code;
            this.raw = raw == null ? "" : raw;
        }
    }

    /**
     * A cause found earlier in the chain shadows later ones. For example, evidence containing
     * BUILTIN_REGISTER_TIMEOUT becomes REGISTER even when the log also has a plugin line. Every
     * result keeps the trimmed evidence as raw.
     */
    public static Failure classify(String evidence, String log, boolean afterAuthentication) {
        String proof = evidence == null ? "" : evidence.trim();
        String records = log == null ? "" : log;
        // A positive conflict port is preferred as the subject over any port parsed from the text.
        int conflict = WebPortPolicy.conflictPort(proof);
        // The evidence comes first, so a port named in it is found before one in the log. When
        // conflict is positive, find() never runs and group(1) is not read.
        java.util.regex.Matcher port = PORT_LINE.matcher(proof + "\n" + records);
        if (conflict > 0 || port.find()) {
            return new Failure(Kind.PORT,
                    conflict > 0 ? Integer.toString(conflict) : port.group(1),
                    Kind.PORT.code, proof);
        }
        // The evidence must match an exit template in full, not merely contain one.
        String[] exit = exit(proof);
        if (exit != null) {
            return new Failure(Kind.EXIT, exit[0], exit[1], proof);
        }
        if (anyLanguage(proof, HEALTH_REASON)) {
            return new Failure(Kind.HEALTH, "", "", proof);
        }
        for (String reason : CREDENTIAL_REASONS) {
            if (anyLanguage(proof, reason)) {
                return new Failure(Kind.CREDENTIAL, "", "", proof);
            }
        }
        // The registration markers are substring checks on the evidence only, unlike the plugin
        // and config checks, which also read the log.
        Failure register = registerFailure(proof);
        if (register != null) {
            return register;
        }
        java.util.regex.Matcher plugin = PLUGIN_LINE.matcher(records);
        String plugins = "";
        // Every match overwrites the last one, so a log with plugin lines for A and then B reports
        // B.
        while (plugin.find()) {
            plugins = plugin.group(1).trim();
        }
        if (!plugins.isEmpty()) {
            // The same plugin line counts as a web page fault once authentication has happened,
            // and as a plugin load fault before it.
            return new Failure(afterAuthentication ? Kind.PAGE : Kind.PLUGIN,
                    plugins, "", proof);
        }
        // The config prefix may appear in either the log or the evidence.
        if (CONFIG_LINE.matcher(records).find()
                || CONFIG_LINE.matcher(proof).find()) {
            return new Failure(Kind.CONFIG, "", "", proof);
        }
        return new Failure(Kind.FAILED, "", "", proof);
    }

    /**
     * Returns null when no marker is present, so classify goes on to the plugin check. Lock
     * markers are tested first, so evidence holding both a lock marker and
     * BUILTIN_REGISTER_TIMEOUT yields PLUGIN_REGISTER_LOCK. The substring BUILTIN_REGISTER_EXIT_
     * matches any suffix.
     */
    private static Failure registerFailure(String evidence) {
        if (evidence.contains("PLUGIN_PROFILE_LOCK_STALE")
                || evidence.contains("PLUGIN_PROFILE_LOCK_TIMEOUT")) {
            return new Failure(Kind.REGISTER, "", "PLUGIN_REGISTER_LOCK", evidence);
        }
        if (evidence.contains("BUILTIN_REGISTER_TIMEOUT")) {
            return new Failure(Kind.REGISTER, "", "PLUGIN_REGISTER_TIMEOUT", evidence);
        }
        if (evidence.contains("BUILTIN_REGISTER_EXIT_")
                || evidence.contains("BUILTIN_REGISTER_RECEIPT_MISSING")
                || evidence.contains("BUILTIN_REGISTER_NO_RESULT")
                || evidence.contains("BUILTIN_REGISTER_FAIL")) {
            return new Failure(Kind.REGISTER, "", "PLUGIN_REGISTER_FAILED", evidence);
        }
        return null;
    }

    /**
     * Returns {subject, exit code} from the first language and template that match the whole
     * evidence, else null. For example, the template A%sB%sC yields the regex
     * ^\QA\E(.+?)\QB\E(.+?)\QC\E$, and evidence AfooB137C gives {"foo", "137"}.
     */
    static String[] exit(String evidence) {
        for (String language : UiLanguagePreference.LANGUAGES) {
            String[] patterns = {
                    translate(language, EXIT_BEFORE),
                    translate(language, EXIT_AFTER)
            };
            for (String message : patterns) {
                java.util.regex.Matcher matcher = templatePattern(message).matcher(evidence);
                if (matcher.matches()) {
                    return new String[] { matcher.group(1), matcher.group(2) };
                }
            }
        }
        return null;
    }

    /**
     * Chinese is the source language and is returned unchanged. Any other language looks up the
     * source through UiMessages. A missing entry or a runtime exception falls back to the Chinese
     * text, so matching still has a template to compare against.
     */
    private static String translate(String language, String message) {
        if ("zh".equals(language)) {
            return message;
        }
        try {
            String translated = UiMessages
                    .forLanguage(language).get(message);
            return translated == null ? message : translated;
        } catch (RuntimeException failed) {
            return message;
        }
    }

    /**
     * Uses exact equality, so extra prefixes, suffixes or inner whitespace in the evidence prevent
     * a match.
     */
    private static boolean anyLanguage(String evidence, String message) {
        for (String language : UiLanguagePreference.LANGUAGES) {
            if (evidence.equals(translate(language, message))) {
                return true;
            }
        }
        return false;
    }

    /** Converts a %s template into an anchored pattern with one group per placeholder. */
    static Pattern templatePattern(String template) {
        StringBuilder pattern = new StringBuilder("^");
        int cursor = 0;
        while (true) {
            int slot = template.indexOf("%s", cursor);
            if (slot < 0) {
                // Quoting the literal text makes characters such as parentheses and dots match
                // themselves instead of acting as regex syntax.
                pattern.append(java.util.regex.Pattern.quote(
                        template.substring(cursor))).append('$');
                return Pattern.compile(pattern.toString());
            }
            pattern.append(java.util.regex.Pattern.quote(
                    template.substring(cursor, slot)));
            // The lazy group takes the shortest text that still lets the rest of the pattern
            // match, and it needs at least one character.
            pattern.append("(.+?)");
            // Skips the two placeholder characters so the next search starts after this %s.
            cursor = slot + 2;
        }
    }

    /**
     * Passes -1 as stopElapsedMs and elapsedMs as readyElapsedMs. A record without a ready time
     * therefore can never give READY_WAITING through this overload.
     */
    public static Outcome outcome(String status, boolean stable,
            long elapsedMs, boolean webRunning, boolean appReady) {
        return outcome(status, stable, -1L, elapsedMs, webRunning, appReady);
    }

    public static Outcome outcome(String status, boolean stable,
            long stopElapsedMs, long readyElapsedMs,
            boolean webRunning, boolean appReady) {
        // A non-negative ready time means the start reached ready before it stopped or failed.
        boolean recordedReady = readyElapsedMs >= 0L;
        // A null status is treated as the empty string, and any status other than ready, stopped
        // or failed goes to the default branch.
        switch (status == null ? "" : status) {
            case "ready":
                return stable ? Outcome.READY_SAFE : Outcome.READY;
            case "stopped":
                return recordedReady ? Outcome.READY_THEN_STOPPED : Outcome.CANCELLED;
            case "failed":
                return recordedReady ? Outcome.LOST_AFTER_READY : Outcome.FAILED;
            default:
                // Example: status "", stopElapsedMs 5000, webRunning true, appReady false gives
                // READY_WAITING. With both flags true, it gives RUNNING even when stopElapsedMs is
                // set. With neither a stop time nor both flags, it gives INTERRUPTED.
                return stopElapsedMs >= 0L && (!webRunning || !appReady) ? Outcome.READY_WAITING
                        : webRunning && appReady ? Outcome.RUNNING : Outcome.INTERRUPTED;
        }
    }

    /**
     * Only failure kinds have their own short label. IDLE, RUNNING, FAILED and the other
     * non-failure kinds all fall to the unclassified text.
     */
    public static String shortKind(Kind kind) {
        switch (kind) {
            case PORT: return UiText.choose("端口被占用", "Port in use");
            case PLUGIN: return UiText.choose("插件出错", "Plugin error");
            case REGISTER:
                return UiText.choose("插件注册未完成", "Plugin registration incomplete");
            case PAGE: return UiText.choose("网页加载失败", "Web page failed");
            case CONFIG: return UiText.choose("配置检查失败", "Configuration check failed");
            case EXIT: return UiText.choose("进程退出", "Process exited");
            case CREDENTIAL: return UiText.choose("API Key 无法读取", "API key unreadable");
            case HEALTH:
                return UiText.choose("健康检查无响应", "Health check timed out");
            default: return UiText.choose("原因未分类", "Unclassified cause");
        }
    }

    /**
     * failureKind is read only for LOST_AFTER_READY and FAILED, which append its short label after
     * the outcome text.
     */
    public static String outcomeLabel(Outcome outcome, Kind failureKind) {
        switch (outcome) {
            case READY: return UiText.text("成功");
            case READY_SAFE:
                return UiText.choose("成功 · 安全模式", "Succeeded · safe mode");
            case READY_THEN_STOPPED:
                return UiText.choose("成功 · 后已手动停止", "Succeeded · stopped later");
            case READY_WAITING:
                return UiText.choose("已就绪 · 等待进入", "Ready · waiting to enter");
            case RUNNING: return UiText.text("进行中");
            case CANCELLED:
                return UiText.choose("启动时被手动取消", "Cancelled during start");
            case INTERRUPTED:
                return UiText.choose("中断 · 无结果", "Interrupted · no result");
            case LOST_AFTER_READY:
                return UiText.format("就绪后中断 · %s", shortKind(failureKind));
            default:
                return UiText.format("失败 · %s", shortKind(failureKind));
        }
    }

    public static String elapsedLabel(Outcome outcome, long elapsedMs,
            long stopElapsedMs) {
        // Negative inputs clamp to zero, and integer division truncates: 2999 ms shows as 2
        // seconds.
        long stopSeconds = Math.max(0L, stopElapsedMs) / 1000L;
        long reachedSeconds = Math.max(0L, elapsedMs) / 1000L;
        // Outcomes that reached ready show the stopElapsedMs figure. All other outcomes show
        // elapsedMs.
        switch (outcome) {
            case READY:
            case READY_SAFE:
            case READY_THEN_STOPPED:
            case LOST_AFTER_READY:
                return UiText.format("%s 秒就绪", stopSeconds);
            case READY_WAITING:
                return UiText.format("第 %s 秒已就绪", reachedSeconds);
            case RUNNING: return UiText.format("已用 %s 秒", reachedSeconds);
            case CANCELLED: return UiText.format("第 %s 秒取消", reachedSeconds);
            case INTERRUPTED: return UiText.format("第 %s 秒后无记录", reachedSeconds);
            default: return UiText.format("第 %s 秒失败", reachedSeconds);
        }
    }

    /**
     * Live state outranks history in this order: pending repair, busy task, broken environment,
     * starting, running. Only after these does the latest recorded outcome decide the Kind.
     */
    public static Kind page(Input input) {
        if (input.pending) {
            return Kind.PENDING;
        }
        if (input.busy) {
            return Kind.BUSY;
        }
        // Keep this diagnosis ahead of successful, cancelled, or interrupted history.
        if (!input.environmentReady) {
            return Kind.ENVIRONMENT;
        }
        if (input.starting) {
            return Kind.STARTING;
        }
        if (input.running) {
            return Kind.RUNNING;
        }
        if (input.latest == null) {
            // With no recorded outcome, a stored failure from earlier is still shown. Otherwise
            // the page is idle.
            return input.storedFailure == null ? Kind.IDLE : input.storedFailure.kind;
        }
        switch (input.latest) {
            case READY_THEN_STOPPED:
            case CANCELLED:
                return Kind.STOPPED;
            case READY:
            case READY_WAITING:
            case READY_SAFE:
                return Kind.IDLE;
            case RUNNING:
            // A record still marked RUNNING while nothing runs is shown as an interruption, the
            // same as INTERRUPTED.
            case INTERRUPTED:
                return Kind.INTERRUPTED;
            case LOST_AFTER_READY:
            case FAILED:
                // Falls back to the generic FAILED kind when no classified failure accompanies the
                // record.
                return input.latestFailure == null ? Kind.FAILED : input.latestFailure.kind;
            default:
                return Kind.IDLE;
        }
    }

    public static String title(Kind kind, String subject, String code) {
        // code is read only by the REGISTER and EXIT branches. For REGISTER, it holds one of the
        // codes set in registerFailure.
        String value = subject == null ? "" : subject;
        switch (kind) {
            case RUNNING:
                return UiText.choose("DSH 正在正常运行", "DSH is running normally");
            case STARTING:
                return UiText.choose("正在启动 DSH", "Starting DSH");
            case STOPPED:
                return UiText.choose("DSH 已手动停止", "DSH was stopped manually");
            case PORT:
                // A port conflict found without a number gets the generic title instead of an
                // empty port slot.
                return value.isEmpty()
                        ? UiText.choose("启动失败：Web 端口被占用",
                                "Start failed: Web port in use")
                        : UiText.format("启动失败：端口 %s 被占用", value);
            case PLUGIN:
                return UiText.format("启动失败：插件 %s 加载出错", value);
            case REGISTER:
                if ("PLUGIN_REGISTER_TIMEOUT".equals(code)) {
                    return UiText.choose("启动失败：插件注册超时（可直接重试）",
                            "Start failed: plugin registration timed out (retry directly)");
                }
                if ("PLUGIN_REGISTER_LOCK".equals(code)) {
                    return UiText.choose("启动失败：插件配置有待确认的锁（可直接重试）",
                            "Start failed: a plugin configuration lock needs confirmation (retry directly)");
                }
                return UiText.choose("启动失败：插件注册未完成（可直接重试）",
                        "Start failed: plugin registration did not complete (retry directly)");
            case PAGE:
                return UiText.format("网页加载失败：%s 初始化出错", value);
            case CONFIG:
                return UiText.choose("启动失败：启动配置检查未通过",
                        "Start failed: startup configuration check failed");
            case EXIT:
                return UiText.format("启动失败：%s 进程退出，退出码 %s",
                        value, code == null ? "" : code);
            case CREDENTIAL:
                return UiText.choose("启动失败：API Key 无法读取",
                        "Start failed: API key unreadable");
            case HEALTH:
                return UiText.choose("运行中断：服务连续 3 次健康检查无响应",
                        "Interrupted: service missed 3 health checks");
            case INTERRUPTED:
                return UiText.choose("上次启动被中断，没有结果",
                        "Last start was interrupted with no result");
            case ENVIRONMENT:
                return UiText.choose("运行环境损坏或需要更新",
                        "Runtime is damaged or needs an update");
            case PENDING:
                return UiText.choose("有一次配置修复没有完成",
                        "A configuration repair did not finish");
            case BUSY:
                return UiText.text("环境任务进行中");
            case FAILED:
                return UiText.choose("启动失败：原因未分类",
                        "Start failed: cause not classified");
            default:
                return UiText.choose("DSH 未运行", "DSH is not running");
        }
    }

    /**
     * Gives one fixed explanation per Kind in the active UI language. IDLE and any kind not listed
     * get the no-fault text.
     */
    public static String detail(Kind kind) {
        switch (kind) {
            case RUNNING:
                return UiText.choose(
                        "网页已就绪，最近一次启动没有错误。这里的修复操作会先停止 Web。",
                        "The web page is ready and the last start had no errors. Repairs here stop Web first.");
            case STARTING:
                return UiText.choose(
                        "启动完成或失败前，会改动配置的操作暂不可用。",
                        "Actions that change configuration are unavailable until the start succeeds or fails.");
            case STOPPED:
                return UiText.choose(
                        "Web 是手动停止的，这不是故障。",
                        "Web was stopped manually. This is not a fault.");
            case PORT:
                return UiText.choose(
                        "另一个程序正在使用这个端口。改用自动端口或换一个端口后重试。",
                        "Another program is using this port. Switch to an automatic port or choose another, then retry.");
            case PLUGIN:
                return UiText.choose(
                        "只有这个插件报错。卸载它，或先安全启动再到插件页处理。",
                        "Only this plugin reported an error. Remove it, or start in safe mode and fix it on the Plugins page.");
            case REGISTER:
                return UiText.choose(
                        "插件注册没有完成。已经写好的共享依赖链接与插件登记会被下一次启动复用；直接重试通常可以继续，不需要清除数据。若上一次注册被超时结束，重试会接管已退出进程留下的锁。",
                        "Plugin registration did not complete. Shared runtime links and plugin records already written are reused on the next start; retry directly and do not clear data. If the previous attempt was ended by a timeout, the retry takes over the lock left by the exited process.");
            case PAGE:
                return UiText.choose(
                        "后端已启动，网页插件初始化失败。安全启动只加载官方基础界面。",
                        "The backend started but a web plugin failed to initialize. Safe start loads only the official basic interface.");
            case CONFIG:
                return UiText.choose(
                        "配置文件没有通过启动检查。恢复健康快照或新建该配置。",
                        "A configuration file failed the startup check. Restore a healthy snapshot or create that configuration again.");
            case EXIT:
                return UiText.choose(
                        "服务进程意外退出，日志保留了退出前的输出。",
                        "The service process exited unexpectedly. The log keeps its output before exit.");
            case CREDENTIAL:
                return UiText.choose(
                        "已保存的 API Key 读不出来，原记录已保留。到配置页重新输入后再启动。",
                        "The saved API key cannot be read; the original record was kept. Enter it again on the Configuration page, then start.");
            case HEALTH:
                return UiText.choose(
                        "Web 曾正常就绪，之后停止响应并被结束。重试通常可以恢复。",
                        "Web was ready, then stopped responding and was ended. Retrying usually recovers it.");
            case FAILED:
                return UiText.choose(
                        "没有识别出具体原因，下方保留原文。可以先安全启动，或查看日志。",
                        "No specific cause was recognized; the original text is kept below. Try a safe start or view the log.");
            case ENVIRONMENT:
                return UiText.choose(
                        "这不是配置问题，重试和安全启动都无效。请先修复运行环境；对话和配置会单独保护。",
                        "This is not a configuration problem; retrying or safe start will not help. Repair the runtime first; conversations and configuration are protected separately.");
            case INTERRUPTED:
                return UiText.choose(
                        "这次启动既没有成功也没有报错，通常是应用被系统结束。不能确定是否有故障。",
                        "This start neither succeeded nor reported an error, usually because the system ended the app. It is unknown whether anything is wrong.");
            case PENDING:
                return UiText.choose(
                        "修复写到一半被中断。必须先回滚，之后才能启动或做其它修复。",
                        "The repair was interrupted mid-write. Roll it back before starting or making other repairs.");
            case BUSY:
                return UiText.choose(
                        "任务结束后记录会自动刷新，修复操作随即可用。",
                        "Records refresh automatically when the task ends, and repairs become available.");
            default:
                return UiText.choose(
                        "当前没有启动任务，也没有未处理的故障。",
                        "No start is in progress and there are no unresolved faults.");
        }
    }

    /**
     * An empty string means the action is allowed. Otherwise the result is the reason shown for
     * blocking it. For example, guard CHANGE with kind RUNNING returns empty, while guard START
     * with kind RUNNING returns the already-running text.
     */
    public static String blocked(Guard guard, Kind kind, boolean busy, boolean snapshotHealthy) {
        // A busy task blocks every guard, including PENDING_ONLY, before any other rule is
        // checked.
        if (busy || kind == Kind.BUSY) {
            return UiText.choose("等待当前任务完成", "Waiting for the current task");
        }
        if (guard == Guard.PENDING_ONLY) {
            return kind == Kind.PENDING ? ""
                    : UiText.choose("没有未完成的修复", "No unfinished repair");
        }
        // Once past the PENDING_ONLY case, a pending repair blocks START, CHANGE and RESTORE
        // alike.
        if (kind == Kind.PENDING) {
            return UiText.choose("先回滚未完成的修复", "Roll back the unfinished repair first");
        }
        if (kind == Kind.STARTING) {
            return UiText.choose("启动进行中", "A start is in progress");
        }
        if (guard == Guard.START && kind == Kind.ENVIRONMENT) {
            return UiText.text("运行环境未就绪");
        }
        if (guard == Guard.START && kind == Kind.RUNNING) {
            return UiText.choose("已在运行", "Already running");
        }
        // snapshotHealthy matters only for RESTORE.
        if (guard == Guard.RESTORE && !snapshotHealthy) {
            return UiText.choose("没有可用的健康快照", "No healthy snapshot available");
        }
        return "";
    }

    /**
     * Two calls give equal strings when the kind name, subject, hash of raw, busy and
     * snapshotHealthy all match. Raw is compared by hash code, not by its text, and Locale.ROOT
     * keeps the formatting the same on every device.
     */
    public static String key(Kind kind, Failure failure, boolean busy, boolean snapshotHealthy) {
        return String.format(Locale.ROOT, "%s|%s|%s|%s|%s",
                kind,
                failure == null ? "" : failure.subject,
                failure == null ? "" : failure.raw.hashCode(),
                busy,
                snapshotHealthy);
    }

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private StartupRecoveryState() {}
}

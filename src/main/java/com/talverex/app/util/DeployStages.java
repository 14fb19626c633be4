/*
 * Turns the state of a runtime maintenance task into a staged progress view. modeFor and phase
 * pick a mode and a phase from the task kind and status. view then refines the mode with infer and
 * the stage with match, comparing the detail and last-stage texts against message prefixes. It
 * builds a View whose per-stage Step array is filled by step. Each mode has a fixed stage list, so
 * GENERIC yields no stages, and title and label supply the headline texts through UiText.
 */
package com.talverex.app.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Maintenance stages for runtime deployment, update and rebuild; derived from the task kind and runner output. */
public final class DeployStages {
    private DeployStages() {
    }

    public enum Mode { INSTALL, UPDATE, REBUILD, GENERIC }
    public enum Phase { IDLE, RUNNING, SUCCEEDED, FAILED, UNREADY, PENDING }
    public enum Step { TODO, CURRENT, DONE, FAILED }

    /**
     * One row of a mode's progress list. Its matchers are message pairs of a Chinese text and an
     * English text or null, and a runner message belongs to the stage when it starts with the
     * prefix of any of them.
     */
    public static final class Stage {
        public final String zh;
        public final String en;
        private final String[][] matchers;

        Stage(String zh, String en, String[]... matchers) {
            this.zh = zh;
            this.en = en;
            this.matchers = matchers;
        }

        public String title() {
            return UiText.choose(zh, en);
        }

        /**
         * Candidates are rebuilt from each pair on every call rather than stored. An empty
         * candidate is skipped because every string starts with the empty string, so a
         * single-language pair's blank third slot would otherwise match anything.
         */
        boolean matches(String message) {
            for (String[] candidates : matchers) {
                for (String candidate : candidates(candidates)) {
                    if (!candidate.isEmpty() && message.startsWith(candidate)) return true;
                }
            }
            return false;
        }
    }

    /**
     * Snapshot handed to the UI. The constructor replaces a null mode, phase or text with a
     * default, takes the stage list for the mode, and derives one Step per stage.
     */
    public static final class View {
        public final Mode mode;
        public final Phase phase;
        public final List<Stage> stages;
        public final int current;
        public final String detail;
        public final String lastStage;
        public final long taskId;
        public final Step[] steps;

        View(Mode mode, Phase phase, int current, String detail, String lastStage, long taskId) {
            this.mode = mode == null ? Mode.GENERIC : mode;
            this.phase = phase == null ? Phase.IDLE : phase;
            stages = DeployStages.stages(this.mode);
            // Clamps the index into the stage list, so -1 from no match becomes 0 and an overshoot
            // becomes the last stage; e.g. 9 with eight install stages gives 7. With no stages, as
            // for GENERIC, it stays -1 and steps is empty.
            this.current = stages.isEmpty() ? -1 : Math.max(0, Math.min(current, stages.size() - 1));
            this.detail = detail == null ? "" : detail;
            this.lastStage = lastStage == null ? "" : lastStage;
            this.taskId = taskId;
            steps = new Step[stages.size()];
            for (int index = 0; index < steps.length; index++) {
                steps[index] = step(this.phase, this.current, index);
            }
        }

        public boolean visible() { return phase != Phase.IDLE; }
        public int total() { return stages.size(); }

        /**
         * Counts DONE steps, which is all of them once the phase is SUCCEEDED or UNREADY and none
         * while IDLE.
         */
        public int completed() {
            int count = 0;
            for (Step step : steps) if (step == Step.DONE) count++;
            return count;
        }

        public String label() { return DeployStages.label(mode, phase); }

        /**
         * Title of the current stage only while running; every other phase gets an empty string.
         */
        public String sub() {
            return phase == Phase.RUNNING && current >= 0 ? stages.get(current).title() : "";
        }

        /**
         * One-based position; e.g. current 2 of eight stages shows "3 / 8".
         */
        public String counter() {
            return phase == Phase.RUNNING && current >= 0 ? (current + 1) + " / " + stages.size() : "";
        }

        public String title() { return DeployStages.title(mode); }
    }

    /**
     * Each constant is a message pair: slot 0 holds the Chinese text and slot 1 the English text,
     * or null when only the Chinese text is given. Several pairs appear in more than one mode's
     * stage list.
     */
    private static final String[] PREPARING = single("正在准备…");
    private static final String[] STOPPING = single("正在停止 Web，等待运行队列完成…");
    private static final String[] EXTRACT_PREPARE = single("准备解压");
    private static final String[] EXTRACT_UBUNTU = single("解压 Ubuntu 与 Node");
    private static final String[] EXTRACT_DSH = single("解压 dsh 与内置依赖");
    private static final String[] EXTRACT_PYTHON = single("安装 Python 与 pnpm");
    private static final String[] EXTRACT_TOOLS = single("准备应用工具");
    private static final String[] EXTRACT_CURL = single("安装离线 curl、git 与证书");
    private static final String[] EXTRACT_DONE = single("解压与离线安装完成");
    private static final String[] COLD_CHECK = bilingual("核对完整安装文件…", "Checking complete installation files…");
    private static final String[] COLD_PUBLISH = bilingual("确认安装文件并提交…", "Confirming and publishing installation files…");
    private static final String[] COLD_PUBLISHED = bilingual("安装文件已提交", "Installation files published");
    private static final String[] STARTUP_CHECK = bilingual("检查启动配置…", "Checking startup configuration…");
    private static final String[] NATIVE_CHECK = bilingual("正在核验原生模块…", "Checking native modules…");
    private static final String[] LOCK_CHECK = bilingual("正在核验文件锁…", "Checking file locking…");
    private static final String[] UPDATE_EXTRACT = single("正在解压新版 dsh（保留现有 Ubuntu 与个人目录）…");
    private static final String[] UPDATE_PLUGINS = single("正在准备新版内置插件和界面适配…");
    private static final String[] UPDATE_SWITCH = single("新版运行时准备完成，正在保留并切换受管文件…");
    private static final String[] REBUILD_PROTECT = bilingual("正在由 Android 保护应用数据与个人目录；不执行旧环境…",
            "Android is protecting application data and personal folders without executing the old environment…");
    /**
     * The %s placeholder is cut off by prefix, so any message beginning with the text before it
     * matches, whatever follows.
     */
    private static final String[] REBUILD_EXTRACT = single("正在解压内置环境… %s");
    private static final String[] REBUILD_RESTORE = bilingual("正在恢复本机数据并逐文件校验…", "Restoring local data and verifying every file…");

    /**
     * List order is the order of progress. These indexes are what match returns and what step
     * compares with current.
     */
    private static final List<Stage> INSTALL = Collections.unmodifiableList(Arrays.asList(
            new Stage("准备部署", "Prepare deployment", PREPARING, STOPPING, EXTRACT_PREPARE),
            new Stage("解压 Ubuntu 与 Node", "Extract Ubuntu and Node", EXTRACT_UBUNTU),
            new Stage("解压 dsh 与内置依赖", "Extract dsh and bundled dependencies", EXTRACT_DSH),
            new Stage("安装 Python 与 pnpm", "Install Python and pnpm", EXTRACT_PYTHON),
            new Stage("准备应用工具", "Prepare app tools", EXTRACT_TOOLS),
            new Stage("安装离线 curl、git 与证书", "Install offline curl, git and certificates", EXTRACT_CURL),
            new Stage("核对并提交安装文件", "Verify and publish installation files", EXTRACT_DONE, COLD_CHECK, COLD_PUBLISH, COLD_PUBLISHED),
            new Stage("检查启动配置与隔离试运行", "Startup check and isolated trial", STARTUP_CHECK, NATIVE_CHECK, LOCK_CHECK)));

    private static final List<Stage> UPDATE = Collections.unmodifiableList(Arrays.asList(
            new Stage("停止 Web 与终端任务", "Stop Web and terminal tasks", PREPARING, STOPPING),
            new Stage("解压新版 dsh", "Extract the new dsh", UPDATE_EXTRACT),
            new Stage("准备内置插件与界面适配", "Prepare built-in plugins and UI adapters", UPDATE_PLUGINS),
            new Stage("保留并切换受管文件", "Retain and switch managed files", UPDATE_SWITCH),
            new Stage("隔离试运行与就绪检查", "Isolated trial and readiness check", NATIVE_CHECK, LOCK_CHECK)));

    private static final List<Stage> REBUILD = Collections.unmodifiableList(Arrays.asList(
            new Stage("停止 Web 与终端任务", "Stop Web and terminal tasks", PREPARING, STOPPING),
            new Stage("保护应用数据与个人目录", "Protect app data and personal folders", REBUILD_PROTECT),
            new Stage("解压内置环境", "Extract the bundled environment", REBUILD_EXTRACT, EXTRACT_PREPARE, EXTRACT_UBUNTU, EXTRACT_DSH, EXTRACT_PYTHON, EXTRACT_TOOLS, EXTRACT_CURL, EXTRACT_DONE),
            new Stage("恢复本机数据并逐文件校验", "Restore local data and verify every file", REBUILD_RESTORE),
            new Stage("隔离试运行与就绪检查", "Isolated trial and readiness check", NATIVE_CHECK, LOCK_CHECK)));

    private static String[] single(String zh) {
        return new String[]{zh, null};
    }

    private static String[] bilingual(String zh, String en) {
        return new String[]{zh, en};
    }

    /**
     * Expands a pair into three prefixes: the Chinese text, its localized form (UiText.text for
     * single-language pairs, UiText.choose otherwise) and the English text. Missing parts become
     * empty strings.
     */
    private static String[] candidates(String[] source) {
        String zh = source[0];
        String en = source[1];
        String localized = en == null ? UiText.text(zh) : UiText.choose(zh, en);
        return new String[]{prefix(zh), prefix(localized), en == null ? "" : prefix(en)};
    }

    /**
     * Keeps only the text before a %s placeholder and trims it. Null gives an empty string, which
     * the callers skip.
     */
    private static String prefix(String message) {
        if (message == null) return "";
        int index = message.indexOf("%s");
        return (index >= 0 ? message.substring(0, index) : message).trim();
    }

    /**
     * Returns the shared unmodifiable lists. Null and GENERIC get an empty list, which View turns
     * into an index of -1.
     */
    public static List<Stage> stages(Mode mode) {
        if (mode == null) return Collections.emptyList();
        switch (mode) {
            case INSTALL:
                return INSTALL;
            case UPDATE:
                return UPDATE;
            case REBUILD:
                return REBUILD;
            default:
                return Collections.emptyList();
        }
    }

    /** Index of the last stage whose messages prefix the text; -1 when nothing matches. */
    public static int match(Mode mode, String text) {
        // Scanning from the last stage down means the highest matching index wins; e.g. in install
        // mode a message starting with the EXTRACT_DSH text gives 2. A null or GENERIC mode has no
        // stages and so returns -1.
        if (text == null || text.isEmpty()) return -1;
        List<Stage> list = stages(mode);
        for (int index = list.size() - 1; index >= 0; index--) {
            if (list.get(index).matches(text)) return index;
        }
        return -1;
    }

    /**
     * Refines the mode from one line of output, returning GENERIC and empty text unchanged.
     * Rebuild messages are tested first and override any mode. After that a rebuild stays a
     * rebuild; otherwise update messages give UPDATE and install messages give INSTALL. Pairs
     * shared by several modes, such as PREPARING, STOPPING, EXTRACT_PREPARE, STARTUP_CHECK and the
     * native and lock checks, are left out, so they never switch the mode.
     */
    public static Mode infer(Mode kindMode, String text) {
        if (text == null || text.isEmpty() || kindMode == Mode.GENERIC) return kindMode;
        if (matchesAny(text, REBUILD_PROTECT, REBUILD_RESTORE, REBUILD_EXTRACT)) return Mode.REBUILD;
        // A rebuild keeps its mode even when its output matches update or install messages.
        if (kindMode == Mode.REBUILD) return kindMode;
        if (matchesAny(text, UPDATE_EXTRACT, UPDATE_PLUGINS, UPDATE_SWITCH)) return Mode.UPDATE;
        if (matchesAny(
                text,
                EXTRACT_UBUNTU,
                EXTRACT_DSH,
                EXTRACT_PYTHON,
                EXTRACT_TOOLS,
                EXTRACT_CURL,
                EXTRACT_DONE,
                COLD_CHECK,
                COLD_PUBLISH,
                COLD_PUBLISHED)) return Mode.INSTALL;
        return kindMode;
    }

    private static boolean matchesAny(String message, String[]... sources) {
        for (String[] source : sources) {
            for (String candidate : candidates(source)) {
                if (!candidate.isEmpty() && message.startsWith(candidate)) return true;
            }
        }
        return false;
    }

    /**
     * True for four normalized kinds. modeFor maps only the rebuild and update kinds to a staged
     * mode, so recover and rollback stay GENERIC.
     */
    public static boolean environmentKind(String kind) {
        String normalized = BackupTaskKinds.normalize(kind);
        return "DSHA_UPDATE_RUNTIME_V1".equals(normalized)
                || "DSHA_REBUILD_V1".equals(normalized)
                || "DSHA_RECOVER_MAINTENANCE_V1".equals(normalized)
                || "DSHA_ROLLBACK_RUNTIME_V1".equals(normalized);
    }

    /** Without an existing runtime, a rebuild or update is shown as a first install. */
    public static Mode modeFor(String kind, boolean runtimeExists) {
        String normalized = BackupTaskKinds.normalize(kind);
        if ("DSHA_REBUILD_V1".equals(normalized)) {
            return runtimeExists ? Mode.REBUILD : Mode.INSTALL;
        }
        if ("DSHA_UPDATE_RUNTIME_V1".equals(normalized)) {
            return runtimeExists ? Mode.UPDATE : Mode.INSTALL;
        }
        // Every other kind, including recover and rollback, gets GENERIC and therefore no stage
        // list.
        return Mode.GENERIC;
    }

    /**
     * Precedence is active first, then the persistent pending flag, then the stored status.
     * SUCCEEDED splits on ready into SUCCEEDED or UNREADY. A stored RUNNING or PREVIEW status that
     * reaches this point is not active, so it is reported as FAILED, like an interruption, failure
     * or cancellation.
     */
    public static Phase phase(BackupTaskState.Status status, boolean active, boolean persistentPending, boolean ready) {
        if (active) return Phase.RUNNING;
        if (persistentPending) return Phase.PENDING;
        if (status == null) return Phase.IDLE;
        switch (status) {
            case SUCCEEDED:
                return ready ? Phase.SUCCEEDED : Phase.UNREADY;
            case INTERRUPTED:
            case FAILED:
            case CANCELLED:
                return Phase.FAILED;
            case RUNNING:
            case PREVIEW:
                return Phase.FAILED;
            default:
                return Phase.IDLE;
        }
    }

    static Step step(Phase phase, int current, int index) {
        switch (phase) {
            case SUCCEEDED:
            case UNREADY:
                return Step.DONE;
            case FAILED:
            case PENDING:
                if (index < current) return Step.DONE;
                return index == current ? Step.FAILED : Step.TODO;
            case RUNNING:
                if (index < current) return Step.DONE;
                return index == current ? Step.CURRENT : Step.TODO;
            case IDLE:
            default:
                return Step.TODO;
        }
    }

    /**
     * The mode is inferred from lastStage first and then from detail, so detail has the final say
     * except where infer keeps a rebuild. The stage is the largest of the caller's stage and both
     * matches against the inferred mode, so text never moves progress below the given stage. For
     * example, stage 1 with a detail matching index 3 gives 3, and stage -1 with no match is
     * clamped to 0 by View.
     */
    public static View view(Mode mode, Phase phase, int stage, String detail, String lastStage, long taskId) {
        Mode effective = infer(infer(mode, lastStage), detail);
        int current = Math.max(stage, Math.max(match(effective, detail), match(effective, lastStage)));
        return new View(effective, phase, current, detail, lastStage, taskId);
    }

    /** A hidden view without stages. */
    public static View idle() {
        // GENERIC and IDLE give no stages, an index of -1 and an empty label, so visible() is
        // false.
        return new View(Mode.GENERIC, Phase.IDLE, -1, "", "", 0L);
    }

    /**
     * Null counts as GENERIC, the same heading used for recover, rollback and any other unstaged
     * kind.
     */
    public static String title(Mode mode) {
        switch (mode == null ? Mode.GENERIC : mode) {
            case INSTALL:
                return UiText.choose("运行环境部署", "Runtime deployment");
            case UPDATE:
                return UiText.choose("运行时更新", "Runtime update");
            case REBUILD:
                return UiText.choose("运行环境重建", "Runtime rebuild");
            default:
                return UiText.choose("环境维护", "Environment maintenance");
        }
    }

    /**
     * RUNNING, SUCCEEDED and FAILED wording depends on the mode. UNREADY and PENDING have one text
     * for every mode, and IDLE yields an empty string, matching a hidden view.
     */
    public static String label(Mode mode, Phase phase) {
        Mode effectiveMode = mode == null ? Mode.GENERIC : mode;
        Phase effectivePhase = phase == null ? Phase.IDLE : phase;
        switch (effectivePhase) {
            case RUNNING:
                switch (effectiveMode) {
                    case INSTALL:
                        return UiText.choose("部署中", "Deploying");
                    case UPDATE:
                        return UiText.choose("更新中", "Updating");
                    case REBUILD:
                        return UiText.choose("重建中", "Rebuilding");
                    default:
                        return UiText.choose("维护中", "Maintaining");
                }
            case SUCCEEDED:
                switch (effectiveMode) {
                    case INSTALL:
                        return UiText.choose("环境已就绪", "Environment ready");
                    case UPDATE:
                        return UiText.choose("运行时已更新", "Runtime updated");
                    case REBUILD:
                        return UiText.choose("环境已重建", "Environment rebuilt");
                    default:
                        return UiText.choose("维护已完成", "Maintenance done");
                }
            case UNREADY:
                return UiText.choose("环境检查未通过", "Readiness check failed");
            case FAILED:
                switch (effectiveMode) {
                    case INSTALL:
                        return UiText.choose("部署未完成", "Deployment incomplete");
                    case UPDATE:
                        return UiText.choose("更新未完成", "Update incomplete");
                    case REBUILD:
                        return UiText.choose("重建未完成", "Rebuild incomplete");
                    default:
                        return UiText.choose("维护未完成", "Maintenance incomplete");
                }
            case PENDING:
                return UiText.choose("上次维护未完成", "Previous maintenance incomplete");
            case IDLE:
            default:
                return "";
        }
    }
}

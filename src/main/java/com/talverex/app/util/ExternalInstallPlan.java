/*
 * Builds adb command lines for installing APKs, split sets, OBB files, root modules and plain
 * zips, and checks device-side commands and push targets against what those builders produce. Each
 * builder validates the serial and local paths, then returns Step records in execution order. Root
 * flows use the shared temp directory: mkTmp, then pushes, then su-wrapped commands, then cleanup.
 * The split session is planned in two calls: sessionPrepare ends at pm install-create,
 * parseSessionId reads the id from its output, and sessionSteps or sessionAbandon then uses that
 * id. plannedRemoteShell and plannedRemotePush rebuild the same fixed prefixes, file names and
 * regex shapes the builders use.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure (Android-free, no state machine) command planning for the install
 * channels: APK/split/OBB runbooks and root-module installs. Invariant:
 * plannedRemote* accepts exactly what the step builders emit.
 */
public final class ExternalInstallPlan {

    public static final String REMOTE_TMP = "/data/local/tmp/dsha_install";
    public static final int MAX_SPLITS = 20;
    public static final int MAX_OBBS = 8;

    /**
     * Leading '-' is not excluded here; requireSerial rejects it separately.
     */
    private static final Pattern SERIAL = Pattern.compile("[A-Za-z0-9._:\\-]{1,64}");
    /**
     * At least two dot-separated segments, each starting with a letter, so "com.example" passes
     * and "example" does not.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * The OBB name shape, e.g. "main.12.com.example.game.obb"; only main or patch, a numeric
     * version, then a dotted tail.
     */
    private static final Pattern OBB = Pattern.compile("(main|patch)\\.[0-9]+\\.[A-Za-z0-9_.]+\\.obb");
    private static final Pattern SESSION_ID = Pattern.compile("\\[(\\d{1,10})\\]");
    private static final String R = Pattern.quote(REMOTE_TMP);
    /**
     * Every accepted root command written out in full: the probes, single-APK install of a000.apk,
     * session create/commit/abandon with positive sizes up to 16 digits and ids up to 10 digits,
     * and the three module installers on module.zip.
     */
    private static final Pattern SU_INNER = Pattern.compile(
            "id -u"
            + "|magisk -V|ksud -V|apd -V"
            + "|pm install -r '" + R + "/a000\\.apk'"
            + "|pm install-create -r -S [1-9][0-9]{0,15}"
            + "|pm install-(?:commit|abandon) [0-9]{1,10}"
            + "|(?:magisk --install-module|ksud module install|apd module install)"
            + " '" + R + "/module\\.zip'");
    /**
     * Group 1 is the session file index and group 2 the pushed file index; plannedRemoteShell
     * requires them equal.
     */
    private static final Pattern SU_WRITE = Pattern.compile(
            "pm install-write -S [1-9][0-9]{0,15} [0-9]{1,10} a([0-9]{3})\\.apk "
            + "'" + R + "/a([0-9]{3})\\.apk'");
    private static final Pattern REMOTE_PUSH = Pattern.compile(
            R + "/(?:a[0-9]{3}\\.apk|module\\.zip)|/sdcard/[A-Za-z0-9_][A-Za-z0-9._-]{0,127}");

    public enum Kind { APK, SPLIT_BUNDLE, XAPK, MODULE_ZIP, PLAIN_ZIP, AAB, UNKNOWN }

    public enum RootManager { NONE, MAGISK, KERNELSU, APATCH }

    private ExternalInstallPlan() {}

    /** By extension; a .zip containing module.prop is a root module. */
    public static Kind kindOf(String fileName, List<String> zipEntries) {
        // A null name becomes empty and falls through to UNKNOWN; matching is case-insensitive, so
        // "App.APK" is APK.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".aab")) return Kind.AAB;
        if (name.endsWith(".apk")) return Kind.APK;
        if (name.endsWith(".apks")) return Kind.SPLIT_BUNDLE;
        if (name.endsWith(".xapk")) return Kind.XAPK;
        if (name.endsWith(".zip")) {
            // Only a top-level "module.prop" entry counts; a nested "x/module.prop" gives
            // PLAIN_ZIP.
            return zipEntries != null && zipEntries.contains("module.prop")
                    ? Kind.MODULE_ZIP : Kind.PLAIN_ZIP;
        }
        return Kind.UNKNOWN;
    }

    /** Magisk, then KernelSU, then APatch — the first root version probe wins. */
    public static RootManager detect(boolean magisk, boolean kernelsu, boolean apatch) {
        if (magisk) return RootManager.MAGISK;
        if (kernelsu) return RootManager.KERNELSU;
        if (apatch) return RootManager.APATCH;
        return RootManager.NONE;
    }

    /** Ordered root probes, each wrapped in `su -c`. */
    public static List<List<String>> detectCommands(String serial) {
        // Probes are emitted in the same order as detect's magisk, kernelsu and apatch parameters,
        // after a root check with id -u.
        requireSerial(serial);
        List<List<String>> out = new ArrayList<>();
        out.add(adbShell(serial, su("id -u")));
        out.add(adbShell(serial, su("magisk -V")));
        out.add(adbShell(serial, su("ksud -V")));
        out.add(adbShell(serial, su("apd -V")));
        return out;
    }

    /** Single APK: plain `adb install` (confirm-prompt devices) or root silent runbook. */
    public static List<Step> apk(String serial, String apkPath, boolean root) {
        requireSerial(serial);
        requireLocal(apkPath);
        List<Step> steps = new ArrayList<>();
        if (!root) {
            steps.add(new Step(adb(serial, "install", "-r", apkPath), "L1",
                    "adb install（目标机可能弹确认）"));
            return steps;
        }
        // Index 0 gives "/data/local/tmp/dsha_install/a000.apk", the only path SU_INNER accepts
        // for pm install -r.
        String remote = remoteSplit(0);
        steps.add(mkTmp(serial));
        steps.add(new Step(adb(serial, "push", apkPath, remote), "L1", "推送 APK"));
        steps.add(new Step(adbShell(serial, su("pm install -r " + ShellQuote.arg(remote))),
                "L1", "root 静默安装"));
        steps.add(cleanup(serial));
        return steps;
    }

    /** Split set (apks or extracted splits): flat multi-arg `adb install-multiple`. */
    public static List<Step> splitsWithoutRoot(String serial, List<String> splitPaths) {
        requireSerial(serial);
        requireNonEmpty(splitPaths);
        List<String> argv = adb(serial, "install-multiple", "-r");
        // The size limit is checked only after argv is started, but before any path is validated
        // or added.
        if (splitPaths.size() > MAX_SPLITS) throw new IllegalArgumentException("TOO_MANY_SPLITS");
        for (String p : splitPaths) {
            requireLocal(p);
            argv.add(p);
        }
        return List.of(new Step(argv, "L1", "adb install-multiple"));
    }

    /** Session/push setup up to `pm install-create`; the session-id is parsed from stdout. */
    public static List<Step> sessionPrepare(String serial, List<String> splitPaths, long totalBytes) {
        requireSerial(serial);
        requireNonEmpty(splitPaths);
        // The total goes into -S for pm install-create; SU_INNER accepts only a positive value.
        if (totalBytes <= 0) throw new IllegalArgumentException("SIZE");
        if (splitPaths.size() > MAX_SPLITS) throw new IllegalArgumentException("TOO_MANY_SPLITS");
        List<Step> steps = new ArrayList<>();
        steps.add(mkTmp(serial));
        // Split i is pushed to a%03d.apk, so sessionSteps must receive sizes in this same order
        // for write i to read the file pushed here.
        for (int i = 0; i < splitPaths.size(); i++) {
            requireLocal(splitPaths.get(i));
            steps.add(new Step(adb(serial, "push", splitPaths.get(i), remoteSplit(i)),
                    "L1", "推送分包 " + i));
        }
        steps.add(new Step(
                adbShell(serial, su("pm install-create -r -S " + totalBytes)),
                "L1", "创建安装会话，输出形如 Success: created install session [1234]"));
        return steps;
    }

    /** `pm install-create` success stdout carries the bracketed id; -1 = no session. */
    public static long parseSessionId(String stdout) {
        // Requires both "Success" and a bracketed id: "Success: created install session [1234]"
        // gives 1234; a failure message gives -1.
        if (stdout == null || !stdout.contains("Success")) return -1;
        Matcher matcher = SESSION_ID.matcher(stdout);
        // Ten digits at most always fit in a long, so parseLong cannot overflow here.
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }

    /** Size-checked `pm install-write` per pushed split, then commit + cleanup. */
    public static List<Step> sessionSteps(String serial, long sessionId, long[] sizes) {
        requireSerial(serial);
        if (sessionId < 0) throw new IllegalArgumentException("SESSION");
        if (sizes == null || sizes.length == 0 || sizes.length > MAX_SPLITS) {
            throw new IllegalArgumentException("NO_APK");
        }
        List<Step> steps = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] <= 0) throw new IllegalArgumentException("SIZE");
            // For i = 2 the session name is "a002.apk" and the path ".../a002.apk", matching
            // SU_WRITE with equal groups.
            String name = String.format(Locale.ROOT, "a%03d.apk", i);
            steps.add(new Step(adbShell(serial, su("pm install-write -S " + sizes[i]
                    + " " + sessionId + " " + name + " " + ShellQuote.arg(remoteSplit(i)))),
                    "L1", "写入分包 " + name));
        }
        // Commit runs only after every write step, and cleanup comes last so the pushed splits
        // remain until the commit.
        steps.add(new Step(adbShell(serial, su("pm install-commit " + sessionId)),
                "L1", "提交安装会话"));
        steps.add(cleanup(serial));
        return steps;
    }

    /**
     * Discards a session created by sessionPrepare; the id must be non-negative, like the -1 from
     * parseSessionId.
     */
    public static Step sessionAbandon(String serial, long sessionId) {
        requireSerial(serial);
        if (sessionId < 0) throw new IllegalArgumentException("SESSION");
        return new Step(adbShell(serial, su("pm install-abandon " + sessionId)),
                "L1", "放弃安装会话");
    }

    /** OBB runbook: create the package's OBB directory, then push the file into it. */
    public static List<Step> obb(String serial, String packageName, String localPath,
                                 String obbName) {
        requireSerial(serial);
        requireLocal(localPath);
        if (packageName == null || !PACKAGE.matcher(packageName).matches()) {
            throw new IllegalArgumentException("PACKAGE");
        }
        if (obbName == null || !OBB.matcher(obbName).matches()) {
            throw new IllegalArgumentException("OBB");
        }
        // The package has already matched PACKAGE, so it contains no slash or quote.
        String dir = "/sdcard/Android/obb/" + packageName;
        List<Step> steps = new ArrayList<>();
        steps.add(new Step(adbShell(serial, "mkdir -p " + ShellQuote.arg(dir)),
                "L1", "建 OBB 目录"));
        steps.add(new Step(adb(serial, "push", localPath, dir + "/" + obbName),
                "L1", "推送 OBB"));
        return steps;
    }

    /** Root module install through the detected manager, or plain push when none was detected. */
    public static List<Step> module(String serial, String zipPath, RootManager manager) {
        requireSerial(serial);
        requireLocal(zipPath);
        List<Step> steps = new ArrayList<>();
        String name = baseName(zipPath);
        // A null manager is treated like NONE: the zip is only pushed to /sdcard/ under its
        // cleaned base name.
        if (manager == null || manager == RootManager.NONE) {
            steps.add(new Step(adb(serial, "push", zipPath, "/sdcard/" + name),
                    "L1", "未检测到 root 管理器，改为推送到 /sdcard/"));
            return steps;
        }
        String remote = ShellQuote.arg(REMOTE_TMP + "/module.zip");
        String inner;
        switch (manager) {
            case MAGISK -> inner = "magisk --install-module " + remote;
            case KERNELSU -> inner = "ksud module install " + remote;
            case APATCH -> inner = "apd module install " + remote;
            // Unreachable while RootManager has these four values, since NONE returned earlier.
            default -> throw new IllegalStateException();
        }
        steps.add(mkTmp(serial));
        steps.add(new Step(adb(serial, "push", zipPath, REMOTE_TMP + "/module.zip"),
                "L1", "推送模块"));
        // The only step in this planner tagged L2 rather than L1.
        steps.add(new Step(adbShell(serial, su(inner)), "L2",
                "安装模块（重启后生效；坏模块可能导致无法开机）"));
        steps.add(cleanup(serial));
        return steps;
    }

    /** Plain zip (and `.zip` with no module.prop): straight push to /sdcard/. */
    public static List<Step> plainZip(String serial, String zipPath) {
        requireSerial(serial);
        requireLocal(zipPath);
        return List.of(new Step(adb(serial, "push", zipPath, "/sdcard/" + baseName(zipPath)),
                "L1", "推送到 /sdcard/"));
    }

    /** `.apks`/xapk APK payload: base first, then splits; empty when over MAX_SPLITS. */
    public static List<String> bundleApkEntries(List<String> entries) {
        List<String> out = new ArrayList<>();
        if (entries == null) return out;
        boolean hasSplitsDir = entries.stream()
                .anyMatch(e -> e.startsWith("splits/") && e.endsWith(".apk"));
        for (String e : entries) {
            // Skips non-APK entries and any entry containing "..".
            if (e == null || !e.toLowerCase(Locale.ROOT).endsWith(".apk") || e.contains("..")) continue;
            if (hasSplitsDir ? e.matches("splits/[^/]+\\.apk") : e.matches("[^/]+\\.(?i:apk)")) {
                out.add(e);
            }
        }
        // Base APK first, then byte-order by name: ["splits/config.en.apk",
        // "splits/base-master.apk"] sorts to base-master, then config.en.
        out.sort((a, b) -> {
            boolean ba = isBase(a);
            if (ba != isBase(b)) return ba ? -1 : 1;
            return a.compareTo(b);
        });
        // More than MAX_SPLITS yields an empty list, never a truncated one.
        return out.size() <= MAX_SPLITS ? out : new ArrayList<>();
    }

    private static boolean isBase(String entry) {
        String name = entry.substring(entry.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return name.equals("base.apk") || name.equals("base-master.apk");
    }

    /** `.apks`-family OBB payload entries: Android/obb/<package>/<main|patch>.*.obb → {package, name}. */
    public static String[] xapkObb(String entry) {
        if (entry == null) return null;
        // The whole entry must match: exactly one package folder and one file under Android/obb/.
        Matcher m = Pattern.compile("Android/obb/([^/]+)/([^/]+)").matcher(entry);
        // The OBB name must also contain the folder's package name, so
        // "Android/obb/com.example.game/main.3.com.example.game.obb" gives both parts and a
        // mismatched name gives null.
        if (!m.matches() || !PACKAGE.matcher(m.group(1)).matches()
                || !OBB.matcher(m.group(2)).matches() || !m.group(2).contains(m.group(1))) return null;
        return new String[] {m.group(1), m.group(2)};
    }

    /** Accepts exactly the device shell commands this planner emits. */
    public static boolean plannedRemoteShell(String command) {
        if (command == null) return false;
        if (command.equals("mkdir -p " + ShellQuote.arg(REMOTE_TMP))
                || command.equals("rm -rf " + ShellQuote.arg(REMOTE_TMP))) {
            return true;
        }
        // Takes the text between the OBB prefix and the closing quote as the package, so a slash
        // or quote in it fails PACKAGE.
        if (command.startsWith("mkdir -p '/sdcard/Android/obb/") && command.endsWith("'")) {
            String pkg = command.substring("mkdir -p '/sdcard/Android/obb/".length(),
                    command.length() - 1);
            return PACKAGE.matcher(pkg).matches();
        }
        if (!command.startsWith("su -c ")) return false;
        String quoted = command.substring("su -c ".length());
        if (quoted.length() < 2 || !quoted.startsWith("'") || !quoted.endsWith("'")) return false;
        // Undoes the '\'' escape and then requires ShellQuote.arg to reproduce the exact quoted
        // text, so only canonically quoted input reaches the regex checks.
        String inner = quoted.substring(1, quoted.length() - 1).replace("'\\''", "'");
        if (!ShellQuote.arg(inner).equals(quoted)) return false;
        if (SU_INNER.matcher(inner).matches()) return true;
        Matcher m = SU_WRITE.matcher(inner);
        return m.matches() && m.group(1).equals(m.group(2));
    }

    public static boolean plannedRemotePush(String remote) {
        if (remote == null) return false;
        if (REMOTE_PUSH.matcher(remote).matches()) return true;
        String obbPrefix = "/sdcard/Android/obb/";
        if (!remote.startsWith(obbPrefix)) return false;
        // The -1 limit keeps trailing empty parts, so "pkg/name/" splits into three parts and is
        // rejected.
        String[] tail = remote.substring(obbPrefix.length()).split("/", -1);
        // Requires the same package-in-name check as xapkObb.
        return tail.length == 2 && PACKAGE.matcher(tail[0]).matches()
                && OBB.matcher(tail[1]).matches() && tail[1].contains(tail[0]);
    }

    /** Wraps a shell command for root execution as a single quoted `su -c` argument. */
    static String su(String inner) {
        return "su -c " + ShellQuote.arg(inner);
    }

    /**
     * Three-digit zero padding covers indices 0 to 19 under MAX_SPLITS.
     */
    private static String remoteSplit(int index) {
        return REMOTE_TMP + String.format(Locale.ROOT, "/a%03d.apk", index);
    }

    private static Step mkTmp(String serial) {
        return new Step(adbShell(serial, "mkdir -p " + ShellQuote.arg(REMOTE_TMP)),
                "L1", "建临时目录");
    }

    private static Step cleanup(String serial) {
        return new Step(adbShell(serial, "rm -rf " + ShellQuote.arg(REMOTE_TMP)),
                "L1", "清理临时目录");
    }

    private static List<String> adb(String serial, String... args) {
        List<String> argv = new ArrayList<>(List.of("adb", "-s", serial));
        argv.addAll(List.of(args));
        return argv;
    }

    private static List<String> adbShell(String serial, String command) {
        return adb(serial, "shell", command);
    }

    /**
     * Uses only the last path segment.
     */
    private static String baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Drops a 36-character hex-and-dash prefix plus its dash, e.g.
        // "123e4567-e89b-12d3-a456-426614174000-mod.zip" becomes "mod.zip".
        if (name.matches("[0-9a-f-]{36}-.+")) name = name.substring(37);
        // An empty or dot-leading name, or one longer than 128 characters or using other
        // characters, throws.
        if (name.isEmpty() || name.startsWith(".") || !name.matches("[A-Za-z0-9._\\-]{1,128}")) {
            throw new IllegalArgumentException("FILE_NAME");
        }
        return name;
    }

    private static void requireSerial(String serial) {
        // A leading '-' is rejected so the serial cannot be read as an adb option.
        if (serial == null || serial.startsWith("-") || !SERIAL.matcher(serial).matches()) {
            throw new IllegalArgumentException("SERIAL");
        }
    }

    private static void requireLocal(String path) {
        // Path must be absolute and free of newline and NUL; wrapping in slashes catches ".." at
        // either end, e.g. "/tmp/.." becomes "//tmp/../".
        if (path == null || !path.startsWith("/") || path.contains("\n") || path.contains("\0")
                || ("/" + path + "/").contains("/../")) {
            throw new IllegalArgumentException("LOCAL_PATH");
        }
    }

    private static void requireNonEmpty(List<String> paths) {
        if (paths == null || paths.isEmpty()) throw new IllegalArgumentException("NO_APK");
    }

    /** One device call: its argv, level and note. */
    public record Step(List<String> argv, String level, String note) {}
}

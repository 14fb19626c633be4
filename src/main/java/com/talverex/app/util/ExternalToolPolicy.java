/*
 * Decides whether an argv that Java is about to exec for the bundled adb or fastboot may run,
 * returning null to allow it or a fixed rejection code. Every entry point first runs
 * prefixRejection, which checks the shared four-element launch prefix (loader, --library-path,
 * library list, tool) against a runtime root. It then dispatches on the tool path to the adb or
 * fastboot checks. ADB checks go on to test install and push operands against an import root, and
 * shell commands against a per-command allowlist. The class holds no state and touches the
 * filesystem only to canonicalize paths and test the root directory.
 */
package com.talverex.app.util;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Allowlisted argv policy for the external adb and fastboot tools, plus the local ADB-server
 * argv.
 *
 * <p>Pure validation of what Java is about to exec: exact loader/library/binary prefix, ADB and
 * fastboot operation allowlists, and a global metacharacter ban. Unknown argv shapes are rejected,
 * never heuristically matched.
 */
public final class ExternalToolPolicy {

    /**
     * First words admitted after adb shell. Membership alone is not enough: shellRejection then
     * applies a separate argument shape to each of these words.
     */
    private static final Set<String> READ_SHELL =
            Set.of("id", "getprop", "wm", "dumpsys", "pm", "ls", "cat", "df", "uname", "logcat",
                    "settings");

    private ExternalToolPolicy() {}

    /** Null when the argv is allowed; a stable machine-readable rejection code otherwise. */
    public static String rejection(List<String> argv) {
        // With "/" as the root, any absolute path whose canonical form starts with "/" counts as
        // inside it. No import root is passed, so install, install-multiple and push are all
        // rejected with EXTERNAL_IMPORT_ROOT_REQUIRED.
        return rejection(argv, "/");
    }

    /** Null when allowed. Tool paths must stay under the given runtime root. */
    public static String rejection(List<String> argv, String prootRuntimeDir) {
        // A null import root leaves the other ADB operations unaffected but makes every install,
        // install-multiple and push fail in installRejection.
        return rejection(argv, prootRuntimeDir, null);
    }

    /** As {@link #rejection(List, String)} with an import root for APK push/install sources. */
    public static String rejection(List<String> argv, String prootRuntimeDir, String importRoot) {
        String prefix = prefixRejection(argv, prootRuntimeDir);
        if (prefix != null) return prefix;

        // Safe to index because prefixRejection has already guaranteed at least four elements and
        // checked this tool path against the root.
        String tool = argv.get(3); // .../usr/bin/adb or .../usr/bin/fastboot inside the root
        List<String> args = argv.subList(4, argv.size());
        // The dispatch goes by path suffix only, so a tool named anything else under the root
        // falls through to EXTERNAL_BINARY.
        if (tool.endsWith("/usr/bin/adb")) return adbRejection(args, importRoot);
        if (tool.endsWith("/usr/bin/fastboot")) return fastbootRejection(args);
        return "EXTERNAL_BINARY";
    }

    /**
     * The ADB server argv, the only ADB invocation admitted with no {@code -s} target: exactly
     * {@code -P <port> nodaemon server} after the tool prefix.
     */
    public static String rejectionAdbServer(List<String> argv, String prootRuntimeDir) {
        String prefix = prefixRejection(argv, prootRuntimeDir);
        if (prefix != null) return prefix;
        if (!argv.get(3).endsWith("/usr/bin/adb")) return "EXTERNAL_ADB_SERVER_BINARY";
        List<String> rest = argv.subList(4, argv.size());
        // Exact shape, for example [loader, --library-path, libs, .../usr/bin/adb, -P, 5038,
        // nodaemon, server]: eight elements in total, with the port in 1024..65535.
        if (rest.size() != 4 || !rest.get(0).equals("-P") || !validPort(rest.get(1))
                || !rest.get(2).equals("nodaemon") || !rest.get(3).equals("server")) {
            return "EXTERNAL_ADB_SERVER_ARGS";
        }
        return null;
    }

    /**
     * The port shared by a session argv and an ADB server argv with the same tool prefix, or
     * {@code -1}.
     */
    public static int adbSessionPort(List<String> session, List<String> adbServer) {
        // A session argv is exactly the four-element prefix, -P, a port and two more words. The
        // server argv is only required to reach the port position.
        if (session == null || adbServer == null || session.size() != 8 || adbServer.size() < 7) {
            return -1;
        }
        // The loader, --library-path, library list and tool must be identical, so the two argvs
        // come from the same runtime.
        for (int i = 0; i < 4; i++) {
            if (!java.util.Objects.equals(session.get(i), adbServer.get(i))) return -1;
        }
        // The server port is not range-checked on its own. It only has to equal the session port,
        // which validPort has already checked. For example, both carrying 5038 yields 5038.
        if (!"-P".equals(session.get(4)) || !validPort(session.get(5))
                || !"-P".equals(adbServer.get(4)) || !session.get(5).equals(adbServer.get(5))) {
            return -1;
        }
        return Integer.parseInt(session.get(5));
    }

    private static String prefixRejection(List<String> argv, String prootRuntimeDir) {
        // Runs before any argv.get(3) call in the callers, so those indexes cannot throw. The
        // limit of 32 also caps how many operands later checks have to walk.
        if (argv == null || argv.size() < 4 || argv.size() > 32) return "EXTERNAL_ARGV_SHAPE";
        for (String arg : argv) {
            if (arg == null || arg.isEmpty() || arg.length() > 4096 || arg.indexOf(0) >= 0) {
                return "EXTERNAL_ARGV_VALUE";
            }
            // Every element, operands included, is refused if it holds a shell control or
            // substitution character.
            if (arg.indexOf(';') >= 0 || arg.indexOf('|') >= 0 || arg.indexOf('&') >= 0
                    || arg.indexOf('>') >= 0 || arg.indexOf('<') >= 0 || arg.indexOf('$') >= 0
                    || arg.indexOf('`') >= 0) {
                return "EXTERNAL_ARGV_METACHARACTER";
            }
        }
        String loader = argv.get(0);
        String libraryPath = argv.get(2);
        String tool = argv.get(3);
        // Purely textual checks come first. The root is only canonicalized once the fixed prefix
        // words are known to be well formed.
        if (!absoluteSafe(loader) || !absoluteSafe(tool)
                || !"--library-path".equals(argv.get(1))) {
            return "EXTERNAL_TOOL_PATH";
        }
        String root;
        try {
            if (prootRuntimeDir == null || prootRuntimeDir.isEmpty()) {
                return "EXTERNAL_ROOT_REQUIRED";
            }
            // The root is canonicalized so that underRoot compares canonical paths on both sides.
            // A root that does not exist fails the isDirectory check.
            root = new java.io.File(prootRuntimeDir).getCanonicalPath();
            if (!new java.io.File(root).isDirectory()) return "EXTERNAL_ROOT_INVALID";
        } catch (IOException e) {
            return "EXTERNAL_ROOT_INVALID";
        }
        if (!underRoot(loader, root) || !underRoot(tool, root)) {
            return "EXTERNAL_TOOL_OUTSIDE_ROOT";
        }
        // The -1 limit keeps empty entries. For example, "/r/lib::/r/lib64" or a trailing ":"
        // yields an empty component, which is rejected.
        for (String path : libraryPath.split(":", -1)) {
            if (path.isEmpty() || !absoluteSafe(path) || !underRoot(path, root)) {
                return "EXTERNAL_LIBRARY_OUTSIDE_ROOT";
            }
        }
        // The loader file name is checked last, after its location under the root is proven.
        if (!loader.endsWith("/ld-linux-aarch64.so.1")) return "EXTERNAL_LOADER";
        return null;
    }

    private static String adbRejection(List<String> args, String importRoot) {
        int i = 0;
        // Optional flags are recognised only in the fixed order -H, -P, -s. A flag appearing out
        // of that order is taken as the command word and falls through to
        // EXTERNAL_ADB_OPERATION_BLOCKED.
        if (i < args.size() && args.get(i).equals("-H")) {
            if (i + 1 >= args.size() || !args.get(i + 1).equals("127.0.0.1")) {
                return "EXTERNAL_ADB_HOST";
            }
            i += 2;
        }
        if (i < args.size() && args.get(i).equals("-P")) {
            if (i + 1 >= args.size() || !validPort(args.get(i + 1))) return "EXTERNAL_ADB_PORT";
            i += 2;
        }
        String serial = null;
        if (i < args.size() && args.get(i).equals("-s")) {
            if (i + 1 >= args.size() || !ExternalDevicePolicy.isAdbTarget(args.get(i + 1))) {
                return "EXTERNAL_ADB_SERIAL";
            }
            serial = args.get(i + 1);
            i += 2;
        }
        if (i >= args.size()) return "EXTERNAL_ADB_COMMAND";
        // The command is lowercased, so "Connect" and "connect" are handled the same way. The
        // operate view covers everything after the command word.
        String command = args.get(i++).toLowerCase(java.util.Locale.ROOT);
        List<String> operate = args.subList(i, args.size());
        // connect and pair name their target as an operand, so a -s serial alongside them is
        // refused.
        if (command.equals("connect")) {
            if (serial != null || operate.size() != 1
                    || !ExternalDevicePolicy.isWirelessTarget(operate.get(0))) {
                return "EXTERNAL_ADB_CONNECT_ARGS";
            }
            return null;
        }
        if (command.equals("pair")) {
            if (serial != null || operate.size() != 2
                    || ExternalDevicePolicy.pairTarget(operate.get(0) + " " + operate.get(1)) == null) {
                return "EXTERNAL_ADB_PAIR_ARGS";
            }
            return null;
        }
        if (command.equals("reboot")) {
            // Requires a -s target. A bare reboot is allowed, and so is a reboot with exactly one
            // of the three listed modes.
            if (serial == null || (!operate.isEmpty()
                    && !(operate.size() == 1
                            && Set.of("bootloader", "recovery", "fastboot").contains(operate.get(0))))) {
                return "EXTERNAL_ADB_REBOOT_ARGS";
            }
            return null;
        }
        if (command.equals("wait-for-device")) {
            return serial != null && operate.isEmpty() ? null : "EXTERNAL_ADB_TARGET_REQUIRED";
        }
        if (command.equals("install") || command.equals("install-multiple")
                || command.equals("push")) {
            if (serial == null) return "EXTERNAL_ADB_TARGET_REQUIRED";
            return installRejection(command, operate, importRoot);
        }
        if (command.equals("devices")) {
            if (serial != null) return "EXTERNAL_ADB_DEVICES_ARGS";
            // Here i == args.size() means there are no operands. The only other shape admitted is
            // a single trailing -l.
            if (i == args.size()
                    || (i + 1 == args.size() && args.get(i).equals("-l"))) {
                return null;
            }
            return "EXTERNAL_ADB_DEVICES_ARGS";
        }
        if (command.equals("get-state") || command.equals("get-serialno")) {
            return serial != null && i == args.size() ? null : "EXTERNAL_ADB_TARGET_REQUIRED";
        }
        if (command.equals("shell")) {
            if (serial == null || i >= args.size()) return "EXTERNAL_ADB_TARGET_REQUIRED";
            // A single operand accepted by ExternalInstallPlan.plannedRemoteShell passes as a
            // whole string. Anything else is split into words and checked by shellRejection.
            if (operate.size() == 1 && ExternalInstallPlan.plannedRemoteShell(operate.get(0))) {
                return null; // a planned remote shell command
            }
            return shellRejection(operate);
        }
        return "EXTERNAL_ADB_OPERATION_BLOCKED";
    }

    private static String installRejection(String command, List<String> operands,
            String importRoot) {
        if (importRoot == null || importRoot.isEmpty()) return "EXTERNAL_IMPORT_ROOT_REQUIRED";
        String root;
        try {
            // Canonicalizing matches the root form used by underRoot. Unlike the runtime root,
            // this root is not required to be a directory here.
            root = new java.io.File(importRoot).getCanonicalPath();
        } catch (IOException e) {
            return "EXTERNAL_IMPORT_ROOT_INVALID";
        }
        if (command.equals("push")) {
            // push takes exactly two operands: an imported local file, then a remote path that
            // ExternalInstallPlan.plannedRemotePush must accept.
            if (operands.size() != 2) return "EXTERNAL_ADB_PUSH_ARGS";
            if (!importedFile(operands.get(0), root)) return "EXTERNAL_ADB_PUSH_SOURCE";
            if (!ExternalInstallPlan.plannedRemotePush(operands.get(1))) {
                return "EXTERNAL_ADB_PUSH_TARGET";
            }
            return null;
        }
        // install / install-multiple: a leading -r, then exactly the imported APKs.
        if (operands.isEmpty() || !operands.get(0).equals("-r")) {
            return "EXTERNAL_ADB_INSTALL_ARGS";
        }
        List<String> paths = operands.subList(1, operands.size());
        boolean split = command.equals("install-multiple");
        // install takes exactly one APK after -r. install-multiple takes from 1 to
        // ExternalInstallPlan.MAX_SPLITS.
        if (split ? paths.isEmpty() || paths.size() > ExternalInstallPlan.MAX_SPLITS
                : paths.size() != 1) {
            return "EXTERNAL_ADB_INSTALL_ARGS";
        }
        for (String apk : paths) {
            // The extension test is case-insensitive, so "base.APK" passes as long as the file is
            // under the import root.
            if (!importedFile(apk, root) || !apk.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) {
                return "EXTERNAL_ADB_INSTALL_SOURCE";
            }
        }
        return null;
    }

    /** A validated file operand strictly inside the import root (never the root itself). */
    private static boolean importedFile(String path, String root) {
        // The raw path is compared with the canonical root, so the root itself named exactly is
        // refused even though underRoot would accept it.
        if (path == null || !absoluteSafe(path) || !underRoot(path, root) || path.equals(root)) {
            return false;
        }
        // The leaf name must be plain and shell-inert.
        String leaf = path.substring(path.lastIndexOf('/') + 1);
        // The leaf must start with a letter or digit and be 1 to 201 characters long. For example,
        // "base.apk" passes, while ".hidden" and "a b.apk" fail.
        return leaf.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,200}");
    }

    private static String shellRejection(List<String> shell) {
        // shell.get(0) exists because the caller rejected an empty operand list. Lowercasing lets
        // "ID" match "id".
        String command = shell.get(0).toLowerCase(java.util.Locale.ROOT);
        if (!READ_SHELL.contains(command)) return "EXTERNAL_ADB_SHELL_BLOCKED";
        if (command.equals("id")) return shell.size() == 1 ? null : "EXTERNAL_ADB_SHELL_ARGS";
        if (command.equals("getprop")) {
            // Accepts a bare getprop or one property-name-like key. For example, "getprop
            // ro.build.type" passes, while "getprop a b" fails.
            return shell.size() <= 2
                            && (shell.size() == 1 || shell.get(1).matches("[A-Za-z0-9_.-]{1,128}"))
                    ? null
                    : "EXTERNAL_ADB_SHELL_ARGS";
        }
        if (command.equals("pm")) {
            // Exactly three words, a listed subcommand followed by a name-like argument. For
            // example, "pm path com.example" passes.
            if (shell.size() == 3 && Set.of("list", "path", "dump", "resolve-activity")
                            .contains(shell.get(1))
                    && shell.get(2).matches("[A-Za-z0-9_.-]{1,128}")) {
                return null;
            }
            return shell.size() == 3 && shell.get(1).equals("list")
                            && shell.get(2).matches("packages|users|features")
                    ? null
                    : "EXTERNAL_ADB_SHELL_BLOCKED";
        }
        if (command.equals("settings")) {
            // Exactly three words: get or list followed by one of the three namespaces, with no
            // further key.
            return shell.size() == 3 && Set.of("get", "list").contains(shell.get(1))
                            && Set.of("system", "secure", "global").contains(shell.get(2))
                    ? null
                    : "EXTERNAL_ADB_SHELL_BLOCKED";
        }
        if (command.equals("wm") || command.equals("logcat")) {
            return diagnosticReadRejection(shell);
        }
        if (command.equals("cat")) {
            if (shell.size() != 2) return "EXTERNAL_ADB_SHELL_ARGS";
            // Lowercasing means "/PROC/CMDLINE" also matches.
            String path = shell.get(1).toLowerCase(java.util.Locale.ROOT);
            // The path is compared after lowercasing. Only the exact /proc/bootconfig and
            // /proc/cmdline are admitted.
            return path.equals("/proc/bootconfig") || path.equals("/proc/cmdline")
                    ? null
                    : "EXTERNAL_ADB_SHELL_PATH_BLOCKED";
        }
        if (command.equals("ls")) {
            // The optional ls argument must be an absolute path built from the listed characters.
            return shell.size() <= 2
                            && (shell.size() == 1
                                    || shell.get(1).matches("/[A-Za-z0-9_./-]{1,128}"))
                    ? null
                    : "EXTERNAL_ADB_SHELL_ARGS";
        }
        if (command.equals("df")) {
            // At most one argument, from a restricted character set.
            return shell.size() <= 2
                            && (shell.size() == 1
                                    || shell.get(1).matches("[A-Za-z0-9_./-]{1,128}"))
                    ? null
                    : "EXTERNAL_ADB_SHELL_ARGS";
        }
        if (command.equals("uname")) {
            return shell.size() <= 2
                            && (shell.size() == 1 || shell.get(1).matches("[A-Za-z0-9_.-]{1,64}"))
                    ? null
                    : "EXTERNAL_ADB_SHELL_ARGS";
        }
        if (command.equals("dumpsys")) {
            // Exactly one service name from the fixed five.
            return shell.size() == 2
                            && Set.of("battery", "display", "meminfo", "cpuinfo", "window")
                                    .contains(shell.get(1))
                    ? null
                    : "EXTERNAL_ADB_SHELL_ARGS";
        }
        return "EXTERNAL_ADB_SHELL_BLOCKED";
    }

    /**
     * The allowed argument subset for {@code wm} and {@code logcat}; any other command passes
     * through unchecked here.
     */
    static String diagnosticReadRejection(List<String> shell) {
        // The check on the command name ignores case, matching the lowercased dispatch in
        // shellRejection.
        if (shell.get(0).equalsIgnoreCase("wm")) {
            return shell.size() == 2 && Set.of("size", "density").contains(shell.get(1))
                    ? null
                    : "EXTERNAL_ADB_SHELL_BLOCKED";
        }
        if (!shell.get(0).equalsIgnoreCase("logcat")) return null;
        // The limit of 12 counts the command word, so at most 11 arguments follow.
        if (shell.size() > 12) return "EXTERNAL_ADB_SHELL_BLOCKED";
        for (int i = 1; i < shell.size(); i++) {
            String arg = shell.get(i);
            switch (arg) {
                case "-d", "-g", "-s" -> {}
                case "-b" -> {
                    // The pre-increment consumes the flag's value, so the loop's own i++ moves
                    // past it. For example, [logcat, -b, main,crash, -t, 100] is accepted.
                    if (++i == shell.size() || !shell.get(i).matches(
                            "(?:main|system|radio|events|crash|default|all)(?:,(?:main|system|radio|events|crash|default|all))*")) {
                        return "EXTERNAL_ADB_SHELL_BLOCKED";
                    }
                }
                case "-t" -> {
                    // The -t value must be a count from 1 to 999999, with no leading zero.
                    if (++i == shell.size() || !shell.get(i).matches("[1-9][0-9]{0,5}")) {
                        return "EXTERNAL_ADB_SHELL_BLOCKED";
                    }
                }
                case "-v" -> {
                    if (++i == shell.size() || !Set.of("brief", "process", "tag", "thread", "raw",
                            "time", "threadtime", "long", "uid", "year", "zone", "usec", "epoch",
                            "monotonic", "printable").contains(shell.get(i))) {
                        return "EXTERNAL_ADB_SHELL_BLOCKED";
                    }
                }
                default -> {
                    // Any other word is taken as a tag filter such as "ActivityManager:I". It
                    // cannot start with "-", so an unlisted flag like "-c" is rejected.
                    if (!arg.matches("[A-Za-z0-9_.][A-Za-z0-9_.-]{0,63}(?::[VDIWEFS])?")) {
                        return "EXTERNAL_ADB_SHELL_BLOCKED";
                    }
                }
            }
        }
        return null;
    }

    private static String fastbootRejection(List<String> args) {
        // Every fastboot argv must start with -s and a USB serial. No wireless or untargeted form
        // is admitted.
        if (args.size() < 2 || !args.get(0).equals("-s")
                || !ExternalDevicePolicy.isUsbSerial(args.get(1))) {
            return "EXTERNAL_FASTBOOT_SERIAL_REQUIRED";
        }
        // Two elements means the serial is present but no command word follows it.
        if (2 >= args.size()) return "EXTERNAL_FASTBOOT_COMMAND";
        String command = args.get(2).toLowerCase(java.util.Locale.ROOT);
        if (command.equals("devices")) {
            return 3 == args.size() ? null : "EXTERNAL_FASTBOOT_ARGS";
        }
        if (command.equals("getvar")) {
            // Exactly one variable name. For example, "getvar product" passes, while a bare
            // "getvar" or two names fail.
            return 4 == args.size() && args.get(3).matches("[A-Za-z0-9_.:-]{1,128}")
                    ? null
                    : "EXTERNAL_FASTBOOT_READ_ONLY_ONLY";
        }
        if (command.equals("reboot")) {
            // A bare reboot is allowed, or a reboot with one of three modes. Everything else,
            // including any write command, ends in EXTERNAL_FASTBOOT_WRITE_BLOCKED.
            return 3 == args.size()
                            || (4 == args.size() && Set.of("bootloader", "fastboot", "recovery")
                                    .contains(args.get(3)))
                    ? null
                    : "EXTERNAL_FASTBOOT_ARGS";
        }
        return "EXTERNAL_FASTBOOT_WRITE_BLOCKED";
    }

    private static boolean validPort(String value) {
        try {
            int port = Integer.parseInt(value);
            // Ports below 1024 are refused. For example, "80" fails and "5038" passes, and
            // non-numeric text fails through the catch.
            return port >= 1024 && port <= 65535;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean absoluteSafe(String path) {
        // A textual pre-check only, made before canonicalization. It rejects relative paths, ".."
        // segments and doubled slashes. For example, "/r/../x" fails.
        return path.startsWith("/") && !path.contains("/../") && !path.endsWith("/..")
                && !path.contains("//");
    }

    private static boolean underRoot(String path, String root) {
        try {
            String canonical = new java.io.File(path).getCanonicalPath();
            // A root of "/" is special-cased because root + separator would become "//", which no
            // canonical path starts with.
            if (root.equals(java.io.File.separator)) return canonical.startsWith(java.io.File.separator);
            // The trailing separator stops sibling prefixes from matching. For example, with the
            // root "/data/r", the path "/data/rx/bin" is refused.
            return canonical.equals(root) || canonical.startsWith(root + java.io.File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}

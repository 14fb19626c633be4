/*
 * Turns a raw operation name, partition and value into a Plan. The Plan either carries an
 * operation with a risk level from L0 to L3, or carries a non-empty denial reason. plan is the
 * entry point: it normalizes its inputs and checks each operation's value with the static
 * validators below. For shell commands it first asks ExternalToolPolicy for a rejection and then
 * grades the command with shellRisk. The validators are public, so other code can reuse the same
 * serial, wireless-address and partition rules. summary renders a Plan as one line of display
 * text.
 */
package com.talverex.app.util;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates and classifies operations requested against a real external
 * Android device, assigning each allowed operation a risk level.
 */
public final class ExternalDevicePolicy {

    /**
     * Operations that plan can approve. Lock, unlock, erase, disable-verity and update have no
     * constant because plan always denies them.
     */
    public enum Operation {
        STATUS,
        DEVICES,
        SHELL,
        REBOOT,
        INSTALL,
        CONNECT,
        PAIR,
        SCREENSHOT,
        GETVAR,
        FLASH,
        SIDELOAD,
        SET_ACTIVE
    }

    /**
     * Risk levels in ascending order. plan gives L0 to status, devices, connect, screenshot and
     * getvar, and L1 to reboot, install and pair. It gives L2 to flash, sideload and set_active,
     * and every denied plan carries L3. Shell commands take their level from shellRisk.
     */
    public enum Risk { L0, L1, L2, L3 }

    /**
     * Serial syntax is 1 to 128 letters, digits, dots, underscores, colons or hyphens; validSerial
     * adds loopback and host:port checks on top of it.
     */
    private static final Pattern SERIAL = Pattern.compile("[A-Za-z0-9._:-]{1,128}");
    /**
     * Partition names must start with a letter or digit and are at most 64 characters long.
     */
    private static final Pattern PARTITION = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}");
    /**
     * Only these partitions can be flashed. The name must also pass PARTITION, and the match is
     * case-sensitive, so "Boot" is refused.
     */
    private static final Set<String> FLASHABLE = Set.of(
            "boot", "init_boot", "vendor_boot", "dtbo", "recovery", "vbmeta",
            "vbmeta_system", "vbmeta_vendor", "system", "vendor", "product",
            "odm", "super");
    /**
     * A command gets L0 when its first word is one of these and shellRisk finds no high or medium
     * token in it.
     */
    private static final Set<String> READ_ONLY_SHELL = Set.of(
            "cat", "getprop", "getevent", "id", "ls", "logcat", "pm", "dumpsys",
            "wm", "which", "uname", "toybox", "pwd", "df", "du", "printenv");

    /**
     * Allowed plans have an empty reason. Denied plans have a null operation and an empty
     * partition and value. partition is set only for FLASH, and value holds the checked argument
     * or is empty.
     */
    public static final class Plan {
        public final Operation operation;
        public final Risk risk;
        public final String partition;
        public final String value;
        public final String reason;

        private Plan(Operation operation, Risk risk, String partition,
                     String value, String reason) {
            this.operation = operation;
            this.risk = risk;
            this.partition = partition;
            this.value = value;
            this.reason = reason;
        }

        /**
         * Allowance depends only on reason, so every allowed Plan must be built with an empty
         * reason and every denial with a non-empty one.
         */
        public boolean allowed() { return reason.isEmpty(); }
    }

    private ExternalDevicePolicy() { }

    public static Plan plan(String rawOp, String rawPartition, String rawValue) {
        // Only the operation name is trimmed and lowercased. The partition is trimmed but keeps
        // its case, and the value is used as given, so " system" is not a valid reboot target.
        String op = rawOp == null ? "" : rawOp.trim().toLowerCase(Locale.ROOT);
        String partition = rawPartition == null ? "" : rawPartition.trim();
        String value = rawValue == null ? "" : rawValue;
        switch (op) {
            case "status": return new Plan(Operation.STATUS, Risk.L0, "", "", "");
            case "devices": return new Plan(Operation.DEVICES, Risk.L0, "", "", "");
            case "shell":
                if (value.isEmpty()) return deny("外接 shell 命令为空");
                // Caps shell text at 8192 characters and refuses embedded NUL characters before
                // any parsing.
                if (value.length() > 8192 || value.indexOf('\0') >= 0) {
                    return deny("外接 shell 命令过长或包含 NUL");
                }
                // The trimmed command is split on runs of whitespace into words. A non-null result
                // denies the plan with that text; otherwise the Plan keeps the original, untrimmed
                // value.
                String diagnosticRejection = ExternalToolPolicy.diagnosticReadRejection(
                        List.of(value.trim().split("\\s+")));
                if (diagnosticRejection != null) return deny(diagnosticRejection);
                return new Plan(Operation.SHELL, shellRisk(value), "", value, "");
            case "reboot":
                // The value must equal one of the five names exactly, with no spaces and no change
                // of case.
                if (!Set.of("system", "bootloader", "recovery", "fastboot", "fastbootd")
                        .contains(value)) {
                    return deny("重启目标只能是 system / bootloader / recovery / fastboot / fastbootd");
                }
                return new Plan(Operation.REBOOT, Risk.L1, "", value, "");
            case "install":
                if (!ExternalImportQuota.isImportName(value)) return deny("安装文件必须来自外接设备导入区");
                return new Plan(Operation.INSTALL, Risk.L1, "", value, "");
            case "connect":
                if (!isWirelessTarget(value)) return deny("无线目标必须是 IPv4:端口，且不能是本机回环地址");
                return new Plan(Operation.CONNECT, Risk.L0, "", value, "");
            case "pair":
                // This is validation only. The Plan keeps the original string, and summary splits
                // it again with pairTarget.
                if (pairTarget(value) == null) {
                    return deny("配对参数必须是 IPv4:端口 与 6 位配对码，以空格分隔");
                }
                return new Plan(Operation.PAIR, Risk.L1, "", value, "");
            case "screenshot": return new Plan(Operation.SCREENSHOT, Risk.L0, "", "", "");
            case "getvar": return new Plan(Operation.GETVAR, Risk.L0, "", "", "");
            case "flash":
                // The pattern rejects malformed names, and the set limits flashing to known
                // partitions.
                if (!validPartition(partition) || !FLASHABLE.contains(partition)) {
                    return deny("不支持该刷写分区");
                }
                if (value.isEmpty()) return deny("刷写镜像不能为空");
                return new Plan(Operation.FLASH, Risk.L2, partition, value, "");
            case "sideload":
                if (value.isEmpty()) return deny("OTA 文件不能为空");
                return new Plan(Operation.SIDELOAD, Risk.L2, "", value, "");
            case "set_active":
                // matches tests the whole string, so only a single "a" or "b" passes.
                if (!value.matches("[ab]")) return deny("槽位只能是 a 或 b");
                return new Plan(Operation.SET_ACTIVE, Risk.L2, "", value, "");
            // These names are recognized but always denied, with a different message from unknown
            // names, which fall to default.
            case "unlock":
            case "lock":
            case "disable-verity":
            case "erase":
            case "update":
                return deny("该高风险操作尚未开放；请使用厂商官方工具完成");
            default:
                return deny("不认识的外接设备操作");
        }
    }

    public static boolean validSerial(String serial) {
        if (serial == null || !SERIAL.matcher(serial).matches()) return false;
        String lower = serial.toLowerCase(Locale.ROOT);
        return !lower.equals("localhost")
                && !lower.equals("127.0.0.1")
                && !lower.equals("::1")
                && !lower.startsWith("127.")
                && !lower.matches("[0-9a-f:]+:[0-9]+")
                && !lower.matches("[0-9a-f.]+:[0-9]+");
    }

    /**
     * Also refuses any colon, which excludes values validSerial lets through, such as "device:1".
     */
    public static boolean isUsbSerial(String serial) {
        return validSerial(serial) && !serial.contains(":");
    }

    public static boolean isWirelessTarget(String value) {
        if (value == null) return false;
        Matcher matcher = Pattern.compile(
                "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}):(\\d{1,5})")
                .matcher(value);
        if (!matcher.matches()) return false;
        int[] octets = new int[4];
        for (int i = 0; i < octets.length; i++) {
            String part = matcher.group(i + 1);
            if (part.length() > 1 && part.startsWith("0")) return false;
            octets[i] = Integer.parseInt(part);
            if (octets[i] > 255) return false;
        }
        int port = Integer.parseInt(matcher.group(5));
        if (port < 1 || port > 65535) return false;
        return octets[0] != 127 && octets[0] != 0 && octets[0] < 224;
    }

    public static boolean isAdbTarget(String value) {
        return isUsbSerial(value) || isWirelessTarget(value);
    }

    public static String[] pairTarget(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        String[] parts = trimmed.split("\\s+");
        if (parts.length != 2 || !isWirelessTarget(parts[0])
                || !parts[1].matches("[0-9]{6}")) return null;
        return parts;
    }

    public static boolean validPartition(String partition) {
        return partition != null && PARTITION.matcher(partition).matches();
    }

    public static boolean supportedFlashPartition(String partition) {
        return validPartition(partition) && FLASHABLE.contains(partition);
    }

    /**
     * Returns the denial reason for a denied plan and a fixed message for null, so callers can
     * show the result either way. imageName, sha256 and size appear only for FLASH, SIDELOAD and
     * INSTALL.
     */
    public static String summary(Plan plan, String serial, String imageName,
                                 String sha256, long size) {
        if (plan == null || !plan.allowed()) return plan == null ? "外接设备操作不可用" : plan.reason;
        String target = serial == null ? "未绑定目标" : serial;
        switch (plan.operation) {
            case FLASH:
                return String.format(Locale.ROOT,
                        "外接目标 %s：刷写 %s，文件 %s，SHA-256 %s，%d bytes",
                        target, plan.partition, imageName, sha256, size);
            case SIDELOAD:
                return String.format(Locale.ROOT,
                        "外接目标 %s：通过 ADB sideload 安装 %s，SHA-256 %s，%d bytes",
                        target, imageName, sha256, size);
            case INSTALL:
                return String.format(Locale.ROOT,
                        "外接目标 %s：安装 %s，SHA-256 %s，%d bytes", target,
                        imageName, sha256, size);
            case SHELL:
                return String.format(Locale.ROOT,
                        "外接目标 %s：执行调试 shell 命令：%s", target, plan.value);
            case REBOOT:
                return String.format(Locale.ROOT, "外接目标 %s：重启到 %s", target, plan.value);
            case SET_ACTIVE:
                return String.format(Locale.ROOT, "外接目标 %s：切换活动槽位到 %s", target, plan.value);
            case PAIR:
                // An allowed PAIR plan has already passed pairTarget, so the array is non-null.
                // Only the endpoint is shown; the pairing code stays out of the text.
                return String.format(Locale.ROOT,
                        "与无线调试目标 %s 配对（配对码来自目标机屏幕）", pairTarget(plan.value)[0]);
            default:
                // STATUS, DEVICES, CONNECT, SCREENSHOT and GETVAR land here and show the enum
                // name.
                return String.format(Locale.ROOT, "外接目标 %s：%s", target, plan.operation.name());
        }
    }

    /**
     * Grades by substring search over the lowercased, whitespace-collapsed text. Any high token
     * gives L3, then any medium token gives L2, and otherwise the first word picks L0 or L1. Order
     * matters: "reboot edl" is L3 even though "reboot" alone is L2. For example "pm install a.apk"
     * gives L2, "getprop ro.build" gives L0 and "echo hi" gives L1.
     */
    private static Risk shellRisk(String rawCommand) {
        String command = rawCommand.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
        String[] high = {"fastboot", "flash", "flash_image", "of=/dev/block",
                ">/dev/block", "> /dev/block", "dd ", "erase", "wipe", "format",
                "recovery --wipe", "reboot edl", "ksud boot-patch", "magisk --install",
                "update_engine_client", "blockdev --setrw", "setprop", "mount ",
                "umount "};
        for (String token : high) if (command.contains(token)) return Risk.L3;
        String[] medium = {"reboot", "pm install", "pm uninstall", "pm clear", "cmd package",
                "settings put", "bootctl set-active", "install-existing", "sideload"};
        for (String token : medium) if (command.contains(token)) return Risk.L2;
        String program = command.split(" ", 2)[0];
        return READ_ONLY_SHELL.contains(program) ? Risk.L0 : Risk.L1;
    }

    /**
     * The reason must be non-empty for allowed() to return false; each caller passes a fixed
     * message.
     */
    private static Plan deny(String reason) {
        return new Plan(null, Risk.L3, "", "", reason);
    }
}

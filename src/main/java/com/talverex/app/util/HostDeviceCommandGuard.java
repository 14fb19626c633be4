/*
 * Checks a command string against a deny list of device-level operations. It returns a fixed
 * policy-blocked message on a match and null otherwise; allowed is just the null test of
 * rejection.
 */
package com.talverex.app.util;

import java.util.Locale;

public final class HostDeviceCommandGuard {
    private HostDeviceCommandGuard() {}

    public static String rejection(String command) {
        if (command == null) return null;
        // Case and runs of whitespace are normalised first, so "Mount  /x" is tested as "mount
        // /x".
        String c = command.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
        if (c.isEmpty()) return null;
        String[] denied = {
            "fastboot", "flash", "flash_image", "of=/dev/block", ">/dev/block", "> /dev/block",
            " reboot", "reboot ", "shutdown", "poweroff", "halt", "adb server", "adb nodaemon",
            "mkfs", "wipefs", "format", "erase", "mount ", "umount ",
            "update_engine_client", "bootctl", "recovery --wipe", "erase userdata", "wipe userdata"
        };
        // Matching is by substring, so any command containing an entry anywhere is blocked. The
        // equals test catches a bare "reboot", which the space-padded entries would miss once
        // trimmed.
        for (String pattern : denied)
            if (c.equals(pattern.trim()) || c.contains(pattern))
                return "[POLICY_BLOCKED] \u672c\u673a\u8bbe\u5907\u547d\u4ee4"
                    + "\u7981\u6b62\u5237\u673a\u3001\u91cd\u542f\u6216\u5199\u5165\u5757\u8bbe\u5907\uff1b"
                    + "\u5916\u63a5\u76ee\u6807\u53ea\u80fd\u7ecf /app/extdev/* \u7ed3\u6784\u5316\u63a5\u53e3\u64cd\u4f5c";
        return null;
    }

    public static boolean allowed(String command) {
        return rejection(command) == null;
    }
}

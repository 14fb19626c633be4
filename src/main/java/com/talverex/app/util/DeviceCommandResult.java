/*
 * Reads the exit status from a trailing "[EXIT=...]" marker: digits up to 255 pass through,
 * timeout gives 124, and null, no marker, interrupted or a value like 999 gives 125.
 */
package com.talverex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceCommandResult {
    private DeviceCommandResult() {}

    public static int exitCode(String output) {
        if (output == null) return 125;
        Matcher matcher = Pattern.compile("\\[EXIT=([0-9]{1,3}|timeout|interrupted)\\]\\s*$")
                .matcher(output);
        if (!matcher.find()) return 125;
        String code = matcher.group(1);
        if (code.equals("timeout")) return 124;
        if (code.equals("interrupted")) return 125;
        int parsed = Integer.parseInt(code);
        return parsed <= 255 ? parsed : 125;
    }
}

/*
 * Builds validated argument lists for running adb and fastboot through a driver executable. Every
 * list starts with driver, --library-path, bundle and helper. adb and fastboot then add -s and a
 * USB serial, flash adds a checked partition and image path, and adbServer adds a port and the
 * server arguments. Each builder ends in immutable, which enforces size and content limits and
 * returns an unmodifiable copy. Any failure throws IllegalArgumentException with a short code.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fail-closed builders for external ADB/Fastboot argument vectors.  Every
 * invocation starts with the driver, its library path and the helper; Java
 * never builds a shell command string.
 */
public final class ExternalFastbootPlan {

    private ExternalFastbootPlan() { }

    public static List<String> adb(String driver, String bundle, String helper,
                                   String serial, String... args) {
        List<String> result = prefix(driver, bundle, helper);
        // The client port is fixed here, independent of the port passed to adbServer.
        result.add("-P");
        result.add("5038");
        result.add("-s");
        result.add(requireSerial(serial));
        Collections.addAll(result, args);
        return immutable(result);
    }

    public static List<String> fastboot(String driver, String bundle,
                                        String helper, String serial,
                                        String... args) {
        List<String> result = prefix(driver, bundle, helper);
        result.add("-s");
        result.add(requireSerial(serial));
        Collections.addAll(result, args);
        return immutable(result);
    }

    public static List<String> adbServer(String driver, String bundle, String helper,
                                         int port) {
        // Ports below 1024 and above 65535 are both refused.
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("EXTERNAL_ADB_PORT");
        List<String> result = prefix(driver, bundle, helper);
        result.add("-P");
        result.add(Integer.toString(port));
        result.add("nodaemon");
        result.add("server");
        return immutable(result);
    }

    public static List<String> flash(String driver, String bundle, String helper,
                                     String serial, String partition,
                                     String imagePath) {
        // Repeats the policy checks, so the list cannot be built for a partition that plan would
        // deny, even on a direct call. The result has 9 entries: driver, --library-path, bundle,
        // helper, -s, serial, flash, partition, image.
        if (!ExternalDevicePolicy.supportedFlashPartition(partition)) {
            throw new IllegalArgumentException("EXTERNAL_PARTITION");
        }
        if (imagePath == null || imagePath.isEmpty()) {
            throw new IllegalArgumentException("EXTERNAL_IMAGE");
        }
        return fastboot(driver, bundle, helper, serial, "flash", partition, imagePath);
    }

    private static List<String> prefix(String driver, String bundle, String helper) {
        requirePath(driver);
        requirePath(bundle);
        requirePath(helper);
        List<String> result = new ArrayList<>();
        result.add(driver);
        result.add("--library-path");
        result.add(bundle);
        result.add(helper);
        return result;
    }

    private static String requireSerial(String serial) {
        if (!ExternalDevicePolicy.isUsbSerial(serial)) {
            throw new IllegalArgumentException("EXTERNAL_SERIAL");
        }
        return serial;
    }

    private static void requirePath(String path) {
        // Paths must be absolute and contain no NUL and no ".." segment, so "/data/../x" and
        // "/data/.." throw, and "../x" fails the leading-slash test.
        if (path == null || !path.startsWith("/") || path.indexOf('\0') >= 0
                || path.contains("/../") || path.endsWith("/..")) {
            throw new IllegalArgumentException("EXTERNAL_TOOL_PATH");
        }
    }

    private static List<String> immutable(List<String> result) {
        // At most 32 entries; the adb builder uses 8 fixed ones, leaving 24 for extra arguments.
        // Each entry must be non-null, free of NUL and at most 4096 characters.
        if (result.size() > 32) throw new IllegalArgumentException("EXTERNAL_ARGV_LIMIT");
        for (String item : result) {
            if (item == null || item.indexOf('\0') >= 0 || item.length() > 4096) {
                throw new IllegalArgumentException("EXTERNAL_ARG");
            }
        }
        // Copies before wrapping, so later changes to the working list cannot reach the returned
        // one.
        return Collections.unmodifiableList(new ArrayList<>(result));
    }
}

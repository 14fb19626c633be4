/*
 * Chooses the channel for a device command and whether the ADB choice gets its su flag set. order
 * builds the try order, eligible filters each channel by command kind and root state, and
 * forDeviceCommand walks that order twice, first through ScreenCapabilityGate.channelUsable and
 * then through channelAuthorized.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Picks the trusted channel used to run a device command. */
public final class DeviceChannelOrder {
    public static final String ROOT = "root";
    public static final String ADB = "adb";
    public static final String SHIZUKU = "shizuku";

    public enum Kind { NORMAL, SMS, SHELL }

    /**
     * A null channel is stored as the empty string, which available reports as no channel found.
     */
    public static final class Choice {
        public final String channel;
        public final boolean su;

        Choice(String channel, boolean su) {
            this.channel = channel == null ? "" : channel;
            this.su = su;
        }

        public boolean available() { return !channel.isEmpty(); }
    }

    private DeviceChannelOrder() {}

    /**
     * Root always comes first; for example api 37 with adbConnected gives root, adb, shizuku,
     * while api 36 gives root, shizuku, adb.
     */
    public static List<String> order(int api, boolean adbConnected) {
        List<String> values = new ArrayList<>();
        values.add(ROOT);
        if (api >= 37 && adbConnected) {
            // On API 37+ with local ADB already connected, try adbd before
            // Shizuku; otherwise Shizuku comes before ADB.
            values.add(ADB);
            values.add(SHIZUKU);
        } else {
            values.add(SHIZUKU);
            values.add(ADB);
        }
        return Collections.unmodifiableList(values);
    }

    static boolean eligible(String channel, Kind kind, boolean rootAvailable,
            boolean hasRoot) {
        // When hasRoot is set, only ADB qualifies, whatever the kind or rootAvailable.
        if (hasRoot) return ADB.equals(channel);
        if (SHIZUKU.equals(channel)) return kind == Kind.NORMAL && !rootAvailable;
        return ROOT.equals(channel) || ADB.equals(channel);
    }

    public static Choice forDeviceCommand(ScreenCapabilityGate.Inputs probe,
            Kind kind, boolean rootAvailable, boolean hasRoot) {
        Kind safeKind = kind == null ? Kind.NORMAL : kind;
        List<String> order = order(probe.api, probe.adbConnected);
        String channel = "";
        for (String current : order) {
            if (eligible(current, safeKind, rootAvailable, hasRoot)
                    && ScreenCapabilityGate.channelUsable(current, probe)) {
                channel = current;
                break;
            }
        }
        // Fallback pass over the same order; if it also finds nothing, the channel stays empty.
        if (channel.isEmpty()) {
            for (String current : order) {
                if (eligible(current, safeKind, rootAvailable, hasRoot)
                        && ScreenCapabilityGate.channelAuthorized(current, probe)) {
                    channel = current;
                    break;
                }
            }
        }
        // For example ADB with NORMAL kind and rootAvailable false gives false.
        boolean localAdb = ADB.equals(channel)
                && (safeKind == Kind.SHELL || rootAvailable);
        return new Choice(channel, localAdb);
    }
}

package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure capability gate for physical and virtual screen control. */
public final class ScreenCapabilityGate {
    public static final String ROOT = "root";
    public static final String SHIZUKU = "shizuku";
    public static final String ADB = "adb";
    public static final String MISSING_API = "API_30";
    public static final String MISSING_ACCESSIBILITY = "ACCESSIBILITY";
    public static final String MISSING_DEVICE_CHANNEL = "DEVICE_CHANNEL";
    public static final String MISSING_OVERLAY = "OVERLAY";

    /**
     * PERMITTED makes a channel authorized but not usable. Only READY is usable.
     */
    public enum Shizuku { NONE, PERMITTED, READY }

    public static final class Inputs {
        public final int api;
        public final boolean accessibility;
        public final boolean rootEnabled;
        public final boolean rootPresent;
        public final Shizuku shizuku;
        public final boolean adbEnabled;
        public final boolean localNetwork;
        public final boolean adbConnected;
        public final boolean overlay;

        public Inputs(int api, boolean accessibility, boolean rootEnabled, boolean rootPresent,
                      Shizuku shizuku, boolean adbEnabled, boolean localNetwork,
                      boolean adbConnected, boolean overlay) {
            this.api = api;
            this.accessibility = accessibility;
            this.rootEnabled = rootEnabled;
            this.rootPresent = rootPresent;
            this.shizuku = shizuku == null ? Shizuku.NONE : shizuku;
            this.adbEnabled = adbEnabled;
            this.localNetwork = localNetwork;
            this.adbConnected = adbConnected;
            this.overlay = overlay;
        }
    }

    public static final class Verdict {
        public final boolean allowed;
        public final List<String> missing;
        public final List<String> degraded;
        public final String channel;

        Verdict(boolean allowed, List<String> missing, List<String> degraded, String channel) {
            this.allowed = allowed;
            // The views wrap lists that physical() and virtual() build fresh for each verdict.
            this.missing = Collections.unmodifiableList(missing);
            this.degraded = Collections.unmodifiableList(degraded);
            this.channel = channel == null ? "" : channel;
        }
    }

    private ScreenCapabilityGate() {}

    public static List<String> order(int api, boolean wirelessDebuggingReady) {
        return DeviceChannelOrder.order(api, wirelessDebuggingReady);
    }

    public static boolean channelUsable(String id, Inputs in) {
        switch (id == null ? "" : id) {
            case ROOT: return in.rootEnabled && in.rootPresent;
            case SHIZUKU: return in.shizuku == Shizuku.READY;
            case ADB: return in.adbEnabled && in.localNetwork && in.adbConnected;
            default: return false;
        }
    }

    /**
     * Unlike channelUsable, this ignores live state: Shizuku need not be READY, and ADB need not
     * be connected.
     */
    public static boolean channelAuthorized(String id, Inputs in) {
        switch (id == null ? "" : id) {
            case ROOT: return in.rootEnabled && in.rootPresent;
            case SHIZUKU: return in.shizuku != Shizuku.NONE;
            case ADB: return in.adbEnabled && in.localNetwork;
            default: return false;
        }
    }

    public static String chooseUsable(Inputs in) {
        // adbConnected serves as the wireless-debugging flag for ordering. The first usable
        // channel in that order wins, and "" means none.
        for (String id : order(in.api, in.adbConnected)) {
            if (channelUsable(id, in)) return id;
        }
        return "";
    }

    /** Physical screen requires accessibility; a missing overlay only degrades it. */
    public static Verdict physical(Inputs in) {
        List<String> missing = new ArrayList<>(), degraded = new ArrayList<>();
        if (!in.accessibility) missing.add(MISSING_ACCESSIBILITY);
        if (!in.overlay) degraded.add(MISSING_OVERLAY);
        // Physical verdicts never name a channel.
        return new Verdict(missing.isEmpty(), missing, degraded, "");
    }

    /** Virtual screen requires API support and one usable device channel. */
    public static Verdict virtual(Inputs in) {
        List<String> missing = new ArrayList<>(), degraded = new ArrayList<>();
        if (!VirtualScreenPolicy.supported(in.api)) missing.add(MISSING_API);
        String channel = chooseUsable(in);
        if (channel.isEmpty()) missing.add(MISSING_DEVICE_CHANNEL);
        // Missing accessibility or overlay only degrades the virtual screen.
        if (!in.accessibility) degraded.add(MISSING_ACCESSIBILITY);
        if (!in.overlay) degraded.add(MISSING_OVERLAY);
        boolean allowed = missing.isEmpty();
        // The channel is reported only when allowed. An unsupported API clears it even when one is
        // usable.
        return new Verdict(allowed, missing, degraded, allowed ? channel : "");
    }
}

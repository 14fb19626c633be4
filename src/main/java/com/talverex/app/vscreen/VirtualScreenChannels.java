/*
 * Builds the ordered list of transports that can run a virtual-screen command and picks one to
 * use. Root is always first; Shizuku and ADB follow in the order ScreenCapabilityGate.order
 * returns for the SDK level and for whether the ADB state is exactly "connected". Each channel
 * decides availability from a fresh ScreenCapabilities sample, and the ADB channel also needs a
 * launch ticket from VirtualScreenManager for the command. choose asks the gate for a usable id,
 * may wait once for Shizuku, then resolves the id through find, which rebuilds the list.
 */
package com.talverex.app.vscreen;

import android.content.Context;
import android.os.Build;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.RootShell;
import com.talverex.app.ShizukuShell;
import com.talverex.app.bridge.AdbBridge;
import com.talverex.app.screen.ScreenCapabilities;
import com.talverex.app.util.ScreenCapabilityGate;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrappers around the root, Shizuku and ADB virtual-screen channels.
 * Root always comes first; Shizuku and ADB follow the order given by
 * {@link com.talverex.app.util.ScreenCapabilityGate}.
 */
final class VirtualScreenChannels {

    private VirtualScreenChannels() {}

    /** Channels for the current SDK level and ADB state. */
    static List<VirtualScreenChannel> all() {
        return all(Build.VERSION.SDK_INT, DeviceBridgeService.adbState);
    }

    static List<VirtualScreenChannel> all(int sdkInt, String adbState) {
        List<VirtualScreenChannel> out = new ArrayList<>();
        out.add(new VirtualScreenChannel() {
            @Override
            public String id() { return "root"; }
            @Override
            public boolean available(Context context) {
                return ScreenCapabilityGate.channelAuthorized(
                        id(), ScreenCapabilities.sample(context));
            }
            @Override
            public String start(Context context, String command) {
                return RootShell.execVirtualScreen(context, command);
            }
            @Override
            public com.talverex.app.device.DeviceTransportResult
                    startTyped(Context context, String command) {
                return RootShell.execVirtualScreenTyped(
                        context, command);
            }
        });
        VirtualScreenChannel shizuku = new VirtualScreenChannel() {
            @Override public String id() { return "shizuku"; }
            @Override public boolean available(Context context) {
                return ScreenCapabilityGate.channelAuthorized(
                        id(), ScreenCapabilities.sample(context));
            }
            @Override
            public String start(Context context, String command) {
                return ShizukuShell.execVirtualScreen(command);
            }
            @Override
            public com.talverex.app.device.DeviceTransportResult
                    startTyped(Context context, String command) {
                return ShizukuShell.execVirtualScreenTyped(command);
            }
        };
        VirtualScreenChannel adb = new VirtualScreenChannel() {
            @Override public String id() { return "adb"; }
            @Override public boolean available(Context context) {
                return ScreenCapabilityGate.channelAuthorized(
                        id(), ScreenCapabilities.sample(context));
            }
            @Override
            public String start(Context context, String command) {
                // The ticket is looked up for this command each time start runs.
                String ticket = VirtualScreenManager.from(context)
                        .adbLaunchTicketFor(command);
                // An empty ticket stops here with a POLICY_BLOCKED message and exit code 126, and
                // AdbBridge is never called.
                if (ticket.isEmpty()) {
                    return "[POLICY_BLOCKED] Native virtual-screen "
                            + "launch ticket missing\n[EXIT=126]";
                }
                return AdbBridge.executeVirtualScreen(
                        context, command, ticket);
            }
            @Override
            public com.talverex.app.device.DeviceTransportResult
                    startTyped(Context context, String command) {
                String ticket = VirtualScreenManager.from(context)
                        .adbLaunchTicketFor(command);
                // Follows the same ticket rule as start, but returns a typed result tagged
                // VSCREEN_ADB_TICKET_UNAVAILABLE.
                if (ticket.isEmpty()) {
                    return com.talverex.app.device
                            .DeviceTransportResult.unknown(
                                    "adb",
                                    "VSCREEN_ADB_TICKET_UNAVAILABLE",
                                    "[POLICY_BLOCKED] Native "
                                            + "virtual-screen launch "
                                            + "ticket missing\n"
                                            + "[EXIT=126]",
                                    true,
                                    com.talverex.app.device
                                            .DeviceTransportIdentity
                                            .unknown());
                }
                return AdbBridge.executeVirtualScreenTyped(
                        context, command, ticket);
            }
        };
        // Only the exact string "connected" counts, and a null state simply gives false.
        boolean adbConnected = "connected".equals(adbState);
        // Ids other than shizuku and adb are skipped, so root is never added twice even if the
        // order lists it; a channel whose id is missing from the order is left out.
        for (String id : ScreenCapabilityGate.order(sdkInt,
                adbConnected)) {
            if ("shizuku".equals(id)) {
                out.add(shizuku);
                continue;
            }
            if ("adb".equals(id)) {
                out.add(adb);
            }
        }
        return out;
    }

    /**
     * Builds a fresh list on every call, so an id absent under the current SDK level or ADB state
     * returns null.
     */
    static VirtualScreenChannel find(String id) {
        for (VirtualScreenChannel channel : all()) {
            if (channel.id().equals(id)) return channel;
        }
        return null;
    }

    /**
     * Pick the first usable channel in priority order, or {@code null}
     * when none is usable. When Shizuku is permitted but not yet usable,
     * wait briefly for it before giving up.
     */
    static VirtualScreenChannel choose(Context context) {
        // An empty id from the gate means nothing is usable. Only when Shizuku is PERMITTED is a
        // second sample taken after awaitReady, so there is at most one wait; the result can still
        // be null if find does not list the chosen id.
        ScreenCapabilityGate.Inputs inputs =
                ScreenCapabilities.sample(context);
        String pick = ScreenCapabilityGate.chooseUsable(inputs);
        if (pick.isEmpty()
                && inputs.shizuku == ScreenCapabilityGate.Shizuku.PERMITTED) {
            // Wait up to four seconds for Shizuku, then sample again.
            ShizukuShell.awaitReady(context, 4000L);
            inputs = ScreenCapabilities.sample(context);
            pick = ScreenCapabilityGate.chooseUsable(inputs);
        }
        if (pick.isEmpty()) return null;
        return find(pick);
    }
}

package com.talverex.app.vscreen;

import android.content.Context;

import com.talverex.app.device.DeviceTransportResult;

/**
 * One transport that can run virtual-screen commands.
 */
public interface VirtualScreenChannel {
    /** Stable channel identifier. */
    String id();

    /** True when this channel may currently carry a command. */
    boolean available(Context context);

    /**
     * Run one virtual-screen command and return the raw output of the
     * underlying transport.
     */
    String start(Context context, String command);

    /** Typed variant of {@link #start}; by default the raw output is
     * wrapped as an unconfirmed result with an unknown identity. */
    default DeviceTransportResult startTyped(Context context,
                                             String command) {
        // Channels with a typed transport override this. This fallback runs start() and reports
        // the output with an unknown identity.
        return DeviceTransportResult.unknown(
                id(), "VSCREEN_LEGACY_START_UNCONFIRMED",
                start(context, command), false,
                com.talverex.app.device.DeviceTransportIdentity
                        .unknown());
    }
}

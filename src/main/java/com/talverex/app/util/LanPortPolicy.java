/*
 * Picks the starting LAN port from the client package and binds a server socket on all IPv4
 * interfaces. When the preferred port is taken, it falls back to a port chosen by the system.
 */
package com.talverex.app.util;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** Chooses and binds the starting LAN port. */
public final class LanPortPolicy {
    public static final int LEGACY_PORT = 3081;   // used for the "com.dsh.client" package
    public static final int CURRENT_PORT = 3082;  // default for every other package

    private LanPortPolicy() {}

    public static int preferred(String clientPackage) {
        return "com.dsh.client".equals(clientPackage) ? LEGACY_PORT : CURRENT_PORT;
    }

    /** Binds the exact preferred port when available; otherwise an ephemeral conflict fallback. */
    public static ServerSocket bind(int preferredPort) throws IOException {
        // Port 0 is rejected here, so callers cannot ask for an ephemeral port directly.
        if (preferredPort < 1 || preferredPort > 65_535) throw new IllegalArgumentException("LAN_PORT_RANGE");
        try {
            return bindOnce(preferredPort);
        } catch (BindException exact) {
            // Only a BindException that BridgePortPolicy.addressInUse accepts falls back; any
            // other bind error propagates unchanged.
            if (!BridgePortPolicy.addressInUse(exact)) throw exact;
            return bindOnce(0);
        }
    }

    private static ServerSocket bindOnce(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        try {
            // Address reuse must be set before bind for it to take effect.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("0.0.0.0", port));
            return socket;
        } catch (IOException | RuntimeException exception) {
            // The unbound socket is closed on any failure so it is not leaked, and any close error
            // is attached as suppressed.
            try {
                socket.close();
            } catch (IOException closeFailure) {
                exception.addSuppressed(closeFailure);
            }
            throw exception;
        }
    }

    /** Whether the port is one of the two preferred LAN ports. */
    public static boolean reserved(int port) {
        return port == LEGACY_PORT || port == CURRENT_PORT;
    }
}

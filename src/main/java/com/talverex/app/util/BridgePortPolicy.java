/*
 * Chooses and binds a loopback port for the bridge from a ten-port block starting at PRIMARY_PORT.
 * candidates orders the block per package, and valid screens each port. bind walks that list in
 * order, skipping only ports already in use, and throws Exhausted when none remain. rangeLabel
 * renders the same block as text.
 */
package com.talverex.app.util;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public final class BridgePortPolicy {
    public static final int PRIMARY_PORT = 3090;
    public static final int ATTEMPTS = 10;

    private BridgePortPolicy() {
    }

    public static int[] candidates() {
        return candidates(AppIdentity.applicationId());
    }

    public static int[] candidates(String packageName) {
        int[] ports = new int[ATTEMPTS];
        // Only this exact package takes the ports in plain order; any other name, including null,
        // gets the rotated order.
        boolean primary = "com.dsh.client".equals(packageName);
        for (int index = 0; index < ATTEMPTS; index++) {
            // For other packages, index 0 gives 3091 and index 9 gives (9+1)%10 = 0, so 3090 is
            // tried last.
            ports[index] = PRIMARY_PORT + (primary ? index : (index + 1) % ATTEMPTS);
        }
        return ports;
    }

    public static boolean reserved(int port) {
        return port >= PRIMARY_PORT && port < PRIMARY_PORT + ATTEMPTS;
    }

    public static boolean valid(int port) {
        return port >= 1
                && port <= 65535
                && port != 3080
                && !LanPortPolicy.reserved(port);
    }

    public static ServerSocket bind(int[] candidates) throws IOException {
        if (candidates.length == 0) {
            throw new IllegalArgumentException("BRIDGE_PORT_CANDIDATES");
        }
        BindException last = null;
        for (int port : candidates) {
            // An invalid port aborts the whole walk, even after earlier ports were already tried.
            if (!valid(port)) {
                throw new IllegalArgumentException("BRIDGE_PORT_RANGE");
            }
            ServerSocket socket = new ServerSocket();
            try {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress("127.0.0.1", port));
                return socket;
            } catch (RuntimeException | IOException failure) {
                try {
                    socket.close();
                } catch (IOException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                // Only an address-in-use bind failure moves on to the next port; every other
                // failure is rethrown, with any close error suppressed on it.
                if (!(failure instanceof BindException bind) || !addressInUse(bind)) {
                    throw failure;
                }
                last = bind;
            }
        }
        throw new Exhausted(last);
    }

    static boolean addressInUse(BindException failure) {
        // valueOf turns a null message into "null", so such failures count as not in use.
        String message = String.valueOf(failure.getMessage());
        return message.contains("EADDRINUSE") || message.contains("Address already in use");
    }

    public static String rangeLabel() {
        return PRIMARY_PORT + "-" + (PRIMARY_PORT + ATTEMPTS - 1);
    }

    public static final class Exhausted extends BindException {
        Exhausted(BindException cause) {
            super("BRIDGE_PORTS_EXHAUSTED");
            initCause(cause);
        }
    }
}

package com.talverex.app.vscreen;

import com.talverex.app.util.HttpProtocol;
import com.talverex.app.util.PrivilegedScreenRoutes;
import com.talverex.app.util.VirtualScreenHandshake;
import com.talverex.app.util.VirtualScreenRoutes;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class VirtualScreenTransport {
    private static final int MAX_RESPONSE = 4 * 1024 * 1024;
    private static final int RESPONSE_DEADLINE_MS = 12_000;

    /**
     * This overload never opens a socket. It always fails, and it marks execution unknown for
     * paths that mutate the core.
     */
    JSONObject request(int port, String method, String path, String query) {
        return failure("VSCREEN_CORE_IDENTITY_REQUIRED", VirtualScreenRoutes.mutatesCore(path));
    }

    JSONObject request(VirtualScreenHandshake handshake, String path, String query) {
        int port = handshake.port;
        String token = handshake.token;
        // Rejected before any socket work: an empty token, or a port such as 0 or 65 536 that lies
        // outside the TCP range.
        if (token == null || token.isEmpty() || port < 1 || port > 65_535) {
            return failure("VSCREEN_NOT_RUNNING", false);
        }
        boolean mutates = false;
        try (Socket socket = new Socket()) {
            String requestTarget = path + (query.isEmpty() ? "" : "?" + query);
            // Only vscreen routes, observation routes and privileged core
            // operations may be requested.
            boolean observationRoute = path.equals("/vscreen/observation-region")
                    || path.equals("/vscreen/observation-release");
            // Because && binds tighter than ||, the target fails when the path matches none of the
            // allowed forms or the whole target exceeds 24 000 chars. The observation paths are
            // listed by name because the regex allows lowercase letters only, so
            // "/vscreen/observation-region" would fail it.
            if (!path.matches("/vscreen/[a-z]+") && !observationRoute
                    && PrivilegedScreenRoutes.coreOperation(path).isEmpty()
                    || requestTarget.length() > 24_000) {
                throw new IOException("VSCREEN_REQUEST_TARGET_INVALID");
            }
            // For example, a space, a '#' or any non-ASCII char such as 'é' rejects the target.
            for (int index = 0; index < requestTarget.length(); index++) {
                char value = requestTarget.charAt(index);
                // The proof commits to the exact target bytes; no component may
                // alter them by normalization or fragment parsing.
                if (value <= 0x20 || value >= 0x7f || value == '#') {
                    throw new IOException("VSCREEN_REQUEST_TARGET_INVALID");
                }
            }
            // The token must be 1 to 256 printable ASCII chars with no space.
            if (!token.matches("[!-~]{1,256}")) {
                throw new IOException("VSCREEN_REQUEST_TOKEN_INVALID");
            }
            // Connects to loopback only, with a 2 s connect timeout.
            socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 2_000);
            long deadline = HttpProtocol.deadline(RESPONSE_DEADLINE_MS);
            VirtualScreenPeerProof.Session peer = VirtualScreenPeerProof.client(socket, handshake);
            OutputStream output = socket.getOutputStream();
            // Connection: close ends the exchange after one response. US_ASCII encoding loses
            // nothing here, because the target was already limited to printable ASCII.
            output.write(("GET " + requestTarget + " HTTP/1.1\r\n"
                    + "Host: 127.0.0.1:" + port + "\r\n"
                    + "X-DSHA-VScreen-Proof: "
                    + peer.clientProof("GET", requestTarget) + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            // The byte limit cannot stop a slow sender, so every read is bounded
            // by one absolute deadline through the socket timeout.
            InputStream input = socket.getInputStream();
            HttpProtocol.Head head = HttpProtocol.readHead(input, socket,
                    new HttpProtocol.Limits(1024, 4096, 16 * 1024, 32, RESPONSE_DEADLINE_MS),
                    deadline, false);
            // Only 2xx and 401 pass, and they need exactly one Content-Length and no transfer or
            // content encoding, so the body is a plain byte count. A 401 body is parsed just like
            // a success.
            if (head == null || head.status < 200 || (head.status >= 300 && head.status != 401)
                    || head.values("Content-Length").size() != 1 || !head.values("Transfer-Encoding").isEmpty()
                    || !head.values("Content-Encoding").isEmpty()) {
                throw new IOException("VSCREEN_RESPONSE_BOUNDARY_INVALID");
            }
            long expected = Long.parseLong(head.value("Content-Length"));
            // The 4 MiB cap is checked before anything is allocated.
            if (expected > MAX_RESPONSE) {
                mutates = VirtualScreenRoutes.mutatesCore(path);
                return failure("VSCREEN_RESPONSE_LIMIT", mutates);
            }
            ByteArrayOutputStream payload = new ByteArrayOutputStream((int) expected);
            byte[] chunk = new byte[8192];
            while (expected > 0) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new SocketTimeoutException("VSCREEN_RESPONSE_DEADLINE");
                }
                // Converts the remaining nanoseconds to milliseconds, rounding up and never going
                // below 1, since a timeout of 0 would mean wait forever. For example, 1 500 000 ns
                // left gives 2 ms.
                socket.setSoTimeout((int) Math.max(1L, (remaining + 999_999L) / 1_000_000L));
                // Never asks for more than the declared length, so bytes after the body stay
                // unread.
                int read = input.read(chunk, 0, (int) Math.min(chunk.length, expected));
                if (read < 0) {
                    throw new EOFException("VSCREEN_RESPONSE_INCOMPLETE");
                }
                payload.write(chunk, 0, read);
                expected -= read;
            }
            return new JSONObject(payload.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception ignored) {
            // Validation errors, timeouts, short bodies and bad JSON all end up here. For a
            // mutating path the request may already have run, so the result is reported as unknown
            // instead of unavailable.
            mutates = VirtualScreenRoutes.mutatesCore(path)
                    || PrivilegedScreenRoutes.mutatesCore(path);
            return failure(mutates ? "INPUT_RESULT_UNKNOWN" : "VSCREEN_TRANSPORT_UNAVAILABLE",
                    mutates);
        }
    }

    /**
     * JSONException is checked, so it is caught here and the method always returns an object,
     * possibly only partly filled.
     */
    static JSONObject failure(String error, boolean maybeExecuted) {
        JSONObject value = new JSONObject();
        try {
            value.put("ok", false).put("error", error);
            if (maybeExecuted) {
                value.put("executionUnknown", true);
            }
        } catch (Exception ignored) {
        }
        return value;
    }
}

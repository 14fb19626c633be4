/*
 * Runs a one-round mutual nonce exchange over a socket and yields a Session bound to both nonces.
 * The client sends a hello with its nonce. The server answers with its own nonce and an HMAC
 * proof, keyed by the endpoint token, over both nonces and the endpoint identity, and the client
 * recomputes and checks that proof. Both sides read lines through line(), which limits length,
 * character range and total wait. The server reads first, so each connection needs client() on one
 * end and server() on the other; the Session later checks per-request client proofs.
 */
package com.talverex.app.vscreen;

import com.talverex.app.bridge.BridgeHandshake;
import com.talverex.app.util.AppIdentity;
import com.talverex.app.util.VirtualScreenHandshake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class VirtualScreenPeerProof {
    static final String HEADER = "X-DSHA-VScreen-Proof";

    static Session client(Socket socket, VirtualScreenHandshake endpoint) throws IOException {
        String client = BridgeHandshake.nonce();
        write(socket, "DSHA_VSCREEN_HELLO 1 " + client);
        // The -1 limit keeps trailing empty fields, so "DSHA_VSCREEN_PROOF 1 n " splits into four
        // parts with an empty proof instead of dropping it.
        String[] parts = line(socket).split(" ", -1);
        if (parts.length != 4 || !parts[0].equals("DSHA_VSCREEN_PROOF")
                || !parts[1].equals("1") || !BridgeHandshake.nonceValid(parts[2])) {
            throw new IOException("VSCREEN_PEER_UNPROVEN");
        }
        // The session is built before the proof check because serverProof() needs both nonces.
        Session session = new Session(endpoint, client, parts[2]);
        // A wrong proof fails with the same code as a malformed line, so callers cannot tell the
        // two cases apart.
        if (!BridgeHandshake.matches(session.serverProof(), parts[3])) {
            throw new IOException("VSCREEN_PEER_UNPROVEN");
        }
        return session;
    }

    static Session server(Socket socket, VirtualScreenHandshake endpoint) throws IOException {
        String[] parts = line(socket).split(" ", -1);
        if (parts.length != 3 || !parts[0].equals("DSHA_VSCREEN_HELLO")
                || !parts[1].equals("1") || !BridgeHandshake.nonceValid(parts[2])) {
            throw new IOException("VSCREEN_PEER_UNPROVEN");
        }
        // A fresh server nonce is made for each connection, so proofs from one session never match
        // another.
        Session session = new Session(endpoint, parts[2], BridgeHandshake.nonce());
        // The server proves itself here but checks nothing about the client; client proofs are
        // checked per request through authorizes().
        write(socket, "DSHA_VSCREEN_PROOF"
                + " 1 " + session.server + " " + session.serverProof());
        return session;
    }

    private static void write(Socket socket, String line) throws IOException {
        // The CRLF terminator is what line() on the other end requires.
        socket.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
    }

    // Reads one CRLF-terminated printable ASCII line, bounded in length and by a 3 s deadline.
    private static String line(Socket socket) throws IOException {
        // One deadline covers the whole line, not each byte.
        long deadline = System.nanoTime() + 3_000_000_000L;
        InputStream input = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            // The check runs before each read, so at most 256 bytes are kept and a 257th printable
            // byte fails.
            if (out.size() >= 256) throw new IOException("VSCREEN_PEER_LINE_LIMIT");
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) throw new IOException("VSCREEN_PEER_TIMEOUT");
            // Remaining time is rounded up to whole milliseconds with a floor of 1, since a
            // timeout of 0 would wait forever; for example 1.5 ms left gives (1_500_000 + 999_999)
            // / 1_000_000 = 2 ms.
            socket.setSoTimeout((int) Math.max(1L, (remaining + 999_999L) / 1_000_000L));
            int value = input.read();
            if (value == '\r') break;
            // End of stream reads as -1, which falls below 32 and is rejected here.
            if (value < 32 || value > 126) {
                throw new IOException("VSCREEN_PEER_LINE_INVALID");
            }
            out.write(value);
        }
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0L) throw new IOException("VSCREEN_PEER_TIMEOUT");
        socket.setSoTimeout((int) Math.max(1L, (remaining + 999_999L) / 1_000_000L));
        // LF must follow the CR directly; the CR is not kept in the result.
        if (input.read() != '\n') throw new IOException("VSCREEN_PEER_LINE_INVALID");
        return out.toString(StandardCharsets.US_ASCII.name());
    }

    static final class Session {
        private final VirtualScreenHandshake endpoint;
        private final String client;
        private final String server;

        Session(VirtualScreenHandshake endpoint, String client, String server) {
            this.endpoint = endpoint;
            this.client = client;
            this.server = server;
        }

        /**
         * The newline-separated fields bind the app id, protocol version, loopback port, endpoint
         * identity and both nonces, so a proof for another port or session does not match.
         */
        private String identity() {
            return AppIdentity.applicationId()
                    + "\n1"
                    + "\nhttp://127.0.0.1:" + endpoint.port
                    + "\n" + endpoint.identity.encode()
                    + "\n" + client + "\n" + server;
        }

        String serverProof() {
            // The distinct label prefix keeps a server proof from ever equalling a client proof
            // over the same identity.
            return BridgeHandshake.hmac(endpoint.token,
                    "DSHA-VSCREEN-SERVER/1"
                    + "\n" + identity());
        }

        String clientProof(String requestId, String digest) {
            // Each request proof also covers the request id and digest, with the hash of an empty
            // byte array as the last field.
            return BridgeHandshake.hmac(endpoint.token,
                    "DSHA-VSCREEN-CLIENT/1"
                    + "\n" + identity() + "\n" + requestId + "\n"
                    + digest + "\n" + BridgeHandshake.sha(new byte[0]));
        }

        boolean authorizes(String requestId, String digest, String proof) {
            // The server side recomputes the expected proof from its own session and compares it
            // with what the client sent.
            return BridgeHandshake.matches(clientProof(requestId, digest), proof);
        }
    }
}

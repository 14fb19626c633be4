package com.talverex.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Bounded reading of one HTTP/1.1 head (request or status line plus headers). */
public final class HttpProtocol {
    private HttpProtocol() {}

    /** An absolute System.nanoTime() deadline ms from now. */
    public static long deadline(int ms) {
        return System.nanoTime() + ms * 1_000_000L;
    }

    /** Byte limits for the first line, each header line and the whole head; header count; per-read timeout. */
    public static final class Limits {
        final int startLine, line, headBytes, headers, timeoutMs;

        public Limits(int startLine, int line, int headBytes, int headers, int timeoutMs) {
            this.startLine = startLine; this.line = line; this.headBytes = headBytes;
            this.headers = headers; this.timeoutMs = timeoutMs;
        }
    }

    public static final class Head {
        /** Request heads: method and target; status heads: status (else 0). */
        public final String method, target;
        public final int status;
        private final List<String[]> fields;

        Head(String method, String target, int status, List<String[]> fields) {
            this.method = method; this.target = target; this.status = status; this.fields = fields;
        }

        /** Every value of the header, matched case-insensitively, in order. */
        public List<String> values(String name) {
            List<String> out = new ArrayList<>();
            for (String[] field : fields) if (field[0].equalsIgnoreCase(name)) out.add(field[1]);
            return out;
        }

        /** The first value, or null. */
        public String value(String name) {
            List<String> all = values(name);
            return all.isEmpty() ? null : all.get(0);
        }
    }

    /**
     * Reads the head up to the blank line; null when the peer closed before sending a byte. Every
     * read is bounded by the absolute deadline through the socket timeout.
     */
    public static Head readHead(InputStream input, Socket socket, Limits limits, long deadlineNanos,
            boolean request) throws IOException {
        int[] total = {0};
        String first = line(input, socket, limits.startLine, limits, deadlineNanos, total);
        if (first == null) return null;
        List<String[]> fields = new ArrayList<>();
        while (true) {
            String line = line(input, socket, limits.line, limits, deadlineNanos, total);
            if (line == null) throw new IOException("HTTP_HEAD_INCOMPLETE");
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (fields.size() >= limits.headers || colon < 1 || line.charAt(0) == ' ' || line.charAt(0) == '\t'
                    || !line.substring(0, colon).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IOException("HTTP_HEADER_INVALID");
            }
            fields.add(new String[] {line.substring(0, colon), line.substring(colon + 1).trim()});
        }
        String[] parts = first.split(" ", -1);
        if (request) {
            if (parts.length != 3 || !parts[0].matches("[A-Z]{1,16}") || parts[1].isEmpty()
                    || !parts[2].equals("HTTP/1.1")) {
                throw new IOException("HTTP_REQUEST_LINE_INVALID");
            }
            return new Head(parts[0], parts[1], 0, fields);
        }
        if (parts.length < 2 || !parts[0].toUpperCase(Locale.ROOT).startsWith("HTTP/1.")
                || !parts[1].matches("[1-5][0-9]{2}")) {
            throw new IOException("HTTP_STATUS_LINE_INVALID");
        }
        return new Head("", "", Integer.parseInt(parts[1]), fields);
    }

    // One CRLF-terminated line without its terminator; null on end of stream before any byte of
    // the head.
    private static String line(InputStream input, Socket socket, int max, Limits limits, long deadline,
            int[] total) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException("HTTP_HEAD_DEADLINE");
            socket.setSoTimeout((int) Math.max(1L, Math.min(limits.timeoutMs,
                    (remaining + 999_999L) / 1_000_000L)));
            int value = input.read();
            if (value < 0) {
                if (total[0] == 0) return null;
                throw new IOException("HTTP_HEAD_INCOMPLETE");
            }
            if (++total[0] > limits.headBytes) throw new IOException("HTTP_HEAD_LIMIT");
            if (value == '\r') {
                if (input.read() != '\n') throw new IOException("HTTP_LINE_INVALID");
                ++total[0];
                return out.toString(StandardCharsets.ISO_8859_1.name());
            }
            if (value == '\n' || value == 0) throw new IOException("HTTP_LINE_INVALID");
            if (out.size() >= max) throw new IOException("HTTP_LINE_LIMIT");
            out.write(value);
        }
    }
}

/*
 * Builds and reads a line-based text record holding an apk value, a stamp value and a list of
 * relative file paths, with each field written as its decimal length, a space, then the text.
 * format checks its inputs and throws IllegalArgumentException with a code string on the first
 * violation, while parse returns null for any malformed input. Both sides use validRelative for
 * paths and validValue for apk and stamp, so their character and length rules match. parse expects
 * the header, the apk line, the stamp line, the files count, exactly that many path lines, and a
 * final newline.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Formats and parses the bounded runtime-prepared proof. */
public final class RuntimePreparedProof {
    public static final int MAX_BYTES = 1024 * 1024;
    private static final String HEADER = "DSHA_RUNTIME_PREPARED_V1";
    private static final int MAX_FILES = 4096;
    private static final int MAX_VALUE = 4096;
    private static final Pattern FILES = Pattern.compile(
            "files ([0-9]{1,4})");

    private RuntimePreparedProof() {}

    /**
     * Only letters, digits and _@+.-/ are allowed, with no leading '/' and at most 240 chars.
     * Splitting with -1 keeps empty trailing segments, so "a/" and "a//b" fail, as do "." and ".."
     * segments; "lib/x.so" passes but "a/../b" does not.
     */
    public static boolean validRelative(String path) {
        if (path == null || path.isEmpty() || path.length() > 240
                || !path.matches("[A-Za-z0-9_@+.-][A-Za-z0-9_@+./-]*")) {
            return false;
        }
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    public static String format(String apk, String stamp, List<String> files) {
        if (!validValue(apk) || !validValue(stamp) || files == null || files.isEmpty()) {
            throw new IllegalArgumentException("RUNTIME_PREPARED_PROOF_INPUT");
        }
        if (files.size() > MAX_FILES) {
            throw new IllegalArgumentException("RUNTIME_PREPARED_PROOF_COUNT");
        }
        // A set smaller than the list means two paths are equal; parse would reject the same input
        // through its seen set.
        if (new LinkedHashSet<>(files).size() != files.size()) {
            throw new IllegalArgumentException("RUNTIME_PREPARED_PROOF_DUPLICATE");
        }
        StringBuilder out = new StringBuilder();
        out.append(HEADER).append('\n')
                .append("apk ").append(apk.length()).append(' ').append(apk).append('\n')
                .append("stamp ").append(stamp.length()).append(' ').append(stamp).append('\n')
                .append("files ").append(files.size()).append('\n');
        // Paths are checked while appending, so a bad path throws partway through and no partial
        // text is returned.
        for (String path : files) {
            if (!validRelative(path)) {
                throw new IllegalArgumentException("RUNTIME_PREPARED_PROOF_PATH");
            }
            out.append(path.length()).append(' ').append(path).append('\n');
        }
        String value = out.toString();
        // The limit is compared with the char count of the built text.
        if (value.length() > MAX_BYTES) {
            throw new IllegalArgumentException("RUNTIME_PREPARED_PROOF_SIZE");
        }
        return value;
    }

    public static Proof parse(String text) {
        if (text == null || text.isEmpty() || text.length() > MAX_BYTES) return null;
        // The -1 limit keeps the empty string after the final newline, so two files give header,
        // apk, stamp, files, two paths and "", which is 7 elements, or count + 5.
        String[] lines = text.split("\n", -1);
        if (lines.length < 5 || !HEADER.equals(lines[0])) return null;
        String apk = named(lines[1], "apk", false);
        String stamp = named(lines[2], "stamp", false);
        if (apk == null || stamp == null) return null;
        Matcher m = FILES.matcher(lines[3]);
        if (!m.matches()) return null;
        int count;
        try { count = Integer.parseInt(m.group(1)); }
        catch (NumberFormatException e) { return null; }
        // An exact length match rejects both extra and missing lines before any path is read.
        if (count <= 0 || count > MAX_FILES || lines.length != count + 5) return null;
        List<String> files = new ArrayList<>(count);
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            String path = named(lines[i + 4], null, true);
            if (path == null || !seen.add(path)) return null;
            files.add(path);
        }
        // The element after the last path must be empty, so the text has to end with exactly one
        // newline.
        if (!lines[lines.length - 1].isEmpty()) return null;
        return new Proof(apk, stamp, files);
    }

    /**
     * With a prefix, "prefix " is stripped first; the rest must be "<n> <token>". A space at index
     * 0 means no length, and a space at the end means an empty token. "apk 5 a.apk" gives n=5 and
     * token "a.apk". The token may contain spaces, because validValue allows them.
     */
    private static String named(String line, String prefix, boolean path) {
        String value = line;
        if (prefix != null) {
            if (!line.startsWith(prefix + " ")) return null;
            value = line.substring(prefix.length() + 1);
        }
        int space = value.indexOf(' ');
        if (space <= 0 || space >= value.length() - 1) return null;
        int n;
        try { n = Integer.parseInt(value.substring(0, space)); }
        catch (NumberFormatException e) { return null; }
        String token = value.substring(space + 1);
        if (n <= 0 || n > MAX_VALUE || token.length() != n) return null;
        if (path ? !validRelative(token) : !validValue(token)) return null;
        return token;
    }

    /**
     * The range 0x20 to 0x7e is printable ASCII without newline, so a value cannot split a record
     * line.
     */
    private static boolean validValue(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_VALUE) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7e) return false;
        }
        return true;
    }

    /**
     * Only parse builds a Proof, through the private constructor, and files is exposed as an
     * unmodifiable view.
     */
    public static final class Proof {
        public final String apk;
        public final String stamp;
        public final List<String> files;
        private Proof(String apk, String stamp, List<String> files) {
            this.apk = apk;
            this.stamp = stamp;
            this.files = Collections.unmodifiableList(files);
        }
    }
}

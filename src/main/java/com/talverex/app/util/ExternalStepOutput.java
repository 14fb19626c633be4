package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strict framing for the wrapper's step protocol.
 *
 * <p>The wrapper prefixes every step's output with a random-nonce marker:
 * {@code [DSHA_STEP <nonce> <index>]\n ... [EXIT=<n>]}. This parser accepts a step only for a
 * valid nonce, and treats anything truncated or ambiguous as unknown rather than guessing.
 */
public final class ExternalStepOutput {

    private static final Pattern NONCE = Pattern.compile("[0-9a-f]{16,64}");
    /**
     * The exit line must come last, with only whitespace after it, and carry 1 to 4 digits with an
     * optional minus sign. "[EXIT=-1]" parses, but "[EXIT=12345]" or text after the exit line
     * leaves the step UNKNOWN.
     */
    private static final Pattern EXIT = Pattern.compile("\\[EXIT=(-?\\d{1,4})\\]\\s*$");

    private ExternalStepOutput() {}

    /** True for a nonce this parser will frame with: lowercase hex, 16 to 64 characters. */
    public static boolean validNonce(String nonce) {
        return nonce != null && NONCE.matcher(nonce).matches();
    }

    /** The opening line the wrapper prints before step {@code index}'s output. */
    public static String marker(String nonce, int index) {
        return "[DSHA_STEP " + nonce + " " + index + "]\n";
    }

    /** One framed step from the wrapper's output. */
    public record Step(int index, String body, int exit, boolean unknown) {
        /** Exited zero with a readable exit line: the only state that counts as success. */
        public boolean ok() {
            return !unknown && exit == 0;
        }
    }

    /**
     * Parses the wrapper output for {@code nonce}. A step with a trailing {@code [EXIT=n]} line is
     * ok or failed by that code; one without it is UNKNOWN, not failed.
     */
    public static List<Step> parse(String output, String nonce) {
        List<Step> steps = new ArrayList<>();
        // A null output or an invalid nonce yields an empty list, not an error.
        if (output == null || !validNonce(nonce)) return steps;
        // The nonce is already restricted to lowercase hex, so it is spliced into the regex
        // unquoted. The index is limited to 1 to 3 digits, so "[DSHA_STEP <nonce> 1000]" is not a
        // marker and stays inside the previous payload.
        Pattern open = Pattern.compile("\\[DSHA_STEP " + nonce + " (\\d{1,3})\\]\\n");
        Matcher m = open.matcher(output);
        List<int[]> bounds = new ArrayList<>(); // {markerStart, markerEnd, index} for each open marker
        while (m.find()) bounds.add(new int[] {m.start(), m.end(), Integer.parseInt(m.group(1))});
        for (int i = 0; i < bounds.size(); i++) {
            int payloadStart = bounds.get(i)[1];
            // The payload spans to the next open marker or to the end of the output.
            int payloadEnd = i + 1 < bounds.size() ? bounds.get(i + 1)[0] : output.length();
            String payload = output.substring(payloadStart, payloadEnd);
            steps.add(step(bounds.get(i)[2], payload));
        }
        return steps;
    }

    /** Text that arrived before the first marker. */
    public static String preamble(String output, String nonce) {
        if (output == null) return "";
        // An invalid nonce finds no marker, so the whole output is returned as preamble.
        int first = validNonce(nonce) ? output.indexOf("[DSHA_STEP " + nonce + " ") : -1;
        return first >= 0 ? output.substring(0, first) : output;
    }

    private static Step step(int index, String payload) {
        // A completed step ends with its [EXIT=n] line; absence means UNKNOWN.
        if (payload.endsWith("\n")) payload = payload.substring(0, payload.length() - 1);
        // An explicit unknown-execution verdict is never read as an exit code.
        if (payload.contains("[EXECUTION_UNKNOWN]")) return new Step(index, payload, -1, true);
        Matcher e = EXIT.matcher(payload);
        // No exit line at the very end: UNKNOWN with exit -1, never a failure code.
        if (!e.find()) return new Step(index, payload, -1, true);
        String body = payload.substring(0, e.start());
        if (body.endsWith("\n")) body = body.substring(0, body.length() - 1);
        // This parse cannot overflow because EXIT allows at most four digits.
        return new Step(index, body, Integer.parseInt(e.group(1)), false);
    }

    /** True only when {@code adb connect} acknowledged the connection without an error word. */
    public static boolean connected(String output) {
        if (output == null) return false;
        // Locale.ROOT keeps the lowercase fold independent of the device locale.
        String l = output.toLowerCase(Locale.ROOT);
        // Any error word vetoes the result even if "connected to" also appears.
        return !l.contains("failed") && !l.contains("cannot") && !l.contains("unable")
                && l.contains("connected to");
    }

    /** Pair completed, as reported by {@code adb pair}. */
    public static boolean paired(String output) {
        return output != null && output.contains("Successfully paired to");
    }
}

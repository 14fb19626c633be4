/*
 * Serializes a screen state to a line-based text form. A header line carries sid, package, size,
 * quality, focus, IME, source, visited and an optional truncation reason, followed by one line per
 * element. diff compares two states of the same tree and target element by element, keyed by id,
 * and encodeDelta renders that change set under a "D" header carrying both sids. diff throws
 * IllegalArgumentException whenever a delta cannot express the change, so callers need a full
 * encode as fallback.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Renders the compact screen-state text format and its deltas. */
public final class ScreenSenseCodec {
    private ScreenSenseCodec() {}

    public static String encode(ScreenSenseState state) {
        StringBuilder out = new StringBuilder();
        out.append('S')
                .append(state.sid)
                .append(' ')
                .append(state.target.packageName)
                .append(' ')
                .append(state.width)
                .append('x')
                .append(state.height)
                .append(" q=")
                .append(state.quality())
                .append(" f=")
                .append(state.focused ? '1' : '0')
                .append(" ime=")
                .append(state.ime < 0 ? "?" : Integer.toString(state.ime))
                .append(" src=")
                .append(state.source)
                .append(" v=")
                .append(state.visited);
        // The reason is shown only when the state is truncated and the reason is non-empty.
        if (state.truncated && !state.truncationReason.isEmpty()) {
            out.append(" why=").append(state.truncationReason);
        }
        out.append('\n');
        for (ScreenSenseState.Element element : state.elements) {
            appendElement(out, "", element);
        }
        return out.toString();
    }

    /**
     * changedCount is removals plus additions plus modifications; lines holds one text line per
     * counted change.
     */
    public static final class Delta {
        public final long previousSid;
        public final long sid;
        public final int changedCount;
        public final String lines;

        private Delta(long previousSid, long sid, int changedCount, String lines) {
            this.previousSid = previousSid;
            this.sid = sid;
            this.changedCount = changedCount;
            this.lines = lines;
        }
    }

    public static Delta diff(ScreenSenseState prior, ScreenSenseState current) {
        if (prior == null || current == null) {
            throw new IllegalArgumentException("SCREEN_SENSE_DIFF_INVALID");
        }
        // sid must strictly increase: prior 7 with current 7 is refused.
        if (!prior.treeId.equals(current.treeId)
                || !prior.target.matches(current.target)
                || current.sid <= prior.sid) {
            throw new IllegalArgumentException("SCREEN_SENSE_SCOPE_MISMATCH");
        }
        // Header fields a delta line cannot express; quality and visited are not compared, and
        // encodeDelta simply writes the current values.
        if (prior.width != current.width
                || prior.height != current.height
                || prior.focused != current.focused
                || prior.ime != current.ime
                || !prior.source.equals(current.source)
                || prior.truncated != current.truncated
                || !prior.truncationReason.equals(current.truncationReason)) {
            throw new IllegalArgumentException("SCREEN_SENSE_FULL_REQUIRED");
        }
        // byId also refuses a state that repeats an element id.
        Map<String, ScreenSenseState.Element> priorById = byId(prior);
        Map<String, ScreenSenseState.Element> currentById = byId(current);
        StringBuilder lines = new StringBuilder();
        int changed = 0;
        // Removals come first in prior order, then additions and modifications in current order;
        // prior a,b,c and current b,c',d give "-a", "~c", "+d" with a count of 3.
        for (String removedId : priorById.keySet()) {
            if (!currentById.containsKey(removedId)) {
                changed++;
                lines.append('-').append(removedId).append('\n');
            }
        }
        for (ScreenSenseState.Element currentElement : current.elements) {
            ScreenSenseState.Element priorElement = priorById.get(currentElement.id);
            if (priorElement == null) {
                changed++;
                appendElement(lines, "+", currentElement);
            } else if (!priorElement.equals(currentElement)) {
                changed++;
                appendElement(lines, "~", currentElement);
            }
        }
        return new Delta(prior.sid, current.sid, changed, lines.toString());
    }

    public static String encodeDelta(ScreenSenseState prior, ScreenSenseState current) {
        return encodeDelta(diff(prior, current), current);
    }

    /** Renders an already computed change set with the current state's header. */
    public static String encodeDelta(Delta changes, ScreenSenseState current) {
        if (changes == null || current == null) {
            throw new IllegalArgumentException("SCREEN_SENSE_DIFF_INVALID");
        }
        // Unlike the full header, this one omits the package name and truncation reason; the new
        // sid comes first, then the previous sid, then the change count.
        return new StringBuilder()
                .append("D ")
                .append(changes.sid)
                .append(' ')
                .append(changes.previousSid)
                .append(' ')
                .append(changes.changedCount)
                .append(' ')
                .append(current.width)
                .append('x')
                .append(current.height)
                .append(" q=")
                .append(current.quality())
                .append(" f=")
                .append(current.focused ? '1' : '0')
                .append(" ime=")
                .append(current.ime < 0 ? "?" : Integer.toString(current.ime))
                .append(" src=")
                .append(current.source)
                .append(" v=")
                .append(current.visited)
                .append('\n')
                .append(changes.lines)
                .toString();
    }

    private static Map<String, ScreenSenseState.Element> byId(ScreenSenseState state) {
        Map<String, ScreenSenseState.Element> out = new LinkedHashMap<>();
        for (ScreenSenseState.Element element : state.elements) {
            // put returns the earlier mapping, so a non-null result means the id occurred twice.
            if (out.put(element.id, element) != null) {
                throw new IllegalArgumentException("SCREEN_SENSE_DUPLICATE_ID");
            }
        }
        return out;
    }

    private static void appendElement(
            StringBuilder out, String operation, ScreenSenseState.Element element) {
        // An empty label is shown as "?", which renders the same as a label that is literally "?".
        out.append(operation)
                .append(element.id)
                .append(' ')
                .append(element.role)
                .append(" \"")
                .append(escape(element.label.isEmpty() ? "?" : element.label))
                .append('"');
        if (!element.flags.isEmpty() || !element.actions.isEmpty()) {
            // Flags and actions are concatenated with no separator between them.
            out.append(' ').append(element.flags).append(element.actions);
        }
        if (element.hasBounds) {
            out.append(" @")
                    .append(element.left)
                    .append(',')
                    .append(element.top)
                    .append(',')
                    .append(element.right)
                    .append(',')
                    .append(element.bottom);
        }
        out.append('\n');
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}

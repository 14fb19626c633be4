/*
 * Holds one validated reading of a screen target's elements, with its sid, tree token, size,
 * focus, IME state and truncation details. The main constructor checks every argument and throws
 * IllegalArgumentException with a fixed code on the first failure. The shorter constructor and
 * withSid both go through it. Elements validate themselves on construction, and their ids are then
 * checked for uniqueness here.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Validated, immutable snapshot of the semantic elements on one screen target. */
public final class ScreenSenseState
{
    /**
     * An element id is a lowercase letter followed by at least one ASCII letter or digit, so "a"
     * is rejected while "a1" passes.
     */
    private static final Pattern ID = Pattern.compile("[a-z][A-Za-z0-9]+");
    private static final Pattern SOURCE = Pattern.compile("[a-z]+");
    public final String treeId;
    public final long sid;
    public final ScreenTarget target;
    public final int width;
    public final int height;
    public final boolean focused;
    /** IME state: one of -1, 0 or 1. */
    public final int ime;
    /** Lowercase tag naming where the elements came from. */
    public final String source;
    public final int visited;
    public final boolean truncated;
    public final String truncationReason;
    public final List<Element> elements;

    /**
     * A width and height of zero are accepted, and only negative values fail.
     */
    public ScreenSenseState(long sid, String treeId, ScreenTarget target, int width, int height,
        boolean focused, int ime, String source, int visited, boolean truncated, String truncationReason, List<Element> elements)
    {
        if (sid < 0 || treeId == null || treeId.isEmpty() || target == null || target.windowId < 0 ||
            !target.packageName.matches("[A-Za-z0-9._-]+") || width < 0 || height < 0 ||
            (ime != -1 && ime != 0 && ime != 1) || source == null || !SOURCE.matcher(source).matches() ||
            visited < 0 || elements == null)
        {
            throw new IllegalArgumentException("SCREEN_SENSE_STATE_INVALID");
        }
        // A null reason becomes the empty string, which passes the lowercase-only check below, so
        // truncationReason is never null afterwards.
        String reason = truncationReason == null ? "" : truncationReason;
        if (!reason.matches("[a-z]*")) throw new IllegalArgumentException("SCREEN_SENSE_STATE_INVALID");
        // Null and duplicate elements are caught here, before the copy, so the caller gets a coded
        // exception instead of the NullPointerException that List.copyOf throws on a null.
        Set<String> ids = new HashSet<>();
        for (Element element : elements)
        {
            if (element == null) throw new IllegalArgumentException("SCREEN_SENSE_ELEMENT_INVALID");
            if (!ids.add(element.id)) throw new IllegalArgumentException("SCREEN_SENSE_DUPLICATE_ID");
        }
        this.sid = sid;
        this.treeId = treeId;
        this.target = target;
        this.width = width;
        this.height = height;
        this.focused = focused;
        this.ime = ime;
        this.source = source;
        this.visited = visited;
        this.truncated = truncated;
        this.truncationReason = reason;
        // Elements are immutable after construction.
        this.elements = Collections.unmodifiableList(List.copyOf(elements));
    }

    /** Shorthand with unknown size, no focus, unknown IME state and "tree" as source. */
    public ScreenSenseState(long sid, String treeId, ScreenTarget target, int visited, boolean truncated, String truncationReason, List<Element> elements)
    {
        this(sid, treeId, target, 0, 0, false, -1, "tree", visited, truncated, truncationReason, elements);
    }

    /**
     * Truncation outranks emptiness, so a truncated state with no elements reports "partial".
     */
    public String quality()
    {
        return truncated ? "partial" : elements.isEmpty() ? "empty" : "ok";
    }

    /**
     * This goes through the full constructor, so the new sid must be zero or more and the elements
     * are checked and copied again.
     */
    public ScreenSenseState withSid(long newSid)
    {
        return new ScreenSenseState(newSid, treeId, target, width, height, focused, ime, source, visited, truncated,
            truncationReason, elements);
    }

    public static final class Element
    {
        public final String id;
        public final String role;
        public final String label;
        public final String flags;
        public final String actions;
        public final boolean hasBounds;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Element(String id, String role, String label,
            String flags, String actions, boolean hasBounds, int left, int top, int right, int bottom)
        {
            // Role is exactly one uppercase letter, flags use only the bracketed symbols and
            // actions only the letters c, l, f, b, o and t, and both may be empty. With bounds,
            // left must be below right and top below bottom, which rejects zero-width or
            // zero-height boxes.
            if (id == null || !ID.matcher(id).matches() || role == null || !role.matches("[A-Z]") ||
                label == null || flags == null || !flags.matches("[!*%^~]*") || actions == null ||
                !actions.matches("[clfbot]*") || (hasBounds && (left >= right || top >= bottom)))
                throw new IllegalArgumentException("SCREEN_SENSE_ELEMENT_INVALID");
            this.id = id;
            this.role = role;
            this.label = label;
            this.flags = flags;
            this.actions = actions;
            this.hasBounds = hasBounds;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Element item) || !id.equals(item.id) || !role.equals(item.role) ||
                !label.equals(item.label) || !flags.equals(item.flags) || !actions.equals(item.actions) ||
                hasBounds != item.hasBounds)
                return false;
            // Without bounds the coordinates are ignored, so unbounded elements that differ only
            // in stored coordinates are equal, and hashCode leaves them out to match.
            return !hasBounds || (left == item.left && top == item.top && right == item.right &&
                bottom == item.bottom);
        }

        @Override
        public int hashCode()
        {
            return hasBounds ? Objects.hash(id, role, label, flags, actions, true, left, top, right, bottom)
                : Objects.hash(id, role, label, flags, actions, false);
        }
    }
}

/*
 * Keeps a stable terminal order across refreshes. The seen map gives each terminal a rising slot
 * number when it first appears and forgets terminals that are gone, so known terminals keep their
 * relative order and new ones go to the end.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stable list-ordering policy for terminals. */
public final class TerminalListOrder {
    public record Key(boolean pty, long id) {}

    private final Map<Key, Long> seen = new HashMap<>();
    private long next;

    /** PTYs precede sessions; each newly seen terminal receives the next slot. */
    public synchronized List<Key> arrange(List<Long> ptyIds, List<Long> sessionIds) {
        List<Key> discovered = new ArrayList<>();
        Set<Key> present = new HashSet<>();
        collect(true, ptyIds, present, discovered);
        collect(false, sessionIds, present, discovered);
        seen.keySet().retainAll(present);
        // Only terminals new in this call are sorted, PTYs first and then by id, before receiving
        // slots; a new PTY 9 and a new session 2 thus land as PTY 9, then session 2.
        discovered.sort((left, right) -> left.pty() != right.pty()
                ? (left.pty() ? -1 : 1)
                : Long.compare(left.id(), right.id()));
        for (Key key : discovered) seen.put(key, ++next);
        List<Key> ordered = new ArrayList<>(present);
        ordered.sort((left, right) -> Long.compare(seen.get(left), seen.get(right)));
        return Collections.unmodifiableList(ordered);
    }

    private void collect(boolean pty, List<Long> ids, Set<Key> present,
                         List<Key> discovered) {
        if (ids == null) return;
        for (Long boxed : ids) {
            if (boxed == null) continue;
            Key key = new Key(pty, boxed);
            // Ids repeated within one call are counted once, and already-slotted keys keep their
            // old slot.
            if (!present.add(key) || seen.containsKey(key)) continue;
            discovered.add(key);
        }
    }
}

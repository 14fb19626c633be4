/*
 * Caches the latest screen state per owner, epoch and target, along with a random scope token per
 * key that a recorded state's treeId must equal. Callers take a token from scopeId, build a state
 * with it as treeId and pass that state to record. previous and isCurrent return it only while it
 * is at most 30 seconds old by the injected clock. Every public method synchronizes on the store,
 * which guards both maps and the sid counter.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Per-owner, bounded and time-limited screen states and scope IDs. */
public final class ScreenSenseStateStore
{
    /**
     * This one cap applies to both the state map and the scope map.
     */
    private static final int MAX_ENTRIES = 8;
    private static final long MAX_AGE_MILLIS = 30_000L;
    /**
     * The map keeps insertion order, and putting an existing key again keeps its old position, so
     * trimming removes the key inserted first, not the one recorded least recently.
     */
    private final Map<Key, Entry> entries = new LinkedHashMap<>();
    private final Map<Key, String> scopes = new LinkedHashMap<>();
    private final LongSupplier clock;
    private long nextSid;

    public ScreenSenseStateStore(LongSupplier clock)
    {
        if (clock == null) throw new IllegalArgumentException("SCREEN_SENSE_CLOCK_MISSING");
        this.clock = clock;
    }

    /**
     * The counter is incremented before it is returned, so the first call returns 1 and 0 is never
     * issued. Once Long.MAX_VALUE is reached, every further call throws.
     */
    public synchronized long nextSid()
    {
        long candidate = nextSid;
        if (candidate == Long.MAX_VALUE) throw new IllegalStateException("SCREEN_SENSE_SID_EXHAUSTED");
        nextSid = candidate + 1L;
        return nextSid;
    }

    /** Returns a stable scope token for the owner, epoch and target without advancing the SID. */
    public synchronized String scopeId(String alias, long epoch, ScreenTarget target)
    {
        Key key = key(alias, epoch, target);
        String existing = scopes.get(key);
        if (existing != null) return existing;
        String value = UUID.randomUUID().toString();
        scopes.put(key, value);
        // Evicting a scope also drops its state, so no cached state outlives the token it was
        // recorded under.
        while (scopes.size() > MAX_ENTRIES)
        {
            Key oldest = scopes.keySet().iterator().next();
            scopes.remove(oldest);
            entries.remove(oldest);
        }
        return value;
    }

    public synchronized ScreenSenseState previous(String alias, long epoch, ScreenTarget target)
    {
        Entry entry = currentEntry(alias, epoch, target);
        return entry == null ? null : entry.state;
    }

    public synchronized boolean isCurrent(String alias, long epoch, ScreenTarget target, long sid, String treeId)
    {
        Entry entry = currentEntry(alias, epoch, target);
        return entry != null && entry.state.sid == sid && entry.state.treeId.equals(treeId);
    }

    public synchronized void record(String alias, long epoch, ScreenTarget target, ScreenSenseState state)
    {
        if (alias == null || target == null || state == null) return;
        // Calling scopeId validates the key and creates a token if none exists yet. A state built
        // without first fetching that token then fails here, because its treeId cannot equal a
        // fresh random UUID.
        if (!state.target.matches(target) || !state.treeId.equals(scopeId(alias, epoch, target)))
            throw new IllegalArgumentException("SCREEN_SENSE_SCOPE_CHANGED");
        // Recording again under the same key replaces the entry and restarts its age from the
        // current clock.
        entries.put(new Key(alias, epoch, target), new Entry(state, clock.getAsLong()));
        trimEntries();
    }

    public synchronized void invalidate(String alias, long epoch, ScreenTarget target)
    {
        if (alias == null || target == null) return;
        // Only the state is dropped and the scope token stays, so a new state built with the same
        // token is still accepted.
        entries.remove(new Key(alias, epoch, target));
    }

    public synchronized void clearOwner(String alias)
    {
        if (alias == null) return;
        entries.keySet().removeIf(key -> key.owner.equals(alias));
        // Scope tokens go too, so the owner's next scopeId call yields a new token.
        scopes.keySet().removeIf(key -> key.owner.equals(alias));
    }

    public synchronized void clear()
    {
        entries.clear();
        scopes.clear();
    }

    private Entry currentEntry(String owner, long epoch, ScreenTarget target)
    {
        if (owner == null || target == null) return null;
        Key key = new Key(owner, epoch, target);
        Entry entry = entries.get(key);
        if (entry == null) return null;
        // A negative age, from a clock that went backwards, is treated as stale, and stale entries
        // are removed on read. Example: an entry recorded at 1 000 and read at 31 000 has age 30
        // 000 and is returned, but at 31 001 it is dropped.
        long age = clock.getAsLong() - entry.createdAt;
        if (age >= 0L && age <= MAX_AGE_MILLIS) return entry;
        entries.remove(key);
        return null;
    }

    private Key key(String owner, long epoch, ScreenTarget target)
    {
        if (owner == null || owner.isEmpty() || epoch < 0L || target == null || target.windowId < 0)
            throw new IllegalArgumentException("SCREEN_SENSE_SCOPE_INVALID");
        return new Key(owner, epoch, target);
    }

    private void trimEntries()
    {
        while (entries.size() > MAX_ENTRIES) entries.remove(entries.keySet().iterator().next());
    }

    /**
     * Targets are compared field by field because ScreenTarget does not override equals. Unlike
     * ScreenTarget.matches, negative window ids are not rejected here.
     */
    private static final class Key
    {
        final String owner;
        final long epoch;
        final ScreenTarget target;

        Key(String owner, long epoch, ScreenTarget target)
        {
            this.owner = owner;
            this.epoch = epoch;
            this.target = target;
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof Key key && epoch == key.epoch && owner.equals(key.owner) &&
                target.displayId == key.target.displayId && target.windowId == key.target.windowId &&
                target.packageName.equals(key.target.packageName);
        }

        @Override
        public int hashCode()
        {
            int value = owner.hashCode();
            value = 31 * value + Long.hashCode(epoch);
            value = 31 * value + target.displayId;
            value = 31 * value + target.windowId;
            return 31 * value + target.packageName.hashCode();
        }
    }

    private static final class Entry
    {
        final ScreenSenseState state;
        final long createdAt;

        Entry(ScreenSenseState state, long createdAt)
        {
            this.state = state;
            this.createdAt = createdAt;
        }
    }
}

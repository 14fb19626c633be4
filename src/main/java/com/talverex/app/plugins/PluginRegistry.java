/*
 * Holds the plugin list for the current source as one immutable Snapshot in a volatile field,
 * replaced wholesale under the instance lock so readers of snapshot() never see a partial update.
 * A refresh runs as beginQuery followed by completeQuery or failQuery, and its Query token is
 * accepted only while it is still the active one for the same source epoch; switching source,
 * failing the source or recording confirmed items discards any refresh in flight. Every change
 * bumps version, while invalidationSeq moves only on changes that outdate the list and is compared
 * at completion to mark the result stale. Confirmed item writes and runtime merges edit the list
 * between refreshes.
 */
package com.talverex.app.plugins;

import com.talverex.app.core.PluginRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Single invalidation source for the plugin list; a refresh completion cannot resurrect stale data. */
public final class PluginRegistry {
    /**
     * The list fields always hold unmodifiable lists, either fresh copies or the lists of the
     * previous snapshot.
     */
    public static final class Snapshot {
        /**
         * Incremented on every replacement of current, so readers can tell whether anything
         * changed since their last read.
         */
        public final long version;
        /**
         * Bumped by updateSource, invalidate, failSource and recordConfirmedItems, not by queries
         * or runtime merges; a query keeps the value seen at its start to detect invalidation
         * while it ran.
         */
        public final long invalidationSeq;
        public final long verifiedAtMillis;
        public final PluginSourceIdentity source;
        /**
         * Set by a completed query or confirmed items, and dropped when the data root changes.
         */
        public final boolean known;
        public final boolean loading;
        /**
         * Starts true and is cleared only by a query that completed with no invalidation while it
         * ran.
         */
        public final boolean stale;
        public final String error;
        public final List<PluginRepository.Item> items;
        public final List<PluginRepository.PendingReview> pendingReviews;
        public final boolean safeMode;
        private Snapshot(long version, long invalidationSeq, long verifiedAtMillis, PluginSourceIdentity source,
                boolean known, boolean loading, boolean stale, String error, List<PluginRepository.Item> items,
                List<PluginRepository.PendingReview> pendingReviews, boolean safeMode) {
            this.version = version;
            this.invalidationSeq = invalidationSeq;
            this.verifiedAtMillis = verifiedAtMillis;
            this.source = source;
            this.known = known;
            this.loading = loading;
            this.stale = stale;
            this.error = error;
            this.items = items;
            this.pendingReviews = pendingReviews;
            this.safeMode = safeMode;
        }
    }

    /**
     * Token for one refresh; acceptance depends on its identity as well as its fields, and
     * invalidationSeq is the value seen at start.
     */
    public static final class Query {
        public final PluginSourceIdentity source;
        public final long sourceEpoch;
        public final long invalidationSeq;
        public final long queryId;
        private Query(PluginSourceIdentity source, long sourceEpoch, long invalidationSeq, long queryId) {
            this.source = source;
            this.sourceEpoch = sourceEpoch;
            this.invalidationSeq = invalidationSeq;
            this.queryId = queryId;
        }
    }

    /**
     * Initial state: no source, unknown, stale, empty lists and no safe mode.
     */
    private volatile Snapshot current = new Snapshot(0, 0, 0, null, false, false, true, "",
            Collections.<PluginRepository.Item>emptyList(), Collections.<PluginRepository.PendingReview>emptyList(), false);
    /**
     * Incremented on each real source switch, so a query begun for an earlier source is refused
     * even after switching back: a query from epoch 1 for source A fails once A to B to A has
     * raised the epoch to 3.
     */
    private long sourceEpoch;
    private long nextQueryId;
    /**
     * At most one refresh in flight; beginQuery hands the same token to repeated callers for the
     * same source.
     */
    private Query activeQuery;

    /**
     * Lock-free read of the volatile field.
     */
    public Snapshot snapshot() { return current; }

    /** A switch to an equal source is not a visible refresh. */
    public synchronized boolean updateSource(PluginSourceIdentity source) {
        Objects.requireNonNull(source);
        Snapshot old = current;
        // An equal source changes nothing and keeps any running query valid.
        if (source.equals(old.source)) return false;
        boolean sameData = source.sameUserDataRoot(old.source);
        // With the same data root, dynamic items are dropped and the remaining ones keep an unknown runtime state.
        // A different data root starts with an empty list, no pending reviews and no safe mode.
        List<PluginRepository.Item> items = Collections.emptyList();
        if (sameData) {
            List<PluginRepository.Item> retained = new ArrayList<>();
            for (PluginRepository.Item item : old.items) {
                if (item.dynamic) continue;
                // Retained items also get generation -1, runtimeStale true and restartRequired
                // false.
                retained.add(withRuntime(item, "unknown", -1, true, false));
            }
            items = Collections.unmodifiableList(retained);
        }
        // Bumping the epoch and dropping the active query makes accepts refuse any refresh begun
        // for the previous source.
        sourceEpoch++;
        activeQuery = null;
        // The new snapshot is stale, not loading and error-free; verification time and the known
        // flag survive only with the same data root.
        current = new Snapshot(old.version + 1, old.invalidationSeq + 1, sameData ? old.verifiedAtMillis : 0,
                source, sameData && old.known, false, true, "", items, sameData ? old.pendingReviews : Collections.<PluginRepository.PendingReview>emptyList(),
                sameData && old.safeMode);
        return true;
    }

    /** A new web generation keeps the data root but must not reuse any old runtime projection. */
    public boolean updateWebGeneration(long webGeneration) {
        synchronized (this) {
            PluginSourceIdentity old = current.source;
            // No source yet, or an unchanged generation, changes nothing.
            if (old == null || old.webGeneration == webGeneration) return false;
            // All other identity fields are copied, so updateSource treats it as a switch and
            // sameUserDataRoot decides whether items are kept.
            return updateSource(new PluginSourceIdentity(old.dataRoot, old.dataRootKey, old.dataRootDevice,
                    old.rootfs, old.rootfsKey, old.rootfsDevice, old.runtimeMarkerSha256, webGeneration));
        }
    }

    /**
     * Marks the list stale and returns the new sequence; a running query still completes but its
     * result stays stale, so a query begun at sequence 5 that finishes after invalidate returned 6
     * is stored with stale true.
     */
    public synchronized long invalidate() {
        Snapshot old = current;
        current = new Snapshot(old.version + 1, old.invalidationSeq + 1, old.verifiedAtMillis, old.source, old.known,
                old.loading, true, old.error, old.items, old.pendingReviews, old.safeMode);
        return current.invalidationSeq;
    }

    /**
     * Switches to the given source first, which drops a query for another source; for the same
     * source an existing query is returned as is. A new query sets loading and clears the error
     * but leaves invalidationSeq alone, and a null source throws from updateSource.
     */
    public synchronized Query beginQuery(PluginSourceIdentity source) {
        updateSource(source);
        if (activeQuery != null) return activeQuery;
        Snapshot old = current;
        activeQuery = new Query(source, sourceEpoch, old.invalidationSeq, ++nextQueryId);
        current = new Snapshot(old.version + 1, old.invalidationSeq, old.verifiedAtMillis, source, old.known,
                true, old.stale, "", old.items, old.pendingReviews, old.safeMode);
        return activeQuery;
    }

    /**
     * Stamps the result with the current wall-clock time.
     */
    public boolean completeQuery(Query query, List<PluginRepository.Item> items,
            List<PluginRepository.PendingReview> pendingReviews, boolean safeMode) {
        synchronized (this) { return completeQuery(query, items, pendingReviews, safeMode, System.currentTimeMillis()); }
    }

    /** Accepts the result only for the active query of the current source. */
    public synchronized boolean completeQuery(Query query, List<PluginRepository.Item> items,
            List<PluginRepository.PendingReview> pendingReviews, boolean safeMode, long verifiedAtMillis) {
        // Refused when the query is not the active instance, belongs to an earlier epoch or
        // targets another source.
        if (!accepts(query)) return false;
        // Lists are copied before any state changes, so a null list or element throws and leaves
        // the query active.
        List<PluginRepository.Item> oldItems = immutable(items);
        List<PluginRepository.PendingReview> oldReviews = immutable(pendingReviews);
        Snapshot old = current;
        activeQuery = null;
        // The result replaces items, reviews and safe mode wholesale, including dynamic items;
        // stale is true only if invalidationSeq moved since beginQuery.
        current = new Snapshot(old.version + 1, old.invalidationSeq, verifiedAtMillis, old.source, true, false,
                old.invalidationSeq != query.invalidationSeq, "", oldItems, oldReviews, safeMode);
        return true;
    }

    /**
     * A refused query leaves state as is; an accepted one fails the whole source.
     */
    public boolean failQuery(Query query, String error) {
        synchronized (this) {
            if (!accepts(query)) return false;
            failSource(error);
            return true;
        }
    }

    /**
     * Also callable without a query: ends any active query, keeps the last items but marks them
     * stale, and uses PLUGIN_SOURCE_UNAVAILABLE for a null or empty error.
     */
    public synchronized void failSource(String error) {
        Snapshot old = current;
        activeQuery = null;
        current = new Snapshot(old.version + 1, old.invalidationSeq + 1, old.verifiedAtMillis, old.source, old.known,
                false, true, error == null || error.isEmpty() ? "PLUGIN_SOURCE_UNAVAILABLE" : error,
                old.items, old.pendingReviews, old.safeMode);
    }

    /** Replaces the item list of the current source with a confirmed one. */
    public synchronized boolean recordConfirmedItems(PluginSourceIdentity source,
            List<PluginRepository.Item> items) {
        // Only for the current source; a null source is refused even while no source is set.
        if (!Objects.equals(current.source, source) || source == null) return false;
        List<PluginRepository.Item> immutableItems = immutable(items);
        Snapshot old = current;
        // Dropping the active query means a refresh begun before this call cannot overwrite the
        // confirmed items.
        activeQuery = null;
        // The verification time is kept and the list stays marked stale.
        current = new Snapshot(old.version + 1, old.invalidationSeq + 1, old.verifiedAtMillis, source,
                true, false, true, "", immutableItems, old.pendingReviews, old.safeMode);
        return true;
    }

    /**
     * Replaces the single stored non-dynamic item with the given stable key. Fails if the key
     * is absent or occurs more than once.
     */
    public synchronized boolean updateConfirmedTarget(PluginSourceIdentity source, String targetKey,
            PluginRepository.Item item) {
        // Requires a known list for the current source and a non-dynamic item whose stable key is
        // the target.
        if (source == null || !source.equals(current.source) || !current.known || targetKey == null
                || targetKey.isEmpty() || item == null || item.dynamic || !targetKey.equals(item.stableKey)) {
            return false;
        }
        List<PluginRepository.Item> merged = new ArrayList<>(current.items);
        int replaceAt = -1;
        // Dynamic items with the key are skipped and a second non-dynamic match aborts, so an
        // ambiguous list is never edited; for keys [a, b, a] and target a the loop returns false
        // at index 2.
        for (int index = 0; index < merged.size(); index++) {
            PluginRepository.Item old = merged.get(index);
            if (old.dynamic || !targetKey.equals(old.stableKey)) continue;
            if (replaceAt >= 0) return false;
            replaceAt = index;
        }
        if (replaceAt < 0) return false;
        merged.set(replaceAt, item);
        // The replacement keeps its position, and recordConfirmedItems ends any active query and
        // marks the list stale.
        return recordConfirmedItems(source, merged);
    }

    /** Merges runtime state into the stored items and appends the dynamic items. */
    public synchronized boolean updateRuntimeItems(PluginSourceIdentity source, List<PluginRepository.Item> items) {
        // Needs no known list and leaves invalidationSeq, stale and any active query untouched, so
        // a refresh in flight can still replace the merged list.
        if (source == null || !source.equals(current.source)) return false;
        // The input mixes runtime reports for stored non-dynamic items with the full set of
        // dynamic items; a duplicate stable key or a dynamic item from another web generation
        // rejects the whole update.
        List<PluginRepository.Item> dynamic = immutable(items);
        Map<String, PluginRepository.Item> remaining = new HashMap<>();
        Set<String> keys = new HashSet<>();
        for (PluginRepository.Item item : dynamic) {
            if (!keys.add(item.stableKey)) return false;
            if (!item.dynamic) {
                remaining.put(item.stableKey, item);
            } else if (item.runtimeGeneration != source.webGeneration) return false;
        }
        Snapshot old = current;
        List<PluginRepository.Item> merged = new ArrayList<>();
        // Stored dynamic items are dropped here and replaced by the input's dynamic items,
        // appended in input order.
        for (PluginRepository.Item item : old.items) {
            if (item.dynamic) continue;
            PluginRepository.Item runtime = remaining.remove(item.stableKey);
            // A stored item without a report keeps its previous runtime fields.
            if (runtime == null) {
                merged.add(item);
                continue;
            }
            // A report from any other generation rejects the whole update; -1 is the only other
            // generation accepted.
            if (runtime.runtimeGeneration != -1 && runtime.runtimeGeneration != source.webGeneration) return false;
            boolean sameConfiguredTarget = item.version.equals(runtime.version)
                    && item.origin.equals(runtime.origin);
            if (!sameConfiguredTarget) {
                // A different configured version or origin keeps the stored item.
                merged.add(item);
                continue;
            }
            // The stored flag stays unless the stored and runtime enabled values agree: a runtime
            // restart flag sets it, and a fresh report of the current generation whose state
            // matches the setting clears it. Example: an enabled item reported enabled, loaded,
            // not stale, current generation and without restart flag gives false.
            boolean restartRequired = item.restartRequired;
            if (item.enabled == runtime.enabled) {
                if (runtime.restartRequired) {
                    restartRequired = true;
                } else if (!runtime.runtimeStale && runtime.runtimeGeneration == source.webGeneration
                        && (item.enabled && "loaded".equals(runtime.runtimeState)
                        || !item.enabled && ("unloaded".equals(runtime.runtimeState)
                        || "disabled".equals(runtime.runtimeState)))) {
                    restartRequired = false;
                }
            }
            merged.add(withRuntime(item, runtime.runtimeState, runtime.runtimeGeneration,
                    runtime.runtimeStale, restartRequired));
        }
        // A report whose key matches no stored non-dynamic item rejects the update.
        if (!remaining.isEmpty()) return false;
        for (PluginRepository.Item item : dynamic) {
            if (item.dynamic) merged.add(item);
        }
        // Only stable and content keys are compared by position, so a merge that changes neither
        // stores nothing and returns false, even if runtime fields differ.
        if (sameItems(old.items, merged)) return false;
        current = new Snapshot(old.version + 1, old.invalidationSeq, old.verifiedAtMillis, old.source, old.known,
                old.loading, old.stale, old.error, Collections.unmodifiableList(merged), old.pendingReviews,
                old.safeMode);
        return true;
    }

    private static PluginRepository.Item withRuntime(PluginRepository.Item item, String runtimeState,
            long runtimeGeneration, boolean runtimeStale, boolean restartRequired) {
        // Returns the same instance when nothing differs; any exception from the item's copy
        // methods becomes IllegalStateException.
        if (runtimeState.equals(item.runtimeState) && runtimeGeneration == item.runtimeGeneration
                && runtimeStale == item.runtimeStale && restartRequired == item.restartRequired) return item;
        try {
            return item.withRuntime(runtimeState, runtimeGeneration, runtimeStale)
                    .withRestartRequired(restartRequired);
        } catch (Exception e) { throw new IllegalStateException("PLUGIN_RUNTIME_PROJECTION", e); }
    }

    private static boolean sameItems(List<PluginRepository.Item> left,
            List<PluginRepository.Item> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            PluginRepository.Item a = left.get(i);
            PluginRepository.Item b = right.get(i);
            if (!a.stableKey.equals(b.stableKey) || !a.contentKey.equals(b.contentKey)) return false;
        }
        return true;
    }

    /**
     * Identity comparison: a query with equal fields that is not the active instance is refused.
     */
    private boolean accepts(Query query) {
        return query != null && query == activeQuery && query.sourceEpoch == sourceEpoch && query.source.equals(current.source);
    }

    /**
     * The copy is unmodifiable and detached from the caller's list; a null list or element throws
     * NullPointerException.
     */
    private static <T> List<T> immutable(List<T> input) {
        Objects.requireNonNull(input);
        List<T> out = new ArrayList<>(input.size());
        for (T item : input) out.add(Objects.requireNonNull(item));
        return Collections.unmodifiableList(out);
    }
}

/*
 * Turns a list of plugin items into filtered, sorted display rows for a page with one header slot
 * before the rows and a footer slot after them. Projection caches the mapped entries and the last
 * rows between calls to project. It rebuilds rows when the item set, query, system filter or sort
 * changes, and otherwise patches only operation and expansion state, so unchanged Row objects and
 * even the whole list keep their identity. The static helpers compute per-row change flags,
 * adapter positions, scroll anchors and the empty-state label.
 */
package com.talverex.app.ui;

import com.talverex.app.util.PluginSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/** 插件页纯展示投影。 */
public final class PluginListPresenter {
    /**
     * Anchor keys for the header and footer slots; anchorPosition maps them to position 0 and to
     * the slot after the last row.
     */
    public static final String HEADER_KEY = "@plugin-page/header";
    public static final String FOOTER_KEY = "@plugin-page/footer";
    /**
     * Number of adapter slots ahead of the first row; adapterPosition adds it to every row index.
     */
    public static final int HEADER_COUNT = 1;

    private PluginListPresenter() {
    }

    public enum EmptyState { INITIAL, LOADING, FAILED, EMPTY, FILTERED, CONTENT }

    /**
     * Immutable display data for one plugin; stableKey matches the row to operations, expansion
     * and anchors, while contentKey is compared by changes and sameDirectory to detect changed
     * content.
     */
    public static final class Entry<T> {
        public final T value;
        public final String stableKey;
        public final String contentKey;
        public final String name;
        public final String description;
        public final boolean system;
        public final boolean observedEnabled;
        public final boolean available;
        public final boolean dynamic;
        public final boolean updateAvailable;

        public Entry(T value, String stableKey, String contentKey, String name,
                     String description, boolean system, boolean observedEnabled,
                     boolean available, boolean dynamic, boolean updateAvailable) {
            // A null or empty stable key is rejected because every lookup in this class is keyed
            // by it.
            if (stableKey == null || stableKey.isEmpty()) {
                throw new IllegalArgumentException("插件行缺少稳定身份");
            }
            this.value = value;
            this.stableKey = stableKey;
            this.contentKey = Objects.requireNonNull(contentKey);
            this.name = name;
            this.description = description;
            this.system = system;
            this.observedEnabled = observedEnabled;
            this.available = available;
            this.dynamic = dynamic;
            this.updateAvailable = updateAvailable;
        }
    }

    /**
     * Progress record for a plugin action, tied to a row by targetKey; value equality lets equal
     * operation lists and rows compare equal, so no OPERATION change is reported for them.
     */
    public static final class Operation {
        public final String operationId;
        public final String targetKey;
        public final Boolean desired;
        public final String phase;
        public final String message;
        public final int percent;
        public final boolean pending;

        public Operation(String operationId, String targetKey, Boolean desired,
                         String phase, String message, int percent, boolean pending) {
            this.operationId = operationId;
            this.targetKey = targetKey;
            this.desired = desired;
            this.phase = phase;
            this.message = message;
            this.percent = percent;
            this.pending = pending;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Operation)) {
                return false;
            }
            Operation it = (Operation) other;
            return Objects.equals(operationId, it.operationId)
                    && Objects.equals(targetKey, it.targetKey)
                    && Objects.equals(desired, it.desired)
                    && Objects.equals(phase, it.phase)
                    && Objects.equals(message, it.message)
                    && percent == it.percent
                    && pending == it.pending;
        }

        @Override
        public int hashCode() {
            return Objects.hash(operationId, targetKey, desired, phase, message,
                    percent, pending);
        }
    }

    public static final class Row<T> {
        public final Entry<T> entry;
        public final Operation operation;
        public final boolean expanded;

        Row(Entry<T> entry, Operation operation, boolean expanded) {
            this.entry = entry;
            this.operation = operation;
            this.expanded = expanded;
        }

        public boolean pending() {
            return operation != null && operation.pending;
        }

        /**
         * While an operation is pending with a non-null desired state, the switch shows that
         * target instead of the observed state; e.g. observed off with a pending desired true
         * gives checked true.
         */
        public boolean checked() {
            return pending() && operation.desired != null
                    ? operation.desired
                    : entry.observedEnabled;
        }

        /**
         * Dynamic plugins can never be toggled; others can when available, already enabled, or
         * while an operation is pending.
         */
        public boolean toggleEnabled() {
            return !entry.dynamic && (entry.available || entry.observedEnabled || pending());
        }
    }

    /**
     * Saved scroll anchor: the key of the item or slot at the top plus its adapter position as a
     * fallback; a negative position is clamped to 0.
     */
    public static final class Anchor {
        public final String key;
        public final int position;
        public final int offset;

        public Anchor(String key, int position, int offset) {
            this.key = key;
            this.position = Math.max(0, position);
            this.offset = offset;
        }
    }

    /** 支持索引、搜索、排序和行身份复用的增量投影。 */
    public static final class Projection<T> {
        /**
         * These read identity and content straight from raw items, so sameDirectory can compare
         * without running mapper.
         */
        private final Function<T, String> stableKey;
        private final Function<T, String> contentKey;
        private final Function<T, Entry<T>> mapper;
        /**
         * Last list passed to project, compared by reference so passing the same list again skips
         * the directory check; null until the first call.
         */
        private List<T> source;
        private List<Entry<T>> entries = Collections.emptyList();
        private List<Row<T>> visible = Collections.emptyList();
        /**
         * Copies of the last operations and expanded keys, compared on the next call to find what
         * changed.
         */
        private List<Operation> previousOperations = Collections.emptyList();
        private Set<String> previousExpanded = Collections.emptySet();
        private String previousQuery;
        private boolean previousHideSystem;
        private PluginSort.Mode previousSort;
        /**
         * Incremented on each full row rebuild, so callers can tell a new selection or ordering
         * from a state-only update.
         */
        private long selectionVersion;

        public Projection(Function<T, String> stableKey,
                          Function<T, String> contentKey,
                          Function<T, Entry<T>> mapper) {
            this.stableKey = stableKey;
            this.contentKey = contentKey;
            this.mapper = mapper;
        }

        public long selectionVersion() {
            return selectionVersion;
        }

        /**
         * Returns the visible rows, reusing cached work: entries are remapped only when the items'
         * stable or content keys differ from the cached ones, rows are rebuilt only when items,
         * query, system filter or sort differ, and otherwise only operation and expansion fields
         * are patched.
         */
        public List<Row<T>> project(List<T> items,
                                    List<Operation> operations,
                                    String query,
                                    boolean hideSystem,
                                    PluginSort.Mode sort,
                                    Set<String> expanded) {
            // The first call counts as a new selection so entries and rows get built.
            boolean selectionChanged = source == null;
            if (source != items) {
                // A new list object with the same keys and contents keeps the existing entries, so
                // those entries keep the items mapped earlier.
                selectionChanged |= !sameDirectory(items);
                if (selectionChanged) {
                    List<Entry<T>> built = new ArrayList<>(items.size());
                    for (T item : items) {
                        built.add(mapper.apply(item));
                    }
                    entries = Collections.unmodifiableList(built);
                }
                source = items;
            }
            String normalizedQuery = normalizeQuery(query);
            // The query is compared after normalization, so "Foo " and "foo" count as the same and
            // do not bump selectionVersion.
            if (selectionChanged
                    || !Objects.equals(previousQuery, normalizedQuery)
                    || previousHideSystem != hideSystem
                    || previousSort != sort) {
                List<Row<T>> rebuilt = rows(entries, operations, normalizedQuery,
                        hideSystem, sort, expanded);
                // rows builds fresh Row objects; reuseRows swaps back each old one that shows no
                // content, operation or expansion difference.
                visible = reuseRows(visible, rebuilt);
                previousQuery = normalizedQuery;
                previousHideSystem = hideSystem;
                previousSort = sort;
                selectionVersion++;
            } else {
                // Without a rebuild, only operation and expansion fields can differ, and each
                // helper hands back the same list when nothing needs changing.
                if (!previousOperations.equals(operations)) {
                    visible = withOperations(visible, operations);
                }
                if (!previousExpanded.equals(expanded)) {
                    visible = withExpansion(visible, expanded);
                }
            }
            // Snapshots are copied so later edits to the caller's collections cannot hide a
            // difference next time; list equality is order-sensitive, so reordered operations
            // count as a change.
            if (!previousOperations.equals(operations)) {
                previousOperations = Collections.unmodifiableList(new ArrayList<>(operations));
            }
            if (!previousExpanded.equals(expanded)) {
                previousExpanded = Collections.unmodifiableSet(new HashSet<>(expanded));
            }
            return visible;
        }

        /**
         * True when the incoming items carry exactly the cached stable keys, each with the same
         * content key, in any order. A size drop after indexing means the cache holds duplicate
         * keys, which forces a remap. Each matched key is removed, so a repeated incoming key no
         * longer finds its entry and, with a non-null content key, fails.
         */
        private boolean sameDirectory(List<T> incoming) {
            if (incoming.size() != entries.size()) {
                return false;
            }
            Map<String, String> indexed = new HashMap<>();
            for (Entry<T> entry : entries) {
                indexed.put(entry.stableKey, entry.contentKey);
            }
            if (indexed.size() != entries.size()) {
                return false;
            }
            for (T item : incoming) {
                String key = stableKey.apply(item);
                if (!Objects.equals(indexed.remove(key), contentKey.apply(item))) {
                    return false;
                }
            }
            return indexed.isEmpty();
        }
    }

    /**
     * Drops system entries when asked, keeps entries whose name and description contain the query,
     * attaches each row's operation and expansion flag, then sorts by the chosen mode with the
     * stable key as tie-breaker so rows that sort equal keep a fixed order. An empty or null query
     * keeps every entry.
     */
    public static <T> List<Row<T>> rows(List<Entry<T>> entries,
                                        List<Operation> operations,
                                        String query,
                                        boolean hideSystem,
                                        PluginSort.Mode sort,
                                        Set<String> expanded) {
        Map<String, Operation> latest = latestOperations(operations);
        String normalizedQuery = normalizeQuery(query);
        List<Row<T>> result = new ArrayList<>();
        for (Entry<T> entry : entries) {
            if (hideSystem && entry.system) {
                continue;
            }
            // Name and description are joined with a space, so a query spanning the end of the
            // name and the start of the description can still match.
            String haystack = (entry.name + " " + entry.description)
                    .toLowerCase(Locale.ROOT);
            if (!haystack.contains(normalizedQuery)) {
                continue;
            }
            result.add(new Row<>(entry, latest.get(entry.stableKey),
                    expanded.contains(entry.stableKey)));
        }
        result.sort(PluginSort.comparator(sort, row -> row.entry.name,
                row -> row.entry.observedEnabled,
                row -> row.entry.updateAvailable).thenComparing(row -> row.entry.stableKey));
        return Collections.unmodifiableList(result);
    }

    /**
     * Identity test for list diffing: rows are the same item when their stable keys match,
     * whatever their content.
     */
    public static boolean sameItem(Row<?> oldRow, Row<?> newRow) {
        return oldRow.entry.stableKey.equals(newRow.entry.stableKey);
    }

    /**
     * Bit flags returned by changes, combined with OR.
     */
    public static final int CONTENT = 1;
    public static final int OPERATION = 1 << 1;
    public static final int EXPANSION = 1 << 2;

    /**
     * Returns a bitmask of what differs between two rows of one item; e.g. same content key, a
     * different operation and a toggled expansion give OPERATION | EXPANSION = 6, and 0 means the
     * old row can be kept.
     */
    public static int changes(Row<?> oldRow, Row<?> newRow) {
        int result = oldRow.entry.contentKey.equals(newRow.entry.contentKey)
                ? 0 : CONTENT;
        if (!Objects.equals(oldRow.operation, newRow.operation)) {
            result |= OPERATION;
        }
        if (oldRow.expanded != newRow.expanded) {
            result |= EXPANSION;
        }
        return result;
    }

    /**
     * Skips the header slot, so row 0 is adapter position 1.
     */
    public static int adapterPosition(int rowIndex) {
        if (rowIndex < 0) {
            throw new IllegalArgumentException("插件行位置不能为负数");
        }
        return rowIndex + HEADER_COUNT;
    }

    /**
     * Before the first load, a running load wins over an error; after loading, visible rows win
     * over an error, and an error wins over the empty checks. E.g. loaded, no error, 5 total and 0
     * visible gives FILTERED, while 0 total gives EMPTY.
     */
    public static EmptyState emptyState(boolean loaded, boolean loading,
                                        String error, int totalCount,
                                        int visibleCount) {
        if (!loaded) {
            if (loading) return EmptyState.LOADING;
            if (error != null && !error.isEmpty()) return EmptyState.FAILED;
            return EmptyState.INITIAL;
        }
        if (visibleCount > 0) return EmptyState.CONTENT;
        if (error != null && !error.isEmpty()) return EmptyState.FAILED;
        return totalCount == 0 ? EmptyState.EMPTY : EmptyState.FILTERED;
    }

    /**
     * Header and footer keys map to their slots and a matching stable key to that row's adapter
     * position; an item no longer present falls back to its saved position clamped to the footer
     * slot, e.g. 3 rows and an unmatched anchor at 9 give min(9, 4) = 4.
     */
    public static int anchorPosition(Anchor anchor, List<? extends Row<?>> rows) {
        if (HEADER_KEY.equals(anchor.key)) return 0;
        if (FOOTER_KEY.equals(anchor.key)) return adapterPosition(rows.size());
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).entry.stableKey.equals(anchor.key)) {
                return adapterPosition(index);
            }
        }
        return Math.min(anchor.position, adapterPosition(rows.size()));
    }

    /**
     * Copy-on-write: the list is copied only when the first row needs a new operation, and the
     * input list itself comes back when none do, so reference checks can spot a no-op update.
     */
    public static <T> List<Row<T>> withOperations(List<Row<T>> rows, List<Operation> operations) {
        Map<String, Operation> latest = latestOperations(operations);
        List<Row<T>> updated = null;
        for (int index = 0; index < rows.size(); index++) {
            Row<T> row = rows.get(index);
            Operation operation = latest.get(row.entry.stableKey);
            if (Objects.equals(row.operation, operation)) {
                continue;
            }
            if (updated == null) updated = new ArrayList<>(rows);
            updated.set(index, new Row<>(row.entry, operation, row.expanded));
        }
        return updated == null ? rows : Collections.unmodifiableList(updated);
    }

    /**
     * Same copy-on-write scheme as withOperations, applied to the expanded flag.
     */
    public static <T> List<Row<T>> withExpansion(List<Row<T>> rows, Set<String> expanded) {
        List<Row<T>> updated = null;
        for (int index = 0; index < rows.size(); index++) {
            Row<T> row = rows.get(index);
            boolean expandedNow = expanded.contains(row.entry.stableKey);
            if (row.expanded == expandedNow) {
                continue;
            }
            if (updated == null) updated = new ArrayList<>(rows);
            updated.set(index, new Row<>(row.entry, row.operation, expandedNow));
        }
        return updated == null ? rows : Collections.unmodifiableList(updated);
    }

    /**
     * Keeps the old Row instance for any key whose rebuilt row shows no change, so consumers
     * comparing by reference skip it; when every position holds its old instance in the old order,
     * the previous list itself is returned.
     */
    private static <T> List<Row<T>> reuseRows(List<Row<T>> previous, List<Row<T>> rebuilt) {
        Map<String, Row<T>> old = new HashMap<>();
        for (Row<T> row : previous) {
            old.put(row.entry.stableKey, row);
        }
        List<Row<T>> reused = new ArrayList<>(rebuilt.size());
        boolean identical = previous.size() == rebuilt.size();
        for (int index = 0; index < rebuilt.size(); index++) {
            Row<T> candidate = rebuilt.get(index);
            Row<T> row = old.get(candidate.entry.stableKey);
            if (row == null || changes(row, candidate) != 0) {
                row = candidate;
            }
            reused.add(row);
            // Short-circuiting keeps previous.get in range: when sizes differ, identical is
            // already false.
            identical = identical && row == previous.get(index);
        }
        return identical ? previous : Collections.unmodifiableList(reused);
    }

    /**
     * Null becomes the empty query, which matches everything; Locale.ROOT keeps lowercasing
     * independent of the device locale.
     */
    private static String normalizeQuery(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Picks one operation per target: a pending one replaces whatever was recorded before, while a
     * finished one is kept only if nothing is recorded yet. E.g. [finished, pending A, pending B]
     * gives B, and [pending A, finished] gives A.
     */
    private static Map<String, Operation> latestOperations(List<Operation> operations) {
        Map<String, Operation> latest = new HashMap<>();
        for (Operation operation : operations) {
            if (operation.pending) {
                latest.put(operation.targetKey, operation);
            } else {
                latest.putIfAbsent(operation.targetKey, operation);
            }
        }
        return latest;
    }
}

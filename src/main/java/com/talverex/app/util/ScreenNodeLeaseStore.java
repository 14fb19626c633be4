/*
 * Holds the platform handles gathered for one reduced accessibility tree, each under a random id
 * and bound to a tree id, screen target, epoch and owner. begin closes earlier handles and opens a
 * new tree, and add registers up to 200 handles. consume returns one handle only when every
 * binding matches within 30 seconds. Any handle the store drops goes through the injected close
 * callback.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Owns the platform handles named by one reduced accessibility tree. */
public final class ScreenNodeLeaseStore<T> {
    private final LongSupplier clock;
    private final Consumer<T> close;
    private final Map<String, T> nodes = new LinkedHashMap<>();
    private String treeId = "";
    private String owner = "";
    private ScreenTarget target;
    private long epoch;
    private long createdAt;

    public ScreenNodeLeaseStore(LongSupplier clock, Consumer<T> close) {
        this.clock = clock; this.close = close;
    }

    public synchronized String begin(ScreenTarget target, long epoch) {
        return begin(target, epoch, "");
    }

    public synchronized String begin(ScreenTarget target, long epoch, String owner) {
        clear();
        this.target = target; this.epoch = epoch; this.owner = owner;
        createdAt = clock.getAsLong();
        return treeId = UUID.randomUUID().toString();
    }

    public synchronized String add(T node) {
        // With no open tree, or past 200 handles, the node is closed here and an empty id is
        // returned.
        if (target == null || nodes.size() >= 200) { close.accept(node); return ""; }
        String id = UUID.randomUUID().toString();
        nodes.put(id, node);
        return id;
    }

    public synchronized T consume(String treeId, String nodeId, ScreenTarget target, long epoch) {
        return consume(treeId, nodeId, target, epoch, "");
    }

    /** Any mismatch or a tree older than 30 seconds drops the whole tree. */
    public synchronized T consume(String treeId, String nodeId, ScreenTarget target, long epoch, String owner) {
        // A negative age, as when the clock went backwards, is rejected just like one above 30000
        // ms.
        long age = clock.getAsLong() - createdAt;
        if (!this.treeId.equals(treeId) || this.target == null || !this.target.matches(target)
            || this.epoch != epoch || !this.owner.equals(owner) || age < 0 || age > 30_000) {
            // One bad request closes every handle in the tree, so later consumes against it return
            // null as well.
            clear(); return null;
        }
        // A valid request removes the handle, so each node id yields it once, and the caller then
        // holds it unclosed. An unknown node id returns null but keeps the tree.
        return nodes.remove(nodeId);
    }

    public synchronized void clear() {
        for (T node : nodes.values()) close.accept(node);
        // epoch, owner and createdAt keep their values; the next begin overwrites them.
        nodes.clear(); target = null; treeId = "";
    }
}

/*
 * Watches a bounded set of directories under given roots and turns file-system events into three
 * callbacks: content-dirty, runtime-dirty and reconcile. bind, foreground, close and observer
 * events only set pending flags under the lock and queue a single drain on the worker. drain runs
 * the callbacks outside the lock and, when repair is pending, asks the coalescer for a delay and
 * schedules rebuild. rebuild walks every WatchPath from its root with a Plan, checking each
 * directory hop for symlinks and device changes, then swaps in a fresh registration map. A
 * generation counter, bumped by bind, foreground and close, lets stale drains, rebuilds, events
 * and callbacks drop out.
 */
package com.talverex.app.plugins;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Typed, bounded change detection; callbacks never run while the detector lock is held. */
public final class PluginChangeDetector implements AutoCloseable {
    /**
     * RUNTIME_PROJECTION rules route matching events to the runtime callback; CONTENT and
     * SOURCE_IDENTITY rules both route to the content-dirty callback.
     */
    public enum Kind { CONTENT, RUNTIME_PROJECTION, SOURCE_IDENTITY }

    public static final class WatchPath {
        public final File trustedRoot;
        public final File path;
        public final Kind kind;
        public final boolean recursive;

        /**
         * Both paths are made absolute and normalized before the prefix check, so a path like
         * root/a/../../x collapses outside the root and is rejected. Path.startsWith compares
         * whole name elements, so /data/app does not contain /data/apps.
         */
        public WatchPath(File trustedRoot, File path, Kind kind, boolean recursive) {
            this.trustedRoot = Objects.requireNonNull(trustedRoot).getAbsoluteFile()
                    .toPath().normalize().toFile();
            this.path = Objects.requireNonNull(path).getAbsoluteFile().toPath().normalize().toFile();
            this.kind = Objects.requireNonNull(kind);
            this.recursive = recursive;
            if (!this.path.toPath().startsWith(this.trustedRoot.toPath())) {
                throw new IllegalArgumentException("观察路径越过已核宿主边界");
            }
        }

        /**
         * Value equality over all four fields lets bind recognise an unchanged list and skip a
         * rebuild.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof WatchPath)) return false;
            WatchPath path = (WatchPath) other;
            return trustedRoot.equals(path.trustedRoot) && this.path.equals(path.path)
                    && kind == path.kind && recursive == path.recursive;
        }

        @Override public int hashCode() { return Objects.hash(trustedRoot, path, kind, recursive); }
    }

    /**
     * These seams are package-private; the public constructors fill them with a single-thread
     * executor, a nanoTime clock and FileObserver, while the package constructors accept
     * replacements.
     */
    interface Watch { void stop(); }
    interface Clock { long now(); }
    interface Cancellation { void cancel(); }
    interface Scheduler {
        void execute(Runnable command);
        Cancellation schedule(Runnable command, long delayMillis);
        void close();
    }
    interface ObserverFactory { Watch start(File directory, EventSink sink) throws IOException; }
    interface EventSink { void event(int flags, String name); }
    /**
     * directories caps the specs in one plan, entries caps directory entries listed across one
     * descend, depth caps both seed hops and recursion depth, and buildMillis caps the wall time
     * of one plan.
     */
    static final class Limits {
        final int directories;
        final int entries;
        final int depth;
        final long buildMillis;

        Limits(int directories, int entries, int depth, long buildMillis) {
            if (directories < 1 || entries < 1 || depth < 1 || buildMillis < 1) {
                throw new IllegalArgumentException("观察预算必须为正数");
            }
            this.directories = directories;
            this.entries = entries;
            this.depth = depth;
            this.buildMillis = buildMillis;
        }
    }

    /**
     * Upper bound on the list passed to bind; a longer list throws before any state changes.
     */
    private static final int MAX_PATHS = 128;
    static final int UNMOUNT = 0x2000;
    static final int OVERFLOW = 0x4000;
    static final int IS_DIRECTORY = 0x40000000;
    static final int IGNORED = 0x8000;
    static final int CHANGE_MASK = 0x0FCE;
    /**
     * inotify flags added only to the native observer mask, so it will not follow a symlink and
     * watches only directories.
     */
    private static final int IN_DONT_FOLLOW = 0x02000000;
    private static final int IN_ONLYDIR = 0x01000000;
    /**
     * Events carrying these bits pass the filter in event even though they are outside
     * CHANGE_MASK.
     */
    private static final int INVALID_MASK = UNMOUNT | OVERFLOW | IGNORED;
    /**
     * Any bit here makes an event forced: it matches every rule of its registration regardless of
     * name and always requests a repair.
     */
    private static final int SELF_MASK = 0x0000EC00;
    /**
     * Structural events request a repair only for ancestor-hop rules or when the event names a
     * directory.
     */
    private static final int STRUCTURAL_MASK = 0x000003C0;

    private final Object lock = new Object();
    private final Runnable onDirty;
    private final Runnable onRuntimeDirty;
    private final Runnable onReconcile;
    private final Scheduler worker;
    private final Clock clock;
    private final ObserverFactory factory;
    private final Limits limits;
    /**
     * Throttles rebuilds: drain either marks it dirty or requests immediate work, and rebuild
     * brackets each scan with beginScan and scanFinished.
     */
    private final PluginChangeCoalescer repairs =
            new PluginChangeCoalescer(100, 1_000, 750);
    /**
     * Keyed by watched directory; read and written only from worker tasks (drain, rebuild and the
     * close teardown), never from observer callbacks.
     */
    private final Map<Path, Registration> registrations = new HashMap<>();

    private boolean foreground;
    private boolean closed;
    private boolean drainQueued;
    /**
     * pendingContent collects content events for the next drain; deferredContent holds content
     * that could not be delivered, because the detector was in the background or the callback
     * failed or was stale, until a foreground drain delivers it.
     */
    private boolean pendingContent;
    private boolean deferredContent;
    private boolean pendingRuntime;
    private boolean pendingReconcile;
    private boolean pendingRepair;
    private boolean pendingForce;
    /**
     * Immutable snapshot of the last bound list; rebuild reads it under the lock.
     */
    private List<WatchPath> desired = Collections.emptyList();
    private Object identity;
    /**
     * Incremented by bind, foreground and close; registrations, plans and callbacks compare
     * against it to tell whether they are still current.
     */
    private long generation;
    /**
     * Volatile so coverageLimited can be read from any thread; rebuild writes it after each scan.
     */
    private volatile boolean coverageLimited;
    /**
     * Only one repair is scheduled at a time; accessed only from worker tasks.
     */
    private Cancellation repairTask;

    /**
     * Runtime changes go to a no-op; content changes and reconcile both go to the single callback.
     */
    public PluginChangeDetector(Runnable dirty) {
        this(dirty, () -> {});
    }

    public PluginChangeDetector(Runnable contentOrRepair, Runnable runtimeDirty) {
        this(contentOrRepair, runtimeDirty, contentOrRepair);
    }

    public PluginChangeDetector(Runnable contentDirty, Runnable runtimeDirty,
            Runnable reconcile) {
        // Masking the sign bit keeps the millisecond clock non-negative; defaults are 1024
        // directories, 32768 entries, depth 48 and a one-second plan budget.
        this(contentDirty, runtimeDirty, reconcile, new Background(),
                () -> (System.nanoTime() & Long.MAX_VALUE) / 1_000_000,
                PluginChangeDetector::nativeWatch,
                new Limits(1024, 32_768, 48, 1_000));
    }

    PluginChangeDetector(Runnable contentDirty, Runnable runtimeDirty,
            Scheduler worker, Clock clock, ObserverFactory factory,
            Limits limits) {
        this(contentDirty, runtimeDirty, contentDirty, worker, clock, factory, limits);
    }

    PluginChangeDetector(Runnable contentDirty, Runnable runtimeDirty,
            Runnable reconcile, Scheduler worker, Clock clock,
            ObserverFactory factory, Limits limits) {
        onDirty = Objects.requireNonNull(contentDirty);
        onRuntimeDirty = Objects.requireNonNull(runtimeDirty);
        onReconcile = Objects.requireNonNull(reconcile);
        this.worker = Objects.requireNonNull(worker);
        this.clock = Objects.requireNonNull(clock);
        this.factory = Objects.requireNonNull(factory);
        this.limits = Objects.requireNonNull(limits);
    }

    /**
     * The list is copied and null elements rejected before the lock, so later changes by the
     * caller have no effect. The same identity with an equal list is a no-op; otherwise all three
     * repair flags are set, so the next foreground drain drops existing watches and rebuilds at
     * once.
     */
    public void bind(List<WatchPath> paths, Object identity) {
        Objects.requireNonNull(paths);
        if (paths.size() > MAX_PATHS) throw new IllegalArgumentException("观察入口超过预算");
        List<WatchPath> copy = new ArrayList<>(paths);
        for (WatchPath path : copy) Objects.requireNonNull(path);
        synchronized (lock) {
            if (closed || (Objects.equals(this.identity, identity)
                    && desired.equals(copy))) return;
            this.identity = identity;
            desired = Collections.unmodifiableList(copy);
            generation++;
            pendingReconcile = true;
            pendingRepair = true;
            pendingForce = true;
            enqueueDrainLocked();
        }
    }

    /**
     * Moving to the background shifts pending content into deferredContent, and the queued drain
     * sees a non-current state and tears down every watch. Returning forces a full rebuild and
     * lets drain deliver the deferred content. Pending runtime changes are dropped in both
     * directions, never deferred.
     */
    public void foreground(boolean show) {
        synchronized (lock) {
            if (closed || foreground == show) return;
            foreground = show;
            generation++;
            deferredContent |= pendingContent;
            pendingContent = false;
            pendingReconcile = show;
            pendingRepair = show;
            pendingForce = show;
            pendingRuntime = false;
            enqueueDrainLocked();
        }
    }

    public boolean coverageLimited() { return coverageLimited; }

    /**
     * Teardown is queued on the worker, not done here, so it follows already queued drains or
     * rebuilds and touches registrations from a worker task like every other access; the worker
     * itself is closed last.
     */
    @Override public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            foreground = false;
            generation++;
            worker.execute(() -> {
                cancelRepair();
                stopAll();
                worker.close();
            });
        }
    }

    /**
     * At most one drain is queued; flags set before it runs are picked up by that same drain.
     */
    private void enqueueDrainLocked() {
        if (drainQueued) return;
        drainQueued = true;
        worker.execute(this::drain);
    }

    /**
     * Snapshots and clears all pending flags under the lock, then acts outside it, so callbacks
     * never run while holding the lock.
     */
    private void drain() {
        boolean content;
        boolean runtime;
        boolean reconcile;
        boolean repair;
        boolean force;
        boolean current;
        long epoch;
        synchronized (lock) {
            drainQueued = false;
            current = !closed && foreground;
            epoch = generation;
            content = pendingContent || deferredContent;
            runtime = pendingRuntime;
            repair = pendingRepair;
            force = pendingForce;
            reconcile = pendingReconcile;
            pendingReconcile = false;
            pendingForce = false;
            pendingRepair = false;
            pendingRuntime = false;
            pendingContent = false;
            // While not current, the collected content is kept in deferredContent unless closed,
            // so it survives until the next foreground drain.
            if (current) deferredContent = false;
            else if (!closed) deferredContent |= content;
        }
        if (!current) {
            cancelRepair();
            stopAll();
            return;
        }
        // Content, runtime and reconcile run in that order; each re-checks the epoch, so a bind or
        // foreground call during an earlier callback suppresses the later ones.
        if (content) dirtyCallback(epoch);
        if (runtime) callback(onRuntimeDirty, epoch);
        if (reconcile) callback(onReconcile, epoch);
        if (!repair) return;
        // A forced repair stops every watch first, so rebuild finds no previous registration to
        // reuse and starts all observers afresh.
        if (force) {
            stopAll();
            repairs.requestNow(clock.now());
        } else {
            repairs.markDirty(clock.now());
        }
        scheduleRepair();
    }

    /**
     * Replaces any earlier repair; a negative delay from the coalescer means nothing is due and no
     * task is scheduled.
     */
    private void scheduleRepair() {
        cancelRepair();
        long delay = repairs.nextDelayMillis(clock.now());
        if (delay >= 0) repairTask = worker.schedule(this::rebuild, delay);
    }

    private void cancelRepair() {
        if (repairTask != null) {
            repairTask.cancel();
            repairTask = null;
        }
    }

    /**
     * Runs as the scheduled repair task, so repairTask is cleared first; paths and epoch are read
     * together so the whole scan targets one generation.
     */
    private void rebuild() {
        repairTask = null;
        List<WatchPath> paths;
        long epoch;
        synchronized (lock) {
            if (closed || !foreground) return;
            paths = desired;
            epoch = generation;
        }
        // When the coalescer refuses to start now, the repair is rescheduled instead of dropped.
        if (!repairs.beginScan(clock.now())) {
            scheduleRepair();
            return;
        }
        Plan plan = new Plan(epoch);
        try {
            for (WatchPath path : paths) plan.seed(path);
            plan.descend();
            // The early return still runs the finally block, so the coalescer always hears that
            // the scan finished.
            if (!active(epoch)) return;

            Map<Path, Registration> ready = new HashMap<>();
            for (Spec spec : plan.specs.values()) {
                if (!active(epoch)) break;
                Registration previous = registrations.get(spec.path);
                Registration fresh = new Registration(spec, epoch);
                try {
                    // Each directory is re-verified from its root just before use, since it may
                    // have been replaced after planning.
                    if (!safeDirectory(spec.root, spec.path, spec.device).equals(spec.stamp)) {
                        plan.changed = true;
                        plan.limited = true;
                        continue;
                    }
                    // A registration is reused only when it belongs to the same generation with
                    // the same directory identity; its rules are refreshed in place through the
                    // volatile field. Any bind or foreground change bumps the generation and so
                    // forces new observers.
                    if (previous != null && previous.epoch == epoch
                            && previous.stamp.equals(spec.stamp)) {
                        previous.rules = List.copyOf(spec.rules);
                        ready.put(spec.path, previous);
                        continue;
                    }
                    fresh.watch = factory.start(spec.path.toFile(), (flags, name) ->
                            event(fresh, flags, name));
                    // Re-checked after starting, because the directory could be swapped between
                    // the check and the watch; a mismatch stops the new observer and reports a
                    // change.
                    if (!safeDirectory(spec.root, spec.path, spec.device).equals(spec.stamp)) {
                        fresh.stop();
                        plan.changed = true;
                        plan.limited = true;
                        continue;
                    }
                    ready.put(spec.path, fresh);
                } catch (IOException | RuntimeException ex) {
                    fresh.stop();
                    plan.limited = true;
                    plan.changed |= pathChanged(ex);
                }
            }
            // Old registrations not carried into ready are stopped; reused ones stay running
            // because ready maps them to the same object.
            for (Registration old : registrations.values()) {
                if (ready.get(old.path) != old) old.stop();
            }
            registrations.clear();
            // If the generation moved during the scan, the new watches are stopped and the map
            // stays empty.
            if (active(epoch)) registrations.putAll(ready);
            else for (Registration fresh : ready.values()) fresh.stop();
            coverageLimited = plan.limited;
            // A detected change is reported as content-dirty; otherwise reconcile signals that the
            // watch set was rebuilt.
            if (plan.changed) dirtyCallback(epoch);
            else callback(onReconcile, epoch);
        } finally {
            // A change seen during the scan, even one cut short, marks the coalescer dirty so
            // another rebuild follows.
            if (plan.changed && active(epoch)) repairs.markDirty(clock.now());
            repairs.scanFinished(clock.now());
            if (repairs.hasPending()) scheduleRepair();
        }
    }

    /**
     * A missing file or a root or path identity mismatch counts as a real change; other failures,
     * such as unavailable identity or a path outside the root, only limit coverage.
     */
    private static boolean pathChanged(Exception ex) {
        return ex instanceof NoSuchFileException
                || "PLUGIN_WATCH_ROOT_CHANGED".equals(ex.getMessage())
                || "PLUGIN_WATCH_PATH_CHANGED".equals(ex.getMessage());
    }

    /**
     * Runs on the observer's thread. Rules are evaluated without the lock and the lock is taken
     * only to publish flags. Example: a structural event naming a directory under a CONTENT rule
     * with a null child sets content and repair, and the generation check drops it if the
     * registration is from an older bind.
     */
    private void event(Registration registration, int flags, String name) {
        if (registration.retired || (flags & (CHANGE_MASK | INVALID_MASK)) == 0) return;
        boolean force = (flags & SELF_MASK) != 0;
        boolean content = false;
        boolean runtime = false;
        boolean repair = force;
        for (Rule rule : registration.rules) {
            if (force || rule.matches(name)) {
                if (rule.kind == Kind.RUNTIME_PROJECTION) runtime = true;
                else content = true;
                if ((flags & STRUCTURAL_MASK) != 0
                        && (rule.ancestor || (flags & IS_DIRECTORY) != 0)) repair = true;
            }
        }
        if (!content && !runtime && !repair) return;
        synchronized (lock) {
            if (closed || !foreground || registration.retired
                    || registration.epoch != generation) return;
            pendingContent |= content;
            pendingRuntime |= runtime;
            pendingRepair |= repair;
            pendingForce |= force;
            enqueueDrainLocked();
        }
    }

    private boolean active(long epoch) {
        synchronized (lock) { return !closed && foreground && generation == epoch; }
    }

    /**
     * If the callback failed or was stale, content stays deferred unless closed, so a later drain
     * delivers it again.
     */
    private void dirtyCallback(long epoch) {
        if (callback(onDirty, epoch)) return;
        synchronized (lock) { if (!closed) deferredContent = true; }
    }

    /**
     * Exceptions from the callback are swallowed and reported as false, so one failing callback
     * never stops the drain or rebuild.
     */
    private boolean callback(Runnable callback, long epoch) {
        if (!active(epoch)) return false;
        try {
            callback.run();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Stopping marks each registration retired, so late events from its observer are ignored.
     */
    private void stopAll() {
        for (Registration registration : registrations.values()) registration.stop();
        registrations.clear();
    }

    /**
     * A null child matches any entry name in the directory; a set child matches only that name.
     * ancestor marks a hop above the watched target rather than the target itself.
     */
    private static final class Rule {
        final Kind kind;
        final String child;
        final boolean ancestor;

        Rule(Kind kind, String child, boolean ancestor) {
            this.kind = kind;
            this.child = child;
            this.ancestor = ancestor;
        }

        boolean matches(String candidate) {
            return child == null || child.equals(candidate);
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Rule)) return false;
            Rule rule = (Rule) other;
            return kind == rule.kind && Objects.equals(child, rule.child)
                    && ancestor == rule.ancestor;
        }

        @Override public int hashCode() { return Objects.hash(kind, child, ancestor); }
    }

    /**
     * stop sets retired before stopping the watch, so event ignores anything the observer still
     * delivers.
     */
    private static final class Registration {
        final Path path;
        final Stamp stamp;
        final long epoch;
        Watch watch;
        volatile List<Rule> rules;
        volatile boolean retired;

        Registration(Spec spec, long epoch) {
            path = spec.path;
            stamp = spec.stamp;
            this.epoch = epoch;
            rules = List.copyOf(spec.rules);
        }

        void stop() {
            retired = true;
            if (watch != null) watch.stop();
        }
    }

    /**
     * Identity of a path: directory and symlink flags, device number and file key; equal stamps
     * mean the same object on the same device.
     */
    private static final class Stamp {
        final boolean directory;
        final boolean symlink;
        final long device;
        final Object key;

        Stamp(boolean directory, boolean symlink, long device, Object key) {
            this.directory = directory;
            this.symlink = symlink;
            this.device = device;
            this.key = key;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Stamp)) return false;
            Stamp stamp = (Stamp) other;
            return directory == stamp.directory && symlink == stamp.symlink
                    && device == stamp.device && key.equals(stamp.key);
        }

        @Override public int hashCode() { return Objects.hash(directory, symlink, device, key); }
    }

    /**
     * A directory waiting to be listed during a recursive walk, carrying its root device and
     * depth.
     */
    private static final class Branch {
        final Path root;
        final Path path;
        final long device;
        final Kind kind;
        final int depth;

        Branch(Path root, Path path, long device, Kind kind, int depth) {
            this.root = root;
            this.path = path;
            this.device = device;
            this.kind = kind;
            this.depth = depth;
        }
    }

    /**
     * One planned watch: the directory, its identity at planning time and the merged rules of
     * every WatchPath that needs it.
     */
    private static final class Spec {
        final Path root;
        final Path path;
        final long device;
        final Stamp stamp;
        final List<Rule> rules = new ArrayList<>();

        Spec(Path root, Path path, long device, Stamp stamp) {
            this.root = root;
            this.path = path;
            this.device = device;
            this.stamp = stamp;
        }
    }

    /**
     * State of one rebuild. specs keeps insertion order, so seeded hops come first and recursive
     * descendants follow breadth-first.
     */
    private final class Plan {
        final long epoch;
        final long startedAt = clock.now();
        final Map<Path, Spec> specs = new LinkedHashMap<>();
        final ArrayDeque<Branch> branches = new ArrayDeque<>();
        final Set<String> visited = new HashSet<>();
        int inspected;
        boolean limited;
        boolean changed;

        Plan(long epoch) { this.epoch = epoch; }

        /**
         * Fails, and marks coverage limited, once the generation moves or the time budget is used
         * up.
         */
        boolean budget() {
            if (!active(epoch) || clock.now() - startedAt >= limits.buildMillis) {
                limited = true;
                return false;
            }
            return true;
        }

        /**
         * Walks from the root toward the target one element at a time, putting on each parent a
         * rule naming the next child, so creating, removing or renaming any hop is seen. For root
         * /r and target /r/a/b this adds ancestor rule a on /r, terminal rule b on /r/a, then the
         * target rule on /r/a/b itself.
         */
        void seed(WatchPath watched) {
            if (!budget()) return;
            Path root = watched.trustedRoot.toPath();
            Path target = watched.path.toPath();
            try {
                Stamp rootStamp = stamp(root);
                if (!rootStamp.directory || rootStamp.symlink) {
                    limited = true;
                    return;
                }
                Path current = root;
                int depth = 0;
                // Relativizing the root against itself yields a single empty element, which the
                // empty-name check skips.
                for (Path part : root.relativize(target)) {
                    if (part.toString().isEmpty()) continue;
                    if (!budget() || ++depth > limits.depth) {
                        limited = true;
                        return;
                    }
                    Path next = current.resolve(part);
                    boolean terminal = next.equals(target);
                    add(root, current, rootStamp.device,
                            new Rule(watched.kind, part.toString(), !terminal));
                    // A missing hop ends the walk; the rule just put on its parent reports when it
                    // appears.
                    if (!Files.exists(next, LinkOption.NOFOLLOW_LINKS)) return;
                    Stamp nextStamp = stamp(next);
                    if (nextStamp.symlink || nextStamp.device != rootStamp.device) {
                        limited = true;
                        return;
                    }
                    // A file at the terminal is covered by its parent rule; a file in the middle
                    // of the path limits coverage.
                    if (!nextStamp.directory) {
                        if (!terminal) limited = true;
                        return;
                    }
                    current = next;
                }
                // A null child matches every name; the empty child used for SOURCE_IDENTITY
                // matches only an empty name, though forced events reach it regardless.
                Rule rootRule = new Rule(watched.kind,
                        watched.kind == Kind.SOURCE_IDENTITY ? "" : null, false);
                add(root, target, rootStamp.device, rootRule);
                if (watched.recursive) {
                    branches.add(new Branch(root, target, rootStamp.device, watched.kind, 0));
                }
            } catch (IOException | RuntimeException ex) {
                limited = true;
            }
        }

        /**
         * The first rule for a directory creates its spec with a verified identity; once the
         * directory cap is hit, new directories are dropped and coverage is limited. Duplicate
         * rules are skipped.
         */
        void add(Path root, Path path, long device, Rule rule) throws IOException {
            Spec spec = specs.get(path);
            if (spec == null) {
                if (specs.size() >= limits.directories) {
                    limited = true;
                    return;
                }
                spec = new Spec(root, path, device, safeDirectory(root, path, device));
                specs.put(path, spec);
            }
            if (!spec.rules.contains(rule)) spec.rules.add(rule);
        }

        /**
         * Breadth-first; visited is keyed by path and kind, so a directory is listed at most once
         * per kind.
         */
        void descend() {
            while (!branches.isEmpty() && budget()) {
                Branch branch = branches.removeFirst();
                String key = branch.path + "\n" + branch.kind;
                if (!visited.add(key)) continue;
                if (branch.depth >= limits.depth) {
                    limited = true;
                    continue;
                }
                // A directory dropped by the directory cap is not listed.
                if (!specs.containsKey(branch.path)) {
                    limited = true;
                    continue;
                }
                try {
                    // Identities taken before and after listing reveal a directory swapped during
                    // the walk.
                    Stamp before = safeDirectory(branch.root, branch.path, branch.device);
                    try (DirectoryStream<Path> entries = Files.newDirectoryStream(branch.path)) {
                        for (Path entry : entries) {
                            if (++inspected > limits.entries || !budget()) {
                                limited = true;
                                // Out of budget: the whole walk stops here.
                                return;
                            }
                            Stamp entryStamp = stamp(entry);
                            // Symlinks, entries on another device and non-directories are skipped
                            // without limiting coverage.
                            if (entryStamp.symlink || entryStamp.device != branch.device
                                    || !entryStamp.directory) continue;
                            add(branch.root, entry, branch.device,
                                    new Rule(branch.kind, null, false));
                            if (specs.containsKey(entry)) {
                                branches.addLast(new Branch(branch.root, entry,
                                        branch.device, branch.kind, branch.depth + 1));
                            }
                        }
                    }
                    if (!safeDirectory(branch.root, branch.path, branch.device).equals(before)) {
                        changed = true;
                        limited = true;
                    }
                } catch (IOException | RuntimeException ex) {
                    limited = true;
                    changed |= pathChanged(ex);
                }
            }
        }
    }

    /**
     * Re-checks every hop from root to path on each call and returns the identity of the last one,
     * the root itself when the two are equal. The thrown messages are the ones pathChanged
     * recognises.
     */
    private static Stamp safeDirectory(Path root, Path path, long device) throws IOException {
        if (!path.startsWith(root)) throw new IOException("PLUGIN_WATCH_OUTSIDE_ROOT");
        Stamp stamp = stamp(root);
        if (!stamp.directory || stamp.symlink || stamp.device != device) {
            throw new IOException("PLUGIN_WATCH_ROOT_CHANGED");
        }
        Path current = root;
        for (Path part : root.relativize(path)) {
            if (part.toString().isEmpty()) continue;
            current = current.resolve(part);
            stamp = stamp(current);
            if (!stamp.directory || stamp.symlink || stamp.device != device) {
                throw new IOException("PLUGIN_WATCH_PATH_CHANGED");
            }
        }
        return stamp;
    }

    /**
     * Attributes are read without following links; a missing unix device attribute or file key
     * throws an exception that pathChanged does not treat as a change.
     */
    private static Stamp stamp(Path path) throws IOException {
        LinkOption[] options = {LinkOption.NOFOLLOW_LINKS};
        BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, options);
        Object device = Files.getAttribute(path, "unix:dev",
                LinkOption.NOFOLLOW_LINKS);
        if (!(device instanceof Number) || attributes.fileKey() == null) {
            throw new IOException("PLUGIN_WATCH_IDENTITY_UNAVAILABLE");
        }
        return new Stamp(attributes.isDirectory(), attributes.isSymbolicLink(),
                ((Number) device).longValue(), attributes.fileKey());
    }

    /**
     * Events are forwarded unfiltered to the sink; the returned Watch stops the observer.
     */
    private static Watch nativeWatch(File directory, EventSink sink) {
        FileObserver observer = new FileObserver(directory.getAbsolutePath(),
                CHANGE_MASK | IN_ONLYDIR
                        | IN_DONT_FOLLOW) {
            @Override public void onEvent(int event, String path) { sink.event(event, path); }
        };
        observer.startWatching();
        return observer::stopWatching;
    }

    /**
     * Single daemon thread, so worker tasks run one at a time in submission order; it exits after
     * 30 idle seconds, cancelled tasks are removed, and delayed tasks are dropped on shutdown.
     */
    private static final class Background implements Scheduler {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "plugin-file-observers");
            thread.setDaemon(true);
            return thread;
        });
        Background() {
            executor.setRemoveOnCancelPolicy(true);
            executor.setKeepAliveTime(30, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        @Override public void execute(Runnable command) { executor.execute(command); }
        @Override public Cancellation schedule(Runnable command, long delay) {
            ScheduledFuture<?> future = executor.schedule(command, delay,
                    TimeUnit.MILLISECONDS);
            // Cancelling does not interrupt a rebuild that is already running.
            return () -> future.cancel(false);
        }
        @Override public void close() { executor.shutdown(); }
    }
}

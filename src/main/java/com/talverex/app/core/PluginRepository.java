package com.talverex.app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.talverex.app.plugins.PluginBackendAdapter;
import com.talverex.app.plugins.PluginIdentity;
import com.talverex.app.plugins.PluginOperationQueue;
import com.talverex.app.plugins.PluginRegistry;
import com.talverex.app.plugins.PluginRuntimeProjection;
import com.talverex.app.util.BoundedProcessRunner;
import com.talverex.app.util.BuiltinPluginRegistry;
import com.talverex.app.util.Compat;
import com.talverex.app.util.EnvironmentTaskGate;
import com.talverex.app.util.GuestPaths;
import com.talverex.app.util.NpmPackageName;
import com.talverex.app.util.PluginSource;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.ShellQuote;
import com.talverex.app.util.UiText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/** Plugins of the guest's `web` profile: catalog queries and one queued worker running `dsh plugin`. */
public final class PluginRepository {
    private static final long QUERY_TIMEOUT_MS = 60_000L;
    private static final long OPERATION_TIMEOUT_MS = 10 * 60_000L;
    private static final long ARCHIVE_LIMIT = 256L * 1024 * 1024;
    private static volatile PluginRepository instance;

    public interface Listener {
        void invalidated();
        void sourceResolved(PluginBackendAdapter.ResolvedSource resolved);
        void queryFinished();
    }

    public static final class State {
        public final String message;
        /** A refusal before any operation ran: it shows in the failure colour. */
        public final boolean refused;
        State(String message) { this(message, false); }
        State(String message, boolean refused) {
            this.message = message == null ? "" : message;
            this.refused = refused;
        }
    }

    public static final class Preview {
        public final String id, name, version, description, source, title;
        Preview(JSONObject json, String source, String title) {
            id = json.optString("id");
            name = json.optString("name");
            version = json.optString("version");
            description = json.optString("description");
            this.source = source;
            this.title = title == null || title.isEmpty() ? name : title;
        }
    }

    public static final class PendingReview {
        public final String id, description, kind;
        PendingReview(JSONObject json) throws JSONException {
            id = json.getString("id");
            description = json.optString("description");
            kind = json.optString("kind");
        }
    }

    public static final class Item {
        public final boolean dynamic, enabled, runtimeStale, restartRequired, available, system, updateAvailable;
        public final String stableKey, contentKey, runtimeState, version, origin, profile, name, scope, loadState,
                description, location, latestVersion;
        public final long runtimeGeneration;
        private final JSONObject data;

        public Item(JSONObject json) throws JSONException {
            data = new JSONObject(json.toString());
            name = data.optString("name");
            if (name.isEmpty()) throw new JSONException("PLUGIN_ITEM_NAME");
            dynamic = data.optBoolean("dynamic");
            enabled = data.optBoolean("enabled");
            available = data.optBoolean("available", true);
            runtimeStale = data.optBoolean("runtimeStale", true);
            restartRequired = data.optBoolean("restartRequired");
            updateAvailable = data.optBoolean("updateAvailable");
            runtimeState = data.optString("runtimeState", "unknown");
            runtimeGeneration = data.optLong("runtimeGeneration", -1L);
            version = data.optString("version");
            origin = data.optString("origin");
            profile = data.optString("profile", "web");
            scope = data.optString("scope", dynamic ? "session" : "application");
            loadState = data.optString("loadState");
            description = data.optString("description");
            location = data.optString("location");
            latestVersion = data.optString("latestVersion");
            system = data.optBoolean("system") || BuiltinPluginRegistry.SIGNED.contains(name)
                    || BuiltinPluginRegistry.OFFICIAL.contains(name);
            if (dynamic) {
                String session = data.optString("sessionId"), plugin = data.optString("pluginId");
                if (session.isEmpty() || plugin.isEmpty()) throw new JSONException("PLUGIN_ITEM_SESSION");
                stableKey = "session:" + PluginIdentity.key(session, plugin);
            } else {
                stableKey = PluginIdentity.key(profile, name);
            }
            contentKey = String.join("\u0000", name, version, origin, description, location, runtimeState,
                    scope, loadState, latestVersion, String.valueOf(runtimeGeneration),
                    flags(enabled, available, runtimeStale, restartRequired, updateAvailable, system));
        }

        private static String flags(boolean... values) {
            StringBuilder out = new StringBuilder();
            for (boolean value : values) out.append(value ? '1' : '0');
            return out.toString();
        }

        public Item withRuntime(String state, long generation, boolean stale) throws JSONException {
            return new Item(new JSONObject(data.toString()).put("runtimeState", state)
                    .put("runtimeGeneration", generation).put("runtimeStale", stale));
        }

        public Item withRestartRequired(boolean required) throws JSONException {
            return new Item(new JSONObject(data.toString()).put("restartRequired", required));
        }
    }

    private interface Work { String run(String operationId) throws Exception; }

    private static final class QueryRun {
        final boolean automatic;
        volatile boolean started, cancelled;
        volatile Process process;
        QueryRun(boolean automatic) { this.automatic = automatic; }
    }

    private final Context app;
    private final PluginRegistry registry = new PluginRegistry();
    private final PluginOperationQueue.Queue<Work> queue = new PluginOperationQueue.Queue<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> daemon(r, "plugin-operations"));
    private final ExecutorService queries = Executors.newSingleThreadExecutor(r -> daemon(r, "plugin-query"));
    private final Set<QueryRun> runs = ConcurrentHashMap.newKeySet();
    private final MutableLiveData<State> state = new MutableLiveData<>();
    private final MutableLiveData<Preview> preview = new MutableLiveData<>();
    private final Map<String, Preview> previews = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicLong revision = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile Preview current;
    private volatile Process task;
    private volatile boolean taskCancelled, installed;
    private volatile String installedDescription = "", blockMessage = "";

    private PluginRepository(Context app) { this.app = app; }

    public static PluginRepository get(Context context) {
        Context app = context.getApplicationContext();
        PluginRepository current = instance;
        if (current != null && current.app == app) return current;
        synchronized (PluginRepository.class) {
            if (instance == null || instance.app != app) instance = new PluginRepository(app);
            return instance;
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public LiveData<State> state() { return state; }
    public LiveData<Preview> preview() { return preview; }
    public PluginRegistry registry() { return registry; }
    public Preview operationPreview(String id) { return id == null ? null : previews.get(id); }
    public List<PendingReview> pendingReviews() { return registry.snapshot().pendingReviews; }
    public PluginOperationQueue.Operation operation(String id) { return queue.get(id); }
    public List<PluginOperationQueue.Operation> operations() { return queue.snapshot(); }
    public boolean isBusy() { return queue.hasPending(); }
    public boolean hasKnownItems() { return registry.snapshot().known && !registry.snapshot().items.isEmpty(); }
    public boolean isSafeMode() { return registry.snapshot().safeMode; }
    public boolean installationSucceeded() { return installed; }
    public long installedRevision() { return revision.get(); }
    public String installedDescription() { return installedDescription; }
    public void selectionMessage(String message) { publishCatalog(message); }
    public void publishCatalog(String message) { state.postValue(new State(message)); }

    public void publishCatalogState() {
        PluginRegistry.Snapshot s = registry.snapshot();
        String message = isBusy() ? t("正在处理插件操作…", "Working on plugins…")
                : !s.error.isEmpty() ? s.error
                : s.loading ? t("正在读取插件…", "Reading plugins…")
                : s.known ? t("已安装 %s 个插件", s.items.size() == 1 ? "%s plugin installed" : "%s plugins installed",
                        s.items.size()) : "";
        publishCatalog(message);
    }

    public PluginBackendAdapter.ResolvedSource probeSource() throws Exception {
        PluginBackendAdapter adapter = new PluginBackendAdapter(app,
                () -> HarnessController.get(app).getWebGeneration());
        try {
            return adapter.resolveSource();
        } finally {
            try { blockMessage = adapter.environmentBlockMessage(); } catch (IOException ignored) { }
        }
    }

    /** On the main thread this answers from the last background check. */
    public String environmentBlockMessage() {
        if (Looper.myLooper() == Looper.getMainLooper()) return blockMessage;
        try {
            return blockMessage = new PluginBackendAdapter(app,
                    () -> HarnessController.get(app).getWebGeneration()).environmentBlockMessage();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    public void invalidateInstalledState() {
        registry.invalidate();
        Listener l = listener;
        if (l != null) l.invalidated();
    }

    // ---- catalog queries ----

    public void refresh() { startQuery(false); }
    public void refreshAutomatic() { startQuery(true); }
    public void cancelRefresh() { cancelQueries(false); }
    public void cancelAutomaticQueryForUserAction() { cancelQueries(true); }

    public boolean isQueryRunning() {
        for (QueryRun run : runs) if (run.started) return true;
        return false;
    }

    public boolean hasPendingAutomaticQuery() {
        for (QueryRun run : runs) if (run.automatic && !run.started) return true;
        return false;
    }

    private void cancelQueries(boolean automaticOnly) {
        for (QueryRun run : runs) {
            if (automaticOnly && !run.automatic) continue;
            run.cancelled = true;
            Process process = run.process;
            if (process != null) Compat.destroy(process);
        }
    }

    private void startQuery(boolean automatic) {
        QueryRun run = new QueryRun(automatic);
        runs.add(run);
        queries.execute(() -> {
            run.started = true;
            try {
                if (!run.cancelled) query(run);
            } finally {
                runs.remove(run);
                publishCatalogState();
                Listener l = listener;
                if (l != null) l.queryFinished();
            }
        });
    }

    private void query(QueryRun run) {
        PluginBackendAdapter.ResolvedSource resolved;
        try {
            resolved = probeSource();
        } catch (Exception e) {
            // Like the engine, a running operation's own hold on the source is not shown as a failure.
            if (!isBusy()) registry.failSource(t("插件来源暂不可读：", "Plugin source unreadable: ") + code(e));
            return;
        }
        Listener l = listener;
        if (l != null) l.sourceResolved(resolved);
        PluginRegistry.Query query = registry.beginQuery(resolved.identity);
        try (RuntimeTasks ignored = RuntimeTasks.begin("插件管理")) {
            JSONObject out = guest("list", QUERY_TIMEOUT_MS, p -> run.process = p, () -> run.cancelled);
            Map<String, Item> cached = new HashMap<>();
            for (Item item : registry.snapshot().items) cached.put(item.stableKey, item);
            List<Item> items = new ArrayList<>();
            JSONArray plugins = out.optJSONArray("plugins");
            for (int i = 0; plugins != null && i < plugins.length(); i++) {
                Item fresh = new Item(plugins.getJSONObject(i));
                items.add(PluginRuntimeProjection.retainRuntime(fresh, cached.get(fresh.stableKey),
                        resolved.identity.webGeneration));
            }
            List<PendingReview> reviews = new ArrayList<>();
            JSONArray pending = out.optJSONArray("pendingReviews");
            for (int i = 0; pending != null && i < pending.length(); i++) {
                reviews.add(new PendingReview(pending.getJSONObject(i)));
            }
            registry.completeQuery(query, items, reviews, out.optBoolean("safeMode"));
        } catch (InterruptedIOException cancelled) {
            // A cancelled query stays open; the next beginQuery completes it with fresh data.
        } catch (Exception e) {
            registry.failQuery(query, t("插件目录读取失败：", "Reading plugins failed: ") + code(e));
        }
    }

    public void refreshRuntimeProjection() {
        PluginRegistry.Snapshot s = registry.snapshot();
        if (s.source == null || !s.known) return;
        try {
            File path = PluginRuntimeProjection.snapshotPath(s.source.rootfs);
            JSONObject data = null;
            if (path.isFile() && path.length() <= (1 << 20)) {
                try {
                    data = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
                } catch (JSONException ignored) {
                    // An unreadable snapshot is treated as absent.
                }
            }
            PreviewPageSession.Identity web = HarnessController.get(app).getReadyWebPageIdentity();
            List<Item> items = PluginRuntimeProjection.apply(s.items, data, s.source.webGeneration,
                    web == null ? "" : web.instanceId(), System.currentTimeMillis());
            if (registry.updateRuntimeItems(s.source, items)) publishCatalogState();
        } catch (Exception ignored) {
            // The declared list stays as it is; the next signal retries.
        }
    }

    // ---- operations ----

    public String install(PluginSource source) {
        return submit(PluginOperationQueue.Type.INSTALL, source.spec, null, null, id -> {
            JSONObject out = guest("install " + ShellQuote.arg(source.spec));
            return installed(out);
        });
    }

    public String inspect(PluginSource source, String title, String expectedId, String expectedVersion) {
        String args = "inspect " + ShellQuote.arg(source.spec)
                + (empty(expectedId) ? "" : " --expect-id " + ShellQuote.arg(expectedId))
                + (empty(expectedVersion) ? "" : " --expect-version " + ShellQuote.arg(expectedVersion));
        return previewing(source.spec, args, source.spec, title);
    }

    public String openPendingReview(String itemId) {
        return previewing(itemId, "inspect --review " + ShellQuote.arg(itemId), itemId, "");
    }

    private String previewing(String target, String args, String source, String title) {
        return submit(PluginOperationQueue.Type.INSPECT, target, null, null, id -> {
            JSONObject out = guest(args);
            Preview p = new Preview(out.getJSONObject("preview"), source, title);
            previews.put(id, p);
            current = p;
            preview.postValue(p);
            return p.name;
        });
    }

    public String confirmPreview() {
        Preview p = current;
        if (p == null) return refuse("PLUGIN_PREVIEW_MISSING");
        installed = false;
        return submit(PluginOperationQueue.Type.CONFIRM_PREVIEW, p.name, null, p.version, id -> {
            JSONObject out = guest("confirm " + ShellQuote.arg(p.id));
            clearPreview(p);
            return installed(out);
        });
    }

    public String discardPreview() {
        Preview p = current;
        if (p == null) return "";
        clearPreview(p);
        return submit(PluginOperationQueue.Type.DISCARD_PREVIEW, p.name, null, null,
                id -> guest("discard " + ShellQuote.arg(p.id)).optString("id", p.id));
    }

    private void clearPreview(Preview p) {
        if (current == p) {
            current = null;
            preview.postValue(null);
        }
    }

    private String installed(JSONObject out) {
        JSONObject plugin = out.optJSONObject("plugin");
        String name = plugin == null ? "" : plugin.optString("name");
        installedDescription = plugin == null ? "" : (name + " " + plugin.optString("version")).trim()
                + (plugin.optString("description").isEmpty() ? "" : "\n" + plugin.optString("description"));
        installed = true;
        revision.incrementAndGet();
        return name;
    }

    public String checkUpdates(Item item) {
        return submit(PluginOperationQueue.Type.CHECK_UPDATES, item == null ? "*" : item.stableKey, null, null,
                id -> String.valueOf(guest("check-updates" + (item == null ? "" : " " + ShellQuote.arg(item.name)))
                        .optInt("updates")));
    }

    public String prepareUpdate(Item item) { return itemOperation(PluginOperationQueue.Type.UPDATE, item, "update"); }
    public String rollback(Item item) { return itemOperation(PluginOperationQueue.Type.ROLLBACK, item, "rollback"); }

    public String delete(Item item) {
        if (item.system) return refuse("PLUGIN_SYSTEM_PROTECTED");
        return itemOperation(PluginOperationQueue.Type.DELETE, item, "remove");
    }

    public String setEnabled(Item item, boolean enabled) {
        if (item.dynamic) return refuse("PLUGIN_DYNAMIC_READ_ONLY");
        return submit(PluginOperationQueue.Type.SET_ENABLED, item.stableKey, enabled, item.version,
                id -> { guest((enabled ? "enable " : "disable ") + ShellQuote.arg(item.name)); return item.name; });
    }

    private String itemOperation(PluginOperationQueue.Type type, Item item, String verb) {
        if (item.dynamic) return refuse("PLUGIN_DYNAMIC_READ_ONLY");
        return submit(type, item.stableKey, null, item.version,
                id -> { guest(verb + " " + ShellQuote.arg(item.name)); return item.name; });
    }

    public String safeMode(boolean target, Runnable persisted) {
        return submit(PluginOperationQueue.Type.SAFE_MODE, "safe-mode", target, null, id -> {
            guest("safe-mode " + (target ? "on" : "off"));
            if (persisted != null) persisted.run();
            return target ? "on" : "off";
        });
    }

    public String reviewRestored(String itemId, String parentDescription) {
        return submit(PluginOperationQueue.Type.REVIEW_RESTORED, itemId, null, null, id -> {
            guest("review " + ShellQuote.arg(itemId) + " --restored"
                    + (empty(parentDescription) ? "" : " --note " + ShellQuote.arg(parentDescription)));
            return itemId;
        });
    }

    public String reviewLegacyPreset(String itemId) {
        return submit(PluginOperationQueue.Type.REVIEW_LEGACY, itemId, null, null, id -> {
            guest("review " + ShellQuote.arg(itemId) + " --legacy");
            return itemId;
        });
    }

    public String inspectCapabilities(Item item, Consumer<String> callback) {
        return submit(PluginOperationQueue.Type.INSPECT, item.stableKey, null, item.version, id -> {
            String text = guest("capabilities " + ShellQuote.arg(item.name)).optString("capabilities");
            if (callback != null) main.post(() -> callback.accept(text));
            return item.name;
        });
    }

    public String importArchive(Uri uri) {
        return submit(PluginOperationQueue.Type.IMPORT, "import", null, null, id -> {
            File file = transferFile();
            try {
                try (InputStream in = app.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("PLUGIN_ARCHIVE_UNREADABLE");
                    copy(in, out);
                }
                return String.valueOf(guest("import " + ShellQuote.arg("/tmp/" + file.getName())).optInt("imported"));
            } finally {
                file.delete();
            }
        });
    }

    public String exportArchives(List<String> tokens, Uri output) {
        String args = exportCommand(tokens);
        if (args.isEmpty()) return args;
        return submit(PluginOperationQueue.Type.EXPORT, "export", null, null, id -> {
            File file = transferFile();
            try {
                guest(args + " --output " + ShellQuote.arg("/tmp/" + file.getName()));
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = app.getContentResolver().openOutputStream(output, "wt")) {
                    if (out == null) throw new IOException("PLUGIN_ARCHIVE_UNWRITABLE");
                    copy(in, out);
                }
                return String.valueOf(tokens.size());
            } finally {
                file.delete();
            }
        });
    }

    /** The guest's export command for these plugins, or "" once refused; the page asks it before its picker opens. */
    public String exportCommand(List<String> tokens) {
        Map<String, String> names = new HashMap<>();
        for (Item item : registry.snapshot().items) if (!item.dynamic) names.put(item.stableKey, item.name);
        StringBuilder args = new StringBuilder("export");
        for (String token : tokens) {
            String name = names.get(token);
            if (name == null) return refuse("PLUGIN_EXPORT_SELECTION");
            if (!NpmPackageName.validArchive(name)) return refuse("PLUGIN_EXPORT_NAME");
            args.append(' ').append(ShellQuote.arg(name));
        }
        if (tokens.isEmpty()) return refuse("PLUGIN_EXPORT_SELECTION");
        return args.toString();
    }

    public boolean cancelOperation(String id) {
        boolean cancelled = queue.cancelQueued(id);
        if (cancelled) publishCatalogState();
        return cancelled;
    }

    public void cancelTask() {
        Process process = task;
        taskCancelled = true;
        if (process != null) Compat.destroy(process);
    }

    private String refuse(String code) {
        state.postValue(new State(failure(code), true));
        return "";
    }

    private String submit(PluginOperationQueue.Type type, String target, Boolean desired, String version, Work work) {
        PluginOperationQueue.Entry<Work> entry =
                queue.enqueue(type, target, desired, version, registry.snapshot().source, work);
        if (entry.operation().phase == PluginOperationQueue.Phase.REJECTED) {
            publishCatalog(failure(entry.operation().message));
        } else {
            publishCatalogState();
            worker.execute(this::drain);
        }
        return entry.operationId;
    }

    private void drain() {
        PluginOperationQueue.Entry<Work> entry;
        while ((entry = queue.poll()) != null) execute(entry);
    }

    private void execute(PluginOperationQueue.Entry<Work> entry) {
        String id = entry.operationId;
        taskCancelled = false;
        PluginOperationQueue.Phase phase = PluginOperationQueue.Phase.FAILED;
        String result;
        try {
            EnvironmentTaskGate.Lease lease = EnvironmentTaskGate.tryAcquire("插件管理");
            if (lease == null) throw new IOException("PLUGIN_ENVIRONMENT_BUSY");
            try {
                result = lease.run(() -> {
                    try (RuntimeTasks ignored = RuntimeTasks.begin("插件管理")) {
                        if (!queue.bindExecutionSource(id, probeSource().identity)) {
                            throw new IOException("PLUGIN_SOURCE_CHANGED");
                        }
                        return entry.work.run(id);
                    }
                });
            } finally {
                lease.close();
            }
            phase = PluginOperationQueue.Phase.SUCCEEDED;
        } catch (Exception e) {
            if (taskCancelled) phase = PluginOperationQueue.Phase.CANCELLED;
            result = code(e);
        }
        queue.complete(id, phase, result);
        if (phase == PluginOperationQueue.Phase.SUCCEEDED) {
            if (entry.request.type != PluginOperationQueue.Type.INSPECT) invalidateInstalledState();
            publishCatalog(t("插件操作已完成：%s", "Plugin operation done: %s", result));
        } else {
            publishCatalog(phase == PluginOperationQueue.Phase.CANCELLED ? t("插件操作已取消", "Plugin operation cancelled")
                    : failure(result));
        }
    }

    private static String failure(String code) { return t("插件操作失败：%s", "Plugin operation failed: %s", code); }

    private File transferFile() throws IOException {
        File tmp = new File(GuestPaths.rootfs(app.getFilesDir()), "tmp");
        if (!tmp.isDirectory() && !tmp.mkdirs()) throw new IOException("PLUGIN_TRANSFER_DIRECTORY");
        return new File(tmp, "dsha-plugin-" + UUID.randomUUID() + ".dshp");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
            if (total > ARCHIVE_LIMIT) throw new IOException("PLUGIN_ARCHIVE_SIZE");
            out.write(buffer, 0, n);
        }
    }

    // ---- guest ----

    private JSONObject guest(String args) throws Exception {
        return guest(args, OPERATION_TIMEOUT_MS, p -> task = p, () -> taskCancelled);
    }

    private JSONObject guest(String args, long timeoutMs, Consumer<Process> started,
                             java.util.function.BooleanSupplier cancelled) throws Exception {
        Process process = HarnessController.get(app).proot()
                .execRootfs("dsh plugin " + args + " --profile web --json");
        started.accept(process);
        try {
            BoundedProcessRunner.Result result =
                    BoundedProcessRunner.collect(process, timeoutMs, 1 << 20, Compat::destroy);
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("PLUGIN_OPERATION_CANCELLED");
            if (result.timedOut) throw new IOException("PLUGIN_COMMAND_TIMEOUT");
            JSONObject out = lastObject(result.output);
            if (out == null || result.exitCode != 0 || !out.optBoolean("ok")) {
                throw new IOException(out != null && !out.optString("error").isEmpty()
                        ? out.optString("error") : "PLUGIN_COMMAND_FAILED " + result.exitCode);
            }
            return out;
        } finally {
            started.accept(null);
        }
    }

    private static JSONObject lastObject(String output) {
        String[] lines = output == null ? new String[0] : output.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].trim().startsWith("{")) continue;
            try { return new JSONObject(lines[i].trim()); } catch (JSONException ignored) { return null; }
        }
        return null;
    }

    private static String code(Exception e) {
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : SensitiveData.redact(message);
    }

    private static String t(String zh, String en, Object... args) {
        return String.format(java.util.Locale.ROOT, UiText.choose(zh, en), args);
    }

    private static boolean empty(String value) { return value == null || value.isEmpty(); }
}

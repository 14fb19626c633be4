/*
 * Builds the plugin list shown to the user by laying a runtime activity snapshot over the declared
 * plugins. apply first checks the snapshot with rejection, and only a snapshot that passes
 * contributes its installedPlugins and plugins arrays; otherwise every declared item is kept but
 * marked stale. Installed entries are matched to declared non-dynamic items by profile and name,
 * while session plugins from the snapshot replace declared dynamic items. retainRuntime carries
 * one item's runtime state across a refresh within one generation.
 */
package com.talverex.app.plugins;

import com.talverex.app.core.PluginRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Overlays only current-generation, instance-bound runtime state onto declared plugins. */
public final class PluginRuntimeProjection {
    /**
     * A snapshot whose at stamp is more than this many milliseconds before now is rejected; a gap
     * of exactly 30000 still passes.
     */
    public static final long MAX_AGE_MILLIS = 30_000L;
    /**
     * An installedPlugins array longer than this is ignored whole, not truncated.
     */
    private static final int MAX_INSTALLED = 512;
    private static final int MAX_DYNAMIC = 256;

    private PluginRuntimeProjection() {}

    /**
     * Resolves the file under the canonical data root; a null root fails as IOException.
     */
    public static File snapshotPath(File dataRoot) throws IOException {
        if (dataRoot == null) throw new IOException("RUNTIME_ROOT_MISSING");
        return new File(dataRoot.getCanonicalFile(), "root/.dsha-web-activity.json");
    }

    public static List<PluginRepository.Item> apply(List<PluginRepository.Item> declared, JSONObject data,
                                                    long generation, String hostInstance, long nowMillis) throws Exception {
        boolean trusted = valid(data, generation, hostInstance, nowMillis);
        Map<String, JSONObject> active = new HashMap<>();
        // Keys seen more than once in installedPlugins get no overlay, since it is unclear which
        // entry applies.
        java.util.Set<String> ambiguousInstalled = new java.util.HashSet<>();
        JSONArray installed = trusted ? data.optJSONArray("installedPlugins") : null;
        if (installed != null && installed.length() <= MAX_INSTALLED) {
            for (int i = 0; i < installed.length(); i++) {
                JSONObject item = installed.optJSONObject(i);
                if (item == null || item.optString("name").isEmpty()) continue;
                String key = PluginIdentity.key(item.optString("profile", "web"), item.optString("name"));
                if (active.put(key, item) != null) ambiguousInstalled.add(key);
            }
        }
        List<PluginRepository.Item> out = new ArrayList<>();
        java.util.Set<String> declaredKeys = new java.util.HashSet<>();
        JSONArray plugins = trusted ? data.optJSONArray("plugins") : null;
        // A usable plugins array is the sole source of dynamic items; one over MAX_DYNAMIC counts
        // as absent, so declared dynamic items of this generation are kept instead.
        boolean trustedDynamic = plugins != null && plugins.length() <= MAX_DYNAMIC;
        for (PluginRepository.Item item : declared) {
            // Duplicate stable keys abort the whole projection.
            if (!declaredKeys.add(item.stableKey)) throw new IOException("PLUGIN_DUPLICATE_IDENTITY");
            if (item.dynamic) {
                // Declared dynamic items are dropped when the snapshot supplies its own list or
                // when they belong to an earlier generation; survivors are marked stale.
                if (trustedDynamic || item.runtimeGeneration != generation) continue;
                out.add(item.withRuntime(item.runtimeState, generation, true));
                continue;
            }
            // Starts from a stale copy, so an item without a matching, confirmed entry stays
            // stale.
            PluginRepository.Item overlaid = stale(item, generation);
            String key = PluginIdentity.key(item.profile, item.name);
            JSONObject state = ambiguousInstalled.contains(key) ? null : active.get(key);
            if (state != null && "application".equals(item.scope)) {
                String version = state.optString("version"), runtimeState = state.optString("state");
                boolean shim = PluginIdentity.legacyShim(item.name, state.optString("name"));
                // Overlay needs a non-empty version equal to the declared one, or a legacy shim
                // pairing, plus a state accepted by confirmedState; a differing version without a
                // shim instead yields unknown, stale and restart required.
                if (!version.isEmpty() && (shim || version.equals(item.version)) && confirmedState(runtimeState)) {
                    overlaid = item.withRuntime(runtimeState, generation, false);
                    PluginRepository.Item finished = overlaid;
                    // Restart-required is cleared only when the item is not queued and the state
                    // matches the enabled flag: enabled with loaded, or disabled with unloaded or
                    // disabled.
                    if (!"queued".equals(item.loadState) && ((item.enabled && "loaded".equals(runtimeState))
                            || (!item.enabled && ("unloaded".equals(runtimeState) || "disabled".equals(runtimeState)))))
                        overlaid = finished.withRestartRequired(false);
                } else if (!version.isEmpty() && !shim && !version.equals(item.version))
                    overlaid = item.withRuntime("unknown", generation, true).withRestartRequired(true);
            }
            out.add(overlaid);
        }
        if (trustedDynamic) {
            java.util.Set<String> ids = new java.util.HashSet<>();
            List<PluginRepository.Item> dynamic = new ArrayList<>();
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject plugin = plugins.optJSONObject(i);
                if (plugin == null) continue;
                String session = plugin.optString("sessionId"), id = plugin.optString("id");
                if (session.isEmpty() || id.isEmpty()) continue;
                // State falls back to active or inactive from the active flag; the location shows
                // at most the last eight characters of the session, so abcdefghij shows cdefghij.
                PluginRepository.Item item = new PluginRepository.Item(new JSONObject()
                        .put("name", plugin.optString("name")).put("dynamic", true)
                        .put("sessionId", session).put("pluginId", id)
                        .put("runtimeGeneration", generation).put("runtimeStale", false)
                        .put("runtimeState", plugin.optString("state", plugin.optBoolean("active") ? "active" : "inactive"))
                        .put("version", plugin.optString("version")).put("available", true)
                        .put("enabled", plugin.optBoolean("active"))
                        .put("location", "会话 " + session.substring(Math.max(0, session.length() - 8)))
                        .put("description", "会话内临时插件，请在 Web 页面管理；重启后需重新定义，不作为安装包备份。"));
                if (!ids.add(item.stableKey)) throw new IOException("PLUGIN_DUPLICATE_IDENTITY");
                dynamic.add(item);
            }
            out.addAll(dynamic);
        }
        return Collections.unmodifiableList(out);
    }

    public static PluginRepository.Item retainRuntime(PluginRepository.Item fresh, PluginRepository.Item cached,
                                                      long generation) throws Exception {
        // Reuses cached state only when key, version and origin match and the cache is from this
        // generation; the cached stale flag is kept.
        if (cached != null && fresh.stableKey.equals(cached.stableKey)
                && fresh.version.equals(cached.version) && fresh.origin.equals(cached.origin)
                && cached.runtimeGeneration == generation) {
            return fresh.withRuntime(cached.runtimeState, generation, cached.runtimeStale);
        }
        return fresh.withRuntime("unknown", generation, true);
    }

    private static PluginRepository.Item stale(PluginRepository.Item item, long generation) throws Exception {
        // An older-generation item loses its state and restart flag; a current one keeps its state
        // but is stale until a snapshot confirms it.
        if (item.runtimeGeneration != generation) {
            return item.withRuntime("unknown", generation, true).withRestartRequired(false);
        }
        return item.withRuntime(item.runtimeState, generation, true);
    }

    private static boolean valid(JSONObject data, long generation, String hostInstance, long nowMillis) {
        return rejection(data, generation, hostInstance, nowMillis).isEmpty();
    }

    /**
     * Returns an empty string when usable, else the code of the first failed check; generation is
     * compared as text, so generation 7 needs the snapshot's generation to read as 7.
     */
    public static String rejection(JSONObject data, long generation, String hostInstance, long nowMillis) {
        if (data == null) return "NO_ACTIVITY";
        if (hostInstance == null || hostInstance.isEmpty()) return "NO_INSTANCE";
        if (generation < 1) return "NO_GENERATION";
        // A missing at reads as -1 and fails as NO_TIME; for at 1000, now 31000 passes and now
        // 31001 is EXPIRED.
        long at = data.optLong("at", -1);
        if (at <= 0) return "NO_TIME";
        if (nowMillis < at) return "FUTURE_TIME";
        if (nowMillis - at > MAX_AGE_MILLIS) return "EXPIRED";
        if (!Long.toString(generation).equals(data.optString("generation"))) return "GENERATION";
        if (!hostInstance.equals(data.optString("instance"))) return "INSTANCE";
        return "";
    }

    /**
     * Any state outside this list, such as active, is unconfirmed and leaves the item stale.
     */
    private static boolean confirmedState(String state) {
        switch (state) {
            case "loaded": case "loading": case "waiting": case "pending":
            case "failed": case "unloaded": case "disabled": return true;
            default: return false;
        }
    }
}

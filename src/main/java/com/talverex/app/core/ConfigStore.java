package com.talverex.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talverex.app.util.EntryTarget;
import com.talverex.app.util.PreferenceValue;
import com.talverex.app.util.ThemeMotion;
import com.talverex.app.util.UiThemePalette;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The app's settings, kept in the SharedPreferences file "talverex". */
public final class ConfigStore {
    public static final String PREFS = "talverex";
    /** Host settings a configuration reset keeps, with their defaults (the value's type is the key's type). */
    private static final Map<String, Object> HOST = new LinkedHashMap<>();
    static {
        HOST.put("entry_target", EntryTarget.MAIN);
        HOST.put("ui_theme", "system");
        HOST.put("ui_palette", UiThemePalette.STANDARD);
        HOST.put("theme_transition", ThemeMotion.CIRCLE);
        HOST.put("web_theme_sync", true);
        HOST.put("task_island", false);
        HOST.put("task_island_chronometer", true);
        HOST.put("hide_from_recents", false);
        HOST.put("hide_recents_strict", false);
        HOST.put("lan_mode", false);
        HOST.put("dns_mode", "auto");
        HOST.put("eco_mode", false);
        HOST.put("proroot", false);
        HOST.put("root_shell_allowed", false);
    }

    private final SharedPreferences prefs;

    public ConfigStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String text(String key) { return prefs.getString(key, (String) HOST.get(key)); }
    private boolean flag(String key) { return prefs.getBoolean(key, (Boolean) HOST.get(key)); }
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    public String getEntryTarget() { return EntryTarget.normalize(text("entry_target")); }
    public void setEntryTarget(String value) { put("entry_target", EntryTarget.normalize(value)); }
    public boolean isWelcomed() { return prefs.getBoolean("welcomed", false); }
    public void setWelcomed(boolean value) { put("welcomed", value); }
    public boolean isStartupRecoveryRequested() { return prefs.getBoolean("startup_recovery", false); }
    /** Records the environment state for which entering without a ready environment was allowed. */
    public void allowLimitedEntry(String key) { put("limited_entry_key", key == null ? "" : key); }
    public boolean isLimitedEntryAllowed(String key) { return key.equals(prefs.getString("limited_entry_key", "")); }

    public String getUiTheme() { return text("ui_theme"); }
    public void setUiTheme(String value) { put("ui_theme", value); }
    public String getUiPalette() { return UiThemePalette.normalize(text("ui_palette")); }
    public void setUiPalette(String value) { put("ui_palette", UiThemePalette.normalize(value)); }
    public String getThemeTransition() { return ThemeMotion.normalizeStyle(text("theme_transition")); }
    public void setThemeTransition(String value) { put("theme_transition", ThemeMotion.normalizeStyle(value)); }
    public boolean isWebThemeSync() { return flag("web_theme_sync"); }
    public void setWebThemeSync(boolean value) { put("web_theme_sync", value); }

    public boolean isTaskIslandEnabled() { return flag("task_island"); }
    public void setTaskIslandEnabled(boolean value) { put("task_island", value); }
    public boolean isTaskIslandChronometer() { return flag("task_island_chronometer"); }
    public void setTaskIslandChronometer(boolean value) { put("task_island_chronometer", value); }
    public boolean isHideFromRecents() { return flag("hide_from_recents"); }
    public void setHideFromRecents(boolean value) { put("hide_from_recents", value); }
    public boolean isHideRecentsStrict() { return flag("hide_recents_strict"); }
    public void setHideRecentsStrict(boolean value) { put("hide_recents_strict", value); }

    public boolean isLanMode() { return flag("lan_mode"); }
    public void setLanMode(boolean value) { put("lan_mode", value); }
    public String getDnsMode() { return text("dns_mode"); }
    public boolean isEcoMode() { return flag("eco_mode"); }
    public boolean isProroot() { return flag("proroot"); }
    public void setRootShellAllowed(boolean value) { put("root_shell_allowed", value); }

    /** Ports the web UI has been served on, whose browser origins may still hold drafts. */
    public Collection<Integer> webOriginPorts() {
        Set<Integer> ports = new TreeSet<>();
        for (String port : prefs.getStringSet("web_origin_ports", new HashSet<>())) {
            int value = PreferenceValue.integer(port, 0);
            if (value > 0 && value <= 65535) ports.add(value);
        }
        return ports;
    }

    public void addWebOriginPort(int port) {
        Set<String> ports = new HashSet<>(prefs.getStringSet("web_origin_ports", new HashSet<>()));
        if (ports.add(Integer.toString(port))) prefs.edit().putStringSet("web_origin_ports", ports).apply();
    }

    public String readApiKey() { return prefs.getString("api_key", ""); }
    public String getWorkdir() { return prefs.getString("workdir", ""); }

    public Map<String, Object> hostSettingsState() {
        Map<String, Object> state = new LinkedHashMap<>();
        for (String key : HOST.keySet()) {
            state.put(key, HOST.get(key) instanceof Boolean ? (Object) flag(key) : text(key));
        }
        return state;
    }

    /** Writes back the known host settings present in state, coerced to each key's type. */
    public void applyHostSettings(Map<String, Object> state) throws IOException {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> setting : HOST.entrySet()) {
            String key = setting.getKey();
            if (state == null || !state.containsKey(key)) continue;
            Object fallback = setting.getValue();
            if (fallback instanceof Boolean) {
                editor.putBoolean(key, PreferenceValue.flag(state.get(key), flag(key)));
            } else {
                editor.putString(key, PreferenceValue.text(state.get(key), text(key)));
            }
        }
        if (!editor.commit()) throw new IOException("settings not written");
    }
}

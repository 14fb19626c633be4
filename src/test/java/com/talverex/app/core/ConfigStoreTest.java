package com.talverex.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hostSettingsRoundTripWithLenientValues() throws Exception {
        ConfigStore config = new ConfigStore(app);
        Map<String, Object> saved = config.hostSettingsState();
        Map<String, Object> incoming = new HashMap<>();
        incoming.put("lan_mode", "1");
        incoming.put("dns_mode", "ipv4");
        incoming.put("eco_mode", new Object());
        incoming.put("unknown", true);
        config.applyHostSettings(incoming);
        assertTrue(config.isLanMode());
        assertEquals("ipv4", config.getDnsMode());
        assertFalse(config.isEcoMode());
        assertFalse(config.hostSettingsState().containsKey("unknown"));
        config.applyHostSettings(saved);
        assertFalse(config.isLanMode());
        assertEquals("auto", config.getDnsMode());
    }

    @Test
    public void unknownStoredChoicesReadAsDefaults() {
        app.getSharedPreferences(ConfigStore.PREFS, 0).edit().putString("entry_target", "Web")
                .putString("theme_transition", "spin").putString("ui_palette", "neon").commit();
        ConfigStore config = new ConfigStore(app);
        assertEquals("main", config.getEntryTarget());
        assertEquals("circle", config.getThemeTransition());
        assertEquals("standard", config.getUiPalette());
    }
}

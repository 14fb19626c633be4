package com.talverex.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.talverex.app.core.PluginRepository;
import com.talverex.app.ui.PluginListPresenter;
import com.talverex.app.util.PluginInstallLink;
import com.talverex.app.util.PluginSort;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest {
    private static PluginRepository.Item item(String name, boolean enabled, boolean update) throws Exception {
        return new PluginRepository.Item(new JSONObject().put("name", name).put("version", "1.0.0")
                .put("enabled", enabled).put("updateAvailable", update));
    }

    @Test
    public void linksNeedTheSchemeAHostAndAValidSource() {
        assertTrue(PluginInstallLink.management("dsha://plugins"));
        assertFalse(PluginInstallLink.management("dsha://plugins/install?source=hello"));
        PluginInstallLink link = PluginInstallLink.parse(
                "dsha://plugins/install?source=%40acme%2Fhello%401.2.0&title=Hello&version=1.2.0");
        assertEquals("@acme/hello@1.2.0", link.source.spec);
        assertEquals("1.2.0", link.expectedVersion);
        for (String bad : new String[]{"https://plugins/install?source=hello", "dsha://plugins/install",
                "dsha://plugins/install?source=--exec", "dsha://plugins/remove?source=hello"}) {
            try {
                PluginInstallLink.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void sortModesOrderRowsAndKeysFollowShownFields() throws Exception {
        List<PluginListPresenter.Entry<PluginRepository.Item>> entries = new ArrayList<>();
        for (PluginRepository.Item item : new PluginRepository.Item[]{item("beta", false, true),
                item("Alpha", false, false), item("gamma", true, false)}) {
            entries.add(new PluginListPresenter.Entry<>(item, item.stableKey, item.contentKey, item.name, "",
                    false, item.enabled, true, false, item.updateAvailable));
        }
        assertEquals("Alpha beta gamma", names(entries, PluginSort.Mode.AZ));
        assertEquals("gamma beta Alpha", names(entries, PluginSort.Mode.ZA));
        assertEquals("gamma Alpha beta", names(entries, PluginSort.Mode.ENABLED));
        assertEquals("beta Alpha gamma", names(entries, PluginSort.Mode.UPDATES));

        PluginRepository.Item plain = item("beta", false, true);
        assertEquals(PluginIdentity.key("web", "beta"), plain.stableKey);
        assertEquals(plain.contentKey, item("beta", false, true).contentKey);
        assertNotEquals(plain.contentKey, plain.withRuntime("loaded", 3, false).contentKey);
        assertEquals(plain.stableKey, plain.withRestartRequired(true).stableKey);
        try {
            new PluginRepository.Item(new JSONObject().put("name", "x").put("dynamic", true));
            fail();
        } catch (org.json.JSONException expected) {
            // a session plugin needs its session and plugin ids
        }
    }

    @Test
    public void exportRefusesASelectionWithAnInvalidPackageName() throws Exception {
        PluginRepository repository = PluginRepository.get(RuntimeEnvironment.getApplication());
        File root = Files.createTempDirectory("plugin-rules").toFile();
        PluginRegistry registry = repository.registry();
        registry.completeQuery(registry.beginQuery(new PluginSourceIdentity(root, "data", 1, root, "rootfs", 1, "", 0)),
                List.of(item("hello", false, false), item("../hello", false, false)), Collections.emptyList(), false);
        assertEquals("", repository.exportArchives(List.of(PluginIdentity.key("web", "hello"),
                PluginIdentity.key("web", "../hello")), Uri.parse("content://archives/out")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Plugin operation failed: PLUGIN_EXPORT_NAME", repository.state().getValue().message);
        assertFalse(repository.isBusy());
    }

    private static String names(List<PluginListPresenter.Entry<PluginRepository.Item>> entries, PluginSort.Mode mode) {
        StringBuilder out = new StringBuilder();
        for (PluginListPresenter.Row<PluginRepository.Item> row
                : PluginListPresenter.rows(entries, Collections.emptyList(), "", false, mode, Collections.emptySet())) {
            out.append(out.length() == 0 ? "" : " ").append(row.entry.name);
        }
        return out.toString();
    }
}

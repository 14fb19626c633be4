package com.talverex.app.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.PluginRepository;
import com.talverex.app.plugins.PluginManagementEngine;
import com.talverex.app.util.PluginSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PluginManagementEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        HarnessController.get(app).stopWeb();
    }

    private static PluginRepository.Item hello(PluginManagementEngine engine) {
        for (PluginRepository.Item item : engine.registry().snapshot().items) if (item.name.equals("hello")) return item;
        return null;
    }

    @Test
    public void foregroundEngineReportsTheSourceThenListsAndProjectsTheWebRuntime() throws Exception {
        GuestFixture.app();
        PluginManagementEngine engine = PluginManagementEngine.get(app);
        engine.onForeground();
        Runnable release = engine.watch();
        engine.refresh();
        assertTrue(GuestFixture.until(() -> engine.registry().snapshot().error
                .equals("插件来源暂不可读：PLUGIN_SOURCE_ROOT_UNAVAILABLE"), 10_000L));

        WebFixture.start(app);
        File rootfs = HarnessController.get(app).proot().getRootfsDir();
        GuestFixture.write(new File(rootfs, "usr/local/share/dsha/plugin-registry/hello/2.0.0/package.json"),
                "{\"name\":\"hello\",\"version\":\"2.0.0\"}");
        engine.install(new PluginSource("hello"));
        assertTrue(GuestFixture.until(() -> hello(engine) != null, 20_000L));
        engine.setEnabled(hello(engine), true);
        assertTrue(GuestFixture.until(() -> hello(engine) != null && hello(engine).enabled
                && "loaded".equals(hello(engine).runtimeState) && !hello(engine).runtimeStale, 30_000L));
        release.run();
        engine.onBackground();
    }
}

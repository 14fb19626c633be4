package com.talverex.app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RuntimeApkAssetsTest {
    /** APK assets whose identity and contents the test changes between reads. */
    static final class Apk implements RuntimeApkAssets.Source {
        final Object owner = new Object();
        final Map<String, Integer> sizes = new HashMap<>();
        String identity = "apk-1";
        String updateDuringRead;
        int opens;

        public Object owner() { return owner; }
        public String identity() { return identity; }
        public InputStream open(String name) {
            opens++;
            if (updateDuringRead != null) identity = updateDuringRead;
            return new ByteArrayInputStream(new byte[sizes.getOrDefault(name, 1)]);
        }
    }

    @Test
    public void aSnapshotIsReusedOnlyForTheSameApkAndNeverFromAMixedRead() throws Exception {
        RuntimeApkAssets.Cache cache = new RuntimeApkAssets.Cache();
        Apk apk = new Apk();
        RuntimeApkAssets.Snapshot first = cache.get(apk);
        assertEquals(4, apk.opens);
        assertSame(first, cache.get(apk));
        assertEquals(4, apk.opens);

        apk.identity = null;
        cache.get(apk);
        cache.get(apk);
        assertEquals(12, apk.opens);

        apk.identity = "apk-2";
        apk.updateDuringRead = "apk-3";
        try {
            cache.get(apk);
            fail("a read across an APK change was cached");
        } catch (IOException expected) {
            assertEquals("LAUNCHER_APK_ASSETS_CHANGED", expected.getMessage());
        }
        apk.updateDuringRead = null;
        apk.sizes.put("native-consent.cjs", 2);
        assertNotEquals(first.preloadId, cache.get(apk).preloadId);
    }

    @Test
    public void eachAssetMayFillItsCapButNotPassIt() throws Exception {
        Apk apk = new Apk();
        apk.identity = null;
        apk.sizes.put("bridge-port.cjs", 512 * 1024);
        apk.sizes.put("managed-package-proofs.json", 2 * 1024 * 1024);
        assertEquals(512 * 1024, new RuntimeApkAssets.Cache().get(apk).preloads.get("bridge-port.cjs").length);
        apk.sizes.put("bridge-port.cjs", 512 * 1024 + 1);
        assertRefused(apk, "LAUNCHER_ASSET_LIMIT");
        apk.sizes.put("bridge-port.cjs", 1);
        apk.sizes.put("managed-package-proofs.json", 2 * 1024 * 1024 + 1);
        assertRefused(apk, "PACKAGE_PROOFS_LIMIT");
    }

    @Test
    public void onlyAnApkTheAppCannotChangeGivesACacheIdentity() {
        assertTrue(RuntimeApkAssets.immutableToApp(1000, 0644, 10123));
        assertFalse(RuntimeApkAssets.immutableToApp(10123, 0644, 10123));
        assertFalse(RuntimeApkAssets.immutableToApp(1000, 0664, 10123));
        assertFalse(RuntimeApkAssets.immutableToApp(1000, 0646, 10123));
    }

    private static void assertRefused(Apk apk, String reason) {
        try {
            new RuntimeApkAssets.Cache().get(apk);
            fail(reason);
        } catch (IOException expected) {
            assertEquals(reason, expected.getMessage());
        }
    }
}

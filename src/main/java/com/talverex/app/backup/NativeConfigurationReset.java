package com.talverex.app.backup;

import com.talverex.app.util.GuestPaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Replaces DSH's configuration ({@code config.json} in its home) with a fresh one that carries the
 * project folder and the app's stored key. Conversations and other data stay; the old file and the
 * host settings at that moment are kept in a dated folder.
 */
public final class NativeConfigurationReset {
    static final String CONFIG = "config.json";
    private static final int LIMIT = 1 << 20;

    private NativeConfigurationReset() {}

    /** The variables the fresh configuration gives DSH: the stored API key, when there is one. */
    public static Map<String, Object> environment(String apiKey) {
        Map<String, Object> env = new LinkedHashMap<>();
        if (apiKey != null && !apiKey.isEmpty()) env.put("DEEPSEEK_API_KEY", apiKey);
        return env;
    }

    /**
     * Returns the guest path of the folder holding the originals, under {@code originals} (null:
     * {@code <home>/config-reset}).
     */
    public static String reset(BackupFileSystem fs, File filesDir, String workdir, Map<String, Object> environment,
            HostDataTransaction.Settings settings, File originals, BackupControl control) throws IOException {
        if (control == null) control = new BackupControl(null);
        File home = new UserDataLayout(fs, filesDir).current();
        if (!fs.stat(home).type.equals("DIRECTORY")) throw new IOException("DSH_HOME_MISSING");
        Map<String, Object> fresh = new LinkedHashMap<>();
        fresh.put("version", 1L);
        fresh.put("workdir", workdir == null ? "" : workdir);
        fresh.put("env", environment);
        byte[] config = BackupJson.write(fresh, LIMIT);
        File root = originals != null ? originals : fs.child(home, "config-reset");
        fs.directory(root);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        File saved = fs.child(root, stamp);
        fs.directory(saved);
        fs.atomic(saved, "host-settings.json", BackupJson.write(settings.current(), LIMIT));
        control.check();
        File current = fs.child(home, CONFIG);
        boolean existed = !fs.stat(current).type.equals("MISSING");
        if (existed) fs.move(current, fs.child(saved, CONFIG));
        try {
            fs.atomic(home, CONFIG, config);
        } catch (IOException e) {
            if (existed) fs.move(fs.child(saved, CONFIG), current);
            throw e;
        }
        String guest = saved.getPath(), rootfs = GuestPaths.rootfs(filesDir).getPath();
        return guest.startsWith(rootfs + "/") ? guest.substring(rootfs.length()) : guest;
    }
}

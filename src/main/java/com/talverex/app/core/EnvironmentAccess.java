package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.util.DshVersionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The installed runtime against the one the app ships: version, identity and attempt keys. */
public final class EnvironmentAccess {
    static final String DESCRIPTOR = "runtime-descriptor.json";
    static final String INSTALLED_DESCRIPTOR = ".runtime-descriptor.json";
    private static final String[] IDENTITY = {"runtimeId", "dshVersion", "baseVersion"};
    private static final List<String> KNOWN_PROBES =
            List.of("dsh-0.2.1-rc.3", "dsh-0.2.1-rc.5", "dsh-0.2.2-rc.1");

    private EnvironmentAccess() {}

    public static DshVersionPolicy.Status runtimeVersionStatus(HarnessController controller) {
        return DshVersionPolicy.assess(installed(controller).optString("dshVersion"),
                dataStamp(controller), bundled(controller.context()).optString("dshVersion"), KNOWN_PROBES);
    }

    /** The installed descriptor names the bundled runtime, base and dsh version. */
    public static boolean runtimeLatest(HarnessController controller) {
        JSONObject installed = installed(controller), bundled = bundled(controller.context());
        for (String key : IDENTITY) {
            String value = bundled.optString(key);
            if (value.isEmpty() || !value.equals(installed.optString(key))) return false;
        }
        return true;
    }

    /** An installed runtime older than the bundled one is updated before Web starts. */
    public static boolean requiresMaintenanceBeforeStart(HarnessController controller) {
        return controller.proot().isEnvironmentInstalled() && !runtimeLatest(controller)
                && runtimeVersionStatus(controller) != DshVersionPolicy.Status.INSTALLED_NEWER;
    }

    /** The bundled runtime over the installed dsh version: one automatic attempt per key. */
    public static String candidateAttemptKey(HarnessController controller) throws IOException {
        JSONObject bundled = bundled(controller.context());
        if (bundled.optString("dshVersion").isEmpty()) throw new IOException("RUNTIME_DESCRIPTOR_MISSING");
        StringBuilder key = new StringBuilder();
        for (String name : IDENTITY) key.append(bundled.optString(name)).append('/');
        return key.append('<').append(installed(controller).optString("dshVersion")).toString();
    }

    public static String limitedEntryKey(HarnessController controller) {
        try {
            return "limited:" + candidateAttemptKey(controller);
        } catch (IOException e) {
            return "limited:";
        }
    }

    static JSONObject bundled(Context context) {
        return json(PackagedAssets.read(context, DESCRIPTOR));
    }

    private static JSONObject installed(HarnessController controller) {
        File file = new File(controller.proot().getRootfsDir().getParentFile(), INSTALLED_DESCRIPTOR);
        return json(read(file));
    }

    /** The data-write stamp: {@code dsh-} and the version that last wrote the DSH home. */
    private static String dataStamp(HarnessController controller) {
        String version = read(new File(controller.proot().getRootfsDir(), "root/.dsh/script-version")).trim();
        return version.isEmpty() ? "" : "dsh-" + version;
    }

    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

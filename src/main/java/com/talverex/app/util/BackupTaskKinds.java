package com.talverex.app.util;

import java.util.Locale;
import java.util.Map;

/** Names of the environment maintenance task kinds and their labels (Chinese UiText keys). */
public final class BackupTaskKinds {
    public static final String UPDATE_RUNTIME = "DSHA_UPDATE_RUNTIME_V1";
    public static final String REBUILD = "DSHA_REBUILD_V1";
    public static final String RECOVER_MAINTENANCE = "DSHA_RECOVER_MAINTENANCE_V1";
    public static final String ROLLBACK_RUNTIME = "DSHA_ROLLBACK_RUNTIME_V1";
    private static final Map<String, String> LABELS = Map.of(
            UPDATE_RUNTIME, "更新运行时",
            REBUILD, "保护数据并重建",
            RECOVER_MAINTENANCE, "恢复中断维护",
            ROLLBACK_RUNTIME, "回切原运行时");

    private BackupTaskKinds() {}

    /** Trimmed and upper case; null gives "". */
    public static String normalize(String kind) {
        return kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean is(String expected, String kind) {
        String normalized = normalize(kind);
        return !normalized.isEmpty() && normalized.equals(normalize(expected));
    }

    /** The label of a known kind; other text gives null, or the text itself with orText. */
    public static String display(String text, boolean orText) {
        String label = LABELS.get(normalize(text));
        return label != null ? label : orText ? text : null;
    }
}

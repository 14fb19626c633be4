package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Pure policy for opening an APK in the platform installer. Slot names are
/// `deliveryMs-sessionUuid`; retained APKs expire after six hours.
public final class BridgeApkInstall {
    public static final int OVERLAY_NEEDS_VISIBLE_WINDOW_SDK = 35;
    public static final long RETAIN_MS = 6L * 60 * 60 * 1000;
    public static final long SIZE_LIMIT = 512L * 1024 * 1024;

    /**
     * Up to 19 digits can still exceed Long.MAX_VALUE, which is why the parse below can fail.
     */
    private static final Pattern SLOT =
            Pattern.compile(
                    "^([0-9]{1,19})-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private BridgeApkInstall() {
    }

    public static boolean apkName(String name) {
        if (name == null) return false;
        final String lower = name.toLowerCase(Locale.ROOT);
        // Matching ignores case and requires a non-empty stem, so ".apk" alone is rejected. Any
        // slash rejects the name.
        return lower.length() > 4 && lower.endsWith(".apk") && !lower.contains("/");
    }

    /// Both the raw request and the resolved canonical paths must pass the read policy.
    public static boolean sourceAllowed(String rawPath, String canonicalFile,
                                        String canonicalStorage, String canonicalWorkspace,
                                        String canonicalAndroid) {
        // The shared-domain flag used by the canonical check is derived from the raw path, not
        // from the canonical one.
        return !BridgePathPolicy.deniedReadRaw(rawPath)
                && !BridgePathPolicy.deniedReadCanonical(canonicalFile, canonicalStorage,
                canonicalWorkspace, canonicalAndroid, BridgePathPolicy.readSharedDomain(rawPath));
    }

    public static boolean selfPackage(String packageName, String ownPackage) {
        return packageName != null && packageName.equals(ownPackage);
    }

    public enum Launch {INSTALLER, NOTIFICATION}

    /// Opens the installer directly when either capability is present; otherwise the background
    /// fallback is only used below `OVERLAY_NEEDS_VISIBLE_WINDOW_SDK`, and a notification is
    /// posted instead.
    public static Launch launch(boolean appDirectInstall, boolean callbackCapable,
                                boolean backgroundForegroundAllowed, int sdkInt) {
        // Either direct capability wins at any SDK level.
        if (appDirectInstall || callbackCapable) return Launch.INSTALLER;
        // From SDK 35 on, the background fallback is never chosen.
        return backgroundForegroundAllowed && sdkInt < OVERLAY_NEEDS_VISIBLE_WINDOW_SDK
                ? Launch.INSTALLER : Launch.NOTIFICATION;
    }

    public static String slotName(long deliveryMs, String sessionUuid) {
        return Long.toString(deliveryMs) + "-" + sessionUuid;
    }

    /// Returns only names matching the slot pattern whose timestamp is not in the future and is at
    /// least `RETAIN_MS` old. Other names are left alone.
    public static List<String> expiredSlots(List<String> names, long nowMs) {
        final List<String> expired = new ArrayList<>();
        if (names == null) return expired;
        for (String name : names) {
            if (name == null) continue;
            final Matcher matcher = SLOT.matcher(name);
            if (!matcher.matches()) continue;
            final long delivery;
            try {
                delivery = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Future timestamps are kept. A slot exactly RETAIN_MS (21,600,000 ms) old counts as
            // expired.
            if (delivery > nowMs || nowMs - delivery < RETAIN_MS) continue;
            expired.add(name);
        }
        return expired;
    }

    public static boolean sizeAllowed(long bytes) {
        // Empty files are rejected. The 536,870,912-byte limit is inclusive.
        return bytes > 0L && bytes <= SIZE_LIMIT;
    }

}

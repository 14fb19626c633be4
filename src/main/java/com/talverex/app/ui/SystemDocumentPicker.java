/*
 * Finds the system DocumentsUI activity that handles ACTION_OPEN_DOCUMENT_TREE and pins
 * folder-tree intents to it when one is present. systemComponent scans the resolving activities
 * for an exported, enabled one from a listed package. inspect also resolves the default handler
 * and its label, so callers can tell whether another app has taken over folder picking.
 * TreeContract plugs this into the Activity Result API: it takes an optional starting URI and
 * returns the chosen tree URI or null.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.contract.ActivityResultContract;

/** Prefers the system DocumentsUI provider for Storage Access Framework tree access. */
final class SystemDocumentPicker {
    /**
     * Package names accepted as the system picker. They are matched exactly.
     */
    private static final String[] SYSTEM_PACKAGES = {
            "com.android.documentsui",
            "com.google.android.documentsui"
    };

    private SystemDocumentPicker() {
    }

    static final class Status {
        final ComponentName system;
        final String defaultPackage;
        final String defaultLabel;

        Status(ComponentName system, String defaultPackage, String defaultLabel) {
            this.system = system;
            this.defaultPackage = defaultPackage;
            this.defaultLabel = defaultLabel;
        }

        boolean hasSystem() {
            return system != null;
        }

        /**
         * True only when a system picker exists and the default handler is a different app,
         * neither the system picker nor the platform resolver or chooser. For example, a default
         * of "android" does not count as an override.
         */
        boolean overridden() {
            return system != null && defaultPackage != null
                    && !isSystemPackage(defaultPackage)
                    && !isResolver(defaultPackage);
        }

        /**
         * Uses the label, then the package name, then an empty string.
         */
        String defaultName() {
            return defaultLabel == null || defaultLabel.isEmpty()
                    ? defaultPackage == null ? "" : defaultPackage
                    : defaultLabel;
        }
    }

    static Status inspect(Context context) {
        PackageManager packages = context.getPackageManager();
        ComponentName system = systemComponent(context);
        ResolveInfo resolved = packages.resolveActivity(treeIntent(null),
                PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activity = resolved == null ? null : resolved.activityInfo;
        String defaultPackage = activity == null ? null : activity.packageName;
        String defaultLabel = null;
        if (defaultPackage != null) {
            try {
                // If the label lookup fails, the label stays null, so defaultName falls back to
                // the package name.
                defaultLabel = String.valueOf(packages.getApplicationLabel(
                        packages.getApplicationInfo(defaultPackage, 0)));
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            }
        }
        return new Status(system, defaultPackage, defaultLabel);
    }

    static ComponentName systemComponent(Context context) {
        PackageManager packages = context.getPackageManager();
        // The first exported, enabled system activity in query order wins. Null means none was
        // found.
        for (ResolveInfo resolved : packages.queryIntentActivities(treeIntent(null), 0)) {
            ActivityInfo activity = resolved.activityInfo;
            if (activity != null && activity.exported && activity.enabled
                    && isSystemPackage(activity.packageName)) {
                return new ComponentName(activity.packageName, activity.name);
            }
        }
        return null;
    }

    /**
     * Sets the component on the given intent and returns that same intent. Without a system
     * component, the intent is left for normal resolution.
     */
    static Intent preferSystem(Context context, Intent intent) {
        ComponentName system = systemComponent(context);
        if (system != null) intent.setComponent(system);
        return intent;
    }

    static Intent treeIntent(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initialUri != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        return intent;
    }

    static boolean isSystemPackage(String packageName) {
        for (String systemPackage : SYSTEM_PACKAGES) {
            if (systemPackage.equals(packageName)) return true;
        }
        return false;
    }

    static boolean isResolver(String packageName) {
        return "android".equals(packageName)
                || "com.android.intentresolver".equals(packageName);
    }

    static final class TreeContract extends ActivityResultContract<Uri, Uri> {
        @Override
        public Intent createIntent(Context context, Uri input) {
            return preferSystem(context, treeIntent(input));
        }

        @Override
        public Uri parseResult(int resultCode, Intent data) {
            // A non-OK result or missing data, such as the user backing out, gives null.
            return resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        }
    }
}

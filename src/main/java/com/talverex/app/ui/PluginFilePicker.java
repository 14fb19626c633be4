/*
 * Builds an intent for choosing any type of file, with read access to the result granted to the
 * receiver. Imports use a plain get-content intent that is returned as is; otherwise an
 * open-document intent is pinned to a system documents UI activity when one resolves, and left
 * implicit when none does.
 */
package com.talverex.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/** Builds the intent that opens the system file picker. */
final class PluginFilePicker {
    private PluginFilePicker() {}

    static Intent intent(Context context, boolean importPlugin) {
        Intent intent = new Intent(importPlugin
                ? Intent.ACTION_GET_CONTENT
                : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Imports skip the package query and always go through the general chooser.
        if (importPlugin) return intent;
        // Prefer the system documents UI when it is available.
        for (ResolveInfo candidate : context.getPackageManager()
                .queryIntentActivities(intent, 0)) {
            // Activities that are not exported or are disabled are skipped, so the pinned
            // component is one the intent can reach.
            if (candidate.activityInfo == null
                    || !candidate.activityInfo.exported
                    || !candidate.activityInfo.enabled) {
                continue;
            }
            String documentsPackage = candidate.activityInfo.packageName;
            if (documentsPackage.equals("com.android.documentsui")
                    || documentsPackage.equals(
                            "com.google.android.documentsui")) {
                // The first matching activity wins; the flags, type and category set above stay on
                // the intent.
                intent.setComponent(new ComponentName(
                        documentsPackage, candidate.activityInfo.name));
                return intent;
            }
        }
        return intent;
    }
}

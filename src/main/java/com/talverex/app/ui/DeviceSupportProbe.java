/*
 * Reads the device's build values and the current WebView provider into a DeviceSupportReport,
 * puts that report's copy text on the clipboard, and opens system settings for WebView. The static
 * methods are independent: sample builds a report, while copy and openWebViewSettings take one.
 * openWebViewSettings reads the report's webViewLabel to find a package for its fallback screen.
 */
package com.talverex.app.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.talverex.app.bridge.SensitiveClipboard;
import com.talverex.app.util.DeviceSupportReport;
import com.talverex.app.util.UiText;

/** Platform-facing effects kept outside the pure report model. */
final class DeviceSupportProbe {
    private DeviceSupportProbe() {}

    static DeviceSupportReport sample(Context c) {
        String webViewPackage = "";
        String webViewVersion = "";
        try {
            // Catching LinkageError as well as Exception also covers class-loading failures from
            // the provider lookup.
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info != null) {
                webViewPackage = info.packageName == null ? "" : info.packageName;
                webViewVersion = info.versionName == null ? "" : info.versionName;
            }
        } catch (Exception | LinkageError e) {
            // A failed WebView provider lookup leaves the values blank.
        }
        return DeviceSupportReport.from(Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS,
            Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.DISPLAY,
            webViewPackage, webViewVersion,
            "0.2.2-20261111.0200-dsh0.2.2-rc.1", 357);
    }

    static void copy(Context c, DeviceSupportReport report) {
        ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy silently does nothing.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(SensitiveClipboard.text(
            UiText.choose("本机环境", "Device environment"), report.copyText));
    }

    static boolean openWebViewSettings(Context c, DeviceSupportReport report) {
        try {
            c.startActivity(new Intent(Settings.ACTION_WEBVIEW_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            // When no activity handles the WebView settings action, the app details screen opens
            // for the package named first in the label, or for a fixed default package.
            String packageName = packageFromLabel(report.webViewLabel);
            if (packageName.isEmpty()) packageName = "com.google.android.webview";
            try {
                c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (ActivityNotFoundException ignored) {
                // False tells the caller that neither screen could be opened.
                return false;
            }
        }
    }

    private static String packageFromLabel(String label) {
        if (label == null) return "";
        // Takes the first whitespace token: com.example.webview 120.0 gives com.example.webview,
        // while System WebView gives empty because that token has no dot; an empty label splits to
        // one empty token, so index 0 always exists.
        String first = label.trim().split("\\s+")[0];
        return first.contains(".") ? first : "";
    }
}

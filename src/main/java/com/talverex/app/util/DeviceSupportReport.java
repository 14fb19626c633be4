/*
 * Builds a device-readiness verdict for deploying the Standard build from values passed in by the
 * caller. `from` assembles a plain-text device summary, then checks conditions in a fixed order
 * and returns on the first match: API level below R, then no arm64 ABI, then the looksHarmony
 * check, then a vendor WebView, then a missing WebView, then an old Google WebView, and otherwise
 * OK. Each verdict carries paired Chinese and English texts, and `conclusion()` and `hint()` pass
 * each pair to UiText.choose. The static helpers are package-visible and read only their
 * arguments.
 */
package com.talverex.app.util;

import android.os.Build;

import java.util.Locale;

public final class DeviceSupportReport {
    /**
     * Only BLOCK makes blocksDeploy true, and every gate except OK makes showHint true; the OK
     * report returned by `from` has empty hint texts.
     */
    public enum Gate {
        BLOCK,
        RISK,
        ADVISE,
        OK
    }

    DeviceSupportReport(Gate gate, String conclusionZh, String conclusionEn,
                        String hintZh, String hintEn, String webViewLabel,
                        String copyText, boolean openWebViewSettings) {
        this.gate = gate;
        this.conclusionZh = conclusionZh;
        this.conclusionEn = conclusionEn;
        this.hintZh = hintZh;
        this.hintEn = hintEn;
        this.webViewLabel = webViewLabel;
        this.copyText = copyText;
        this.openWebViewSettings = openWebViewSettings;
    }

    public final Gate gate;
    public final String conclusionZh;
    public final String conclusionEn;
    public final String hintZh;
    public final String hintEn;
    public final String webViewLabel;
    public final String copyText;
    /**
     * This is true when the verdict is about the WebView, so the caller can offer to open WebView
     * settings; the two BLOCK verdicts and OK always set it false.
     */
    public final boolean openWebViewSettings;

    public String conclusion() { return UiText.choose(conclusionZh, conclusionEn); }
    public String hint() { return UiText.choose(hintZh, hintEn); }
    public boolean blocksDeploy() { return gate == Gate.BLOCK; }
    public boolean showHint() { return gate != Gate.OK; }

    /**
     * Null or blank strings never throw here: every helper maps them to "" or "unknown" before
     * use. An sdkInt of zero or less means the level is unknown, so it skips the API check instead
     * of blocking.
     */
    public static DeviceSupportReport from(int sdkInt, String[] supportedAbis,
                                           String brand, String manufacturer,
                                           String model, String romHint,
                                           String webViewPackage, String webViewVersion,
                                           String appVersion, int appVersionCode) {
        boolean arm64 = hasArm64(supportedAbis);
        String primaryAbi = primaryAbi(supportedAbis);
        String webViewLabel = webViewLabel(webViewPackage, webViewVersion);
        // The summary always lists version, Android level, device, ABI and WebView in that order.
        // Math.max keeps a negative sdkInt from showing as a negative API number, and sdkLabel
        // prints "?" for it. The device line uses brand and falls back to manufacturer when brand
        // is blank.
        String copyText = "DSHA " + blank(appVersion) + " / " + appVersionCode + "\n"
                + "Android " + sdkLabel(sdkInt) + " (API " + Math.max(sdkInt, 0) + ")\n"
                + blank(firstNonBlank(brand, manufacturer)) + " " + blank(model) + "\n"
                + "ABI " + primaryAbi + "\n"
                + "WebView " + webViewLabel
                + (isBlank(webViewPackage) ? "" : " (" + webViewPackage.trim() + ")");
        if (!isBlank(romHint)) copyText += "\n" + romHint.trim();

        // The API check runs before the ABI check, so an old x86 device is reported as too old,
        // not as the wrong architecture.
        if (sdkInt > 0 && sdkInt < Build.VERSION_CODES.R) {
            return new DeviceSupportReport(
                    Gate.BLOCK,
                    "低于 Android 11，无法部署",
                    "Below Android 11; cannot deploy",
                    "当前是 Android " + sdkLabel(sdkInt) + "。标准版已取消 Android 10 及以下和兼容内核，无法在本机部署。",
                    "This device is Android " + sdkLabel(sdkInt) + ". The Standard build no longer supports Android 10 or older, and has no compatibility engine.",
                    webViewLabel,
                    copyText,
                    false);
        }

        if (!arm64) {
            return new DeviceSupportReport(
                    Gate.BLOCK,
                    "不是 64 位 ARM，无法部署",
                    "Not 64-bit ARM; cannot deploy",
                    "标准版只提供 arm64-v8a。当前架构是 " + primaryAbi + "，无法在本机部署。",
                    "The Standard build ships only arm64-v8a. This device reports " + primaryAbi + " and cannot be deployed.",
                    webViewLabel,
                    copyText,
                    false);
        }

        // These flags are computed only after both BLOCK checks pass. The looksHarmony check wins
        // over the WebView checks, but its settings flag still combines all three WebView flags,
        // so the link is offered whenever any of them would have applied.
        boolean harmony = looksHarmony(brand, manufacturer, romHint);
        boolean vendorWebView = vendorWebView(webViewPackage);
        boolean webViewMissing = isBlank(webViewPackage) && isBlank(webViewVersion);
        boolean oldGoogle = oldGoogleWebView(webViewPackage, webViewVersion);

        if (harmony) {
            return new DeviceSupportReport(
                    Gate.RISK,
                    "鸿蒙未适配",
                    "HarmonyOS is not adapted",
                    "标准版未适配鸿蒙。若本机仍是 Android 兼容层，可继续部署，但网页内核和更新运行时可能不可用；纯血鸿蒙没有计划。",
                    "The Standard build is not adapted for HarmonyOS. If this device still has an Android compatibility layer you may continue, but the browser engine and runtime updates may fail. HarmonyOS NEXT is not planned.",
                    webViewLabel,
                    copyText,
                    vendorWebView || webViewMissing || oldGoogle);
        }

        // A vendor WebView is RISK rather than ADVISE and is tested before the missing and old
        // cases; a package that is both vendor and old gets this message.
        if (vendorWebView) {
            return new DeviceSupportReport(
                    Gate.RISK,
                    "请先更新系统 WebView",
                    "Update System WebView first",
                    "当前网页内核是 " + webViewLabel + "。荣耀/华为自研内核上，网页确认和更新运行时容易卡住。请先到系统设置更新「Android System WebView」（有 Play 商店则优先更新它），然后再部署。",
                    "The current browser engine is " + webViewLabel + ". Honor/Huawei WebView often stalls page confirmation and runtime updates. Update Android System WebView in system settings first (prefer Play Store if present), then deploy.",
                    webViewLabel,
                    copyText,
                    true);
        }

        if (webViewMissing) {
            return new DeviceSupportReport(
                    Gate.ADVISE,
                    "系统未提供 WebView 版本",
                    "System did not provide a WebView version",
                    "读不到系统 WebView 包名或版本。部署可以继续，但网页确认可能失败。请确认已安装并启用 Android System WebView 或 Chrome。",
                    "The system did not report a WebView package or version. Deployment can continue, but page confirmation may fail. Install and enable Android System WebView or Chrome.",
                    webViewLabel,
                    copyText,
                    true);
        }

        if (oldGoogle) {
            return new DeviceSupportReport(
                    Gate.ADVISE,
                    "建议更新 WebView",
                    "Update WebView",
                    "当前网页内核是 " + webViewLabel + "。版本偏旧时，隔离试运行的网页确认容易超时。建议先更新 Android System WebView 或 Chrome。",
                    "The current browser engine is " + webViewLabel + ". Older versions often time out during isolated runtime confirmation. Update Android System WebView or Chrome first.",
                    webViewLabel,
                    copyText,
                    true);
        }

        return new DeviceSupportReport(
                Gate.OK,
                "可用",
                "Ready",
                "",
                "",
                webViewLabel,
                copyText,
                false);
    }

    /**
     * The match is a case-insensitive substring, so "arm64-v8a" or "ARM64" counts. Null entries
     * are skipped, and a null or all-null array gives false.
     */
    static boolean hasArm64(String[] supportedAbis) {
        if (supportedAbis == null) return false;
        for (String abi : supportedAbis) {
            if (abi != null && abi.toLowerCase(Locale.ROOT).contains("arm64")) return true;
        }
        return false;
    }

    /**
     * The first non-blank entry is returned trimmed. For example {"", " x86_64"} gives "x86_64",
     * and a null or all-blank array gives "unknown".
     */
    static String primaryAbi(String[] supportedAbis) {
        if (supportedAbis == null) return "unknown";
        for (String abi : supportedAbis) if (!isBlank(abi)) return abi.trim();
        return "unknown";
    }

    /**
     * The three values are joined with spaces and lowercased, so a match anywhere in brand,
     * manufacturer or romHint is enough.
     */
    static boolean looksHarmony(String brand, String manufacturer, String romHint) {
        String haystack = (blank(brand) + " " + blank(manufacturer) + " " + blank(romHint))
                .toLowerCase(Locale.ROOT);
        return haystack.contains("harmony") || haystack.contains("hongmeng")
                || haystack.contains("openharmony");
    }

    static boolean vendorWebView(String packageName) {
        String p = blank(packageName).toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return false;
        // The second clause matches WebView package names that carry "hw" but no vendor word, for
        // example "com.hw.webview".
        return p.contains("huawei") || p.contains("honor") || p.contains("hihonor")
                || (p.contains("webview") && (p.contains("hw") || p.startsWith("com.hihonor")));
    }

    /**
     * Only the Google WebView packages and "com.android.chrome" are judged; any other package
     * returns false whatever its version. A major of 0 means it could not be read, and that never
     * counts as old, so "99.0" gives true while "abc" gives false.
     */
    static boolean oldGoogleWebView(String packageName, String versionName) {
        String p = blank(packageName).toLowerCase(Locale.ROOT);
        if (!p.contains("android.webview") && !p.contains("google.android.webview")
                && !p.equals("com.android.chrome")) return false;
        int major = majorVersion(versionName);
        return major > 0 && major < 100;
    }

    /**
     * The result is the first run of ASCII digits. "120.0.6099.230" gives 120, because the '.'
     * ends the run, and "v88.1" gives 88, because leading non-digits are skipped. A run too long
     * for an int throws NumberFormatException and yields 0.
     */
    static int majorVersion(String versionName) {
        if (isBlank(versionName)) return 0;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < versionName.length(); i++) {
            char ch = versionName.charAt(i);
            if (ch >= '0' && ch <= '9') digits.append(ch);
            else if (digits.length() > 0) break;
        }
        if (digits.length() == 0) return 0;
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * If both values are blank, a fixed label is returned. With only a package, the label is the
     * short name. With only a version, it is the version. Otherwise both are joined, so
     * "com.google.android.webview" with "120.1" gives "系统 WebView 120.1".
     */
    static String webViewLabel(String packageName, String versionName) {
        if (isBlank(packageName) && isBlank(versionName)) return "系统未提供版本信息";
        String short_ = shortWebViewName(packageName);
        if (isBlank(versionName)) return isBlank(short_) ? packageName.trim() : short_;
        if (isBlank(short_)) return versionName.trim();
        return short_ + " " + versionName.trim();
    }

    /**
     * The checks run in order and the first match wins, so a package containing both "huawei" and
     * "chrome" gets the first vendor label. Unrecognised packages fall through to their trimmed
     * original-case name.
     */
    static String shortWebViewName(String packageName) {
        String p = blank(packageName).toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return "";
        if (p.contains("huawei")) return "华为 WebView";
        if (p.contains("hihonor") || p.contains("honor")) return "荣耀 WebView";
        if (p.equals("com.android.chrome") || p.contains("chrome")) return "Chrome";
        if (p.contains("android.webview") || p.contains("google.android.webview")) {
            return "系统 WebView";
        }
        return packageName.trim();
    }

    /**
     * Each named API constant maps to its marketing version, and both KITKAT values and both S
     * values share one label. Levels 35 and 36 are compared as plain numbers. Any level not
     * matched here is printed as its raw number.
     */
    private static String sdkLabel(int sdkInt) {
        if (sdkInt <= 0) return "?";
        if (sdkInt < Build.VERSION_CODES.KITKAT) return "< 4.4";
        if (sdkInt == Build.VERSION_CODES.KITKAT || sdkInt == Build.VERSION_CODES.KITKAT_WATCH) return "4.4";
        if (sdkInt == Build.VERSION_CODES.LOLLIPOP) return "5.0";
        if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) return "5.1";
        if (sdkInt == Build.VERSION_CODES.M) return "6.0";
        if (sdkInt == Build.VERSION_CODES.N) return "7.0";
        if (sdkInt == Build.VERSION_CODES.N_MR1) return "7.1";
        if (sdkInt == Build.VERSION_CODES.O) return "8.0";
        if (sdkInt == Build.VERSION_CODES.O_MR1) return "8.1";
        if (sdkInt == Build.VERSION_CODES.P) return "9";
        if (sdkInt == Build.VERSION_CODES.Q) return "10";
        if (sdkInt == Build.VERSION_CODES.R) return "11";
        if (sdkInt == Build.VERSION_CODES.S || sdkInt == Build.VERSION_CODES.S_V2) return "12";
        if (sdkInt == Build.VERSION_CODES.TIRAMISU) return "13";
        if (sdkInt == Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return "14";
        if (sdkInt == 35) return "15";
        if (sdkInt == 36) return "16";
        return String.valueOf(sdkInt);
    }

    private static String firstNonBlank(String first, String second) {
        if (!isBlank(first)) return first.trim();
        if (!isBlank(second)) return second.trim();
        return "";
    }

    /**
     * This returns the trimmed value, or "" for null, so callers can concatenate and lowercase
     * without null checks.
     */
    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

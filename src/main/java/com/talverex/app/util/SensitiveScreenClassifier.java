/*
 * Sorts a screen into a sensitive category from its package name and a list of captured on-screen
 * nodes, or returns null when no rule matches. classify tries its rules in a fixed priority and
 * returns on the first hit: password field, editable one-time code field, finance package, payment
 * wording, then security wording inside a system package. Node copies clip text to 160 characters
 * and blank out all text of password fields when they are built. unreadableSensitiveApp is a
 * separate package-only check that defers to SensitiveAppPolicy.
 */
package com.talverex.app.util;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/// Conservative read-only semantic classifier for sensitive screens.
public final class SensitiveScreenClassifier {
    /**
     * All keys in these arrays must be lowercase, because contains lowercases only the value being
     * searched; an uppercase key could never match.
     */
    private static final String[] OTP_KEYS = {
        "验证码", "动态码", "校验码", "短信码", "一次性密码", "动态口令", "otp",
        "one-time password", "one time password", "verification code", "verify code",
        "security code", "sms code", "auth code"};
    private static final String[] PAYMENT_TEXT_KEYS = {
        "支付", "付款", "收银台", "转账", "金额", "余额", "账单", "付款码", "收款码",
        "确认支付", "立即支付", "免密支付", "payment", "pay now", "checkout",
        "transfer", "amount", "balance", "billing", "qr pay", "scan to pay"};
    private static final String[] SYSTEM_SECURITY_KEYS = {
        "无障碍", "辅助功能", "开发者选项", "开发者模式", "usb 调试", "usb调试",
        "设备管理", "应用管理", "权限管理", "账户", "账号", "锁屏", "屏幕锁定",
        "恢复出厂", "安装未知应用", "安全", "设备安全", "accessibility", "developer options",
        "developer mode", "usb debugging", "device admin", "app management",
        "permission", "account", "lock screen", "factory reset", "unknown apps", "security"};
    /**
     * These keys are matched as substrings of the lowercased package name, so a short key such as
     * "ccb" matches any package name that contains it.
     */
    private static final String[] FINANCE_PACKAGE_KEYS = {
        "alipay", "unionpay", "paypal", "jdpay", "wallet", "bank", "icbc", "ccb",
        "abchina", "bankofchina", "cmbchina", "bankcomm", "psbc", "cebbank", "cmbc",
        "spdb", "citic", "hxb", "payment", "securities", "broker", "trading", "stock"};
    private static final Set<String> SYSTEM_PACKAGES = Set.of(
        "com.android.settings", "com.android.permissioncontroller", "com.android.systemui");

    private SensitiveScreenClassifier() {
    }

    public static final class Node {
        public final String text;
        public final String description;
        public final String hint;
        public final String viewId;
        public final String className;
        public final boolean password;
        public final boolean editable;
        public final int inputType;

        public Node(CharSequence text, CharSequence description, CharSequence hint,
                    String viewId, String className, boolean password, boolean editable,
                    int inputType) {
            // For password nodes, text, description and hint are stored as empty strings, so their
            // content is never kept; viewId and className are still stored.
            this.text = clip(password ? "" : string(text));
            this.description = clip(password ? "" : string(description));
            this.hint = clip(password ? "" : string(hint));
            this.viewId = clip(viewId);
            this.className = clip(className);
            this.password = password;
            this.editable = editable;
            this.inputType = inputType;
        }

        private static String string(CharSequence value) {
            return value == null ? "" : value.toString();
        }

        /**
         * Values longer than 160 characters are cut to their first 160, so a keyword that starts
         * later is never seen.
         */
        private static String clip(String value) {
            return value == null || value.isEmpty() ? ""
                : value.length() > 160 ? value.substring(0, 160) : value;
        }
    }

    public static final class Result {
        public final SensitiveScreenPolicy.Category category;
        public final String basis;

        /**
         * basis names the rule that produced the category, such as "OTP_KEYWORD".
         */
        Result(SensitiveScreenPolicy.Category category, String basis) {
            this.category = category;
            this.basis = basis;
        }
    }

    public static Result classify(String packageName, List<Node> nodes) {
        // An empty node list returns null before the package checks, so even a finance package
        // yields no result here.
        if (nodes == null || nodes.isEmpty()) return null;
        for (Node node : nodes) {
            if (node.password) return new Result(
                SensitiveScreenPolicy.Category.PASSWORD, "PASSWORD_FIELD");
        }
        // Only editable nodes count for one-time codes, and unlike the later checks the hint is
        // searched too.
        for (Node node : nodes) {
            if (node.editable && (contains(node.text, OTP_KEYS) || contains(node.description, OTP_KEYS)
                || contains(node.hint, OTP_KEYS) || contains(node.viewId, OTP_KEYS))) {
                return new Result(SensitiveScreenPolicy.Category.OTP, "OTP_KEYWORD");
            }
        }
        // Locale.ROOT keeps lowercasing independent of the device language. Node text is
        // lowercased only when matched.
        String packageLower = packageName == null ? "" : packageName.toLowerCase(Locale.ROOT);
        // A finance package marks the whole screen as payment regardless of what the nodes say.
        if (financeApp(packageLower)) return new Result(
            SensitiveScreenPolicy.Category.PAYMENT, "PAYMENT_APP");
        for (Node node : nodes) {
            if (contains(node.text, PAYMENT_TEXT_KEYS) || contains(node.description, PAYMENT_TEXT_KEYS)
                || contains(node.viewId, PAYMENT_TEXT_KEYS)) {
                return new Result(SensitiveScreenPolicy.Category.PAYMENT, "PAYMENT_TEXT");
            }
        }
        // Security wording is searched only inside system packages, so words such as "account" or
        // "security" in other apps never produce this category.
        if (systemPackage(packageLower)) {
            for (Node node : nodes) {
                if (contains(node.text, SYSTEM_SECURITY_KEYS)
                    || contains(node.description, SYSTEM_SECURITY_KEYS)
                    || contains(node.viewId, SYSTEM_SECURITY_KEYS)) {
                    return new Result(
                        SensitiveScreenPolicy.Category.SYSTEM_SECURITY, "SYSTEM_SECURITY_PAGE");
                }
            }
        }
        return null;
    }

    public static Result unreadableSensitiveApp(String packageName) {
        // A null or empty package name returns null without calling SensitiveAppPolicy.
        if (packageName == null || packageName.isEmpty()
            || !SensitiveAppPolicy.sensitive(packageName)) return null;
        return new Result(SensitiveScreenPolicy.Category.SECURE_UNKNOWN,
            "UNREADABLE_SENSITIVE_APP");
    }

    /**
     * This is a case-insensitive substring match, so a key matches anywhere inside the value.
     */
    private static boolean contains(String value, String[] keys) {
        // The value is lowercased with Locale.ROOT before matching, but the keys are used exactly
        // as written.
        if (value == null || value.isEmpty()) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        for (String key : keys) if (lower.contains(key)) return true;
        return false;
    }

    /**
     * Expects a name that is already lowercased, as classify passes. Two exact package names are
     * rejected before the key scan, so they never count as finance apps even if a key occurs in
     * them.
     */
    static boolean financeApp(String packageName) {
        if (packageName.isEmpty()) return false;
        if (packageName.equals("com.tencent.mm") || packageName.equals("com.tencent.mobileqq")) {
            return false;
        }
        for (String key : FINANCE_PACKAGE_KEYS) {
            if (packageName.contains(key)) return true;
        }
        return false;
    }

    static boolean systemPackage(String packageName) {
        if (packageName.isEmpty()) return false;
        if (SYSTEM_PACKAGES.contains(packageName)) return true;
        // Outside the exact set, any package name containing either of these substrings also
        // counts as a system package.
        return packageName.contains("securitycenter") || packageName.contains("safecenter");
    }
}

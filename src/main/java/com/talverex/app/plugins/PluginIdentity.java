/*
 * Maps the alias command name to its canonical package name, flags the package and command pair
 * that uses the alias, and builds lookup keys from a package name and a canonicalized command.
 */
package com.talverex.app.plugins;

/** Canonical plugin identity helpers. */
public final class PluginIdentity {
    public static final String AUTO_REVIEW_ALIAS = "dsh-auto-review";
    public static final String AUTO_REVIEW_CANONICAL =
        "@deepseek-ai/dsh-experimental-auto-review";

    private PluginIdentity() {}

    public static String canonical(String id) {
        return AUTO_REVIEW_ALIAS.equals(id) ? AUTO_REVIEW_CANONICAL : id;
    }

    /**
     * True only when the canonical package is paired with the alias command.
     */
    public static boolean legacyShim(String packageName, String command) {
        return AUTO_REVIEW_CANONICAL.equals(packageName) && AUTO_REVIEW_ALIAS.equals(command);
    }

    public static String key(String packageName, String command) {
        // The length prefix keeps keys unambiguous: key("a:b","c") gives "3:a:b:c", while
        // key("a","b:c") gives "1:a:b:c".
        return packageName.length() + ":" + packageName + ":" + canonical(command);
    }
}

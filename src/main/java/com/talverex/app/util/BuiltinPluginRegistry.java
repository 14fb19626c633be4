/*
 * Holds fixed lists of builtin plugin ids for default and signed packaging, plus two further lists
 * of scoped ids. Two lookups map each builtin id to its guest directory and to its JavaScript
 * entry file. Both lookups return an empty string for a null or unknown id, so callers must treat
 * an empty string as not registered.
 */
package com.talverex.app.util;

import java.util.List;

/** The only plugins that ordinary and signed packaging may mount as builtins. */
public final class BuiltinPluginRegistry {
  /**
   * Ten ids. List.of returns an immutable list, so callers cannot add entries.
   */
  public static final List<String> DEFAULT = List.of(
      "dsh-device-shell-guide",
      "dsh-task-notifier",
      "dsh-status-overlay",
      "dsh-web-mobile",
      "dsh-computer-use-android",
      "dsh-auto-review",
      "dsh-tool-vscreen",
      "dsh-launch-target",
      "dsh-fs-read-hint",
      "dsh-fs-search-scope");

  /**
   * Holds the same ten ids as DEFAULT in the same order, plus dsh-app-integration.
   */
  public static final List<String> SIGNED = List.of(
      "dsh-device-shell-guide",
      "dsh-task-notifier",
      "dsh-status-overlay",
      "dsh-web-mobile",
      "dsh-computer-use-android",
      "dsh-auto-review",
      "dsh-tool-vscreen",
      "dsh-launch-target",
      "dsh-fs-read-hint",
      "dsh-fs-search-scope",
      "dsh-app-integration");

  /**
   * These scoped ids appear in neither DEFAULT nor SIGNED, and neither lookup below maps them.
   */
  public static final List<String> OFFICIAL = List.of(
      "@deepseek-ai/dsh-base",
      "@deepseek-ai/dsh-web-app");

  /**
   * Combines the one signed-only id with both OFFICIAL ids.
   */
  public static final List<String> INTERNAL = List.of(
      "dsh-app-integration",
      "@deepseek-ai/dsh-base",
      "@deepseek-ai/dsh-web-app");

  private BuiltinPluginRegistry() {}

  /** Returns the only guest directory prepared for a registered builtin. */
  public static String guestDirectory(String id) {
    // Null returns an empty string before the switch, because switching on a null String throws
    // NullPointerException.
    if (id == null) return "";
    switch (id) {
      // Each directory is /root/ followed by the id with its dsh prefix changed to dsha. This
      // holds for all eleven SIGNED ids.
      case "dsh-device-shell-guide": return "/root/dsha-device-shell-guide";
      case "dsh-task-notifier": return "/root/dsha-task-notifier";
      case "dsh-status-overlay": return "/root/dsha-status-overlay";
      case "dsh-web-mobile": return "/root/dsha-web-mobile";
      case "dsh-computer-use-android": return "/root/dsha-computer-use-android";
      case "dsh-auto-review": return "/root/dsha-auto-review";
      case "dsh-tool-vscreen": return "/root/dsha-tool-vscreen";
      case "dsh-launch-target": return "/root/dsha-launch-target";
      case "dsh-fs-read-hint": return "/root/dsha-fs-read-hint";
      case "dsh-fs-search-scope": return "/root/dsha-fs-search-scope";
      case "dsh-app-integration": return "/root/dsha-app-integration";
      default: return "";
    }
  }

  /** Returns the bundled JavaScript entry for a registered builtin plugin. */
  public static String entrypoint(String id) {
    if (id == null) return "";
    // The signed-only id uses a top-level index.js, while the ten DEFAULT ids use lib/index.js.
    if ("dsh-app-integration".equals(id)) return "index.js";
    switch (id) {
      case "dsh-device-shell-guide":
      case "dsh-task-notifier":
      case "dsh-status-overlay":
      case "dsh-web-mobile":
      case "dsh-computer-use-android":
      case "dsh-auto-review":
      case "dsh-tool-vscreen":
      case "dsh-launch-target":
      case "dsh-fs-read-hint":
      case "dsh-fs-search-scope":
        return "lib/index.js";
      // Unknown ids, including the OFFICIAL scoped ones, get an empty string.
      default: return "";
    }
  }
}

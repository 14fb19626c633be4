/*
 * Reads and extends a colon-separated list of package/class component names, where a class
 * beginning with a dot is taken as relative to its package.
 */
package com.talverex.app.util;

public final class AccessibilityEnableList {
  private AccessibilityEnableList() {}

  /**
   * Example: own "com.a/.Svc" expands to class "com.a.Svc", so the entry " com.a/com.a.Svc "
   * matches after trimming. Null, oversized or malformed input gives false.
   */
  public static boolean containsOwn(String enabled, String own) {
    if (enabled == null || enabled.length() > 65_536) return false;
    String[] target = own == null ? new String[0] : own.split("/", -1);
    if (target.length != 2 || target[0].isEmpty() || target[1].isEmpty()) return false;
    String targetClass = target[1].startsWith(".") ? target[0] + target[1] : target[1];
    for (String entry : enabled.split(":", -1)) {
      String[] service = entry.trim().split("/", -1);
      if (service.length != 2 || !service[0].equals(target[0])) continue;
      String serviceClass = service[1].startsWith(".") ? service[0] + service[1] : service[1];
      if (serviceClass.equals(targetClass)) return true;
    }
    return false;
  }

  public static String addOwn(String existing, String own) {
    // A component that fails the pattern throws rather than being appended.
    if (own == null || !own.matches("[A-Za-z][A-Za-z0-9_.]+/[A-Za-z.][A-Za-z0-9_.$]*")) {
      throw new IllegalArgumentException("ACCESSIBILITY_COMPONENT_INVALID");
    }
    if (existing == null || existing.isEmpty()) return own;
    if (existing.length() > 65_536) throw new IllegalArgumentException("ACCESSIBILITY_LIST_TOO_LARGE");
    for (String service : existing.split(":", -1)) {
      // An entry equal to own, either literally or after expanding a leading-dot class, returns
      // the list unchanged, so repeated calls add no duplicate.
      if (service.equals(own)) return existing;
      String[] existingParts = service.split("/", -1);
      String[] newParts = own.split("/", -1);
      if (existingParts.length == 2
          && newParts.length == 2
          && existingParts[0].equals(newParts[0])) {
        String left = existingParts[1].startsWith(".")
            ? existingParts[0] + existingParts[1]
            : existingParts[1];
        String right = newParts[1].startsWith(".") ? newParts[0] + newParts[1] : newParts[1];
        if (left.equals(right)) return existing;
      }
    }
    // A trailing colon already acts as the separator, so "a/b:" plus "c/d" gives "a/b:c/d".
    String separator = existing.endsWith(":") ? "" : ":";
    return existing + separator + own;
  }
}

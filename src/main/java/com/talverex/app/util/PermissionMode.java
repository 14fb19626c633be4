/*
 * Holds one constant, the default permission mode name; no instances exist.
 */
package com.talverex.app.util;

/** Default permission mode */
public final class PermissionMode {
  public static final String DEFAULT = "danger-full-access";
  private PermissionMode() {}
}

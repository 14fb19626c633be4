package com.talverex.app.util;

/** Validates an npm package name, optionally with a scope prefix */
public final class NpmPackageName {
  private NpmPackageName() {}

  public static boolean validArchive(String name) {
    // Capped at 214 characters; rejects "..", a last segment of exactly ".", and the "@./" scope.
    return name != null && name.length() <= 214 && !name.contains("..") && name.matches("(?:@[A-Za-z0-9._-]+/)?[A-Za-z0-9._-]+") && !name.substring(name.lastIndexOf('/') + 1).equals(".") && !name.startsWith("@./");
  }
}

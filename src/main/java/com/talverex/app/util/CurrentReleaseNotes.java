/*
 * Formats the current build's release notes. Notes count only when their first line, trimmed, is
 * exactly "# DSHA <version> / build<n>", where the version has a trailing "-SunsetTest" or "-test"
 * removed. When the notes match, render returns a heading followed by the rest of the notes;
 * otherwise it returns the heading and a localized fallback message.
 */
package com.talverex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CurrentReleaseNotes {
  private CurrentReleaseNotes() {}

  public static String versionLabel(String version) {
    // Cuts the version at the first "-<8 digits>.<4 digits>-dsh" run, so "1.2-12345678.1234-dsh-x"
    // becomes "1.2".
    Matcher matcher = Pattern.compile("-\\d{8}\\.\\d{4}-dsh").matcher(version);
    return matcher.find() ? version.substring(0, matcher.start()) : version;
  }
  private static String bundledVersion(String version) {
    // Removes only the first matching suffix, so "2.0-test" becomes "2.0".
    for (String suffix : new String[]{"-SunsetTest", "-test"}) {
      if (version.endsWith(suffix)) return version.substring(0, version.length() - suffix.length());
    }
    return version;
  }

  public static boolean matches(String version, int build, String notes) {
    // Null notes never match.
    if (notes == null) return false;
    int end = notes.indexOf('\n');
    return (end < 0 ? notes : notes.substring(0, end)).trim()
        .equals("# DSHA " + bundledVersion(version) + " / build" + build);
  }

  public static String render(String version, int build, String notes, boolean english) {
    return render(version, build, notes, english ? "en" : "zh");
  }

  public static String render(String version, int build, String notes, String language) {
    if (!UiLanguagePreference.isSupportedLanguage(language)) {
      throw new IllegalArgumentException("UI_LANGUAGE");
    }
    String heading = "DSHA " + version + " / build" + build;
    if (!matches(version, build, notes)) {
      return heading + "\n\n" + UiText.choose(language,
          "本安装包未附当前版本的更新说明。",
          "This installation does not include release notes for the current build.");
    }
    int firstBreak = notes.indexOf('\n');
    // The heading uses the unstripped version. Notes that hold only the header line give an empty
    // body, so render returns the bare heading.
    String body = firstBreak < 0 ? "" : notes.substring(firstBreak + 1).trim();
    return heading + (body.isEmpty() ? "" : "\n\n" + body);
  }
}

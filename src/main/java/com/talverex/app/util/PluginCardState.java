/*
 * Projects plugin flags and runtime status strings onto display enums: a card Kind, colour Tones
 * and an ordered list of Notes. Each static method checks its conditions in a fixed priority, so
 * the first matching condition decides the result.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;

/** Kind/status/note projection for plugin cards */
public final class PluginCardState {
  public enum Kind { DYNAMIC, OFFICIAL, RUNTIME, BUILTIN, LOCATED, THIRD }
  public enum Tone { GOOD, ACCENT, WARN, BAD, MUTED }
  public enum Note { RESTART, UPDATE, MESSAGE }

  private PluginCardState() {}
  /**
   * With several flags set, the earliest wins: dynamic and official both true gives DYNAMIC.
   */
  public static Kind kind(boolean dynamic, boolean official, boolean runtime, boolean builtIn, boolean locatedMcp) {
    if (dynamic) return Kind.DYNAMIC;
    if (official) return Kind.OFFICIAL;
    if (runtime) return Kind.RUNTIME;
    if (builtIn) return Kind.BUILTIN;
    if (locatedMcp) return Kind.LOCATED;
    return Kind.THIRD;
  }
  /**
   * Only the three statuses below count as loaded, and an error flag overrides all of them.
   */
  public static boolean runtimeLoaded(String status, boolean error) {
    if (error || status == null) return false;
    return switch (status) {
      case "active", "loaded", "running" -> true;
      default -> false;
    };
  }
  public static boolean runtimeFailed(String status, boolean error) {
    // The error flag suppresses a failed result, and equals on the literal makes a null status
    // false.
    return !error && "failed".equals(status);
  }

  public static Tone tone(boolean needsTrust, boolean installed, boolean removable,
      boolean configSchema, boolean enabled, boolean fault) {
    // Trust and install problems outrank faults, so a faulty uninstalled plugin is WARN, not BAD.
    if (needsTrust || !installed) return Tone.WARN;
    // A plugin that is neither removable nor configurable stays MUTED even when faulty.
    if (!removable && !configSchema) return Tone.MUTED;
    if (fault) return Tone.BAD;
    return enabled ? Tone.GOOD : Tone.ACCENT;
  }

  public static Tone configTone(boolean needsTrust, boolean installed, boolean draft,
      boolean seamless, boolean diagnosing, boolean fault) {
    // Unlike tone, a fault here gives WARN, and diagnosing outranks draft.
    if (needsTrust || !installed || fault) return Tone.WARN;
    if (diagnosing) return Tone.MUTED;
    if (draft) return Tone.GOOD;
    return seamless ? Tone.ACCENT : Tone.MUTED;
  }

  public static Tone runtimeTone(String status, boolean error) {
    if (error || status == null) return Tone.WARN;
    // Unrecognised status strings get WARN, the same as an error.
    return switch (status) {
      case "active", "loaded", "running" -> Tone.GOOD;
      case "pending", "loading", "waiting" -> Tone.ACCENT;
      case "disabled", "inactive", "unloaded", "stopped" -> Tone.MUTED;
      case "failed" -> Tone.BAD;
      default -> Tone.WARN;
    };
  }

  public static List<Note> notes(boolean restart, boolean update, boolean marketplace,
      boolean messageAvailable) {
    // Notes keep the order RESTART, UPDATE, MESSAGE, in a new mutable list each call.
    ArrayList<Note> out = new ArrayList<>();
    if (restart) out.add(Note.RESTART);
    // Marketplace plugins never get the UPDATE note.
    if (update && !marketplace) out.add(Note.UPDATE);
    if (messageAvailable) out.add(Note.MESSAGE);
    return out;
  }
}

/*
 * Turns transfer task status strings into list presentation: filter categories and their counts,
 * grouped sections, three-stage progress steps, offered actions, file kind labels, progress
 * numbers and failure categories parsed from raw error text. Every method is static and keeps no
 * state. Statuses are matched by exact upper-case value, so an unrecognized status counts as
 * ACTIVE but gets no steps and no primary actions. A caller can build counts, pass them to
 * effective to pick the tab and to showFilter to decide whether tabs appear, then call sections
 * with that tab.
 */
package com.talverex.app.util;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Headless list grouping, row model, actions, diagnostic parsing. */
public final class TransferListModel {
  private TransferListModel() {}

  public enum Filter { ALL, ACTIVE, FAILED, DONE }

  public enum Kind { CODE, IMAGE, DOCUMENT, ARCHIVE, TEXT }

  public enum Action {
    OPEN, SHARE, PAUSE, RESUME, RETRY, CHOOSE, CANCEL, REMOVE
  }

  /**
   * Statuses still moving through the pipeline; sections puts these in the TRANSFERRING group.
   */
  public static boolean active(String status) {
    return "QUEUED".equals(status) || "DOWNLOADING".equals(status)
        || "VERIFYING".equals(status) || "PUBLISHING".equals(status);
  }

  /**
   * Statuses that need the user; sections checks this before active, so these rows always go to
   * the ATTENTION group.
   */
  public static boolean attention(String status) {
    return "FAILED".equals(status) || "PAUSED".equals(status)
        || "WAITING_DESTINATION".equals(status);
  }

  public static boolean finished(String status) {
    return "COMPLETE".equals(status) || "CANCELLED".equals(status);
  }

  /**
   * Maps every status, null included, to exactly one of three tabs. PAUSED, WAITING_DESTINATION
   * and unrecognized statuses all fall to ACTIVE, so the ACTIVE tab also shows paused and waiting
   * rows.
   */
  public static Filter category(String status) {
    if ("FAILED".equals(status)) return Filter.FAILED;
    return finished(status) ? Filter.DONE : Filter.ACTIVE;
  }

  public static boolean matches(Filter filter, String status) {
    return filter == Filter.ALL || category(status) == filter;
  }

  /**
   * Each task adds one to ALL and one to its category, so ALL always equals ACTIVE + FAILED +
   * DONE. Every key starts at 0 in enum order. Example: DOWNLOADING, FAILED, COMPLETE, PAUSED
   * gives ALL 4, ACTIVE 2, FAILED 1, DONE 1.
   */
  public static Map<Filter, Integer> counts(List<Entry> tasks) {
    Map<Filter, Integer> result = new LinkedHashMap<>();
    for (Filter filter : Filter.values()) result.put(filter, 0);
    for (Entry task : tasks) {
      result.merge(Filter.ALL, 1, Integer::sum);
      result.merge(category(task.status), 1, Integer::sum);
    }
    return result;
  }

  /** The filter is shown only when at least two categories are non-empty. */
  public static boolean showFilter(Map<Filter, Integer> counts) {
    // ALL is left out because it is non-zero whenever any category is.
    int used = 0;
    for (Filter filter : new Filter[]{Filter.ACTIVE, Filter.FAILED, Filter.DONE}) {
      if (counts.getOrDefault(filter, 0) > 0) used++;
    }
    return used >= 2;
  }

  /** A live tab must never select an empty list after tasks move away. */
  public static Filter effective(Filter requested, Map<Filter, Integer> counts) {
    // For example, a FAILED tab whose last task was retried has count 0 and falls back to ALL. ALL
    // is 0 only for an empty list, which still yields ALL.
    return requested == null || counts.getOrDefault(requested, 0) == 0 ? Filter.ALL : requested;
  }

  public enum SectionKind { ATTENTION, TRANSFERRING, DAY }

  /**
   * epochDay is 0 for the ATTENTION and TRANSFERRING sections and has meaning only for DAY
   * sections.
   */
  public static final class Section {
    public final SectionKind kind;
    public final long epochDay;
    public final List<Entry> entries = new ArrayList<>();
    Section(SectionKind kind, long epochDay) { this.kind = kind; this.epochDay = epochDay; }
  }

  public static final class Entry {
    public final String id;
    public final String status;
    public final long createdAt;

    public Entry(String id, String status, long createdAt) {
      this.id = id;
      this.status = status;
      this.createdAt = createdAt;
    }
  }

  /** Attention and transferring rows come first; the rest are grouped by creation day, newest first. */
  public static List<Section> sections(List<Entry> tasks, Filter filter, ZoneId zone) {
    List<Entry> visible = new ArrayList<>();
    for (Entry task : tasks) if (matches(filter, task.status)) visible.add(task);
    // Newest first, with equal timestamps ordered by id so the order is the same on every call.
    // The day grouping below depends on this descending order.
    visible.sort(Comparator.comparingLong((Entry task) -> task.createdAt).reversed()
        .thenComparing(task -> task.id));
    Section attention = new Section(SectionKind.ATTENTION, 0);
    Section queue = new Section(SectionKind.TRANSFERRING, 0);
    List<Section> days = new ArrayList<>();
    for (Entry task : visible) {
      // FAILED, PAUSED and WAITING_DESTINATION go to attention. COMPLETE, CANCELLED and
      // unrecognized statuses fall through to the day sections.
      if (attention(task.status)) attention.entries.add(task);
      else if (active(task.status)) queue.entries.add(task);
      else {
        long day = epochDay(task.createdAt, zone);
        // Only the last day section is compared. This is enough because entries sorted by
        // descending time fall on non-increasing local days, so each day's entries are adjacent.
        Section section = days.isEmpty() ? null : days.get(days.size() - 1);
        if (section == null || section.epochDay != day) {
          section = new Section(SectionKind.DAY, day);
          days.add(section);
        }
        section.entries.add(task);
      }
    }
    List<Section> result = new ArrayList<>();
    // Empty attention and transferring sections are dropped. Day sections exist only once they
    // hold an entry.
    if (!attention.entries.isEmpty()) result.add(attention);
    if (!queue.entries.isEmpty()) result.add(queue);
    result.addAll(days);
    return result;
  }

  public static long epochDay(long millis, ZoneId zone) {
    // The day depends on the zone. Millis 0 gives day 0 in UTC, but -1 in a zone five hours behind
    // UTC, where it is still the previous evening.
    return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toEpochDay();
  }

  public enum Step { TODO, CURRENT, PAUSED, DONE, FAILED }

  /** Three-stage progress: download, verify, publish. */
  public static Step[] steps(String status, Failure failure) {
    // Index 0 is download, 1 is verify, 2 is publish. For FAILED, the failure picks the stage that
    // failed: INTEGRITY or LENGTH marks verify, PERMISSION, SAVE or NOT_IMAGE marks publish, and
    // anything else, null included, marks download. CANCELLED and unrecognized statuses get an
    // empty array. A null status makes the String switch throw NullPointerException.
    return switch (status) {
      case "QUEUED" -> new Step[]{Step.CURRENT, Step.TODO, Step.TODO};
      case "DOWNLOADING" -> new Step[]{Step.CURRENT, Step.TODO, Step.TODO};
      case "PAUSED" -> new Step[]{Step.PAUSED, Step.TODO, Step.TODO};
      case "VERIFYING" -> new Step[]{Step.DONE, Step.CURRENT, Step.TODO};
      case "PUBLISHING", "WAITING_DESTINATION" -> new Step[]{Step.DONE, Step.DONE, Step.CURRENT};
      case "COMPLETE" -> new Step[]{Step.DONE, Step.DONE, Step.DONE};
      case "FAILED" -> {
        if (failure == Failure.INTEGRITY || failure == Failure.LENGTH) {
          yield new Step[]{Step.DONE, Step.FAILED, Step.TODO};
        }
        if (failure == Failure.PERMISSION || failure == Failure.SAVE || failure == Failure.NOT_IMAGE) {
          yield new Step[]{Step.DONE, Step.DONE, Step.FAILED};
        }
        yield new Step[]{Step.FAILED, Step.TODO, Step.TODO};
      }
      default -> new Step[0];
    };
  }

  /** Primary actions offered for a status. */
  public static List<Action> primary(String status) {
    // VERIFYING, PUBLISHING, CANCELLED and unrecognized statuses get an empty list. A null status
    // throws NullPointerException from the switch.
    return switch (status) {
      case "QUEUED", "DOWNLOADING" -> List.of(Action.PAUSE);
      case "PAUSED" -> List.of(Action.RESUME);
      case "FAILED" -> List.of(Action.RETRY);
      case "WAITING_DESTINATION" -> List.of(Action.CHOOSE);
      case "COMPLETE" -> List.of(Action.OPEN, Action.SHARE);
      default -> List.of();
    };
  }

  public static Action manage(String status) {
    // FAILED, COMPLETE and CANCELLED get REMOVE. Every other status, including PAUSED,
    // WAITING_DESTINATION and null, gets CANCEL.
    return "FAILED".equals(status) || finished(status) ? Action.REMOVE : Action.CANCEL;
  }

  /** Whether cancelling would discard bytes that were already downloaded. */
  public static boolean cancelDiscards(String status, long downloadedBytes) {
    // Zero downloaded bytes never counts as discarding, and neither does VERIFYING or any later
    // status.
    return downloadedBytes > 0 && ("QUEUED".equals(status) || "DOWNLOADING".equals(status)
        || "PAUSED".equals(status));
  }

  /** Presentation category derived from the file extension. */
  public static Kind kind(String fileName) {
    // Matching is case-insensitive and uses only the last extension, so "a.tar.gz" reads as gz and
    // is ARCHIVE. A null name, or one with no dot, is TEXT.
    String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
    int dot = lower.lastIndexOf('.');
    String ext = dot < 0 ? "" : lower.substring(dot + 1);
    return switch (ext) {
      case "js", "mjs", "ts", "json", "py", "java", "sh", "css", "html", "htm", "xml" -> Kind.CODE;
      case "png", "jpg", "jpeg", "gif", "webp", "heic", "bmp", "svg" -> Kind.IMAGE;
      case "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "odt" -> Kind.DOCUMENT;
      case "zip", "7z", "rar", "tar", "gz", "tgz", "bz2", "xz", "apk" -> Kind.ARCHIVE;
      default -> Kind.TEXT;
    };
  }

  /** Upper-case extension for display, or empty when absent or unusual. */
  public static String extension(String fileName) {
    if (fileName == null) return "";
    int dot = fileName.lastIndexOf('.');
    // A dot at index 0 (such as ".bashrc"), no dot, or a trailing dot all yield no extension.
    if (dot <= 0 || dot == fileName.length() - 1) return "";
    String ext = fileName.substring(dot + 1).toUpperCase(Locale.ROOT);
    // "report.pdf" gives "PDF". An extension of nine characters, or one holding a symbol such as
    // "-", gives "".
    return ext.length() <= 8 && ext.chars().allMatch(Character::isLetterOrDigit) ? ext : "";
  }

  public static boolean renamed(String current, String requested) {
    // True only when both names are non-empty and differ. The comparison is case-sensitive, so
    // "A.txt" to "a.txt" counts as renamed.
    return current != null && !current.isEmpty() && requested != null && !requested.isEmpty()
        && !current.equals(requested);
  }

  /** Returns -1 when the total is unknown. */
  public static int percent(long done, long total) {
    if (total <= 0) return -1;
    // Uses a double product so done * 100 cannot overflow a long. Flooring keeps 100 for a
    // finished transfer: 999 of 1000 is 99.9, shown as 99. Values outside the range clamp, so done
    // above total gives 100.
    return (int) Math.max(0, Math.min(100, Math.floor(done * 100.0 / total)));
  }

  /** Returns -1 when no estimate is possible. */
  public static long etaSeconds(long done, long total, long bytesPerSecond) {
    if (bytesPerSecond <= 0 || total <= 0 || done >= total) return -1;
    // Rounds up, with a floor of 1 second. Example: 2500 bytes left at 1000 bytes per second is
    // 2.5, reported as 3.
    return Math.max(1, (long) Math.ceil((double) (total - done) / bytesPerSecond));
  }

  public enum Failure {
    CANCELLED, NO_SPACE, PERMISSION, INTEGRITY, RUNTIME, UNAUTHORIZED, SOURCE_GONE,
    INTERRUPTED, LENGTH, SIZE_LIMIT, TASK_LIMIT, NOT_IMAGE, BUSY, SAVE, UNAVAILABLE, OTHER
  }

  /** Classifies a raw error string into a failure category. */
  public static Failure failure(String raw) {
    // Matches substrings in lower case, and the first rule that matches wins, so the order decides
    // overlaps. Text containing both "http_409" and "http_500" is INTEGRITY. "http_5" catches any
    // code starting with 5, and "auth_required" becomes RUNTIME before the 401/403 rule is
    // reached. Null or unmatched text is OTHER.
    String text = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
    if (text.contains("task_cancelled")) return Failure.CANCELLED;
    if (has(text, "enospc", "no space", "no_space", "insufficient", "space_low")) return Failure.NO_SPACE;
    if (has(text, "permission", "eacces", "securityexception")) return Failure.PERMISSION;
    if (has(text, "source_changed", "artifact_changed", "http_409", "integrity", "sha256")) return Failure.INTEGRITY;
    if (has(text, "runtime_not_ready", "runtime_changed", "auth_required")) return Failure.RUNTIME;
    if (has(text, "http_401", "http_403")) return Failure.UNAUTHORIZED;
    if (has(text, "http_404", "http_410", "local_copy_missing")) return Failure.SOURCE_GONE;
    if (has(text, "transfer_interrupted", "transfer_failed", "http_5")) return Failure.INTERRUPTED;
    if (has(text, "length_invalid", "range_invalid", "partial_invalid")) return Failure.LENGTH;
    if (text.contains("limit_5gb")) return Failure.SIZE_LIMIT;
    if (text.contains("task_limit")) return Failure.TASK_LIMIT;
    if (text.contains("not_real_image")) return Failure.NOT_IMAGE;
    if (text.contains("task_busy")) return Failure.BUSY;
    if (has(text, "save_target", "destination_create", "publication_failed")) return Failure.SAVE;
    if (has(text, "task_not_found", "not_complete", "uri_unavailable")) return Failure.UNAVAILABLE;
    return Failure.OTHER;
  }

  /**
   * True as soon as any needle is a substring. With no needles it is false.
   */
  private static boolean has(String text, String... needles) {
    for (String needle : needles) if (text.contains(needle)) return true;
    return false;
  }
}

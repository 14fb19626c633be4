/*
 * Collects named byte entries for a feedback archive and records one Attempt for every add or fail
 * call, whether the entry was kept, skipped or failed. addText, addBytes and addFile all lead to
 * the private add, which enforces name rules, uniqueness, the entry-count cap and the per-entry
 * and total byte caps before storing a copy. record appends the attempt and returns its outcome.
 * Text and file contents pass through SensitiveData.redact before sizing and storage, while
 * addBytes keeps bytes as given. status turns the limits, totals and redacted attempt list into an
 * insertion-ordered map.
 */
package com.talverex.app.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Deterministic bounded capture sink for feedback sources. */
public final class FeedbackCapture {
  /**
   * Caps are 256 KiB per entry and 8 MiB in total; add measures lengths after redaction, so
   * redaction that grows the text can push an entry over.
   */
  public static final int MAX_ENTRIES = 48;
  public static final int MAX_ENTRY_BYTES = 256 * 1024;
  public static final int MAX_TOTAL_BYTES = 8 * 1024 * 1024;
  /**
   * Allows only letters, digits, underscore, dot, slash and hyphen; validName adds the length and
   * path checks.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_./-]+");

  /**
   * Each public add method returns one of these values, and the same value is logged in attempts.
   */
  public enum Outcome {
    INCLUDED,
    INCLUDED_TRUNCATED,
    SKIPPED_NAME,
    SKIPPED_DUPLICATE,
    SKIPPED_MISSING,
    SKIPPED_NOT_FILE,
    SKIPPED_SYMLINK,
    SKIPPED_OUTSIDE_BASE,
    SKIPPED_ENTRY_LIMIT,
    SKIPPED_TOTAL_LIMIT,
    FAILED_READ
  }

  public static final class Attempt {
    public final String source;
    public final String archiveName;
    public final Outcome outcome;
    public final long bytes;
    public final String detail;

    /**
     * Null strings become empty so that map() and redaction never see null.
     */
    Attempt(String source, String archiveName, Outcome outcome, long bytes, String detail) {
      this.source = source == null ? "" : source;
      this.archiveName = archiveName == null ? "" : archiveName;
      this.outcome = outcome;
      this.bytes = bytes;
      this.detail = detail == null ? "" : detail;
    }

    /**
     * Source, archive name and detail are redacted at output, and detail is omitted when empty;
     * bytes is 0 for every skipped or failed attempt.
     */
    Map<String, Object> map() {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("source", SensitiveData.redact(source));
      out.put("archiveName", SensitiveData.redact(archiveName));
      out.put("outcome", outcome.name());
      out.put("bytes", bytes);
      if (!detail.isEmpty()) out.put("detail", SensitiveData.redact(detail));
      return out;
    }
  }

  /**
   * Insertion order makes entries() and status list items in the order they were added; attempts
   * also holds every skip and failure.
   */
  private final Map<String, byte[]> entries = new LinkedHashMap<>();
  private final List<Attempt> attempts = new ArrayList<>();
  private long totalBytes;

  /**
   * Null text becomes empty, so it yields a zero-byte entry rather than SKIPPED_MISSING.
   */
  public Outcome addText(String source, String archiveName, String text) {
    return add(
        source,
        archiveName,
        SensitiveData.redact(text == null ? "" : text).getBytes(StandardCharsets.UTF_8),
        false);
  }

  /**
   * Raw bytes are stored unredacted, unlike text and file content.
   */
  public Outcome addBytes(String source, String archiveName, byte[] bytes) {
    if (bytes == null) return record(source, archiveName, Outcome.SKIPPED_MISSING, 0, "");
    return add(source, archiveName, bytes, false);
  }

  public Outcome addFile(
      String source, String archiveName, File file, File allowedParent, int requestedMaxBytes) {
    // E.g. a request of 0 or 1,000,000 becomes 262144 and then 261120 after the min; a request of
    // 4096 stays 4096.
    int limit =
        requestedMaxBytes <= 0 || requestedMaxBytes > MAX_ENTRY_BYTES
            ? MAX_ENTRY_BYTES
            : requestedMaxBytes;
    // File reads are capped slightly below the per-entry limit.
    limit = Math.min(limit, MAX_ENTRY_BYTES - 1024);
    // Name and duplicate checks run before any file-system access, so a bad name is reported
    // without reading the file; add repeats both checks.
    if (!validName(archiveName)) return record(source, archiveName, Outcome.SKIPPED_NAME, 0, "");
    if (entries.containsKey(archiveName))
      return record(source, archiveName, Outcome.SKIPPED_DUPLICATE, 0, "");
    if (file == null) return record(source, archiveName, Outcome.SKIPPED_MISSING, 0, "");
    try {
      // Canonical paths resolve symlinks and "..", so a file leading outside allowedParent is
      // rejected; the parent itself is accepted.
      if (allowedParent != null) {
        File parent = allowedParent.getCanonicalFile();
        File canonical = file.getCanonicalFile();
        if (!canonical.equals(parent) && !canonical.toPath().startsWith(parent.toPath())) {
          return record(source, archiveName, Outcome.SKIPPED_OUTSIDE_BASE, 0, "");
        }
      }
      // Checked on the path as given, so a link at the final component is skipped even when it
      // points inside the parent.
      if (Files.isSymbolicLink(file.toPath()))
        return record(source, archiveName, Outcome.SKIPPED_SYMLINK, 0, "");
      if (!file.exists()) return record(source, archiveName, Outcome.SKIPPED_MISSING, 0, "");
      if (!file.isFile()) return record(source, archiveName, Outcome.SKIPPED_NOT_FILE, 0, "");
      // Compares the on-disk length with the limit before reading; the flag makes add report
      // INCLUDED_TRUNCATED if it accepts the entry.
      boolean truncated = file.length() > limit;
      String text = TextLogTail.read(file, limit);
      return add(
          source,
          archiveName,
          SensitiveData.redact(text).getBytes(StandardCharsets.UTF_8),
          truncated);
    } catch (IOException | RuntimeException e) {
      // Runtime failures are caught along with I/O ones; String.valueOf turns a null message into
      // "null" before redaction.
      return record(
          source, archiveName, Outcome.FAILED_READ, 0, SensitiveData.redact(String.valueOf(e.getMessage())));
    }
  }

  /**
   * Reason is stored as detail and is redacted only when map() renders it.
   */
  public void fail(String source, String reason) {
    record(source, "", Outcome.FAILED_READ, 0, reason);
  }

  /**
   * Read-only views over live state, so they reflect later adds.
   */
  public Map<String, byte[]> entries() {
    return Collections.unmodifiableMap(entries);
  }

  public List<Attempt> attempts() {
    return Collections.unmodifiableList(attempts);
  }

  public long totalBytes() {
    return totalBytes;
  }

  /**
   * Fixed header fields plus current counts; every number is boxed as Long.
   */
  public Map<String, Object> status(long capturedAtMillis) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("schema", 1L);
    out.put("kind", "DSHA_TEST_PACKAGE_FEEDBACK");
    out.put("automaticUpload", false);
    out.put("testPackageOnly", true);
    out.put("capturedAtMillis", capturedAtMillis);
    Map<String, Object> limits = new LinkedHashMap<>();
    limits.put("maxEntries", (long) MAX_ENTRIES);
    limits.put("maxEntryBytes", (long) MAX_ENTRY_BYTES);
    limits.put("maxTotalBytes", (long) MAX_TOTAL_BYTES);
    out.put("limits", limits);
    out.put("includedEntryCount", (long) entries.size());
    out.put("includedBytes", totalBytes);
    out.put("redaction", "SensitiveData.RULES");
    List<Map<String, Object>> sources = new ArrayList<>(attempts.size());
    for (Attempt attempt : attempts) sources.add(attempt.map());
    out.put("sources", sources);
    return out;
  }

  /**
   * Checks run in a fixed order: name, duplicate, count or size, then total. A duplicate name is
   * therefore reported as a duplicate even when the archive is full.
   */
  private Outcome add(String source, String archiveName, byte[] bytes, boolean preTruncated) {
    if (!validName(archiveName)) return record(source, archiveName, Outcome.SKIPPED_NAME, 0, "");
    if (entries.containsKey(archiveName))
      return record(source, archiveName, Outcome.SKIPPED_DUPLICATE, 0, "");
    // E.g. once 48 entries are stored, any further valid name gets SKIPPED_ENTRY_LIMIT; a
    // 300,000-byte array does too, regardless of count.
    if (entries.size() >= MAX_ENTRIES || bytes.length > MAX_ENTRY_BYTES) {
      return record(source, archiveName, Outcome.SKIPPED_ENTRY_LIMIT, 0, "");
    }
    // E.g. with totalBytes at 8,300,000, a 100,000-byte entry sums to 8,400,000, which exceeds
    // 8,388,608, so it is skipped.
    if (totalBytes + bytes.length > MAX_TOTAL_BYTES) {
      return record(source, archiveName, Outcome.SKIPPED_TOTAL_LIMIT, 0, "");
    }
    // Stores a clone so that later writes to the caller's array cannot alter the stored entry.
    byte[] copy = bytes.clone();
    entries.put(archiveName, copy);
    totalBytes += copy.length;
    return record(
        source, archiveName, preTruncated ? Outcome.INCLUDED_TRUNCATED : Outcome.INCLUDED, copy.length, "");
  }

  private Outcome record(String source, String archiveName, Outcome outcome, long bytes, String detail) {
    attempts.add(new Attempt(source, archiveName, outcome, bytes, detail));
    return outcome;
  }

  /**
   * Rejects null, empty, names over 100 characters, the reserved manifest.json, a leading or
   * trailing slash, any "..", and characters outside NAME; e.g. "logs/app.txt" passes and "a..b"
   * fails.
   */
  private static boolean validName(String name) {
    return name != null
        && !name.isEmpty()
        && name.length() <= 100
        && !name.equals("manifest.json")
        && !name.startsWith("/")
        && !name.endsWith("/")
        && name.indexOf("..") < 0
        && NAME.matcher(name).matches();
  }
}

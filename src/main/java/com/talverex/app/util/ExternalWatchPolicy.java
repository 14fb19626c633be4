/*
 * Decides whether a foreground watch has settled from a series of event samples, each reduced by
 * ExternalFocusEvents.latest to a snapshot. analyze takes the first non-null snapshot as the
 * baseline and compares each snapshot's digest of boot, since, package and activity against either
 * the caller's expected digest or the baseline's. It also counts events not already in the
 * baseline sample, and counts the trailing run of snapshots whose digest equals the final one.
 * Null samples are missing ticks that set partial, and they also break the quiet run. No state is
 * kept between calls.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure, side-effect-free settling policy. Transport code can provide any number of samples and
 * transient snapshot/query failures; this class alone decides whether the watch has settled.
 */
public final class ExternalWatchPolicy {
  /**
   * Sample-count bounds offered to callers; analyze itself enforces only MIN_SAMPLES, which
   * requires at least two non-null samples.
   */
  public static final int MIN_SAMPLES = 2;
  public static final int DEFAULT_SAMPLES = 6;
  public static final int MAX_SAMPLES = 12;
  public static final int DEFAULT_QUIET_SAMPLES = 2;

  private ExternalWatchPolicy() {}

  public enum State { CHANGED, UNCHANGED, UNCERTAIN }

  public record Outcome(
      State state,
      boolean settled,
      boolean sawChange,
      int samples,
      int changedAtSample,
      int quietRun,
      int newEvents,
      ExternalFocusEvents.Snapshot foreground,
      String digest,
      boolean partial) {}

  /** Analyze the given samples. A null sample means no data was available at that tick. */
  public static Outcome analyze(
      List<List<ExternalFocusEvents.Event>> samples,
      long boot,
      String since,
      String expectedDigest,
      int quietSamples) {
    // A null list behaves as zero samples and yields UNCERTAIN.
    int total = samples == null ? 0 : samples.size();
    List<ExternalFocusEvents.Snapshot> snapshots = new ArrayList<>(total);
    ExternalFocusEvents.Snapshot baseline = null;
    int baselineAt = -1;
    int present = 0;
    for (int i = 0; i < total; i++) {
      List<ExternalFocusEvents.Event> events = samples.get(i);
      // Keeps snapshots index-aligned with samples so that the later loops can use the same index
      // i for both lists.
      if (events == null) {
        snapshots.add(null);
        continue;
      }
      present++;
      ExternalFocusEvents.Snapshot snapshot = ExternalFocusEvents.latest(events);
      snapshots.add(snapshot);
      // A sample that is present but yields a null snapshot still counts toward present but cannot
      // become the baseline.
      if (baseline == null && snapshot != null) {
        baseline = snapshot;
        baselineAt = i;
      }
    }
    // E.g. six samples with five nulls give present=1, which is below 2, so the result is
    // UNCERTAIN, unsettled and partial because total exceeds present.
    if (present < MIN_SAMPLES || baseline == null) {
      return new Outcome(State.UNCERTAIN, false, false, present, -1, 0, 0, baseline, "", total > present);
    }
    // A caller-supplied digest replaces the baseline's, so the baseline snapshot itself counts as
    // a change when it differs from expectedDigest.
    String base = expectedDigest == null || expectedDigest.isEmpty()
        ? digest(boot, since, baseline)
        : expectedDigest;
    // Ends as the last non-null snapshot; its digest becomes the reported end digest.
    ExternalFocusEvents.Snapshot current = baseline;
    for (int i = baselineAt + 1; i < total; i++) {
      ExternalFocusEvents.Snapshot snapshot = snapshots.get(i);
      if (snapshot != null) current = snapshot;
    }
    String end = digest(boot, since, current);
    int changedAt = -1;
    // Starts at baselineAt rather than the next index, so that the baseline can be the change
    // point when an expected digest was given.
    for (int i = baselineAt; i < total; i++) {
      ExternalFocusEvents.Snapshot snapshot = snapshots.get(i);
      if (snapshot == null) continue;
      if (!digest(boot, since, snapshot).equals(base)) {
        changedAt = i;
        break;
      }
    }
    Set<String> baseKeys = new HashSet<>();
    // The baseline sample seeds the set; samples.get(baselineAt) is non-null because the baseline
    // came from it.
    for (ExternalFocusEvents.Event event : samples.get(baselineAt)) baseKeys.add(key(event));
    int newEvents = 0;
    for (int i = baselineAt + 1; i < total; i++) {
      List<ExternalFocusEvents.Event> events = samples.get(i);
      if (events == null) continue;
      for (ExternalFocusEvents.Event event : events) {
        // Set.add returns false for a key already seen, so an event repeated across later samples
        // is counted once.
        if (event != null && baseKeys.add(key(event))) newEvents++;
      }
    }
    int quiet = 0;
    // E.g. snapshots A,A,B,B,B with end digest B give quiet=3 when walking back from the last; a
    // null tick or an A stops the count.
    for (int i = total - 1; i >= baselineAt; i--) {
      ExternalFocusEvents.Snapshot snapshot = snapshots.get(i);
      if (snapshot == null || !digest(boot, since, snapshot).equals(end)) break;
      quiet++;
    }
    // A quietSamples value of zero or less is raised to 1; a trailing null tick still leaves quiet
    // at 0 and the watch unsettled.
    boolean settled = quiet >= Math.max(1, quietSamples);
    // CHANGED as soon as any snapshot differs from base, even if a later one returns to it;
    // sawChange instead reflects new events only.
    State state = changedAt >= 0
        ? State.CHANGED
        : State.UNCHANGED;
    return new Outcome(
        state,
        settled,
        newEvents > 0,
        present,
        changedAt,
        quiet,
        newEvents,
        current,
        end,
        total > present);
  }

  /**
   * Accepts null, empty, or 16 to 64 lowercase hex characters.
   */
  public static boolean validSince(String since) {
    return since == null || since.isEmpty() || since.matches("[0-9a-f]{16,64}");
  }

  private static String digest(long boot, String since, ExternalFocusEvents.Snapshot snapshot) {
    return ExternalFocusEvents.digest(boot, since, snapshot.packageName(), snapshot.activity());
  }

  /**
   * Identity used for de-duplication: tag, device time and component joined by '|'.
   */
  private static String key(ExternalFocusEvents.Event event) {
    return event.tag() + "|" + event.deviceTimeMs() + "|" + event.component();
  }
}

/*
 * Keeps the latest 32 accessibility-service lifecycle events until they are drained. Recording
 * drops the oldest event when the log is full, and drainEvents returns a copy and empties the log.
 */
package com.talverex.app.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Bounded log of live accessibility-service lifecycle edges. */
public final class AccessibilityServiceLifecycleEvents {
  public enum Kind {
    CONNECTED,
    UNBOUND,
    DESTROYED,
    INTERRUPTED;

    public String code() {
      return "ACCESSIBILITY_SERVICE_" + name();
    }
  }

  public record Event(Kind kind, long serviceEpoch) {}

  private static final int LIMIT = 32;
  private final ArrayDeque<Event> events = new ArrayDeque<>();

  public synchronized void record(Kind kind, long serviceEpoch) {
    // A null kind or a negative epoch is ignored and not recorded.
    if (kind == null || serviceEpoch < 0) return;
    if (events.size() == LIMIT) events.removeFirst();
    events.addLast(new Event(kind, serviceEpoch));
  }

  public synchronized boolean hasEvents() {
    return !events.isEmpty();
  }

  /**
   * Copying and clearing happen under one lock, so an event recorded concurrently is neither lost
   * nor returned twice.
   */
  public synchronized List<Event> drainEvents() {
    ArrayList<Event> copy = new ArrayList<>(events);
    events.clear();
    return copy;
  }
}

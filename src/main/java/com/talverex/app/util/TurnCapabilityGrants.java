/*
 * Keeps the latest clone revision for each turn and handle pair, capped at 32 pairs with the least
 * recently remembered evicted first. allows is true only for exactly the remembered revision.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Remembers a revision per turn and handle, keeping only the most recent entries. */
public final class TurnCapabilityGrants {
  private static final int MAX_ENTRIES = 32;
  private final Map<String, Long> entries = new LinkedHashMap<>();

  private static String key(String turnId, String handle) {
    // The NUL separator keeps "a"+"bc" distinct from "ab"+"c". A null or empty part gives null, so
    // remember ignores the call and allows denies it.
    return turnId == null || turnId.isEmpty() || handle == null || handle.isEmpty()
        ? null : turnId + '\0' + handle;
  }

  public synchronized void remember(String turnId, String handle, long cloneRevision) {
    String key = key(turnId, handle);
    if (key == null || cloneRevision < 0) return;
    // Removing before putting moves the key to the end of insertion order, so eviction always
    // drops the least recently remembered pair.
    entries.remove(key);
    entries.put(key, cloneRevision);
    while (entries.size() > MAX_ENTRIES) entries.remove(entries.keySet().iterator().next());
  }

  public synchronized boolean allows(String turnId, String handle, long cloneRevision) {
    String key = key(turnId, handle);
    return key != null && cloneRevision >= 0
        && Long.valueOf(cloneRevision).equals(entries.get(key));
  }

  public synchronized void clear() { entries.clear(); }
}

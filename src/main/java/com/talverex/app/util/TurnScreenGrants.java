/*
 * Records the policy revision under which a screen was granted in a turn, and counts sensitive
 * actions against that grant. It keeps at most 64 grants and evicts the least recently remembered
 * first.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Remembers screen grants per turn, with a bounded number of sensitive uses per grant. */
public final class TurnScreenGrants {
  static final int MAX_ENTRIES = 64;
  public static final int SENSITIVE_ACTIONS_PER_CONFIRM = 5;

  private static final class Entry {
    final long policyRevision;
    int sensitiveUses;
    Entry(long policyRevision) { this.policyRevision = policyRevision; }
  }

  private final Map<String, Entry> entries = new LinkedHashMap<>();

  private static String key(String turnId, String screenId) {
    return turnId == null || turnId.isEmpty() || screenId == null || screenId.isEmpty()
        ? null : turnId + '\0' + screenId;
  }

  public synchronized void remember(String turnId, String screenId, long policyRevision) {
    String key = key(turnId, screenId);
    if (key == null) return;
    // Remove-then-put moves the key to the newest position. The new Entry also resets its
    // sensitive count to zero.
    entries.remove(key);
    entries.put(key, new Entry(policyRevision));
    while (entries.size() > MAX_ENTRIES) entries.remove(entries.keySet().iterator().next());
  }

  /** Sensitive uses are limited per remembered grant; remembering it again resets the count. */
  public synchronized boolean allows(String turnId, String screenId, boolean sensitive,
      long policyRevision) {
    String key = key(turnId, screenId);
    if (key == null) return false;
    Entry entry = entries.get(key);
    // A revision mismatch denies both sensitive and non-sensitive actions.
    if (entry == null || entry.policyRevision != policyRevision) return false;
    if (!sensitive) return true;
    // Non-sensitive checks use none of the count. With a limit of 5, the first five sensitive
    // calls return true and the sixth returns false until remember runs again.
    if (entry.sensitiveUses >= SENSITIVE_ACTIONS_PER_CONFIRM) return false;
    entry.sensitiveUses++;
    return true;
  }

  public synchronized void clear() { entries.clear(); }
}

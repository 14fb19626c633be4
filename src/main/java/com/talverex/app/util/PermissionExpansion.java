package com.talverex.app.util;

import java.util.HashMap;
import java.util.Map;

/** Expanded/collapsed state per card, keyed by the card and its on/off side. */
public final class PermissionExpansion {
  private final Map<String, Boolean> chosen = new HashMap<>();

  public boolean expanded(String card, boolean on) {
    Boolean value = chosen.get(key(card, on));
    // A card with no entry counts as collapsed.
    return value != null && value;
  }

  public boolean toggle(String card, boolean on) {
    boolean next = !expanded(card, on);
    // Only one side per card is kept, so after the switch flips, the other side starts collapsed
    // until it is toggled.
    chosen.remove(key(card, !on));        // drop the opposite side's entry
    chosen.put(key(card, on), next);
    return next;
  }

  private static String key(String card, boolean on) { return card + (on ? "#on" : "#off"); }
}

package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure tab-selection state keyed by tab keys rather than indices. A missing or unknown selection
 * falls back to the first tab; with no tabs the selection stays null.
 */
public final class CardTabState {
  private final List<String> keys;
  private String selected;

  public CardTabState(List<String> keys, String selected) {
    // Copied, so later changes to the caller's list do not move tabs. With duplicate keys, indexOf
    // reports the first.
    this.keys = keys == null ? new ArrayList<>() : new ArrayList<>(keys);
    this.selected = (selected != null && this.keys.contains(selected))
        ? selected : (this.keys.isEmpty() ? null : this.keys.get(0));
  }

  public List<String> keys() { return List.copyOf(keys); }
  public String selectedKey() { return selected; }
  /**
   * Returns -1 only when there are no tabs, since the selection is always a contained key.
   */
  public int selectedIndex() { return selected == null ? -1 : keys.indexOf(selected); }
  public boolean select(String key) {
    // Reselecting the current key returns false, so true always means the selection changed.
    if (key == null || !keys.contains(key) || key.equals(selected)) return false;
    selected = key;
    return true;
  }
  public boolean select(int index) {
    // The bounds check runs before get, so out-of-range indexes return false instead of throwing.
    return index >= 0 && index < keys.size() && select(keys.get(index));
  }
}

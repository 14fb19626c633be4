package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Grouping policy for installer permissions: maps task goals to permission cards and
 * projects granted/missing state onto them. */
public final class PermissionGoals {
  public static final String BASE = "base";
  public static final String NOTIFY = "notify";
  public static final String FILES = "files";
  public static final String SHELL = "shell";
  public static final String BATTERY = "battery";
  public static final String STORAGE = "storage";
  public static final String CHANNEL = "channel";
  public static final String A11Y = "a11y";
  public static final String OVERLAY = "overlay";
  public static final String BACKGROUND = "bg";
  public static final String SCREEN = "screen";

 /** Stable order for the list of all cards. */
 private static final List<String> CARDS = Collections.unmodifiableList(
     List.of(NOTIFY, BATTERY, STORAGE, A11Y, OVERLAY, CHANNEL));

 private PermissionGoals() {}

 /** Every card in stable order. The list is immutable. */
 public static List<String> cards() { return CARDS; }

 public static List<String> goals() {
    // BASE maps to no cards. This order also sets the iteration order in recommended().
    return List.of(BASE, FILES, SCREEN, SHELL, BACKGROUND);
  }

  /** Recommended cards for a goal. The notification card appears in more than one goal;
   * recommended() collapses the duplicates. */
  public static List<String> cardsFor(String goal) {
    // Null and unknown goals have no cards.
    if (goal == null) return Collections.emptyList();
    return switch (goal) {
      case FILES -> List.of(STORAGE);
      case SCREEN -> List.of(A11Y, OVERLAY, NOTIFY);
      case SHELL -> List.of(CHANNEL);
      case BACKGROUND -> List.of(BATTERY, NOTIFY);
      default -> Collections.emptyList();
    };
  }

  public static Set<String> recommended(Set<String> goals) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    if (goals == null) return result;
    // Iterating goals() instead of the caller's set fixes the order and ignores unknown goals. For
    // example, {BACKGROUND, SCREEN} gives a11y, overlay, notify, battery.
    for (String goal : goals()) if (goals.contains(goal)) result.addAll(cardsFor(goal));
    return result;
  }

  /** The recommended subset in the stable {@link #CARDS} order. */
  public static List<String> recommendedCards(Set<String> goals) {
    Set<String> rec = recommended(goals);
    List<String> out = new ArrayList<>();
    for (String card : CARDS) if (rec.contains(card)) out.add(card);
    return Collections.unmodifiableList(out);
  }

  /** The remaining cards in the same stable order. */
  public static List<String> otherCards(Set<String> goals) {
    Set<String> rec = recommended(goals);
    List<String> out = new ArrayList<>();
    for (String card : CARDS) if (!rec.contains(card)) out.add(card);
    return Collections.unmodifiableList(out);
  }

  /** Number of unique recommended cards for the goal set. */
  public static int recommendedCount(Set<String> goals) {
    return recommended(goals).size();
  }

  public static boolean satisfied(String card, boolean[] grants) {
    // With fewer than 7 grant slots, every card counts as unsatisfied.
    if (card == null || grants == null || grants.length < 7) return false;
    return switch (card) {
      // Grant indices are positional, so the caller's array must follow this layout.
      case STORAGE -> grants[0];
      case OVERLAY -> grants[5];
      case NOTIFY -> grants[4];
      case BATTERY -> grants[6];
      case A11Y -> grants[3];
      // Either of two grants satisfies the channel card.
      case CHANNEL -> grants[1] || grants[2];
      default -> false;
    };
  }

  public static int recommendedDone(Set<String> goals, boolean[] grants) {
    int done = 0;
    // Each card is counted once even when several goals recommend it.
    for (String card : recommended(goals)) if (satisfied(card, grants)) done++;
    return done;
  }

  public static List<String> recommendedMissing(Set<String> goals, boolean[] grants) {
    List<String> missing = new ArrayList<>();
    for (String card : recommended(goals)) if (!satisfied(card, grants)) missing.add(card);
    return Collections.unmodifiableList(missing);
  }
}

/*
 * Case-insensitive substring search over two text fields per item, plus a sorter that lists
 * enabled matches first. filterAndSort runs every item through matches, then orders the matching
 * items by enabled state and by the normalized primary and secondary text. normalize is the one
 * place where null, surrounding whitespace and case are folded away.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

/** Small, UI-independent matching core for searchable lists. */
public final class AppSearch {
    private AppSearch() {
    }

    public static boolean matches(String query, String primary, String secondary) {
        String needle = normalize(query);
        // A blank or null query selects everything.
        if (needle.isEmpty()) {
            return true;
        }
        return normalize(primary).contains(needle) || normalize(secondary).contains(needle);
    }

    public static <T> List<T> filterAndSort(
            List<T> input,
            String query,
            Function<T, String> primary,
            Function<T, String> secondary,
            Predicate<T> enabled) {
        List<T> selected = new ArrayList<>();
        for (T item : input) {
            if (matches(query, primary.apply(item), secondary.apply(item))) {
                selected.add(item);
            }
        }
        // Sorting on the negated flag puts enabled items (false) before disabled ones (true).
        selected.sort(Comparator
                .comparing((T item) -> !enabled.test(item))
                .thenComparing(item -> normalize(primary.apply(item)))
                .thenComparing(item -> normalize(secondary.apply(item))));
        return selected;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

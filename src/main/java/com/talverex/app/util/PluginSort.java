package com.talverex.app.util;

import com.talverex.app.ui.PluginListPresenter;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;

/** Sort orders of the plugin list. */
public final class PluginSort {
    public enum Mode { AZ, ZA, ENABLED, UPDATES }

    private PluginSort() {}

    public static Comparator<PluginListPresenter.Row<?>> comparator(Mode mode,
            Function<PluginListPresenter.Row<?>, String> name,
            Function<PluginListPresenter.Row<?>, Boolean> enabled,
            Function<PluginListPresenter.Row<?>, Boolean> update) {
        Comparator<PluginListPresenter.Row<?>> byName = Comparator.comparing(
                row -> String.valueOf(name.apply(row)).toLowerCase(Locale.ROOT));
        if (mode == Mode.ZA) return byName.reversed();
        if (mode == Mode.ENABLED) return flagFirst(enabled).thenComparing(byName);
        if (mode == Mode.UPDATES) return flagFirst(update).thenComparing(byName);
        return byName;
    }

    private static Comparator<PluginListPresenter.Row<?>> flagFirst(
            Function<PluginListPresenter.Row<?>, Boolean> flag) {
        return Comparator.comparing(row -> !Boolean.TRUE.equals(flag.apply(row)));
    }
}

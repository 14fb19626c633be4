/*
 * Names the five backup scopes as string keys, in a fixed order.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BackupScopes {
    public static final String APPLICATION = "application";
    public static final String SESSIONS = "sessions";
    public static final String SETTINGS = "settings";
    public static final String PLUGINS = "plugins";
    public static final String PROJECTS = "projects";
    public static final List<String> ORDERED = List.of(APPLICATION, SESSIONS, SETTINGS, PLUGINS, PROJECTS);
    /**
     * The set keeps ORDERED's iteration order for membership checks, and neither collection can be
     * modified.
     */
    public static final Set<String> ALL = Collections.unmodifiableSet(new LinkedHashSet<>(ORDERED));

    private BackupScopes() {
    }
}

package com.talverex.app.util;

/**
 * Closed-vocabulary filter for listed rows. Rows carry a free-text kind label; the filter
 * only decides which rows are kept by mapping known backup / environment / plugin kinds
 * into a closed set. Unknown kinds fall under OTHER, and the mapping performs no I/O or
 * rewriting.
 */
public final class RetainedFilter {

    /** Keep every row. */
    public static final int ALL = 0;
    public static final int BACKUP = 1;
    public static final int ENVIRONMENT = 2;
    public static final int PLUGIN = 3;
    /** Rows whose kind is outside the known vocabulary. */
    public static final int OTHER = 4;
    /** Number of filter values, ALL included. */
    public static final int COUNT = 5;

    private RetainedFilter() {}

    /** The filter group a workspace kind belongs to. Null or unknown kinds map to OTHER. */
    public static int group(String kind) {
        if (kind == null) {
            return OTHER;
        }
        // Matching is exact and case-sensitive, so "backup" or " BACKUP" fall to OTHER. RESTORE,
        // RUNTIME and QUARANTINE share a group with their neighbours.
        switch (kind) {
            case "BACKUP":
            case "RESTORE":
                return BACKUP;
            case "RUNTIME":
            case "ENVIRONMENT":
                return ENVIRONMENT;
            case "QUARANTINE":
            case "PLUGIN":
                return PLUGIN;
            default:
                return OTHER;
        }
    }

    /** Whether a row of the given kind survives the active group selection. */
    public static boolean matches(int selectedGroup, String kind) {
        // ALL is tested before group(), so a null kind is kept under ALL but counts only as OTHER
        // otherwise.
        return selectedGroup == ALL || group(kind) == selectedGroup;
    }
}

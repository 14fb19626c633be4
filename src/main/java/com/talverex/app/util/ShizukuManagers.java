package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A fixed allow-list of Shizuku-protocol managers this harness recognizes, identified solely by
 * package name, and matched against installed packages as plain data.
 */
public final class ShizukuManagers {
    private ShizukuManagers() {
    }

    public static final String STELLAR = "roro.stellar.manager";

    /** Result of selecting a manager from the installed set. */
    public record Selection(String packageName, Kind kind) {
    }

    public enum Kind { SHIZUKU_PROTOCOL, STELLAR, NONE }

    /** A whitelisted candidate; order is the selection priority. */
    record Candidate(String packageName, Kind kind) {
    }

    /**
     * This is the only candidate, and list order is the selection priority.
     */
    private static final List<Candidate> WHITELIST = List.of(
            new Candidate(STELLAR, Kind.STELLAR));

    private static final List<String> KNOWN_PACKAGES = packagesOf(WHITELIST);

    /** The candidate package names, in priority order. */
    public static List<String> knownPackages() {
        return KNOWN_PACKAGES;
    }

    private static List<String> packagesOf(List<Candidate> candidates) {
        List<String> packages = new ArrayList<>(candidates.size());
        for (Candidate candidate : candidates) packages.add(candidate.packageName());
        // The copy is immutable, so knownPackages callers cannot alter it.
        return List.copyOf(packages);
    }

    public static boolean isStellar(String packageName) {
        return STELLAR.equals(packageName);
    }

    /**
     * Picks the manager to bind: a non-blank explicit override wins verbatim; otherwise the first
     * whitelisted candidate that is installed.
     */
    public static Selection choose(String override, Collection<String> installedPackages) {
        return choose(override, installedPackages, WHITELIST);
    }

    /**
     * This overload takes an arbitrary candidate list.
     */
    static Selection choose(String override, Collection<String> installedPackages,
            List<Candidate> candidates) {
        if (override != null && !override.isBlank()) {
            // An override is returned as given, without checking the installed set or the
            // whitelist, and is always reported as SHIZUKU_PROTOCOL, even for the STELLAR package.
            return new Selection(override, Kind.SHIZUKU_PROTOCOL);
        }
        // Null inputs yield NONE instead of throwing.
        if (installedPackages == null || candidates == null) {
            return new Selection(null, Kind.NONE);
        }
        for (Candidate candidate : candidates) {
            // Null candidates and null package names are skipped rather than matched.
            if (candidate == null || candidate.packageName() == null) continue;
            if (installedPackages.contains(candidate.packageName())) {
                return new Selection(candidate.packageName(), candidate.kind());
            }
        }
        return new Selection(null, Kind.NONE);
    }
}

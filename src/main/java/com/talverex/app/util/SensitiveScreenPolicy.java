/*
 * Holds an immutable sensitive-screen policy: a mode for each category, trusted and handoff
 * package lists, and a revision number. Each with method and reset return a new instance through
 * the private constructor. The constructor gives ASK to any category left unset and copies both
 * lists into insertion-ordered read-only sets. decide turns a category and a package into a
 * decision. encode and decode carry the policy to and from a line-based text form, and decode
 * falls back to defaults on any malformed input.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-category posture for detected sensitive surfaces. The policy has two axes: {@link Mode}
 * controls confirmation/handoff for each category, while the application lists give per-app
 * overrides. A trusted application wins over a category handoff; a handoff application wins over
 * the configured category mode.
 */
public final class SensitiveScreenPolicy {
    /**
     * Upper bound on each package list, enforced by withApps through checkedPackages and by
     * decode; it also sets decode's maximum line count.
     */
    public static final int MAX_APPS_PER_LIST = 64;
    /**
     * Longest encoded string, in chars, that decode will parse; longer input yields defaults.
     */
    static final int MAX_ENCODED = 100_000;
    /**
     * Written by encode as the first line; decode rejects any other first line.
     */
    private static final String SCHEMA = "1";

    public enum Category {
        PASSWORD,
        OTP,
        PAYMENT,
        SYSTEM_SECURITY,
        /** Conservative classification for sensitive input outside the named categories. */
        SECURE_UNKNOWN
    }

    public enum Mode {
        OFF,
        ASK,
        HANDOFF
    }

    public enum Decision { ALLOW, ASK, HANDOFF }

    /**
     * A non-negative counter; each with or reset call advances it by one through nextRevision, and
     * withRevision only moves it forward or keeps it.
     */
    private final long revision;
    private final EnumMap<Category, Mode> modes;
    private final Set<String> trustApps;
    private final Set<String> handoffApps;

    private SensitiveScreenPolicy(
            EnumMap<Category, Mode> modes, Set<String> trustApps, Set<String> handoffApps,
            long revision) {
        // Package entries are not checked here; withApps and decode check them before they
        // construct a policy.
        if (modes == null || trustApps == null || handoffApps == null || revision < 0L) {
            throw new IllegalArgumentException();
        }
        // Every category ends up with a mode, defaulting to ASK, so mode and encode never meet a
        // missing key.
        EnumMap<Category, Mode> validatedModes = new EnumMap<>(Category.class);
        for (Category category : Category.values()) {
            validatedModes.put(category, modes.getOrDefault(category, Mode.ASK));
        }
        this.modes = validatedModes;
        // The copies keep later changes to the caller's sets out of this policy, and LinkedHashSet
        // keeps the given order for encode.
        this.trustApps = Collections.unmodifiableSet(new LinkedHashSet<>(trustApps));
        this.handoffApps = Collections.unmodifiableSet(new LinkedHashSet<>(handoffApps));
        this.revision = revision;
    }

    public static SensitiveScreenPolicy defaults() {
        // With an empty map, every category resolves to ASK; both lists are empty and the revision
        // is zero.
        return new SensitiveScreenPolicy(new EnumMap<>(Category.class), Set.of(), Set.of(), 0L);
    }

    public long revision() { return revision; }

    public Mode mode(Category category) {
        // A null category reads as ASK.
        return category == null ? Mode.ASK : modes.getOrDefault(category, Mode.ASK);
    }

    public Set<String> trustApps() { return trustApps; }

    public Set<String> handoffApps() { return handoffApps; }

    /**
     * Precedence: a null category allows; otherwise a trusted package allows, then a handoff
     * package hands off, and only after that does the category mode apply. Example: PAYMENT set to
     * OFF with the package in handoffApps gives HANDOFF.
     */
    public Decision decide(Category category, String packageName) {
        if (category == null) return Decision.ALLOW;
        if (packageName != null && trustApps.contains(packageName)) return Decision.ALLOW;
        if (packageName != null && handoffApps.contains(packageName)) return Decision.HANDOFF;
        return switch (mode(category)) {
            case OFF -> Decision.ALLOW;
            case ASK -> Decision.ASK;
            case HANDOFF -> Decision.HANDOFF;
        };
    }

    public SensitiveScreenPolicy withMode(Category category, Mode mode) {
        // Null arguments return this same instance, with the revision unchanged.
        if (category == null || mode == null) return this;
        EnumMap<Category, Mode> next = new EnumMap<>(modes);
        next.put(category, mode);
        return new SensitiveScreenPolicy(next, trustApps, handoffApps, nextRevision());
    }

    public SensitiveScreenPolicy withApps(Set<String> trust, Set<String> handoff) {
        // Null sets become empty; a rejected package or a list over the cap throws before anything
        // is built.
        Set<String> validatedTrust = checkedPackages(trust);
        Set<String> validatedHandoff = checkedPackages(handoff);
        // A package may sit in only one list; overlap throws here instead of being settled by
        // decide's trust-first order.
        for (String packageName : validatedTrust) {
            if (validatedHandoff.contains(packageName)) {
                throw new IllegalArgumentException("SENSITIVE_APP_DUPLICATE");
            }
        }
        return new SensitiveScreenPolicy(modes, validatedTrust, validatedHandoff,
                nextRevision());
    }

    public SensitiveScreenPolicy withRevision(long nextRevision) {
        // An equal revision is accepted, so reapplying the current revision yields an equivalent
        // instance.
        if (nextRevision < revision) {
            throw new IllegalArgumentException("SENSITIVE_REVISION_BACKWARDS");
        }
        return new SensitiveScreenPolicy(modes, trustApps, handoffApps, nextRevision);
    }

    /**
     * Clears modes and lists like defaults but still advances the revision, so a reset stays
     * ordered after the state it replaces.
     */
    public SensitiveScreenPolicy reset() {
        return new SensitiveScreenPolicy(new EnumMap<>(Category.class), Set.of(), Set.of(),
                nextRevision());
    }

    private long nextRevision() {
        // Saturates instead of overflowing: revision 5 gives 6, while Long.MAX_VALUE stays
        // Long.MAX_VALUE.
        return revision >= Long.MAX_VALUE - 1L ? Long.MAX_VALUE : revision + 1L;
    }

    private static Set<String> checkedPackages(Set<String> source) {
        Set<String> result = new LinkedHashSet<>();
        if (source == null) return result;
        for (String packageName : source) {
            if (!ScreenConfirmationPolicy.validPackage(packageName)) {
                throw new IllegalArgumentException("INVALID_SENSITIVE_APP");
            }
            result.add(packageName);
            // The check runs after each add, so the 65th distinct package throws.
            if (result.size() > MAX_APPS_PER_LIST) {
                throw new IllegalArgumentException("SENSITIVE_APP_LIMIT");
            }
        }
        return result;
    }

    public String encode() {
        // Layout: a schema line, a revision line, one NAME=MODE line per category in enum order,
        // then T= lines for trusted and H= lines for handoff packages; every line ends with a
        // newline, which leaves an empty last element after decode's split.
        StringBuilder out = new StringBuilder(SCHEMA).append('\n').append(revision).append('\n');
        for (Category category : Category.values()) {
            out.append(category.name()).append('=').append(mode(category).name()).append('\n');
        }
        for (String packageName : trustApps) out.append("T=").append(packageName).append('\n');
        for (String packageName : handoffApps) out.append("H=").append(packageName).append('\n');
        return out.toString();
    }

    /** Untrusted storage never fails open: corrupt data reverts to the conservative product default. */
    public static SensitiveScreenPolicy decode(String encoded) {
        try {
            if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_ENCODED) {
                return defaults();
            }
            // The -1 limit keeps trailing empty strings, so the final element is empty exactly
            // when the text ends with a newline.
            String[] lines = encoded.split("\n", -1);
            // With five categories, a valid text splits into 8 elements at least (schema,
            // revision, five modes, trailing empty) and 136 at most (adding 64 entries for each
            // list).
            if (lines.length < Category.values().length + 3
                    || lines.length > Category.values().length + MAX_APPS_PER_LIST * 2 + 3
                    || !lines[lines.length - 1].isEmpty()
                    || !SCHEMA.equals(lines[0])) {
                return defaults();
            }
            // A non-numeric revision throws NumberFormatException, which the outer catch turns
            // into defaults.
            long revision = Long.parseLong(lines[1]);
            if (revision < 0L) return defaults();
            EnumMap<Category, Mode> modes = new EnumMap<>(Category.class);
            // The mode lines may come in any order; an unknown name makes valueOf throw, and a
            // repeated category shows up as put returning a previous value.
            for (int i = 2; i < 2 + Category.values().length; i++) {
                String[] parts = lines[i].split("=", -1);
                if (parts.length != 2 || modes.put(Category.valueOf(parts[0]),
                        Mode.valueOf(parts[1])) != null) {
                    return defaults();
                }
            }
            if (modes.size() != Category.values().length) return defaults();
            Set<String> trust = new LinkedHashSet<>();
            Set<String> handoff = new LinkedHashSet<>();
            // Stops before the trailing empty element; each remaining line must start with T= or
            // H=.
            for (int i = 2 + Category.values().length; i < lines.length - 1; i++) {
                String line = lines[i];
                if (line.startsWith("T=")) {
                    String packageName = line.substring(2);
                    if (!ScreenConfirmationPolicy.validPackage(packageName)
                            || !trust.add(packageName)) return defaults();
                } else if (line.startsWith("H=")) {
                    String packageName = line.substring(2);
                    if (!ScreenConfirmationPolicy.validPackage(packageName)
                            || !handoff.add(packageName)) return defaults();
                } else {
                    return defaults();
                }
                if (trust.size() > MAX_APPS_PER_LIST || handoff.size() > MAX_APPS_PER_LIST) {
                    return defaults();
                }
            }
            // Overlap between the lists is rejected here, as it is in withApps.
            for (String packageName : trust) {
                if (handoff.contains(packageName)) return defaults();
            }
            return new SensitiveScreenPolicy(modes, trust, handoff, revision);
        } catch (RuntimeException unsafe) {
            return defaults();
        }
    }

    public static String labelCode(Category category) {
        // Null maps to the SECURE_UNKNOWN label.
        return category == null ? Category.SECURE_UNKNOWN.name() : category.name();
    }
}

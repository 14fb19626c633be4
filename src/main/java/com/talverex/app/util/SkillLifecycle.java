/*
 * Validates and transforms skill file names and trash records. member checks a single name
 * segment, and toggledFile flips a markdown file between its enabled and disabled names. TrashMeta
 * writes and reads a key=value record for a deleted item, and decode revalidates through of. The
 * retention helpers parse a day count, fall back to the default when a count is out of range, and
 * compute expiry and days left from the deletion time.
 */
package com.talverex.app.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Pure lifecycle primitives for skill files and the skill trash. */
public final class SkillLifecycle {
    public static final String DOCUMENT = "SKILL.md";
    public static final String DISABLED_SUFFIX = ".disabled";
    public static final String DISABLED_DOCUMENT = DOCUMENT + DISABLED_SUFFIX;
    public static final int DEFAULT_RETENTION_DAYS = 30;
    public static final int MIN_RETENTION_DAYS = 1;
    public static final int MAX_RETENTION_DAYS = 365;
    public static final int MAX_TRASH_ENTRIES = 512;
    public static final int MAX_META_BYTES = 4_096;
    public static final long DAY_MILLIS = 86_400_000L;
    public static final String TRASH_DIRECTORY = ".dsha-skill-trash";
    public static final String TRASH_META = "meta";
    public static final String TRASH_ITEM = "item";

    public enum Kind { DIRECTORY, FILE }

    /**
     * The constructor stores fields without checks; of and decode run the validation.
     */
    public static final class TrashMeta {
        public final String member;
        public final String name;
        public final Kind kind;
        public final long deletedAt;

        public TrashMeta(String member, String name, Kind kind, long deletedAt) {
            this.member = member;
            this.name = name;
            this.kind = kind;
            this.deletedAt = deletedAt;
        }

        /**
         * Writes five newline-terminated key=value lines with version first; decode requires
         * exactly these keys.
         */
        public byte[] encode() {
            StringBuilder out = new StringBuilder();
            out.append("version=1\n");
            out.append("member=").append(member).append('\n');
            out.append("name=").append(name).append('\n');
            out.append("kind=").append(kind == Kind.DIRECTORY ? "directory" : "file").append('\n');
            out.append("deleted=").append(deletedAt).append('\n');
            return out.toString().getBytes(StandardCharsets.UTF_8);
        }

        public static TrashMeta of(String member, String name, Kind kind, long deletedAt)
                throws java.io.IOException {
            try {
                // Rejects any member name that member refuses and rewraps the failure under this
                // record's error code.
                member(member);
            } catch (java.io.IOException incomplete) {
                throw new java.io.IOException("SKILL_TRASH_META", incomplete);
            }
            // The name must be 1 to 128 chars of lowercase letters and digits in hyphen-separated
            // runs; for example, pdf-tools passes while -tools and pdf--tools fail.
            if (name == null || name.isEmpty() || name.length() > 128
                    || !name.matches("[a-z0-9]+(?:-[a-z0-9]+)*")) {
                throw new java.io.IOException("SKILL_TRASH_META");
            }
            // A FILE entry must name a markdown file, either enabled (.md) or disabled
            // (.md.disabled).
            if (kind == Kind.FILE && !member.endsWith(".md")
                    && !disabledFile(member)) {
                throw new java.io.IOException("SKILL_TRASH_META");
            }
            if (deletedAt <= 0) throw new java.io.IOException("SKILL_TRASH_META");
            return new TrashMeta(member, name, kind, deletedAt);
        }

        public static TrashMeta decode(byte[] data) throws java.io.IOException {
            // The size is capped at MAX_META_BYTES before any decoding.
            if (data == null || data.length == 0 || data.length > MAX_META_BYTES) {
                throw new java.io.IOException("SKILL_TRASH_META");
            }
            String text = new String(data, StandardCharsets.UTF_8);
            if (!text.endsWith("\n")) throw new java.io.IOException("SKILL_TRASH_META");
            Map<String, String> values = new LinkedHashMap<>();
            // The required final newline is dropped first, so an empty line anywhere still fails
            // the separator check.
            for (String line : text.substring(0, text.length() - 1).split("\n", -1)) {
                int separator = line.indexOf('=');
                // The key is split at the first '=', so a value may itself contain '='; a line
                // with no '=', or one that starts with it, fails.
                if (separator <= 0) throw new java.io.IOException("SKILL_TRASH_META");
                String key = line.substring(0, separator);
                if (values.put(key, line.substring(separator + 1)) != null) {
                    throw new java.io.IOException("SKILL_TRASH_META");
                }
            }
            // The key set must match exactly, so missing keys and extra keys both fail.
            if (!values.keySet().equals(java.util.Set.of(
                    "version", "member", "name", "kind", "deleted"))
                    || !"1".equals(values.get("version"))) {
                throw new java.io.IOException("SKILL_TRASH_META");
            }
            Kind kind = "directory".equals(values.get("kind")) ? Kind.DIRECTORY
                    : "file".equals(values.get("kind")) ? Kind.FILE : null;
            if (kind == null) throw new java.io.IOException("SKILL_TRASH_META");
            long deletedAt;
            try {
                deletedAt = Long.parseLong(values.get("deleted"));
            } catch (NumberFormatException malformed) {
                throw new java.io.IOException("SKILL_TRASH_META", malformed);
            }
            // Final validation goes through of, so decoded records meet the same rules as newly
            // built ones.
            return of(values.get("member"), values.get("name"), kind, deletedAt);
        }
    }

    private SkillLifecycle() {
    }

    public static boolean disabledFile(String member) {
        // True only when a base name comes before .md.disabled: a.md.disabled passes, while
        // .md.disabled alone does not.
        return member != null && member.endsWith(".md" + DISABLED_SUFFIX)
                && member.length() > ".md".length() + DISABLED_SUFFIX.length();
    }

    public static String toggledFile(String member) throws java.io.IOException {
        member(member);
        // For example, notes.md becomes notes.md.disabled and notes.md.disabled becomes notes.md;
        // any other name throws.
        if (disabledFile(member)) {
            return member.substring(0, member.length() - DISABLED_SUFFIX.length());
        }
        if (!member.endsWith(".md") || member.length() <= 3) {
            throw new java.io.IOException("SKILL_STATE_NAME");
        }
        return member + DISABLED_SUFFIX;
    }

    public static String member(String value) throws java.io.IOException {
        // Accepts one name of at most 255 chars with no slash, backslash, NUL or line break and no
        // leading dot, which also excludes . and ..; the line-break ban keeps a member from
        // splitting a meta line.
        if (value == null || value.isEmpty() || value.length() > 255
                || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0
                || value.indexOf('\0') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0 || value.startsWith(".")) {
            throw new java.io.IOException("SKILL_MEMBER");
        }
        return value;
    }

    private static final Pattern SLOT = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Matches only lowercase hex groups of 8-4-4-4-12 characters.
     */
    public static boolean slot(String value) {
        return value != null && SLOT.matcher(value).matches();
    }

    public static int parseRetention(String value) {
        if (value == null) return -1;
        String text = value.trim();
        // After trimming, the text must be one to three ASCII digits, so signs and values of 1000
        // or more are rejected before parseInt; for example, 030 gives 30, while 0 and 400 give
        // -1.
        if (text.isEmpty() || text.length() > 3) return -1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) < '0' || text.charAt(index) > '9') return -1;
        }
        int days = Integer.parseInt(text);
        return days >= MIN_RETENTION_DAYS && days <= MAX_RETENTION_DAYS ? days : -1;
    }

    public static boolean expired(long deletedAt, long now, int retentionDays) {
        // A non-positive or future deletion time never expires; the day count goes through
        // retention, so an invalid count means 30 days.
        return deletedAt > 0 && now >= deletedAt
                && now - deletedAt >= retention(retentionDays) * DAY_MILLIS;
    }

    public static int remainingDays(long deletedAt, long now, int retentionDays) {
        long deadline = retention(retentionDays) * DAY_MILLIS;
        // A clock behind the deletion time counts as no elapsed time.
        long elapsed = now < deletedAt ? 0L : now - deletedAt;
        long remaining = deadline - elapsed;
        if (remaining <= 0) return 0;
        // Rounds up to whole days: with 30-day retention and 29.5 days elapsed, half a day remains
        // and the result is 1.
        return (int) ((remaining + DAY_MILLIS - 1L) / DAY_MILLIS);
    }

    public static int retention(int days) {
        // Out-of-range values fall back to DEFAULT_RETENTION_DAYS instead of being clamped to the
        // bounds.
        return days < MIN_RETENTION_DAYS || days > MAX_RETENTION_DAYS
                ? DEFAULT_RETENTION_DAYS : days;
    }
}

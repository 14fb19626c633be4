/*
 * Reads the text of a YAML-like hosts file in one pass and reduces it to a Result describing the
 * github.com block: the login, whether a token is stored, which layout holds it, the account
 * names, scopes, git protocol and the names of other hosts. parse tracks the current host, section
 * and indent unit as it goes, and calls scalar, addScopes and hostName to check single values. Any
 * structure it does not model, and any breach of the size limits, returns Result.malformed()
 * instead of partial data. Token values are only counted, not kept.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GhHostsFile {
    /**
     * Counted after splitting on newlines, so a trailing newline adds one empty piece to the
     * count.
     */
    public static final int MAX_LINES = 512;
    /**
     * Measured in chars after one trailing carriage return is removed.
     */
    public static final int MAX_LINE = 4096;
    /**
     * A 33rd account name makes the whole file malformed.
     */
    private static final int MAX_ACCOUNTS = 32;
    /**
     * Scopes past this cap are dropped without error.
     */
    private static final int MAX_SCOPES = 64;
    /**
     * Caps distinct host names other than github.com; further ones are dropped without error.
     */
    private static final int MAX_HOSTS = 16;

    private GhHostsFile() {
    }

    public enum Status {
        OK,
        MALFORMED
    }

    /**
     * Immutable snapshot; the lists are copied, so the parser's working lists cannot change it
     * afterwards.
     */
    public static final class Result {
        public final Status status;
        public final String login;
        public final boolean credentialStored;
        public final boolean usersLayout;
        public final boolean legacyLayout;
        public final List<String> accounts;
        public final List<String> scopes;
        public final String gitProtocol;
        public final List<String> otherHosts;
        /**
         * Number of oauth_token keys seen under github.com, at entry level and under accounts
         * together.
         */
        public final int tokenFields;

        private Result(
                Status status,
                String login,
                boolean credentialStored,
                boolean usersLayout,
                boolean legacyLayout,
                List<String> accounts,
                List<String> scopes,
                String gitProtocol,
                List<String> otherHosts,
                int tokenFields
        ) {
            this.status = status;
            this.login = login;
            this.credentialStored = credentialStored;
            this.usersLayout = usersLayout;
            this.legacyLayout = legacyLayout;
            this.accounts = List.copyOf(accounts);
            this.scopes = List.copyOf(scopes);
            this.gitProtocol = gitProtocol;
            this.otherHosts = List.copyOf(otherHosts);
            this.tokenFields = tokenFields;
        }

        /**
         * Returned on any rejection: login is null, every flag is false, the lists are empty and
         * gitProtocol is empty.
         */
        public static Result malformed() {
            return new Result(
                    Status.MALFORMED,
                    null,
                    false,
                    false,
                    false,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    "",
                    Collections.emptyList(),
                    0
            );
        }

        @Override
        public String toString() {
            // Prints only part of the state; no token value is held here to print.
            return "GhHostsFile{"
                    + "status=" + status
                    + ", login=" + login
                    + ", credentialStored=" + credentialStored
                    + ", usersLayout=" + usersLayout
                    + ", accounts=" + accounts
                    + ", otherHosts=" + otherHosts
                    + '}';
        }
    }

    public static Result parse(String text) {
        // Null is parsed like empty text, which yields an OK result with no login and no
        // credential.
        String input = text == null ? "" : text;
        // The limit is compared with the char count, not with an encoded byte count.
        if (input.length() > GhManagedInstall.MAX_HOSTS_BYTES) {
            return Result.malformed();
        }
        // The -1 limit keeps trailing empty pieces, so "a:\n" gives two lines; blank ones are
        // skipped below.
        String[] lines = input.split("\n", -1);
        if (lines.length > MAX_LINES) {
            return Result.malformed();
        }

        // currentHost is null until the first top-level key. section is "users" after a users key
        // and "user" once an account name is read. entryIndent stays -1 until the first indented
        // key under github.com.
        String currentHost = null;
        String currentAccount = null;
        String section = "";
        int entryIndent = -1;
        boolean inGithub = false;
        boolean usersLayout = false;
        boolean legacyAuth = false;
        int tokenFields = 0;
        int githubBlocks = 0;
        String topLogin = "";
        String gitProtocol = "";
        final List<String> accounts = new ArrayList<>();
        final List<String> otherHosts = new ArrayList<>();
        final List<String> scopes = new ArrayList<>();
        final Map<String, Boolean> accountTokens = new LinkedHashMap<>();

        for (String rawLine : lines) {
            // Drops one trailing CR so that CRLF files parse like LF files.
            String line = rawLine.endsWith("\r")
                    ? rawLine.substring(0, rawLine.length() - 1)
                    : rawLine;
            // Runs before comment lines are skipped, so a tab even inside a comment rejects the
            // file.
            if (line.length() > MAX_LINE || line.indexOf('\t') >= 0) {
                return Result.malformed();
            }
            String stripped = line.strip();
            // Only whole-line comments are skipped; a "#" after a value stays part of that value.
            if (stripped.isEmpty() || stripped.startsWith("#")) {
                continue;
            }
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') {
                indent++;
            }
            if (indent == line.length()) {
                continue;
            }
            // The key ends at the first colon, so values may contain colons; a line with no colon,
            // or one starting with a colon, is rejected.
            int colon = stripped.indexOf(':');
            if (colon <= 0) {
                return Result.malformed();
            }
            String key = stripped.substring(0, colon).strip();
            String value = stripped.substring(colon + 1).strip();
            // A key with an inner space, such as "my key: x", is rejected.
            if (key.isEmpty() || key.indexOf(' ') >= 0) {
                return Result.malformed();
            }

            // Top-level lines must be bare host names with nothing after the colon, e.g.
            // "github.com:".
            if (indent == 0) {
                if (!value.isEmpty()) {
                    return Result.malformed();
                }
                if (!hostName(key)) {
                    return Result.malformed();
                }
                // A second github.com block is rejected; other hosts are recorded once each, up to
                // MAX_HOSTS.
                inGithub = "github.com".equals(key);
                if (inGithub) {
                    if (githubBlocks++ != 0) {
                        return Result.malformed();
                    }
                } else if (otherHosts.size() < MAX_HOSTS && !otherHosts.contains(key)) {
                    otherHosts.add(key);
                }
                // Each new host resets the account, section and indent unit, so nesting state does
                // not carry from one block into the next.
                currentHost = key;
                currentAccount = null;
                section = "";
                entryIndent = -1;
                continue;
            }
            // An indented line before any host line is rejected.
            if (currentHost == null) {
                return Result.malformed();
            }
            // Lines under other hosts are skipped after the common key checks; their indents are
            // not validated.
            if (!inGithub) {
                continue;
            }
            // The first indented key under the host fixes the indent unit; deeper levels are multiples of it.
            int expected = entryIndent < 0 ? indent : entryIndent;

            // Entry level. Clearing currentAccount means account fields below need a fresh account
            // name. With a unit of 4, entry keys sit at 4, account names at 8 and account fields
            // at 12.
            if (indent == expected) {
                currentAccount = null;
                entryIndent = expected;
                // An empty user is allowed, which leaves the login to the single-account fallback
                // after the loop.
                if (key.equals("user")) {
                    String scalar = scalar(value);
                    if (scalar == null) {
                        return Result.malformed();
                    }
                    if (!scalar.isEmpty() && !GhAuthCommands.validAccount(scalar)) {
                        return Result.malformed();
                    }
                    topLogin = scalar;
                    section = "";
                } else if (key.equals("oauth_token")) {
                    String scalar = scalar(value);
                    if (scalar == null || scalar.isEmpty()) {
                        return Result.malformed();
                    }
                    legacyAuth = true;
                    tokenFields++;
                    section = "";
                } else if (key.equals("git_protocol")) {
                    String scalar = scalar(value);
                    if (scalar == null) {
                        return Result.malformed();
                    }
                    if (!scalar.isEmpty() && !scalar.matches("[A-Za-z0-9+._-]{1,64}")) {
                        return Result.malformed();
                    }
                    gitProtocol = scalar;
                    section = "";
                } else if (key.equals("users")) {
                    if (!value.isEmpty()) {
                        return Result.malformed();
                    }
                    usersLayout = true;
                    section = "users";
                } else if (key.equals("scopes")) {
                    addScopes(scopes, value);
                    section = "";
                } else {
                    section = "";
                }
            } else if (expected <= 0) {
                return Result.malformed();
            } else if (indent == expected * 2) {
                if (!"users".equals(section) && !"user".equals(section)) {
                    return Result.malformed();
                }
                if (!value.isEmpty()) {
                    return Result.malformed();
                }
                if (!GhAuthCommands.validAccount(key)) {
                    return Result.malformed();
                }
                if (accounts.size() >= MAX_ACCOUNTS || accountTokens.containsKey(key)) {
                    return Result.malformed();
                }
                currentAccount = key;
                section = "user";
                accounts.add(key);
                accountTokens.put(key, false);
            } else if (indent == expected * 3) {
                if (!"user".equals(section) || currentAccount == null) {
                    return Result.malformed();
                }
                if (key.equals("oauth_token")) {
                    String scalar = scalar(value);
                    if (scalar == null || scalar.isEmpty()) {
                        return Result.malformed();
                    }
                    accountTokens.put(currentAccount, true);
                    tokenFields++;
                }
            } else {
                return Result.malformed();
            }
        }

        // An explicit user wins; without one, a lone account becomes the login, while two or more
        // accounts leave it null.
        String account = topLogin;
        if (account.isEmpty() && accounts.size() == 1) {
            account = accounts.get(0);
        }
        // A legacy token counts as stored first, then the chosen account's token, then any
        // account's token. Example: accounts alice without a token and bob with one, and no user,
        // give a null login but credentialStored true.
        boolean tokenStored = legacyAuth;
        if (!tokenStored && account != null && !account.isEmpty()) {
            tokenStored = Boolean.TRUE.equals(accountTokens.get(account));
        }
        if (!tokenStored) {
            for (boolean stored : accountTokens.values()) {
                if (stored) {
                    tokenStored = true;
                    break;
                }
            }
        }
        // The layout counts as legacy only when the entry-level token appears with no users block.
        boolean legacyLayout = legacyAuth && !usersLayout;
        return new Result(
                Status.OK,
                account.isEmpty() ? null : account,
                tokenStored,
                usersLayout,
                legacyLayout,
                accounts,
                scopes,
                gitProtocol,
                otherHosts,
                tokenFields
        );
    }

    /**
     * Returns null for values that start with a YAML anchor, alias, tag, flow or block-scalar
     * marker, and for an unclosed quote. A quoted value loses its quotes and its surrounding
     * spaces, but escapes are not processed. Plain text is returned unchanged.
     */
    private static String scalar(String value) {
        if (value.isEmpty()) {
            return "";
        }
        char first = value.charAt(0);
        if (first == '&' || first == '*' || first == '!'
                || first == '{' || first == '[' || first == '|' || first == '>') {
            return null;
        }
        if (first == '"' || first == '\'') {
            if (value.length() < 2 || value.charAt(value.length() - 1) != first) {
                return null;
            }
            return value.substring(1, value.length() - 1).strip();
        }
        return value;
    }

    /**
     * Accepts an inline list with optional brackets, split on commas and whitespace, with quotes
     * removed; e.g. [repo, "read:org"] adds repo and read:org. Invalid, duplicate or over-cap
     * entries are dropped without error.
     */
    private static void addScopes(List<String> scopes, String value) {
        if (value.isEmpty()) {
            return;
        }
        String stripped = value.strip();
        if (stripped.startsWith("[") && stripped.endsWith("]")) {
            stripped = stripped.substring(1, stripped.length() - 1);
        }
        for (String part : stripped.split("[,\\s]+")) {
            String scope = part.strip()
                    .replace("\"", "")
                    .replace("'", "");
            if (!scope.isEmpty()
                    && scope.matches("[A-Za-z0-9:_-]{1,64}")
                    && !scopes.contains(scope)
                    && scopes.size() < MAX_SCOPES) {
                scopes.add(scope);
            }
        }
    }

    /**
     * Must start with a letter or digit, followed by up to 252 letters, digits, dots or hyphens,
     * so at most 253 chars; an underscore fails and rejects the file.
     */
    private static boolean hostName(String value) {
        return value.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,252})");
    }
}

package com.talverex.app.util;

/** gh auth command lines run in the guest; the token stays in the container's hosts.yml. */
public final class GhAuthCommands {
    private GhAuthCommands() {}

    /** Web/device flow with gh's default scopes; the token is written to hosts.yml, not a keyring. */
    public static String login() {
        return "gh auth login --hostname github.com --git-protocol https --web --insecure-storage";
    }

    public static String refresh() {
        return "gh auth refresh --hostname github.com";
    }

    /** Non-interactive online check. */
    public static String probe() {
        return "gh auth status --hostname github.com";
    }

    public static String[] loginGuestArgv() { return guest(login()); }

    public static String[] refreshGuestArgv() { return guest(refresh()); }

    public static String[] statusGuestArgv() { return guest(probe()); }

    /** A null account logs out the active one; an invalid name throws IllegalArgumentException. */
    public static String logout(String account) {
        if (account == null) return "gh auth logout --hostname github.com";
        if (!validAccount(account)) throw new IllegalArgumentException("GH_ACCOUNT_INVALID");
        return "gh auth logout --hostname github.com --user " + ShellQuote.arg(account);
    }

    /** A GitHub login: 1-39 letters, digits or hyphens, not starting or ending with a hyphen. */
    public static boolean validAccount(String account) {
        return account != null && account.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,37}[A-Za-z0-9])?");
    }

    private static String[] guest(String command) {
        return new String[] {"/bin/bash", "-lc", command};
    }
}

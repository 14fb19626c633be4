/*
 * Reduces environment readiness and a parsed hosts Result to one Login state; canLogout then tells
 * which of those states have a stored credential.
 */
package com.talverex.app.util;

public final class GhLoginState {
    private GhLoginState() {
    }

    public enum Login {
        NOT_LOGGED_IN,
        LOGGED_IN,
        CREDENTIAL_MISSING,
        ACCOUNT_UNKNOWN,
        MALFORMED,
        OTHER_HOSTS_ONLY
    }

    /**
     * Checks run in order and the first match wins. Identity means a login or any account name.
     * With a credential, a null login (e.g. two accounts and no user) gives ACCOUNT_UNKNOWN; an
     * identity without a credential gives CREDENTIAL_MISSING.
     */
    public static Login classify(boolean envReady, GhHostsFile.Result parsed) {
        if (parsed == null || !envReady) {
            return Login.NOT_LOGGED_IN;
        }
        if (parsed.status == GhHostsFile.Status.MALFORMED) {
            return Login.MALFORMED;
        }
        boolean hasGithubIdentity = parsed.login != null || !parsed.accounts.isEmpty();
        if (!hasGithubIdentity && !parsed.credentialStored && !parsed.otherHosts.isEmpty()) {
            return Login.OTHER_HOSTS_ONLY;
        }
        if (parsed.credentialStored && hasGithubIdentity) {
            return parsed.login == null ? Login.ACCOUNT_UNKNOWN : Login.LOGGED_IN;
        }
        if (parsed.credentialStored) {
            return Login.ACCOUNT_UNKNOWN;
        }
        if (hasGithubIdentity) {
            return Login.CREDENTIAL_MISSING;
        }
        return Login.NOT_LOGGED_IN;
    }

    /**
     * True exactly for the two states that classify returns only when credentialStored is set.
     */
    public static boolean canLogout(Login state) {
        return state == Login.LOGGED_IN || state == Login.ACCOUNT_UNKNOWN;
    }
}

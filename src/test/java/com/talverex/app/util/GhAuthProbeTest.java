package com.talverex.app.util;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GhAuthProbeTest {
    private static GhAuthProbe.State state(int exit, String output) {
        return GhAuthProbe.classify(exit, false, output).state;
    }

    @Test
    public void validStatusCarriesItsScopes() {
        GhAuthProbe.Result result = GhAuthProbe.classify(0, false,
                "github.com\n  ✓ Logged in to github.com account octo (/root/.config/gh/hosts.yml)\n"
                        + "  - Token scopes: 'gist', 'read:org', 'repo'\n");
        assertEquals(GhAuthProbe.State.VALID, result.state);
        assertEquals(List.of("gist", "read:org", "repo"), result.scopes);
    }

    @Test
    public void specificCausesOutrankTheLoginFailure() {
        String failed = "X Failed to log in to github.com account octo\n";
        assertEquals(GhAuthProbe.State.TLS_CA_FAILURE, state(1, failed + "x509: certificate signed by unknown authority"));
        assertEquals(GhAuthProbe.State.NETWORK_ERROR, state(1, failed + "dial tcp: lookup api.github.com: no such host"));
        assertEquals(GhAuthProbe.State.TOKEN_INVALID, state(1, failed + "- The token in hosts.yml is invalid."));
        assertEquals(GhAuthProbe.State.NOT_LOGGED_IN, state(1, "You are not logged into any GitHub hosts."));
        assertEquals(GhAuthProbe.State.BINARY_UNAVAILABLE, state(127, "sh: gh: not found"));
        assertEquals(GhAuthProbe.State.TIMEOUT, GhAuthProbe.classify(-1, true, "Logged in to github.com").state);
        GhAuthProbe.Result other = GhAuthProbe.classify(2, false, "x".repeat(500));
        assertEquals(GhAuthProbe.State.ERROR, other.state);
        assertTrue(other.detail.length() <= 240 && other.scopes.isEmpty());
    }
}

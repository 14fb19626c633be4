package com.talverex.app.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class GhAuthCommandsTest {
    @Test
    public void logoutNamesOnlyAValidAccount() {
        assertEquals("gh auth logout --hostname github.com", GhAuthCommands.logout(null));
        assertEquals("gh auth logout --hostname github.com --user 'octo-cat'", GhAuthCommands.logout("octo-cat"));
        assertThrows(IllegalArgumentException.class, () -> GhAuthCommands.logout("x'; rm -rf /"));
        assertTrue(GhAuthCommands.validAccount("a".repeat(39)));
        assertFalse(GhAuthCommands.validAccount("a".repeat(40)));
        assertFalse(GhAuthCommands.validAccount("-octo"));
        assertFalse(GhAuthCommands.validAccount("octo-"));
        assertFalse(GhAuthCommands.validAccount(""));
    }
}

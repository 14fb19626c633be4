package com.talverex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoSurfacePolicyTest {
    @Test
    public void surfaceFollowsWindowSize() {
        assertEquals(InfoSurfacePolicy.Kind.POPOVER, InfoSurfacePolicy.kind(800, 1000, true));
        assertEquals(InfoSurfacePolicy.Kind.DIALOG, InfoSurfacePolicy.kind(800, 1000, false));
        assertEquals(InfoSurfacePolicy.Kind.SHEET, InfoSurfacePolicy.kind(400, 800, true));
        assertEquals(InfoSurfacePolicy.Kind.COMPACT_DIALOG, InfoSurfacePolicy.kind(800, 400, true));
    }

    @Test
    public void popoverOpensBelowOrAboveAndStaysInTheFrame() {
        InfoSurfacePolicy.Placement below = InfoSurfacePolicy.place(800, 1000, 770, 100, 790, 120, 360, 200);
        assertTrue(below.below);
        assertEquals(128, below.top);
        assertEquals(800 - 12 - 360, below.left);
        assertEquals(360 - 20, below.caretX);
        InfoSurfacePolicy.Placement above = InfoSurfacePolicy.place(800, 1000, 100, 900, 120, 920, 360, 300);
        assertFalse(above.below);
        assertEquals(900 - 8 - 300, above.top);
        assertEquals(12, above.left);
        assertEquals(98, above.caretX);
    }
}

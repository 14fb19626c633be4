package com.talverex.app.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenReadBudgetTest {
    @Test
    public void stopsOnTheTimeLimitAndOnALapsedRequest() {
        long[] now = {1_000};
        boolean[] current = {true};
        ScreenReadBudget budget = new ScreenReadBudget(() -> now[0], () -> current[0]);
        assertTrue(budget.enter(0, 0));
        now[0] += ScreenReadBudget.TIME_LIMIT_MILLIS + 1;
        assertFalse(budget.childSlot(1));
        assertTrue(budget.timedOut());

        ScreenReadBudget stale = new ScreenReadBudget(() -> 0, () -> current[0]);
        current[0] = false;
        assertFalse(stale.enter(0, 0));
        assertFalse(stale.timedOut());
        assertFalse(stale.exhausted());
    }
}

package com.talverex.app.screen;

import com.talverex.app.util.AccessibilityTreeBudget;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * AccessibilityTreeBudget's visit, depth and output limits, plus a wall-clock limit per read and
 * the request's currency: once either fails, no further node or child is entered.
 */
public final class ScreenReadBudget {
    static final long TIME_LIMIT_MILLIS = 1_500L;

    private final AccessibilityTreeBudget budget = new AccessibilityTreeBudget();
    private final LongSupplier clock;
    private final BooleanSupplier current;
    private final long deadline;
    private boolean timedOut;
    private boolean stale;

    public ScreenReadBudget(LongSupplier clock, BooleanSupplier current) {
        this.clock = clock;
        this.current = current;
        deadline = clock.getAsLong() + TIME_LIMIT_MILLIS;
    }

    public boolean enter(int depth, int outputCount) {
        return open() && budget.enter(depth, outputCount);
    }

    public boolean childSlot(int outputCount) {
        return open() && budget.childSlot(outputCount);
    }

    public boolean exhausted() {
        return budget.exhausted();
    }

    public boolean timedOut() {
        return timedOut;
    }

    public int visits() {
        return budget.visits();
    }

    private boolean open() {
        if (timedOut || stale) return false;
        if (clock.getAsLong() > deadline) timedOut = true;
        else if (!current.getAsBoolean()) stale = true;
        return !timedOut && !stale;
    }
}

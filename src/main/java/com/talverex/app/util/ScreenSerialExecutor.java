/*
 * Runs each action under a fair lock, so actions through one executor run one at a time. A
 * 16-permit semaphore caps how many calls may be inside execute at once, running or waiting. A
 * call fails with a coded Refused exception if the queue is full, the deadline has passed, the
 * validity check fails, the lock wait times out or the thread is interrupted.
 */
package com.talverex.app.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Fair lock that runs screen actions one at a time, behind a small bounded queue. */
public final class ScreenSerialExecutor
{
    private static final int MAX_QUEUE = 16;
    private static final long QUEUE_TIMEOUT_MILLIS = 30_000L;
    private final Semaphore capacity = new Semaphore(MAX_QUEUE, true);
    private final ReentrantLock actions = new ReentrantLock(true);

    public <T> T execute(BooleanSupplier stillValid, LongSupplier clock, long deadline, Callable<T> action)
        throws Exception
    {
        if (!capacity.tryAcquire()) throw new Refused("SCREEN_QUEUE_FULL");
        boolean locked = false;
        try
        {
            long remaining = deadline - clock.getAsLong();
            if (remaining <= 0 || !stillValid.getAsBoolean()) throw new Refused("SCREEN_RUN_CHANGED");
            // The wait lasts at most until the deadline, capped at 30 seconds. With deadline 5 000
            // and clock 4 000 it waits up to 1 000 ms.
            locked = actions.tryLock(Math.min(remaining, QUEUE_TIMEOUT_MILLIS), TimeUnit.MILLISECONDS);
            if (!locked) throw new Refused("SCREEN_QUEUE_TIMEOUT");
            // Revalidate after waiting for the lock.
            if (clock.getAsLong() >= deadline || !stillValid.getAsBoolean()) throw new Refused("SCREEN_RUN_CHANGED");
            return action.call();
        }
        catch (InterruptedException exception)
        {
            Thread.currentThread().interrupt();
            throw new Refused("SCREEN_REQUEST_CANCELLED");
        }
        finally
        {
            // The lock is released only if it was taken, but the permit is always returned, even
            // when the action throws.
            if (locked) actions.unlock();
            capacity.release();
        }
    }

    public static final class Refused extends Exception
    {
        public final String code;
        public Refused(String code)
        {
            super(code);
            this.code = code;
        }
    }
}

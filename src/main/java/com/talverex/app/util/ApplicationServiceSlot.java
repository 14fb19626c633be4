/*
 * Holds one current service under a lock; release clears it only when the caller's instance,
 * compared by identity, is still the one attached.
 */
package com.talverex.app.util;

import java.util.Objects;

public final class ApplicationServiceSlot<T> {
    private T value;

    public synchronized void attach(T service) {
        value = Objects.requireNonNull(service);
    }

    public synchronized T current() {
        return value;
    }

    public synchronized void release(T service) {
        if (value == service) value = null;
    }
}

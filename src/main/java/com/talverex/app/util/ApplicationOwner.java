/*
 * Lazily builds one value from the first supplier that succeeds and returns that same instance
 * afterwards, rejecting a null result and re-entry during construction.
 */
package com.talverex.app.util;

import java.util.function.Supplier;

/** Lazy application-owned value with deterministic recursion and absence handling. */
public final class ApplicationOwner<T> {
    private T value;
    private boolean constructing;

    public synchronized T get(Supplier<T> factory) {
        if (value != null) {
            return value;
        }
        // Locking is reentrant, so a factory that calls get on this same owner reaches this check
        // and fails.
        if (constructing) {
            throw new IllegalStateException("APPLICATION_OWNER_RECURSION");
        }
        constructing = true;
        try {
            T created = factory.get();
            if (created == null) {
                throw new IllegalStateException("APPLICATION_OWNER_MISSING");
            }
            value = created;
            return created;
        } finally {
            constructing = false;
        }
    }
}

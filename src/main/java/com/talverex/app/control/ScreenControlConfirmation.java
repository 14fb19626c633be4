package com.talverex.app.control;

import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.util.ScreenTarget;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Asks the user to confirm a screen control request. */
@FunctionalInterface
public interface ScreenControlConfirmation {
    /**
     * This prompt is never invalidated and its handle and window id are dropped. A null answer
     * reaches the callback as null.
     */
    default void confirm(CapabilityRequest request, ScreenTarget target, Consumer<Boolean> callback) {
        confirm(request, target, () -> true, decision -> callback.accept(decision.allowed()));
    }

    Prompt confirm(CapabilityRequest request, ScreenTarget target, BooleanSupplier stillValid, Consumer<Decision> callback);

    /** A shown confirmation prompt that can be dismissed. */
    interface Prompt extends AutoCloseable {
        /**
         * Redeclared without throws, so try-with-resources needs no catch.
         */
        @Override
        void close();
    }

    /** The user's answer, the confirmed window id and whether it is remembered for the turn. */
    public record Decision(Boolean allowed, int windowId, boolean rememberTurn) {
        /**
         * Defaults rememberTurn to false.
         */
        public Decision(Boolean allowed, int windowId) { this(allowed, windowId, false); }
    }
}

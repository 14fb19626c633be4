package com.talverex.app.vscreen;

/** Lifecycle of the touch surface's processing overlay. Only the touch that
 *  created the active ticket may dismiss it, and a dispatch result may dismiss
 *  only its own view/run/generation/sequence. */
final class VirtualScreenTouchFeedback {
    /**
     * NONE leaves the overlay as it is.
     */
    enum Update { NONE, FAILED, COMPLETED }

    static final class Ticket {
        final long viewEpoch;
        final long runEpoch;
        final String generation;
        final long sequence;
        final String stroke;
        boolean failed;
        boolean finished;

        Ticket(long viewEpoch, long runEpoch, String generation, long sequence,
                String stroke) {
            this.viewEpoch = viewEpoch;
            this.runEpoch = runEpoch;
            this.generation = generation;
            this.sequence = sequence;
            this.stroke = stroke;
        }
    }

    /** Thread-safe completion latch for one dispatch; once done, it stays done. */
    static final class Dispatch {
        private boolean done;

        synchronized boolean allowed() {
            return !done;
        }

        /**
         * Without cancelSuffix the latch closes for any state and returns true unless state is 3.
         * With cancelSuffix it returns false and closes only for state 1 or 3, leaving other
         * states open for a later call.
         */
        synchronized boolean complete(int state, boolean cancelSuffix) {
            if (done) {
                return false;
            }
            done = !cancelSuffix || state == 1 || state == 3;
            return !cancelSuffix && state != 3;
        }

        synchronized boolean done() {
            return done;
        }

        synchronized void abandon() {
            done = true;
        }
    }

    private long revision;
    private Ticket active;

    long revision() {
        return revision;
    }

    /** Retires the active ticket. The monotonic revision lets callers reject
     *  callbacks that belong to an earlier ticket. */
    long invalidate() {
        active = null;
        // Pre-increment returns the new revision. Every begin also bumps it.
        return ++revision;
    }

    /** Retires the active ticket when it belongs to another generation. */
    void generation(String generation) {
        if (active != null && !active.generation.equals(generation)) {
            invalidate();
        }
    }

    Ticket begin(long viewEpoch, long runEpoch, String generation, long sequence,
            String stroke) {
        // The previous ticket is retired through invalidate so its revision stops matching.
        invalidate();
        active = new Ticket(viewEpoch, runEpoch, generation, sequence, stroke);
        return active;
    }

    Ticket find(String generation, long sequence, String stroke) {
        if (active != null && active.sequence == sequence
                && active.generation.equals(generation) && active.stroke.equals(stroke)) {
            return active;
        }
        return null;
    }

    Update receipt(Ticket ticket, long viewEpoch, long runEpoch, String generation,
            boolean received, boolean destinationCheckpoint) {
        // Stale, mismatched or already-settled tickets, and non-positive sequences, produce NONE
        // without changing state.
        if (ticket == null || ticket != active || ticket.viewEpoch != viewEpoch
                || ticket.runEpoch != runEpoch || !ticket.generation.equals(generation)
                || ticket.sequence <= 0L || ticket.failed || ticket.finished) {
            return Update.NONE;
        }
        if (!received) {
            ticket.failed = true;
            return Update.FAILED;
        }
        // Received but not yet at the destination checkpoint: the ticket stays active for a later
        // receipt.
        if (!destinationCheckpoint) {
            return Update.NONE;
        }
        ticket.finished = true;
        return Update.COMPLETED;
    }
}

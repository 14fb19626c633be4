/*
 * Keeps preview fetches and input gestures mutually exclusive, with at most one of either open at
 * a time. A Fetch starts with one reference owned by its producer hold. retain() adds holds, and
 * the fetch ends when every hold is closed, including the producer's through offered(). All state
 * is guarded by the gate's monitor.
 */
package com.talverex.app.vscreen;

final class VirtualScreenPreviewInputGate {
    private Gesture gesture;
    private Fetch fetching;

    Fetch beginPreview() {
        synchronized (this) {
            // The call returns null instead of waiting, so callers must handle a busy gate.
            if (fetching != null || gesture != null) return null;
            fetching = new Fetch();
            return fetching;
        }
    }

    Gesture beginGesture() {
        synchronized (this) {
            if (fetching != null || gesture != null) return null;
            gesture = new Gesture();
            return gesture;
        }
    }

    final class Fetch {
        /**
         * The count starts at 1 for the producer hold.
         */
        private int references = 1;
        private final Hold producer = new Hold(this);

        Hold retain() {
            synchronized (VirtualScreenPreviewInputGate.this) {
                // No new holds are given once this fetch has ended or been replaced.
                if (fetching != this || references <= 0) return null;
                ++references;
                return new Hold(this);
            }
        }

        void offered() {
            // Calling this twice is harmless, since Hold.close() ignores repeat calls.
            producer.close();
        }
    }

    final class Gesture implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            synchronized (VirtualScreenPreviewInputGate.this) {
                if (closed) return;
                closed = true;
                // The identity check stops a stale gesture from clearing a newer one.
                if (gesture == this) gesture = null;
            }
        }
    }

    final class Hold implements AutoCloseable {
        private final Fetch fetch;
        private boolean closed;

        private Hold(Fetch fetch) {
            this.fetch = fetch;
        }

        @Override
        public void close() {
            synchronized (VirtualScreenPreviewInputGate.this) {
                // The closed flag keeps a double close from decrementing the count twice.
                if (closed) return;
                closed = true;
                // The fetch ends once its last hold is released.
                if (--fetch.references == 0 && fetching == fetch) fetching = null;
            }
        }
    }
}

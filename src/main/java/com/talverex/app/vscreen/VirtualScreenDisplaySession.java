/*
 * Holds everything for one virtual display: the display and the ImageReader feeding it, its size
 * and id, an input handle, a random generation string per session, and the latest frame guarded by
 * lock. The second constructor builds a session with no display or reader, in which case start
 * does nothing and close releases only input, frame and observations.
 */
package com.talverex.app.vscreen;

import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;

import java.util.Objects;
import java.util.UUID;

final class VirtualScreenDisplaySession {
    final VirtualDisplay display;
    final ImageReader reader;
    final int width, height, id;
    final String generation = UUID.randomUUID().toString();
    final VirtualScreenInput input;
    final Object lock = new Object();

    volatile boolean active = true;
    volatile long sequence;
    long observed = -1, encodedSequence = -1;
    long observedAt, capturedAt;
    String packageName = "", encoded = "";
    Bitmap frame;
    final VirtualScreenObservedPixels observations =
            new VirtualScreenObservedPixels();

    VirtualScreenDisplaySession(
            VirtualDisplay display, ImageReader reader, int width, int height)
            throws Exception {
        this.display = display;
        this.reader = reader;
        this.width = width;
        this.height = height;
        id = display.getDisplay().getDisplayId();
        input = VirtualScreenInput.create(id);
    }

    VirtualScreenDisplaySession(
            int width, int height, int id, VirtualScreenInput input) {
        display = null;
        reader = null;
        this.width = width;
        this.height = height;
        this.id = id;
        this.input = Objects.requireNonNull(input);
    }

    void start() {
        if (reader != null) {
            VirtualScreenPixels.start(this);
        }
    }

    /**
     * Marks the session inactive first, then releases in order; the reader is closed in finally
     * even if releasing the display throws, and an error from cancelling input is ignored.
     */
    void close() {
        active = false;
        try {
            input.cancel();
        } catch (Exception ignored) {
        }
        synchronized (lock) {
            if (frame != null) {
                frame.recycle();
            }
            frame = null;
        }
        observations.clear();
        try {
            if (display != null) {
                display.release();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}

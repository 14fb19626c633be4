package com.talverex.app.vscreen;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talverex.app.util.VirtualScreenInputResult;

import java.lang.reflect.Method;

/**
 * Touch, key and text input for one display, injected through the platform's input manager (the
 * core runs with shell or root uid, which may inject).
 */
class VirtualScreenInput {
    private static final int WAIT_FOR_FINISH = 2;
    final int displayId;
    private final Object manager;
    private final Method inject;
    private final Method setDisplay;
    private volatile boolean cancelled;

    VirtualScreenInput(int displayId, Object manager, Method inject, Method setDisplay) {
        this.displayId = displayId;
        this.manager = manager;
        this.inject = inject;
        this.setDisplay = setDisplay;
    }

    static VirtualScreenInput create(int displayId) throws Exception {
        Object manager = InputManager.class.getMethod("getInstance").invoke(null);
        return new VirtualScreenInput(displayId, manager,
                InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class),
                InputEvent.class.getMethod("setDisplayId", int.class));
    }

    /** Sends one event to this display; true when the platform accepted it. */
    boolean inject(InputEvent event) throws Exception {
        setDisplay.invoke(event, displayId);
        return Boolean.TRUE.equals(inject.invoke(manager, event, WAIT_FOR_FINISH));
    }

    /** Later inputs are refused once the session closed. */
    void cancel() {
        cancelled = true;
    }

    VirtualScreenInputResult tap(int x, int y) {
        return swipe(x, y, x, y, 60L);
    }

    VirtualScreenInputResult swipe(int x1, int y1, int x2, int y2, long ms) {
        long down = SystemClock.uptimeMillis();
        int steps = x1 == x2 && y1 == y2 ? 0 : (int) Math.max(1, Math.min(30, ms / 16));
        MotionEvent[] events = new MotionEvent[steps + 2];
        events[0] = motion(down, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) {
            events[i] = motion(down, down + ms * i / steps, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / (float) steps, y1 + (y2 - y1) * i / (float) steps);
        }
        events[steps + 1] = motion(down, down + Math.max(ms, 1), MotionEvent.ACTION_UP, x2, y2);
        return send(events);
    }

    VirtualScreenInputResult key(int code) {
        long now = SystemClock.uptimeMillis();
        return send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0),
                new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** Key events for text the virtual keyboard map can type; null when it cannot (non-ASCII). */
    VirtualScreenInputResult text(String text) {
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(text.toCharArray());
        return events == null ? null : send(events);
    }

    private static MotionEvent motion(long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    // Once one event was accepted, a later refusal or failure leaves the outcome UNKNOWN.
    private VirtualScreenInputResult send(InputEvent... events) {
        VirtualScreenInputResult result = null;
        for (InputEvent event : events) {
            VirtualScreenInputResult one;
            try {
                one = !cancelled && inject(event)
                        ? VirtualScreenInputResult.ACCEPTED : VirtualScreenInputResult.REJECTED;
            } catch (Exception failure) {
                one = result == null ? VirtualScreenInputResult.REJECTED : VirtualScreenInputResult.UNKNOWN;
            }
            result = result == null ? one : VirtualScreenInputResult.after(result, one);
            if (one != VirtualScreenInputResult.ACCEPTED) break;
        }
        return result;
    }
}

package com.talverex.app.vscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talverex.app.device.DeviceTransportIdentity;
import com.talverex.app.device.DeviceTransportResult;
import com.talverex.app.util.VirtualScreenCoreIdentity;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the device's privileged side of the virtual screen: the channel's su running
 * app_process with VirtualScreenCore under shell or root uid, its trusted virtual display and the
 * platform's input injection. The core's own launch, serve and request code runs here, in this
 * process; the display is a bitmap this stand-in holds, a touch marks it (a new frame) and typed
 * keys are recorded. A core's process is its serving thread, so the exit proof reads that thread.
 */
public final class VirtualScreenHostStandIn implements VirtualScreenChannel {
    private final Map<String, Thread> cores = new ConcurrentHashMap<>();
    private final List<VirtualScreenDisplaySession> sessions = new CopyOnWriteArrayList<>();
    /** Text typed on any display, in order. */
    public final StringBuffer typed = new StringBuffer();
    private int displays = 1;

    @Override public String id() {
        return "root";
    }

    @Override public boolean available(Context context) {
        return true;
    }

    @Override public String start(Context context, String command) {
        return startTyped(context, command).output;
    }

    @Override public DeviceTransportResult startTyped(Context context, String command) {
        int at = command.indexOf(VirtualScreenCore.CLASS + " ");
        String[] words = at < 0 ? new String[0] : command.substring(at + VirtualScreenCore.CLASS.length() + 1).split(" ");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(output, true);
        int code = 2;
        try {
            if (words.length == 4 && words[0].equals("launch")) code = launch(words, out);
            else if (words.length == 2 && words[0].equals("exit-proof")) code = proof(words[1], out);
        } catch (Exception failure) {
            out.print("DSHA_VSCREEN_ERROR=CORE_LAUNCH_SDK35_OPERATION_FAILED\n");
            code = 1;
        }
        return DeviceTransportResult.fromLegacy("root", output + "[EXIT=" + code + "]", DeviceTransportIdentity.unknown());
    }

    /** The user opened the app on every open display (its task is now on top there). */
    public void show(String packageName) {
        for (VirtualScreenDisplaySession session : sessions) if (session.active) session.packageName = packageName;
    }

    private int launch(String[] words, PrintStream out) throws Exception {
        PipedInputStream child = new PipedInputStream();
        PrintStream childOut = new PrintStream(new PipedOutputStream(child), true);
        VirtualScreenCoreIdentity identity = VirtualScreenCore.identity();
        Thread core = new Thread(() -> VirtualScreenCore.serve(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                Integer.parseInt(words[3]), this::open, identity, childOut), "vscreen-core-standin");
        core.setDaemon(true);
        cores.put(identity.instance, core);
        core.start();
        return VirtualScreenCore.launch(child, out);
    }

    private int proof(String encoded, PrintStream out) {
        VirtualScreenCoreIdentity identity = VirtualScreenCoreIdentity.parse(encoded);
        Thread core = cores.get(identity.instance);
        VirtualScreenCoreIdentity.Exit exit = core == null ? VirtualScreenCoreIdentity.Exit.UNKNOWN
                : core.isAlive() ? VirtualScreenCoreIdentity.Exit.ALIVE : VirtualScreenCoreIdentity.Exit.EXITED;
        out.print("DSHA_VSCREEN_EXIT_PROOF 1 " + encoded + " " + exit + "\n");
        return 0;
    }

    private synchronized VirtualScreenDisplaySession open(int width, int height, int density) {
        Recorder input = new Recorder(++displays);
        VirtualScreenDisplaySession session = new VirtualScreenDisplaySession(width, height, input.displayId, input);
        input.session = session;
        sessions.add(session);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        synchronized (session.lock) {
            session.frame = frame;
            session.sequence = 1;
            session.capturedAt = VirtualScreenCore.elapsed();
        }
        return session;
    }

    /** The injected input: a lifted touch marks the frame, a key's character is typed. */
    private final class Recorder extends VirtualScreenInput {
        VirtualScreenDisplaySession session;

        Recorder(int displayId) {
            super(displayId, null, null, null);
        }

        @Override boolean inject(InputEvent event) {
            if (event instanceof KeyEvent && ((KeyEvent) event).getAction() == KeyEvent.ACTION_DOWN) {
                int character = ((KeyEvent) event).getUnicodeChar();
                if (character != 0) typed.append((char) character);
            }
            if (event instanceof MotionEvent && ((MotionEvent) event).getAction() == MotionEvent.ACTION_UP) {
                int x = (int) ((MotionEvent) event).getX(), y = (int) ((MotionEvent) event).getY();
                synchronized (session.lock) {
                    if (session.frame == null) return false;
                    for (int i = Math.max(0, x - 4); i <= Math.min(session.width - 1, x + 4); i++) {
                        for (int j = Math.max(0, y - 4); j <= Math.min(session.height - 1, y + 4); j++) {
                            session.frame.setPixel(i, j, Color.RED);
                        }
                    }
                    session.sequence++;
                    session.capturedAt = VirtualScreenCore.elapsed();
                }
            }
            return true;
        }
    }
}

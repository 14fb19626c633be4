package com.talverex.app.vscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.talverex.app.util.HttpProtocol;
import com.talverex.app.util.ProcStat;
import com.talverex.app.util.VirtualScreenBootstrap;
import com.talverex.app.util.VirtualScreenCoreIdentity;
import com.talverex.app.util.VirtualScreenExitProofPolicy;
import com.talverex.app.util.VirtualScreenHandshake;
import com.talverex.app.util.VirtualScreenInputResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The privileged core, run by app_process with shell or root uid. "launch" starts the serving
 * child, reads its bootstrap line and proves it answers before printing DSHA_VSCREEN_STARTED;
 * "serve" owns the trusted display and its input and answers /vscreen/* on 127.0.0.1 to peers
 * holding the token; "exit-proof" tells whether a recorded core has exited.
 */
public final class VirtualScreenCore {
    static final String CLASS = VirtualScreenCore.class.getName();
    // PUBLIC | OWN_CONTENT_ONLY | SUPPORTS_TOUCH | ROTATES_WITH_CONTENT | DESTROY_CONTENT_ON_REMOVAL | TRUSTED
    private static final int FLAGS = 1 | 8 | 64 | 128 | 256 | 1024;
    private static final String PACKAGE = "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+";

    /** Opens a display of the given size; the core's own opens a trusted VirtualDisplay. */
    interface Displays {
        VirtualScreenDisplaySession open(int width, int height, int density) throws Exception;
    }

    final VirtualScreenHandshake handshake;
    private final ServerSocket server;
    private final Displays displays;
    private final int density;
    private volatile VirtualScreenDisplaySession session;
    private volatile boolean closing;

    VirtualScreenCore(ServerSocket server, VirtualScreenCoreIdentity identity, Displays displays,
            VirtualScreenDisplaySession session, int density) {
        byte[] token = new byte[24];
        new SecureRandom().nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte value : token) hex.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        handshake = new VirtualScreenHandshake(server.getLocalPort(), hex.toString(), identity);
        this.server = server;
        this.displays = displays;
        this.session = session;
        this.density = density;
    }

    public static long elapsed() {
        return SystemClock.elapsedRealtime();
    }

    public static void main(String[] args) {
        PrintStream out = System.out;
        int code = 2;
        if (args.length == 4 && args[0].equals("launch")) code = launchChild(args, out);
        else if (args.length == 4 && args[0].equals("serve")) code = serveMain(args, out);
        else if (args.length == 2 && args[0].equals("exit-proof")) code = exitProof(args[1], out);
        out.flush();
        System.exit(code);
    }

    /** The command line that runs mode with arguments from the app's package. */
    static String command(String apk, String mode, String... arguments) {
        StringBuilder out = new StringBuilder("CLASSPATH=").append(com.talverex.app.util.ShellQuote.arg(apk))
                .append(" /system/bin/app_process /system/bin ").append(CLASS).append(' ').append(mode);
        for (String argument : arguments) out.append(' ').append(argument);
        return out.toString();
    }

    private static int launchChild(String[] args, PrintStream out) {
        Process child;
        try {
            child = new ProcessBuilder("/system/bin/app_process", "/system/bin", CLASS, "serve",
                    args[1], args[2], args[3]).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            child.getOutputStream().close();
        } catch (Throwable failure) {
            out.print("DSHA_VSCREEN_ERROR=" + VirtualScreenBootstrap.failureCode("LAUNCH",
                    Build.VERSION.SDK_INT, failure) + "\n");
            return 1;
        }
        // A child that never bootstraps is ended, which also ends the read below.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(20_000L);
                child.destroyForcibly();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        int code = launch(child.getInputStream(), out);
        watchdog.interrupt();
        if (code != 0) child.destroyForcibly();
        return code;
    }

    /** Parent side: the child's bootstrap line, then one authenticated status request. */
    static int launch(InputStream child, PrintStream out) {
        String stage = "BOOTSTRAP";
        try {
            VirtualScreenBootstrap bootstrap = new VirtualScreenBootstrap();
            while (bootstrap.handshake() == null) {
                int value = child.read();
                if (value < 0) throw new IOException();
                bootstrap.accept(value);
            }
            stage = "REACHABILITY";
            VirtualScreenHandshake handshake = bootstrap.handshake();
            JSONObject status = new VirtualScreenTransport().request(handshake, "/vscreen/status", "");
            if (!status.optBoolean("ok") || !handshake.identity.instance.equals(status.optString("coreInstance"))) {
                throw new IllegalStateException();
            }
            out.print("DSHA_VSCREEN_STARTED " + handshake.payload() + "\n");
            return 0;
        } catch (Throwable failure) {
            out.print("DSHA_VSCREEN_ERROR=" + VirtualScreenBootstrap.failureCode(stage,
                    Build.VERSION.SDK_INT, failure) + "\n");
            return 1;
        }
    }

    private static int serveMain(String[] args, PrintStream out) {
        String stage = "CONTEXT";
        try {
            Looper.prepareMainLooper();
            Object thread = Class.forName("android.app.ActivityThread").getMethod("systemMain").invoke(null);
            Context system = (Context) thread.getClass().getMethod("getSystemContext").invoke(thread);
            stage = "SHELL_CONTEXT";
            Context shell = system.createPackageContext("com.android.shell", 0);
            stage = "IDENTITY";
            VirtualScreenCoreIdentity identity = identity();
            return serve(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    displays(shell), identity, out);
        } catch (Throwable failure) {
            out.print("DSHA_VSCREEN_ERROR=" + VirtualScreenBootstrap.failureCode(stage,
                    Build.VERSION.SDK_INT, failure) + "\n");
            return 1;
        }
    }

    /** Child side: listener, display, bootstrap line; then serves until closed. */
    static int serve(int width, int height, int density, Displays displays, VirtualScreenCoreIdentity identity,
            PrintStream out) {
        String stage = "BIND_LISTENER";
        try {
            ServerSocket server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            stage = "START";
            VirtualScreenDisplaySession session;
            try {
                session = displays.open(width, height, density);
            } catch (Throwable failure) {
                server.close();
                throw failure;
            }
            session.start();
            VirtualScreenCore core = new VirtualScreenCore(server, identity, displays, session, density);
            out.print("DSHA_VSCREEN_BOOTSTRAP " + core.handshake.payload() + "\n");
            out.flush();
            out.close();
            core.run();
            return 0;
        } catch (Throwable failure) {
            out.print("DSHA_VSCREEN_ERROR=" + VirtualScreenBootstrap.failureCode(stage,
                    Build.VERSION.SDK_INT, failure) + "\n");
            out.flush();
            return 1;
        }
    }

    static Displays displays(Context context) {
        return (width, height, density) -> {
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            if (manager == null) throw new IllegalStateException();
            ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            VirtualDisplay display = manager.createVirtualDisplay("dsha-vscreen", width, height, density,
                    reader.getSurface(), FLAGS);
            if (display == null) {
                reader.close();
                throw new IOException("DISPLAY_CREATE_FAILED");
            }
            return new VirtualScreenDisplaySession(display, reader, width, height);
        };
    }

    /** This process: pid, start time, uid, boot and a fresh instance id. */
    static VirtualScreenCoreIdentity identity() throws IOException {
        String line = read("/proc/self/stat");
        int pid = Integer.parseInt(line.substring(0, Math.max(0, line.indexOf(' '))));
        ProcStat stat = ProcStat.parse(line, pid);
        if (stat == null) throw new IOException();
        return new VirtualScreenCoreIdentity(pid, stat.started, android.os.Process.myUid(), boot(),
                UUID.randomUUID().toString());
    }

    static int exitProof(String encoded, PrintStream out) {
        VirtualScreenCoreIdentity expected;
        try {
            expected = VirtualScreenCoreIdentity.parse(encoded);
        } catch (IllegalArgumentException invalid) {
            return 2;
        }
        VirtualScreenCoreIdentity.Exit exit;
        try {
            String boot = boot();
            File proc = new File("/proc/" + expected.pid);
            if (boot.equals(expected.boot) && !proc.exists()) {
                // Same boot and no such process: it has exited and its pid is not reused.
                exit = VirtualScreenCoreIdentity.Exit.EXITED;
            } else {
                ProcStat live = ProcStat.parse(read(proc + "/stat"), expected.pid);
                Integer uid = null;
                for (String line : read(proc + "/status").split("\n")) {
                    if (line.startsWith("Uid:")) uid = Integer.valueOf(line.substring(4).trim().split("\\s+")[0]);
                }
                exit = VirtualScreenExitProofPolicy.classify(expected, boot, live, uid, false);
            }
        } catch (Exception unreadable) {
            exit = VirtualScreenCoreIdentity.Exit.UNKNOWN;
        }
        out.print("DSHA_VSCREEN_EXIT_PROOF 1 " + expected.encode() + " " + exit + "\n");
        return 0;
    }

    private static String boot() throws IOException {
        return read("/proc/sys/kernel/random/boot_id").trim();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Accepts connections until a close request was answered; then releases the display. */
    void run() {
        try {
            while (!closing) {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> answer(socket), "vscreen-core-request");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException closed) {
            // The listener was closed by a close request.
        } finally {
            session.close();
        }
    }

    boolean closed() {
        return server.isClosed();
    }

    private void answer(Socket socket) {
        try (Socket peer = socket) {
            long deadline = HttpProtocol.deadline(10_000);
            VirtualScreenPeerProof.Session proof = VirtualScreenPeerProof.server(peer, handshake);
            HttpProtocol.Head head = HttpProtocol.readHead(peer.getInputStream(), peer,
                    new HttpProtocol.Limits(24_100, 4096, 32 * 1024, 32, 10_000), deadline, true);
            if (head == null) return;
            JSONObject body;
            int status = 200;
            if (!"GET".equals(head.method) || head.values(VirtualScreenPeerProof.HEADER).size() != 1
                    || !proof.authorizes("GET", head.target, head.value(VirtualScreenPeerProof.HEADER))) {
                status = 401;
                body = VirtualScreenTransport.failure("VSCREEN_UNAUTHORIZED", false);
            } else {
                body = route(head.target);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream output = peer.getOutputStream();
            output.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Unauthorized")
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(bytes);
            output.flush();
        } catch (Exception ignored) {
            // The peer failed the proof or went away.
        }
        if (closing) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private JSONObject route(String target) throws Exception {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = new HashMap<>();
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        VirtualScreenDisplaySession current = session;
        switch (path) {
            case "/vscreen/status":
                return status(current);
            case "/vscreen/preview":
                return VirtualScreenPixels.preview(current, number(query, "seq", -1),
                        query.getOrDefault("generation", ""), () -> status(current));
            case "/vscreen/tap":
                return input(current, point(current, query, "x", "y") ? current.input.tap(
                        (int) number(query, "x", 0), (int) number(query, "y", 0)) : null);
            case "/vscreen/swipe":
                return input(current, point(current, query, "x1", "y1") && point(current, query, "x2", "y2")
                        ? current.input.swipe((int) number(query, "x1", 0), (int) number(query, "y1", 0),
                        (int) number(query, "x2", 0), (int) number(query, "y2", 0),
                        Math.max(50, Math.min(5_000, number(query, "ms", 300)))) : null);
            case "/vscreen/key":
                long code = number(query, "code", -1);
                return input(current, code > 0 && code <= KeyEvent.getMaxKeyCode()
                        ? current.input.key((int) code) : null);
            case "/vscreen/text":
                String text = query.getOrDefault("value", "");
                if (text.isEmpty() || text.length() > 2_000) return VirtualScreenTransport.failure("INVALID_TEXT", false);
                if (!text.matches("[\\x20-\\x7e\\n]*")) {
                    return VirtualScreenTransport.failure("ACCESSIBILITY_REQUIRED_FOR_UNICODE", false);
                }
                VirtualScreenInputResult typed = current.input.text(text);
                return typed == null ? VirtualScreenTransport.failure("INVALID_TEXT", false) : input(current, typed);
            case "/vscreen/launch":
                return launchApp(current, query.getOrDefault("package", ""));
            case "/vscreen/rotate":
                return rotate(current);
            case "/vscreen/close":
                closing = true;
                return new JSONObject().put("ok", true).put("closed", true)
                        .put("coreInstance", handshake.identity.instance);
            case "/vscreen/observe":
                synchronized (current.lock) {
                    JSONObject capture = current.observations.capture(current, elapsed());
                    return capture.optBoolean("ok") ? capture.put("coreInstance", handshake.identity.instance)
                            .put("generation", current.generation).put("displayId", current.id)
                            .put("package", current.packageName) : capture;
                }
            case "/vscreen/observation-region":
                synchronized (current.lock) {
                    return current.observations.region(current, query.getOrDefault("id", ""),
                            new Rect((int) number(query, "left", 0), (int) number(query, "top", 0),
                                    (int) number(query, "right", 0), (int) number(query, "bottom", 0)), elapsed());
                }
            case "/vscreen/observation-release":
                return new JSONObject().put("ok", current.observations.release(query.getOrDefault("id", "")));
            default:
                return VirtualScreenTransport.failure("UNKNOWN_ROUTE", false);
        }
    }

    private JSONObject status(VirtualScreenDisplaySession current) throws Exception {
        return new JSONObject().put("ok", true).put("active", current.active && !closing)
                .put("coreInstance", handshake.identity.instance).put("generation", current.generation)
                .put("displayId", current.id).put("width", current.width).put("height", current.height)
                .put("package", current.packageName).put("packageVerified", !current.packageName.isEmpty())
                .put("frameSeq", current.sequence);
    }

    private static JSONObject input(VirtualScreenDisplaySession current, VirtualScreenInputResult result)
            throws Exception {
        if (result == null) return VirtualScreenTransport.failure("INPUT_REJECTED", false);
        if (result == VirtualScreenInputResult.UNKNOWN) return VirtualScreenTransport.failure("INPUT_RESULT_UNKNOWN", true);
        if (!result.accepted()) return VirtualScreenTransport.failure("INPUT_REJECTED", false);
        return new JSONObject().put("ok", true).put("displayId", current.id).put("generation", current.generation);
    }

    private static boolean point(VirtualScreenDisplaySession current, Map<String, String> query, String x, String y) {
        long left = number(query, x, -1), top = number(query, y, -1);
        return left >= 0 && top >= 0 && left < current.width && top < current.height;
    }

    private static long number(Map<String, String> query, String name, long fallback) {
        try {
            return Long.parseLong(query.getOrDefault(name, ""));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    // The package's launcher activity, started on this display.
    private static JSONObject launchApp(VirtualScreenDisplaySession current, String packageName) throws Exception {
        if (!packageName.matches(PACKAGE) || packageName.length() > 200) {
            return VirtualScreenTransport.failure("INVALID_PACKAGE", false);
        }
        String resolved = run("cmd", "package", "resolve-activity", "--brief", "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER", packageName);
        String component = "";
        for (String line : resolved.split("\n")) {
            if (line.trim().startsWith(packageName + "/")) component = line.trim();
        }
        if (component.isEmpty()) return VirtualScreenTransport.failure("INVALID_PACKAGE", false);
        String started = run("am", "start", "--display", Integer.toString(current.id), "-W", "-n", component);
        if (!started.contains("Status: ok")) return VirtualScreenTransport.failure("INPUT_RESULT_UNKNOWN", true);
        current.packageName = packageName;
        return new JSONObject().put("ok", true).put("package", packageName).put("displayId", current.id);
    }

    private static String run(String... argv) throws Exception {
        Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0 && output.size() < 65_536; ) output.write(buffer, 0, n);
        }
        if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly();
        return output.toString(StandardCharsets.UTF_8.name());
    }

    // A rotated display is a new session (new generation); the old one is closed once it opened.
    private synchronized JSONObject rotate(VirtualScreenDisplaySession current) throws Exception {
        if (current != session) return VirtualScreenTransport.failure("STALE_GENERATION", false);
        VirtualScreenDisplaySession next = displays.open(current.height, current.width, density);
        next.start();
        session = next;
        current.close();
        return status(next);
    }
}

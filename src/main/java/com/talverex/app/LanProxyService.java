package com.talverex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.AppIdentity;
import com.talverex.app.util.LanAddressPolicy;
import com.talverex.app.util.LanNetworkState;
import com.talverex.app.util.LanPassword;
import com.talverex.app.util.LanPortPolicy;
import com.talverex.app.util.UiText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the web UI to the local network: a password login gives the LAN browser its own session
 * cookie, and each admitted request goes on to 127.0.0.1 with the runtime's auth cookie instead.
 */
public final class LanProxyService extends Service {
    static final String LOGIN = "/__dsha_lan/login";
    private static final String SESSION = "dsha_lan";
    private static final String CHANNEL = "dsha_lan";
    private static final int NOTIFICATION = 9082;
    private static final Object LOCK = new Object();
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static String dshCookie;
    private static long cookieGeneration;
    private static volatile int lanPort = -1;

    private final ExecutorService clients = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "dsha-lan-client");
        thread.setDaemon(true);
        return thread;
    });
    private volatile ServerSocket listener;
    private volatile boolean stopping;
    private volatile int webPort;
    private volatile long generation;
    private volatile File log;

    public static void start(String rootfsPath, Context context, int webPort, long generation) {
        ContextCompat.startForegroundService(context, new Intent(context, LanProxyService.class)
                .putExtra("rootfs", rootfsPath)
                .putExtra("web_port", webPort)
                .putExtra("generation", generation));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, LanProxyService.class));
    }

    /** Takes the runtime's cookie for a run; a cookie of an older run than the last is refused. */
    public static boolean setDshAuthCookie(String cookie, long generation) {
        if (cookie == null || cookie.isEmpty() || cookie.indexOf('\r') >= 0
                || cookie.indexOf('\n') >= 0) {
            return false;
        }
        synchronized (LOCK) {
            if (generation < cookieGeneration) return false;
            dshCookie = cookie;
            cookieGeneration = generation;
            return true;
        }
    }

    /** The bound LAN port, or -1 while nothing listens. */
    public static int port() {
        return lanPort;
    }

    public static long authGeneration() {
        synchronized (LOCK) {
            return dshCookie == null ? 0L : cookieGeneration;
        }
    }

    /** A new password ends every LAN session signed in with the old one. */
    public static void passwordChanged() {
        SESSIONS.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceCompat.startForeground(this, NOTIFICATION, notification(null),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        if (intent != null) {
            webPort = intent.getIntExtra("web_port", 0);
            generation = intent.getLongExtra("generation", 0L);
            String rootfs = intent.getStringExtra("rootfs");
            log = rootfs == null ? null : new File(rootfs, "root/dsh-lan.log");
        }
        log("TARGET port=" + webPort + " generation=" + generation);
        if (listener == null) {
            stopping = false;
            Thread thread = new Thread(this::serve, "dsha-lan-listen");
            thread.setDaemon(true);
            thread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        ServerSocket server = listener;
        listener = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        clients.shutdownNow();
        super.onDestroy();
    }

    private void serve() {
        try (ServerSocket server = LanPortPolicy.bind(
                LanPortPolicy.preferred(AppIdentity.applicationId()))) {
            listener = server;
            lanPort = server.getLocalPort();
            log("LISTEN port=" + lanPort);
            // Accept waits at most 5 s, so address changes are noticed while idle too.
            server.setSoTimeout(5000);
            LanNetworkState network = new LanNetworkState();
            network.poll();
            updateNotification();
            while (!stopping) {
                try {
                    Socket client = server.accept();
                    clients.execute(() -> handle(client));
                } catch (SocketTimeoutException idle) {
                    if (network.poll()) {
                        log("NETWORK_CHANGED");
                        updateNotification();
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            if (!stopping) log("LISTEN_FAILED " + failure.getClass().getSimpleName());
        } finally {
            lanPort = -1;
            listener = null;
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(30_000);
            InputStream in = socket.getInputStream();
            String head = head(in);
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length != 3) {
                respond(socket, 400, "text/plain", "Bad request", null);
                return;
            }
            String session = null;
            long length = 0;
            for (int i = 1; i < lines.length; i++) {
                String name = name(lines[i]);
                if (name.equals("cookie")) session = cookie(value(lines[i]), SESSION);
                if (name.equals("content-length")) length = Long.parseLong(value(lines[i]));
            }
            if (request[0].equals("POST") && request[1].equals(LOGIN)) {
                login(socket, in, length);
            } else if (session == null || !SESSIONS.contains(session)) {
                respond(socket, 401, "text/html; charset=utf-8", loginPage(false), null);
            } else {
                forward(socket, in, lines);
            }
        } catch (IOException | RuntimeException failure) {
            // The LAN client went away or sent something unreadable; only this connection ends.
        }
    }

    private void login(Socket socket, InputStream in, long length) throws IOException {
        if (length < 0 || length > 4096) {
            respond(socket, 413, "text/plain", "Too large", null);
            return;
        }
        String password = "";
        for (String pair : new String(read(in, (int) length), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("password=")) {
                password = URLDecoder.decode(pair.substring(9), "UTF-8");
            }
        }
        String verifier = getSharedPreferences(ConfigStore.PREFS, MODE_PRIVATE)
                .getString(LanPassword.PREF_KEY, null);
        if (!LanPassword.verify(password, verifier)) {
            log("LOGIN_REFUSED " + socket.getInetAddress().getHostAddress());
            respond(socket, 401, "text/html; charset=utf-8", loginPage(true), null);
            return;
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte value : random) token.append(String.format("%02x", value & 255));
        SESSIONS.add(token.toString());
        log("LOGIN " + socket.getInetAddress().getHostAddress());
        respond(socket, 303, "text/plain", "", "Location: /\r\nSet-Cookie: " + SESSION + "="
                + token + "; Path=/; HttpOnly; SameSite=Strict\r\n");
    }

    /** Sends the request on with the runtime's cookie, one request per connection. */
    private void forward(Socket socket, InputStream in, String[] lines) throws IOException {
        String cookie;
        synchronized (LOCK) {
            cookie = cookieGeneration == generation ? dshCookie : null;
        }
        int target = webPort;
        if (cookie == null || target < 1 || target > 65_535) {
            respond(socket, 503, "text/plain; charset=utf-8",
                    UiText.choose("DSH 尚未就绪，请稍后刷新。", "DSH is not ready yet. Refresh shortly."), null);
            return;
        }
        try (Socket upstream = new Socket()) {
            upstream.connect(new InetSocketAddress("127.0.0.1", target), 5000);
            StringBuilder head = new StringBuilder(lines[0]).append("\r\n");
            boolean upgrade = false;
            for (int i = 1; i < lines.length; i++) {
                String name = name(lines[i]);
                if (name.equals("host")) {
                    head.append("Host: 127.0.0.1:").append(target).append("\r\n");
                } else if (name.equals("origin")) {
                    head.append("Origin: http://127.0.0.1:").append(target).append("\r\n");
                } else if (name.equals("connection")) {
                    upgrade = value(lines[i]).toLowerCase().contains("upgrade");
                    if (upgrade) head.append(lines[i]).append("\r\n");
                } else if (!name.equals("cookie")) {
                    head.append(lines[i]).append("\r\n");
                }
            }
            head.append("Cookie: ").append(cookie).append("\r\n");
            if (!upgrade) head.append("Connection: close\r\n");
            OutputStream up = upstream.getOutputStream();
            up.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            up.flush();
            socket.setSoTimeout(0);
            Thread body = new Thread(() -> {
                try {
                    in.transferTo(up);
                    upstream.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "dsha-lan-upload");
            body.setDaemon(true);
            body.start();
            upstream.getInputStream().transferTo(socket.getOutputStream());
        }
    }

    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int value = in.read();
            if (value < 0 || bytes.size() >= 32_768) throw new IOException("LAN_HEADER");
            bytes.write(value);
            matched = value == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : value == '\r' ? 1 : 0;
        }
        return bytes.toString("ISO-8859-1").trim();
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) throw new IOException("LAN_BODY");
        return bytes;
    }

    private static String name(String line) {
        int colon = line.indexOf(':');
        return colon <= 0 ? "" : line.substring(0, colon).trim().toLowerCase();
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /** The value of one cookie in a Cookie header, or null. */
    static String cookie(String header, String name) {
        for (String pair : header.split(";")) {
            String trimmed = pair.trim();
            if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
        }
        return null;
    }

    private static void respond(Socket socket, int status, String type, String body, String extra)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Response") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n"
                + (extra == null ? "" : extra) + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String loginPage(boolean failed) {
        return "<!doctype html><meta name=viewport content=\"width=device-width\"><title>DSHA</title>"
                + "<form method=post action=\"" + LOGIN + "\"><p>"
                + (failed ? UiText.choose("密码不正确。", "Wrong password.") + "</p><p>" : "")
                + UiText.choose("输入局域网访问密码", "Enter the LAN access password")
                + "</p><input type=password name=password autofocus>"
                + "<button>" + UiText.choose("进入", "Enter") + "</button></form>";
    }

    private Notification notification(String address) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                UiText.choose("局域网访问", "LAN access"), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_ui_link)
                .setContentTitle(UiText.choose("局域网访问已开启", "LAN access is on"))
                .setContentText(address == null ? UiText.choose("等待局域网地址", "Waiting for a LAN address")
                        : address)
                .setOngoing(true)
                .build();
    }

    private void updateNotification() {
        String address = LanAddressPolicy.currentPrivateAddress();
        int port = lanPort;
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(
                address == null || port < 0 ? null : "http://" + address + ":" + port + "/"));
    }

    private synchronized void log(String line) {
        File file = log;
        if (file == null) return;
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException ignored) {
            // The log is best effort; the guest home may not exist yet.
        }
    }
}

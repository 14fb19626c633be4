package com.talverex.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserManager;

import com.talverex.app.device.DeviceTransportIdentity;
import com.talverex.app.device.DeviceTransportResult;
import com.talverex.app.util.HostDeviceCommandGuard;
import com.talverex.app.util.ShizukuChannelStatus;
import com.talverex.app.util.UiText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuProvider;

/** Device commands through a Shizuku-protocol manager (Stellar's compatibility layer or Shizuku). */
public final class ShizukuShell {
    private static final int PERMISSION_CODE = 3107;
    private static volatile boolean bindFailed;

    private ShizukuShell() {}

    /** The manager's binder has reached this process and answers. */
    public static boolean isAvailable() {
        try {
            return Shizuku.pingBinder();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasPermission() {
        try {
            return isAvailable() && !Shizuku.isPreV11()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Permitted and the service can start processes. */
    public static boolean isReady() {
        try {
            return hasPermission() && service() != null && Shizuku.getVersion() >= 11;
        } catch (Throwable e) {
            return false;
        }
    }

    private static IShizukuService service() {
        return IShizukuService.Stub.asInterface(Shizuku.getBinder());
    }

    public static ShizukuChannelStatus.Step step(Context context) {
        int uid = Process.myUid();
        boolean profile = ShizukuChannelStatus.isProfileUser(uid);
        boolean ownerUnlocked = false;
        try {
            UserManager users = context.getSystemService(UserManager.class);
            ownerUnlocked = !profile && ShizukuManagerCompat.manager(context) != null
                    && users != null && users.isUserUnlocked();
        } catch (RuntimeException ignored) {
            // Unknown counts as locked.
        }
        return ShizukuChannelStatus.step(isAvailable(), hasPermission(), isReady(), bindFailed,
                ownerUnlocked, profile);
    }

    /** Asks the manager to hand its binder to this process again. */
    public static void ensureBound(Context context) {
        try {
            ShizukuProvider.requestBinderForNonProviderProcess(context.getApplicationContext());
            bindFailed = false;
        } catch (Throwable e) {
            bindFailed = true;
        }
    }

    public static String userStatus(Context context) {
        boolean stellar = ShizukuManagerCompat.isStellar(context);
        switch (step(context)) {
            case READY:
                return stellar ? UiText.choose("Stellar 通道已就绪", "Stellar channel ready")
                        : UiText.choose("Shizuku 通道已就绪", "Shizuku channel ready");
            case REQUEST:
                return UiText.choose("服务已连接，尚未授权", "Service connected, not authorized yet");
            case AUTHORIZE_IN_OWNER:
                return UiText.choose("请在主用户的管理器中授权", "Authorize in the manager of the main user");
            case BINDING:
                return UiText.choose("已授权，正在连接服务…", "Authorized, connecting to the service…");
            case BIND_FAILED:
                return UiText.choose("服务连接失败，请重启管理器中的服务", "Could not connect; restart the service in the manager");
            case PROFILE_NO_SERVICE:
                return UiText.choose("工作资料中没有可用的服务", "No service available in this profile");
            case CONNECT:
                return UiText.choose("服务未运行，请在管理器中启动", "The service is not running; start it in the manager");
            case INSTALL:
            default:
                return UiText.choose("未安装 Stellar 或 Shizuku", "Neither Stellar nor Shizuku is installed");
        }
    }

    /** Asks for permission once; the listener hears the answer, or a denial when asking fails. */
    public static void requestPermission(Shizuku.OnRequestPermissionResultListener listener) {
        Shizuku.OnRequestPermissionResultListener once = new Shizuku.OnRequestPermissionResultListener() {
            @Override public void onRequestPermissionResult(int requestCode, int grantResult) {
                if (requestCode != PERMISSION_CODE) return;
                Shizuku.removeRequestPermissionResultListener(this);
                listener.onRequestPermissionResult(requestCode, grantResult);
            }
        };
        try {
            Shizuku.addRequestPermissionResultListener(once);
            Shizuku.requestPermission(PERMISSION_CODE);
        } catch (Throwable e) {
            Shizuku.removeRequestPermissionResultListener(once);
            listener.onRequestPermissionResult(PERMISSION_CODE, PackageManager.PERMISSION_DENIED);
        }
    }

    /** Output followed by "[EXIT=n]"; refusals carry a bracketed code first. */
    public static String exec(String command) {
        String rejection = HostDeviceCommandGuard.rejection(command);
        if (rejection != null) return rejection + "\n[EXIT=126]";
        return run(command);
    }

    private static String run(String command) {
        if (!isReady()) return "[NOT_READY] Shizuku\n[EXIT=126]";
        try {
            IRemoteProcess process = service().newProcess(new String[]{"sh", "-c", command}, null, null);
            process.getOutputStream().close();
            discard(process.getErrorStream());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(process.getInputStream())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && output.size() < (1 << 20); ) output.write(buffer, 0, n);
            }
            int exit = process.waitFor();
            String text = output.toString(StandardCharsets.UTF_8.name());
            return text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + "[EXIT=" + exit + "]";
        } catch (Exception e) {
            return "[EXECUTION_FAILED] " + e.getClass().getSimpleName() + "\n[EXIT=125]";
        }
    }

    private static void discard(ParcelFileDescriptor fd) {
        Thread reader = new Thread(() -> {
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) { }
            } catch (Exception ignored) {
                // Nothing to keep from the error stream.
            }
        }, "shizuku-stderr");
        reader.setDaemon(true);
        reader.start();
    }

    /** One line for diagnostics. */
    public static String status() {
        return "available=" + isAvailable() + " permission=" + hasPermission() + " ready=" + isReady()
                + " bindFailed=" + bindFailed;
    }

    /** Runs a virtual-screen core command the app built (not an agent command) as the shell user. */
    public static DeviceTransportResult execVirtualScreenTyped(String command) {
        if (!isReady()) return DeviceTransportResult.notSent("shizuku", "SHIZUKU_NOT_READY", "[NOT_READY] Shizuku\n[EXIT=126]");
        return DeviceTransportResult.fromLegacy("shizuku", run(command), DeviceTransportIdentity.unknown());
    }

    public static String execVirtualScreen(String command) {
        return execVirtualScreenTyped(command).output;
    }

    /** Asks for the binder again and waits up to timeoutMs for the service to become ready. */
    public static boolean awaitReady(Context context, long timeoutMs) {
        if (isReady()) return true;
        ensureBound(context);
        long deadline = android.os.SystemClock.elapsedRealtime() + timeoutMs;
        while (!isReady() && android.os.SystemClock.elapsedRealtime() < deadline) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return isReady();
    }
}

package com.talverex.app.core;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talverex.app.LanProxyService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.robolectric.Shadows.shadowOf;

/** The guest stand-in for a test: proot from stubs/runtime, an arm64 device, and task waits. */
public final class GuestFixture {
    private GuestFixture() {}

    /** Also starts task ids apart from earlier tests, whose deploy memory lives in static maps. */
    public static Context app() {
        Context app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/runtime").getAbsolutePath();
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        // The LAN proxy keeps the last run's cookie per process; this test's controller counts runs from 0.
        ReflectionHelpers.setStaticField(LanProxyService.class, "dshCookie", null);
        ReflectionHelpers.setStaticField(LanProxyService.class, "cookieGeneration", 0L);
        app.getSharedPreferences(BackupTask.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("id", ThreadLocalRandom.current().nextLong(1L, 1L << 40)).commit();
        return app;
    }

    /** Welcomed as the first-run wizard leaves an app entering without a ready runtime (limited entry). */
    public static void welcome(Context context) {
        ConfigStore config = new ConfigStore(context);
        config.setWelcomed(true);
        config.allowLimitedEntry(EnvironmentAccess.limitedEntryKey(HarnessController.get(context)));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the running task to end, idling the main looper; returns "STATUS detail". */
    public static String awaitTask(Context context) throws InterruptedException {
        BackupTask task = BackupTask.get(context);
        long deadline = System.currentTimeMillis() + 60_000L;
        while (task.busy() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
            idle(50L);
        }
        until(() -> false, 300L);
        return task.snapshot().status + " " + task.snapshot().detail;
    }

    /** Polls the condition in real time while idling the main looper, for at most {@code millis}. */
    public static boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(20L);
            idle(100L);
        }
        return true;
    }

    /** Installs the packaged runtime as a first deployment does. */
    public static void deploy(Context context) throws InterruptedException {
        if (!BackupTask.get(context).updateEnvironment(true)) throw new AssertionError("deploy refused");
        String status = awaitTask(context);
        if (!status.startsWith("SUCCEEDED")) throw new AssertionError(status);
    }

    /** What a process killed in an update leaves: a record whose first swap moved linux/.offline-version. */
    public static File interruptedUpdate(Context context) throws IOException {
        File linux = new File(context.getFilesDir(), "linux");
        File record = new File(context.getFilesDir(), "maintenance/" + UUID.randomUUID());
        new File(record, "previous").mkdirs();
        write(new File(record, "intent.properties"), "domain=managed-runtime\nkind=DSHA_UPDATE_RUNTIME_V1\n");
        write(new File(record, "swaps"), "1 .offline-version\n");
        Files.move(new File(linux, ".offline-version").toPath(), new File(record, "previous/.offline-version").toPath());
        write(new File(linux, ".offline-version"), "9.9.9\n");
        return record;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The shown view whose text is {@code text}, or null. */
    public static View view(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All texts shown under {@code root}, one per line. */
    public static String texts(View root) {
        if (root.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }
}

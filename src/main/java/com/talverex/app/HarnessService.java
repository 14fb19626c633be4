package com.talverex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.talverex.app.core.HarnessController;
import com.talverex.app.core.TerminalRuntimeProtection;
import com.talverex.app.ui.AppEntryRouterActivity;
import com.talverex.app.ui.BrowserPageKeeper;
import com.talverex.app.ui.MainActivity;
import com.talverex.app.util.ApplicationServiceSlot;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebStartProtection;

import java.io.IOException;

/** Foreground service that keeps the app alive while the guest Web starts, runs or stops. */
public final class HarnessService extends Service {
    static final String ACTION_PROMOTE = "com.talverex.app.action.PROMOTE_WEB_START";
    static final String EXTRA_TICKET = "ticket";
    private static final String CHANNEL = "dsha-runtime";
    static final int NOTIFICATION_ID = 4101;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ApplicationServiceSlot<HarnessService> RUNNING = new ApplicationServiceSlot<>();
    private volatile boolean alive;
    private final Runnable terminalsChanged = () -> MAIN.post(this::update);

    /**
     * From a visible activity: opens a start preparation and brings the service to the foreground,
     * which promotes it. The caller waits with ticket.awaitPromotion().
     */
    public static WebStartProtection.Ticket prepareVisibleStart(FragmentActivity activity) throws IOException {
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IOException("WEB_START_NOT_VISIBLE");
        }
        WebStartProtection.Ticket ticket = HarnessController.get(activity).protection().begin();
        if (ticket == null) throw new IOException("WEB_START_BUSY");
        // The bridge (re)opens first: services start in the order they are asked for, so it is open
        // before the promotion lets the Web's launch build its environment.
        HttpShellService.start(activity);
        try {
            ContextCompat.startForegroundService(activity, new Intent(activity, HarnessService.class)
                    .setAction(ACTION_PROMOTE).putExtra(EXTRA_TICKET, ticket.id()));
        } catch (RuntimeException e) {
            ticket.close();
            throw new IOException("WEB_FOREGROUND_START_FAILED", e);
        }
        HarnessService service = RUNNING.current();
        if (service != null) service.promote(ticket.id());
        return ticket;
    }

    /**
     * From a visible page: a terminal creation ticket the service promotes, which hands it to
     * admission; an unpromoted ticket expires after the promotion window.
     */
    public static void prepareTerminal(Context context, String epoch, TerminalRuntimeProtection.Kind kind,
                                       TerminalRuntimeProtection.Admission admission) {
        TerminalRuntimeProtection terminals = TerminalRuntimeProtection.shared();
        TerminalRuntimeProtection.Ticket ticket = terminals.prepare(epoch, kind, admission);
        MAIN.postDelayed(() -> terminals.expire(ticket), TerminalRuntimeProtection.PROMOTION_TIMEOUT_MS);
        try {
            ContextCompat.startForegroundService(context, new Intent(context, HarnessService.class)
                    .setAction(ACTION_PROMOTE).putExtra(EXTRA_TICKET, ticket.id()));
        } catch (RuntimeException e) {
            terminals.reject(ticket.id(), "TERMINAL_FOREGROUND_START_FAILED");
            return;
        }
        HarnessService service = RUNNING.current();
        if (service != null) service.promote(ticket.id());
    }

    /** Releases the preparation; the service stops once nothing needs protection. */
    public static void finishVisibleStart(Context context, WebStartProtection.Ticket ticket) {
        if (ticket != null) ticket.close();
        refresh(context);
    }

    /** Updates the running service's notification, or stops it when nothing needs protection. */
    public static void refresh(Context context) {
        HarnessService service = RUNNING.current();
        if (service != null) MAIN.post(service::update);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING.attach(this);
        alive = true;
        TerminalRuntimeProtection.shared().addObserver(terminalsChanged);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                UiText.choose("本机运行环境", "Local runtime"), NotificationManager.IMPORTANCE_LOW));
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // The guest agent's bridge into the app lives alongside the runtime.
        HttpShellService.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PROMOTE.equals(intent.getAction())) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            promote(intent.getStringExtra(EXTRA_TICKET));
        }
        update();
        return START_NOT_STICKY;
    }

    private void promote(String id) {
        if (id != null && !HarnessController.get(this).protection().promote(id, this, () -> alive && RUNNING.current() == this))
            TerminalRuntimeProtection.shared().promoted(id, this, () -> alive && RUNNING.current() == this);
    }

    private void update() {
        if (!alive) return;
        if (!HarnessController.get(this).requiresRuntimeProtection() && !TerminalRuntimeProtection.shared().needsService(this)) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        HarnessController controller = HarnessController.get(this);
        PreviewPageSession.Identity ready = controller.getReadyWebPageIdentity();
        String text = ready != null ? UiText.format(UiText.choose("已就绪 · 端口 %s", "Ready · port %s"), controller.getWebPort())
                : controller.isStopping() ? UiText.choose("正在停止…", "Stopping…")
                : controller.requiresRuntimeProtection() ? UiText.choose("正在启动…", "Starting…")
                : UiText.choose("终端运行中", "Terminal running");
        Intent main = new Intent(this, MainActivity.class);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launch)
                .setContentTitle("DSH Web")
                .setContentText(text)
                .setContentIntent(AppEntryRouterActivity.pending(this, NOTIFICATION_ID, main,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** The system ends a long dataSync service; without it the Web loses its protection and stops. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }

    /** The app's task was swiped away: the kept browser page goes with it. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        BrowserPageKeeper.forApplication(this).onTaskRemoved();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        alive = false;
        RUNNING.release(this);
        TerminalRuntimeProtection.shared().removeObserver(terminalsChanged);
        TerminalRuntimeProtection.shared().serviceDestroyed(this);
        long generation = HarnessController.get(this).protection().serviceDestroyed(this);
        if (generation >= 0) HarnessController.get(this).serviceLost(generation);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

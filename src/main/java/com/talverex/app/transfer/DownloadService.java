/*
 * Keeps the download engine running as a foreground service with a progress notification, a
 * partial wake lock and Pause and Cancel buttons. Each start command posts the notification,
 * applies a pause or cancel sent from those buttons, then either stops when the engine is idle or
 * takes the wake lock, starts queued work and begins observing engine state. The observer
 * refreshes the notification and stops the service once the engine goes idle. A system time limit
 * or a runtime failure pauses all work with a message, and destruction while busy reports the loss
 * to the engine.
 */
package com.talverex.app.transfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;

import com.talverex.app.ui.FileTransfersActivity;
import com.talverex.app.util.UiText;

import java.util.Iterator;

public final class DownloadService extends Service {
  private static final String CHANNEL = "dsha_file_downloads";
  private static final int NOTIFICATION_ID = 9_062;
  private static final String PAUSE = "com.talverex.app.FILE_PAUSE";
  private static final String CANCEL = "com.talverex.app.FILE_CANCEL";
  private DownloadEngine engine;
  private PowerManager.WakeLock wakeLock;
  /**
   * Latest start id, so the observer's stopSelf only stops the service when no newer start request
   * has arrived.
   */
  private int lastStartId;
  private boolean observing;
  /**
   * Value returned by runQueued, handed back to the engine through serviceGone if the service is
   * destroyed while work is busy.
   */
  private long ownedAdmission;

  @Override public void onCreate() {
    super.onCreate();
    engine = DownloadEngine.get(this);
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, UiText.choose("文件下载", "File downloads"),
            NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    try {
      // Posted on every start before the idle check, so even a start that stops at once has shown
      // its notification.
      startForeground(NOTIFICATION_ID, notification(engine.state().getValue()));
      String action = intent == null ? "" : intent.getAction();
      String taskId = intent == null ? null : intent.getStringExtra("taskId");
      if (PAUSE.equals(action)) {
        engine.pause(taskId);
      } else if (CANCEL.equals(action)) {
        engine.cancel(taskId);
      }
      if (!engine.isBusy()) {
        // DETACH leaves the last notification showing while the service stops; stopSelf(startId)
        // is ignored if a newer start arrived.
        stopForeground(Service.STOP_FOREGROUND_DETACH);
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      if (wakeLock == null) {
        wakeLock = getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DSHA:file-download");
        // Not reference counted, so one release frees it however many starts acquired it.
        wakeLock.setReferenceCounted(false);
      }
      // The isHeld check keeps a later start from re-acquiring a lock that is already held.
      if (!wakeLock.isHeld()) {
        // Timeout of 6 h (6 × 60 × 60 × 1000 = 21,600,000 ms) caps how long the lock can stay
        // held.
        wakeLock.acquire(6L * 60L * 60L * 1_000L);
      }
      ownedAdmission = engine.runQueued();
      // The flag keeps observeForever from adding the same observer again on later starts, and
      // tells onDestroy whether there is one to remove.
      if (!observing) {
        observing = true;
        engine.state().observeForever(observer);
      }
    } catch (RuntimeException ignored) {
      // Any runtime failure during setup pauses every task with a resume hint and removes the
      // notification.
      engine.pauseAll(UiText.choose("下载服务已暂停，请在文件页继续", "Downloads paused; resume in Files"));
      stopForeground(Service.STOP_FOREGROUND_REMOVE);
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override public void onTimeout(int startId, int type) {
    // Runs when the system's foreground time limit expires; work is paused with progress kept, and
    // stopSelf() without an id stops regardless of later starts.
    engine.pauseAll(UiText.choose("系统已暂停长时间下载，进度保留，请手动继续", "System time limit; progress kept for manual resume"));
    stopForeground(Service.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    if (observing) engine.state().removeObserver(observer);
    // Only busy work is reported, with the admission value from the last runQueued.
    if (engine.isBusy()) engine.serviceGone(ownedAdmission,
        UiText.choose("下载服务中断，进度保留", "Service interrupted; progress kept"));
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  private final Observer<DownloadEngine.State> observer = state -> {
    if (engine.isBusy()) {
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(state));
    } else {
      // Idle: detach so the final state stays visible as a dismissible notification, then stop
      // unless a newer start is pending.
      stopForeground(Service.STOP_FOREGROUND_DETACH);
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(state));
      stopSelf(lastStartId);
    }
  };

  private Notification notification(DownloadEngine.State state) {
    DownloadTask active = null;
    if (state != null) {
      for (DownloadTask task : state.tasks) if (task.id.equals(state.activeId)) {
        active = task;
        break;
      }
    }
    // Busy decides whether the notification can be swiped away and whether progress and buttons
    // are shown.
    boolean ongoing = engine != null && engine.isBusy();
    PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
        new Intent(this, FileTransfersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(active == null
            ? UiText.choose("DSHA 文件下载", "DSHA file downloads") : active.displayName)
        .setContentText(active == null
            ? UiText.choose("在文件页查看下载记录", "View transfer history in Files") : active.message)
        .setOnlyAlertOnce(true).setContentIntent(open)
        .setOngoing(ongoing).setAutoCancel(!ongoing);
    if (active != null && ongoing) {
      // Percentage in long arithmetic; e.g. 250 of 1,000 bytes gives 25, and a zero total shows 0
      // instead of dividing by zero.
      int progress = active.total == 0 ? 0 : (int) (active.downloaded * 100L / active.total);
      builder.setProgress(100, progress, false);
      builder.addAction(0, UiText.choose("暂停", "Pause"), action(PAUSE, active.id, 1));
      builder.addAction(0, UiText.choose("取消", "Cancel"), action(CANCEL, active.id, 2));
    }
    return builder.build();
  }

  private PendingIntent action(String action, String id, int offset) {
    // Request codes NOTIFICATION_ID + 1 and + 2 keep the Pause and Cancel intents apart from each
    // other and from the open intent; FLAG_UPDATE_CURRENT swaps in the current task id.
    return PendingIntent.getService(this, NOTIFICATION_ID + offset,
        new Intent(this, DownloadService.class).setAction(action).putExtra("taskId", id),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}

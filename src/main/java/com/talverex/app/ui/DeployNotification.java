package com.talverex.app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.talverex.app.R;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.MaintenanceCoordinator;
import com.talverex.app.util.BackupTaskState;
import com.talverex.app.util.DeployDisplay;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.UiText;

/**
 * The runtime task in the notification shade: the task sheet's title and step line while it runs
 * (ongoing), its result once it ends. A tap opens the main screen.
 */
public final class DeployNotification {
    private static final String CHANNEL = "dsha-maintenance";
    static final int ID = 4102;
    private static String shown = "";

    private DeployNotification() {}

    /** Shows the task {@code task} describes; tasks that are not environment work post nothing. */
    public static synchronized void post(Context context, BackupTaskState.Snapshot task) {
        if (!DeployStages.environmentKind(task.kind)) return;
        HarnessController controller = HarnessController.get(context);
        boolean live = task.busy(), installed = controller.proot().isEnvironmentInstalled();
        // The install state at the start picks the stages, as the deploy monitor keeps it.
        if (live) DeployMonitor.noteStarted(context, task.id, installed);
        DeployStages.View view = DeployMonitor.stagesView(task, DeployDisplay.phase(task.status, task.kind, live,
                !live && MaintenanceCoordinator.pending(controller), !live && controller.isEnvironmentReady(), true),
                installed);
        String key = DeployDisplay.key(view);
        if (key.equals(shown)) return;
        shown = key;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                UiText.choose("环境维护", "Environment maintenance"), NotificationManager.IMPORTANCE_LOW));
        manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launch)
                .setContentTitle(view.title())
                .setContentText(DeployCard.line(view))
                .setContentIntent(PendingIntent.getActivity(context, ID, MainActivity.homeIntent(context),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(live)
                .setAutoCancel(!live)
                .setOnlyAlertOnce(true)
                .build());
    }
}

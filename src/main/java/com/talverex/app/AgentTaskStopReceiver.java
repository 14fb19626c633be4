package com.talverex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AgentTaskStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // The dismiss action dismisses; any other action, or none, stops the task.
            if ("dsha-task-dismiss".equals(intent.getAction())) {
                AgentTaskNotifications.get(context).dismiss(intent);
            } else {
                AgentTaskNotifications.get(context).stop(intent);
            }
        }
    }
}

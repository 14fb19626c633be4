/*
 * Runs a protected web start once after first-run setup, gated by a PENDING/SUBMITTED preference
 * pair and an intent extra. mainIntent marks the start pending and tags the home intent; schedule
 * or enqueueVisible later take a visible-start ticket from HarnessService while an activity is in
 * the foreground, wait on a background thread for its promotion, then ask HarnessController to
 * start. The ticket is finished unless the start still depends on it. cancel withdraws a pending
 * start before enqueue consumes it.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.talverex.app.ForegroundActivity;
import com.talverex.app.HarnessService;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebStartProtection;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class FirstRunWebStart {
  static final String EXTRA = "start_web_after_setup";
  static final String PREFS = "dsha-first-setup-web";
  private static final String PENDING = "pending";
  private static final String SUBMITTED = "submitted";
  /**
   * A single thread, so queued starts run one at a time and a task blocked in awaitPromotion
   * delays every later one.
   */
  private static final Executor IO = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private FirstRunWebStart() {}

  static Intent mainIntent(Context ctx, boolean pending) {
    Intent intent = MainActivity.homeIntent(ctx);
    if (pending) {
      // Shares the lock with enqueue's check-and-set, so reading SUBMITTED and writing PENDING
      // cannot interleave with enqueue turning PENDING into SUBMITTED.
      synchronized (FirstRunWebStart.class) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(SUBMITTED, false)) {
          preferences.edit().putBoolean(PENDING, true).apply();
          intent.putExtra(EXTRA, true);
        }
      }
    }
    return intent;
  }

  static void schedule(Context ctx, Intent intent) {
    if (intent == null || !intent.getBooleanExtra(EXTRA, false)) return;
    FragmentActivity activity = ForegroundActivity.current();
    // With no resumed activity this returns without touching the extra or PENDING, so a later call
    // with the same intent can still start.
    if (!ForegroundActivity.isResumed(activity)) return;
    Context app = ctx.getApplicationContext();
    HarnessController controller = HarnessController.get(app);
    WebStartProtection.Ticket ticket;
    try {
      ticket = HarnessService.prepareVisibleStart(activity);
    } catch (IOException e) {
      protectionFailure(app, null, e);
      return;
    }
    try {
      // Wraps enqueue's work so the ticket is promoted before the preference check and is finished
      // in every outcome, including when enqueue skips the task.
      enqueue(app, intent, runnable -> IO.execute(() -> {
        try {
          ticket.awaitPromotion();
          runnable.run();
        } catch (IOException | RuntimeException e) {
          protectionFailure(app, null, e);
        } finally {
          HarnessService.finishVisibleStart(app, ticket);
        }
      }), () -> {
        // A refused start releases the ticket at once; the wrapper's finally also releases it
        // afterwards.
        if (!controller.startProtectedWeb(ticket, false, false, null)) {
          HarnessService.finishVisibleStart(app, ticket);
        }
      });
    } catch (RuntimeException e) {
      // If execute throws, the wrapper never runs, so the ticket would otherwise stay held.
      HarnessService.finishVisibleStart(app, ticket);
      protectionFailure(app, null, e);
    }
  }

  static boolean enqueueVisible(
      FragmentActivity activity, Executor executor, boolean wakeLock, boolean wifiLock,
      Consumer<String> onError, Consumer<Boolean> onFinished) {
    Context app = activity.getApplicationContext();
    WebStartProtection.Ticket ticket;
    try {
      ticket = HarnessService.prepareVisibleStart(activity);
    } catch (IOException e) {
      protectionFailure(app, onError, e);
      return false;
    }
    try {
      executor.execute(() -> {
        boolean started = false;
        boolean scheduled;
        try {
        ticket.awaitPromotion();
          started = HarnessController.get(app).startProtectedWeb(
              ticket, wakeLock, wifiLock, onError);
        } catch (IOException | RuntimeException e) {
          protectionFailure(app, onError, e);
        } finally {
          // The ticket is kept only after a successful start that still relies on it.
          scheduled = started && ticket.isDeferred();
          // Example: started with wifiLock false and a ticket that is not deferred gives scheduled
          // false, so the ticket is finished; with wifiLock true, the ticket is kept.
          if (!started || (!wifiLock && !scheduled)) {
            HarnessService.finishVisibleStart(app, ticket);
          }
          if (onFinished != null) {
            boolean result = started;
            // Copies started into an effectively final local so the posted lambda can capture it.
            MAIN.post(() -> onFinished.accept(result));
          }
        }
      });
      // True means only that the work was queued; whether the start succeeded arrives later
      // through onFinished.
      return true;
    } catch (RuntimeException e) {
      HarnessService.finishVisibleStart(app, ticket);
      protectionFailure(app, onError, e);
      return false;
    }
  }

  static boolean enqueueVisible(
      FragmentActivity activity, boolean wakeLock, boolean wifiLock, Consumer<String> onError) {
    return enqueueVisible(activity, IO, wakeLock, wifiLock, onError, null);
  }

  private static void protectionFailure(
      Context ctx, Consumer<String> onError, Exception e) {
    // Records the exception class and message under a fixed tag, then hands the caller a localized
    // message chosen by UiText.
    DiagnosticLog.record(ctx, "WEB_START_PROTECTION",
        e.getClass().getSimpleName() + ":" + e.getMessage());
    if (onError != null) {
      onError.accept(UiText.choose(
          "后台启动保护未能建立，请保持应用在前台后重试。",
          "Background startup protection could not be established. Keep the app visible and "
          + "retry."));
    }
  }

  static void enqueue(Context ctx, Intent intent, Executor executor, Runnable task) {
    if (intent == null || !intent.getBooleanExtra(EXTRA, false)) return;
    // Removing the extra means re-delivering the same intent cannot queue a second attempt.
    intent.removeExtra(EXTRA);
    executor.execute(() -> {
      synchronized (FirstRunWebStart.class) {
        SharedPreferences preferences =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(PENDING, false)
            || preferences.getBoolean(SUBMITTED, false)) {
          return;
        }
        // commit writes synchronously, so a failed write skips the task and leaves both flags as
        // they were.
        if (!preferences.edit().putBoolean(PENDING, false)
            .putBoolean(SUBMITTED, true).commit()) {
          return;
        }
      }
      // Runs outside the lock so a long start does not block mainIntent or another enqueue.
      task.run();
    });
  }

  static void cancel(Context ctx) {
    SharedPreferences preferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Setting SUBMITTED, not just clearing PENDING, makes an already queued enqueue skip the task
    // and stops mainIntent from marking it again.
    if (preferences.getBoolean(PENDING, false)) {
      preferences.edit().putBoolean(PENDING, false).putBoolean(SUBMITTED, true).apply();
    }
  }
}

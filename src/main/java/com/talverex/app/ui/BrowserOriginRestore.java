/*
 * Coordinates restoring drafts from a previously recorded web port, allowing at most one restore
 * at a time in the process. show lists the recorded ports other than the current one, and open
 * claims the single restoring slot with a fresh ticket. open then retires the kept page,
 * broadcasts QUIESCE so registered previews finish, and starts the restore activity. That activity
 * calls awaitClosed until every preview has unregistered, and it calls end to free the slot. Every
 * change to PREVIEWS or restoring happens while holding GATE, and each change is followed by
 * notifyAll so waiters check again.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.AppIdentity;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebPreviewPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Process-level gate that serializes old-port restores. */
public final class BrowserOriginRestore {
  /**
   * The action is prefixed with the application id and registered as not exported, and open sends
   * it only to this package, so only this app's previews receive it.
   */
  public static final String QUIESCE = AppIdentity.applicationId() + ".ORIGIN_RESTORE_QUIESCE";
  private static final Object GATE = new Object();
  /**
   * Holds one random id per live preview; awaitClosed waits until this set is empty.
   */
  private static final Set<String> PREVIEWS = new HashSet<>();
  /**
   * Holds the ticket of the restore in progress, or null when none is running; only open sets it
   * and only end clears it.
   */
  private static String restoring;

  private BrowserOriginRestore() {}

  /** Registers a preview activity; the returned runnable unregisters it. */
  public static Runnable registerPreview(Activity activity) {
    // A random id per registration keeps duplicate registrations of the same activity distinct, so
    // each unregister removes only its own entry.
    String id = UUID.randomUUID().toString();
    synchronized (GATE) {
      PREVIEWS.add(id);
      // A preview that appears while a restore is running is still recorded but finishes itself at
      // once, so awaitClosed sees it leave.
      if (restoring != null) activity.runOnUiThread(activity::finish);
    }
    BroadcastReceiver receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (QUIESCE.equals(intent.getAction())) activity.finish();
          }
        };
    try {
      ContextCompat.registerReceiver(
          activity,
          receiver,
          new IntentFilter(QUIESCE),
          ContextCompat.RECEIVER_NOT_EXPORTED);
    } catch (RuntimeException e) {
      // If registration throws, the id is removed and waiters are woken, so a failed registration
      // cannot keep awaitClosed blocked until its deadline.
      synchronized (GATE) {
        PREVIEWS.remove(id);
        GATE.notifyAll();
      }
      throw e;
    }
    AtomicBoolean done = new AtomicBoolean();
    // The AtomicBoolean makes the unregister runnable idempotent: only the first call unregisters
    // and removes the id, and later calls do nothing.
    return () -> {
      if (done.compareAndSet(false, true)) {
        try {
          activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
          // The receiver may already be unregistered.
        }
        synchronized (GATE) {
          PREVIEWS.remove(id);
          GATE.notifyAll();
        }
      }
    };
  }

  /**
   * Polls every 250 ms, woken early by notifyAll, and returns only when no previews and no kept
   * page remain. It throws RESTORE_CANCELLED if the ticket no longer owns the slot or the caller
   * stops running, and it throws on timeout.
   */
  static void awaitClosed(String ticket, BooleanSupplier stillRunning) throws Exception {
    // Wait at most 20 seconds for previews to close.
    long deadline = System.nanoTime() + 20000000000L;
    synchronized (GATE) {
      while (!PREVIEWS.isEmpty() || BrowserPageKeeper.hasKeptPage()) {
        if (!ticket.equals(restoring) || !stillRunning.getAsBoolean()) {
          throw new IOException("RESTORE_CANCELLED");
        }
        if (System.nanoTime() >= deadline)
          throw new IOException("RESTORE_PREVIEW_CLOSE_UNCONFIRMED");
        GATE.wait(250L);
      }
      // The check is repeated after the loop because the loop body never runs when nothing is
      // open, and the restore may already have been cancelled.
      if (!ticket.equals(restoring) || !stillRunning.getAsBoolean()) {
        throw new IOException("RESTORE_CANCELLED");
      }
    }
  }

  static void end(String ticket) {
    synchronized (GATE) {
      // Only the ticket that owns the slot can clear it, so a stale activity's onDestroy cannot
      // release a newer restore. Waiters are woken in either case.
      if (ticket != null && ticket.equals(restoring)) restoring = null;
      GATE.notifyAll();
    }
  }

  /** Shows the other recorded ports as restore choices. */
  public static void show(Context context) {
    PreviewPageSession.Identity identity =
        HarnessController.get(context).getReadyWebPageIdentity();
    if (identity == null) {
      new DshaDialogBuilder(context)
          .setMessage(
              UiText.choose("请先启动 DSH，再恢复旧端口草稿。", "Start DSH before restoring previous-port drafts."))
          .setPositiveButton(android.R.string.ok, null)
          .show();
      return;
    }
    String base = WebPreviewPolicy.loopbackBaseUrl(identity.authUrl());
    if (base == null) return;
    int current = Uri.parse(base).getPort();
    // Example: the current port is 8080 and the recorded ports are [9000, 8080, 7000]. After
    // removing the current port and sorting, the list is [7000, 9000].
    ArrayList<Integer> ports = new ArrayList<>(new ConfigStore(context).webOriginPorts());
    ports.removeIf(p -> p.intValue() == current);
    Collections.sort(ports);
    if (ports.isEmpty()) {
      new DshaDialogBuilder(context)
          .setMessage(
              UiText.choose(
                  "没有其它已记录端口。当前端口的草稿仍在原网页内。",
                  "There are no other recorded ports. Current-port drafts remain in the current browser."))
          .setPositiveButton(android.R.string.ok, null)
          .show();
      return;
    }
    // labels, selectedPorts and selectedEngines are parallel lists indexed by the dialog's which.
    // With Gecko unsupported, the example gives two WebView entries, and which=1 maps to port 9000
    // with engine false.
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Integer> selectedPorts = new ArrayList<>();
    ArrayList<Boolean> selectedEngines = new ArrayList<>();
    for (int port : ports) {
      labels.add("WebView · " + port);
      selectedPorts.add(port);
      selectedEngines.add(false);
      if (BrowserOriginRestoreFactory.supportsGecko()) {
        labels.add("Gecko · " + port);
        selectedPorts.add(port);
        selectedEngines.add(true);
      }
    }
    new DshaDialogBuilder(context)
        .setTitle(UiText.choose("恢复旧端口草稿", "Restore previous-port drafts"))
        .setItems(
            labels.toArray(new String[0]),
            (dialog, which) ->
                open(
                    context,
                    selectedPorts.get(which),
                    selectedEngines.get(which),
                    identity.authUrl()))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public static void open(
      Context context, int oldPort, boolean gecko, String currentAuthUrl) {
    // The port is checked again here because open is public and the recorded ports may have
    // changed since the dialog was built.
    if (!new ConfigStore(context).webOriginPorts().contains(oldPort)) {
      // Only recorded ports may serve as a restore source.
      throw new IllegalArgumentException("ORIGIN_RESTORE_SOURCE");
    }
    String ticket = UUID.randomUUID().toString();
    synchronized (GATE) {
      // The dialog is shown and the method returns without queuing, so a second restore is refused
      // while one is open.
      if (restoring != null) {
        new DshaDialogBuilder(context)
            .setMessage(
                UiText.choose(
                    "已有恢复操作，请先完成或返回关闭该操作。",
                    "A restore is already open. Finish it or return to close it first."))
            .setPositiveButton(android.R.string.ok, null)
            .show();
        return;
      }
      restoring = ticket;
    }
    // Retire the detached kept page and ask open previews to close.
    BrowserPageKeeper.forApplication(context).retireDetachedPage("origin-restore");
    context.sendBroadcast(new Intent(QUIESCE).setPackage(context.getPackageName()));
    try {
      context.startActivity(
          new Intent(context, BrowserOriginRestoreActivity.class)
              .putExtra("restore-ticket", ticket)
              .putExtra("old-port", oldPort)
              .putExtra("gecko", gecko)
              .putExtra("current-auth-url", currentAuthUrl));
    } catch (RuntimeException e) {
      // If the activity cannot start, the slot is released so later restores are not blocked.
      end(ticket);
      throw e;
    }
  }
}

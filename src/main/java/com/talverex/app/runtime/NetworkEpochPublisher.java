/*
 * Watches connectivity snapshots from NetworkStateMonitor and, on a private background handler
 * thread, asks NetworkEpochPolicy whether each snapshot invalidates the previous one. Invalidating
 * changes schedule a debounced publish that writes one token per runtime root. The last snapshot
 * and the sequence counter are read and written only on that handler thread, so they need no
 * locking.
 */
package com.talverex.app.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.talverex.app.device.NetworkStateMonitor;
import com.talverex.app.util.NetworkEpochPolicy;
import com.talverex.app.util.NetworkSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Publishes a local-only token after Android reports a connectivity change that the
 * network epoch policy treats as invalidating. The token is written under each runtime
 * root that has a run directory; this class never initiates a network request.
 */
final class NetworkEpochPublisher {
    private static final String TAG = "DSHA-NET";
    private static final long DEBOUNCE_MS = 300L;
    private static final Object START = new Object();
    private static volatile NetworkEpochPublisher instance;

    private final Context context;
    private final Handler handler;
    private final Runnable publish = this::publish;
    private NetworkSnapshot last;
    private long sequence;

    private NetworkEpochPublisher(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("dsha-net-epoch");
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    static void start(Context context) {
        // Unlocked fast path; the volatile instance field lets this read see a fully built
        // publisher, and the locked re-check below stops two racing callers from each creating
        // one.
        if (context == null || instance != null) {
            return;
        }
        NetworkEpochPublisher created = null;
        try {
            synchronized (START) {
                if (instance != null) {
                    return;
                }
                Context app = context.getApplicationContext();
                NetworkEpochPublisher next = new NetworkEpochPublisher(app != null ? app : context);
                created = next;
                NetworkStateMonitor monitor = NetworkStateMonitor.ensureStarted(next.context);
                NetworkSnapshot current = monitor.current();
                // The seed is posted, not assigned, so last stays handler-thread-only; since it is
                // queued before the listener is added, FIFO order runs it before any event.
                next.handler.post(() -> next.last = current);
                monitor.addListener((event, snapshot) ->
                        next.handler.post(() -> next.onNetwork(snapshot)));
                instance = next;
            }
        } catch (RuntimeException error) {
            // Quitting the looper ends the background thread when setup fails; instance stays
            // null, so a later start call can retry.
            if (created != null) {
                created.handler.getLooper().quit();
            }
            Log.w(TAG, "network epoch publisher unavailable: "
                    + error.getClass().getSimpleName());
        }
    }

    private void onNetwork(NetworkSnapshot snapshot) {
        boolean invalidates = NetworkEpochPolicy.invalidates(last, snapshot);
        last = snapshot;
        if (!invalidates) {
            return;
        }
        // Cancelling before reposting means a burst collapses into one publish, e.g. changes at 0
        // ms and 200 ms give a single write at 500 ms.
        handler.removeCallbacks(publish);
        handler.postDelayed(publish, DEBOUNCE_MS);
    }

    private void publish() {
        byte[] bytes = NetworkEpochPolicy.token(
                SystemClock.elapsedRealtime(), ++sequence)
                .getBytes(StandardCharsets.US_ASCII);
        for (String root : ResolverRefresher.roots()) {
            File runtime = new File(root);
            // Roots lacking a run directory are skipped, and a failed write is only logged, so
            // remaining roots still receive the token.
            if (!new File(runtime, "run").isDirectory()) {
                continue;
            }
            try {
                RuntimeAssetFiles.write(context,
                        new File(runtime, "run/dsha-network/epoch"),
                        bytes,
                        false);
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "network epoch write failed: "
                        + error.getClass().getSimpleName());
            }
        }
    }
}

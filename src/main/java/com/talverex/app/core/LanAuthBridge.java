/*
 * Exchanges a web run's auth URL for a session cookie and hands that cookie to the LAN proxy, but
 * only while the run that produced the URL is still current. Both exchange and publishVerified
 * capture a Snapshot of generation, URL and port under the state.lifecycle lock. They re-check
 * that snapshot before, during and after the network exchange, and publish then records the
 * message and binds the cookie. Ports wraps session-state access and proxy binding, and Transport
 * wraps the network call. The Context constructor wires these to HarnessSessionState,
 * LanProxyService and DshAuthSession.
 */
package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.LanProxyService;
import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.util.DshAuthSession;

import java.util.Objects;
import java.util.function.BooleanSupplier;

final class LanAuthBridge
{
    private final Ports ports;
    private final Transport transport;

    LanAuthBridge(final Ports ports, final Transport transport) {
        super();
        this.ports = Objects.requireNonNull(ports);
        this.transport = Objects.requireNonNull(transport);
    }

    /**
     * Every state read and write below synchronizes on state.lifecycle, so each currency check and
     * the update that follows it happen atomically against lifecycle changes.
     */
    LanAuthBridge(final Context context, final ConfigStore config, final ProotBootstrap runtime, final HarnessSessionState state) {
        this(new Ports() {
            @Override
            public Snapshot capture(final long generation) {
                synchronized (state.lifecycle) {
                    if (!state.lifecycle.isCurrent(generation)) {
                        return null;
                    }
                    final WebLifecycleController.WebRun run = state.runs.get(generation);
                    if (run == null || run.authUrl.isEmpty()) {
                        return null;
                    }
                    final Snapshot snapshot = new Snapshot(generation, run.authUrl, run.port);
                    // A run can have the right generation and URL yet fail the full check, for
                    // example while authority revocation is pending; capture then returns null.
                    return this.current(snapshot) ? snapshot : null;
                }
            }

            @Override
            public boolean current(final Snapshot snapshot) {
                return LanAuthBridge.current(state, snapshot);
            }

            @Override
            public boolean publish(final Snapshot snapshot, final Exchange result) {
                synchronized (state.lifecycle) {
                    if (!this.current(snapshot)) {
                        return false;
                    }
                    // Each accepted publish overwrites authFailure with this exchange's message,
                    // replacing whatever an earlier exchange left.
                    state.authFailure = result.message();
                    return true;
                }
            }

            @Override
            public void bind(final Snapshot snapshot, final String cookie) {
                synchronized (state.lifecycle) {
                    if (!this.current(snapshot)) {
                        return;
                    }
                    // The proxy starts only when the cookie is accepted for this generation and
                    // LAN mode is on.
                    if (LanProxyService.setDshAuthCookie(cookie, snapshot.generation()) && config.isLanMode()) {
                        LanProxyService.start(runtime.getRootfsDir().getAbsolutePath(), context, snapshot.port(), snapshot.generation());
                    }
                }
            }

            @Override
            public void warning(final RuntimeException exception) {
                DiagnosticLog.record(context, "LAN_AUTH_BIND", exception.getClass().getSimpleName());
            }
        }, (final String authUrl, final int port, final BooleanSupplier current) -> {
            final DshAuthSession.Result session = DshAuthSession.exchange(authUrl, port, current);
            return new Exchange(session.cookie, session.message);
        });
    }

    static boolean current(final HarnessSessionState state, final Snapshot snapshot) {
        synchronized (state.lifecycle) {
            if (snapshot == null) {
                return false;
            }
            final WebLifecycleController.WebRun run = state.runs.get(snapshot.generation());
            // A snapshot is current only if no restore is unknown, its generation is current and
            // maps to state.currentRun, and revocation is not pending. A recovered run must also
            // be live, and the URL and port must match. A snapshot whose port differs from the
            // run's port fails even when the generation matches.
            return !state.restoreUnknown
                && state.lifecycle.isCurrent(snapshot.generation())
                && run != null
                && run == state.currentRun
                && !run.authorityRevocationPending
                && (run.recovered == null || run.recoveredLive)
                && snapshot.authUrl().equals(run.authUrl)
                && snapshot.port() == run.port;
        }
    }

    String exchange(final long generation) {
        final Snapshot snapshot = this.ports.capture(generation);
        if (snapshot == null || !this.ports.current(snapshot)) {
            return null;
        }
        // The supplier lets the transport re-check currency while the exchange is in progress.
        return this.publish(snapshot, this.transport.exchange(snapshot.authUrl(), snapshot.port(), () -> this.ports.current(snapshot)));
    }

    String publishVerified(final long generation, final String authUrl, final int port, final DshAuthSession.Result result) {
        // A result obtained elsewhere is published only if it is ready and the current run still
        // has the URL and port it was obtained for.
        if (result == null || !result.ready()) {
            return null;
        }
        final Snapshot snapshot = this.ports.capture(generation);
        if (snapshot == null || !snapshot.authUrl().equals(authUrl) || snapshot.port() != port || !this.ports.current(snapshot)) {
            return null;
        }
        return this.publish(snapshot, new Exchange(result.cookie, result.message));
    }

    private String publish(final Snapshot snapshot, final Exchange result) {
        // A null return means the snapshot stopped being current before recording. A
        // RuntimeException from binding only goes to warning, and the cookie is still returned.
        if (!this.ports.publish(snapshot, result)) {
            return null;
        }
        if (result.cookie() != null) {
            try {
                if (this.ports.current(snapshot)) {
                    this.ports.bind(snapshot, result.cookie());
                }
            }
            catch (final RuntimeException exception) {
                this.ports.warning(exception);
            }
        }
        return result.cookie();
    }

    interface Ports
    {
        Snapshot capture(final long generation);

        boolean current(final Snapshot snapshot);

        boolean publish(final Snapshot snapshot, final Exchange result);

        void bind(final Snapshot snapshot, final String cookie);

        void warning(final RuntimeException exception);
    }

    interface Transport
    {
        Exchange exchange(final String authUrl, final int port, final BooleanSupplier current);
    }

    record Exchange(String cookie, String message) {
    }

    record Snapshot(long generation, String authUrl, int port) {
    }
}

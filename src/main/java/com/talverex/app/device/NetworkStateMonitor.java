/*
 * Tracks the system default network through a callback that runs on a dedicated daemon
 * HandlerThread, rebuilding an immutable NetworkSnapshot after each callback and pushing it to
 * registered listeners. The per-network fields (current, capabilities, links, blocked) are written
 * and read only by those callbacks, so they need no locking. The snapshot, timestamp and
 * registration flag are volatile so that current() and describe() can be read from any thread.
 * ensureStarted creates one process-wide instance, while query is a one-shot static read that does
 * not use the monitor at all.
 */
package com.talverex.app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talverex.app.util.NetworkSnapshot;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 默认网络的事件源；回调在专用线程上更新状态并通知监听者。 */
public final class NetworkStateMonitor {
    private static final String TAG = "DSHA-NET";
    /**
     * Lock used only by ensureStarted, so creation and registration happen at most once per
     * process.
     */
    private static final Object START = new Object();
    /**
     * Volatile so the lock-free fast path in ensureStarted sees a fully constructed monitor, which
     * is assigned only after register() has returned.
     */
    private static volatile NetworkStateMonitor instance;

    public enum Event { AVAILABLE, LOST, CHANGED }

    public interface Listener {
        void onNetwork(@Nullable Event event, @NonNull NetworkSnapshot snapshot);
    }

    private final ConnectivityManager manager;
    private final Handler handler;
    /**
     * Copy-on-write, so publish can iterate on the handler thread while other threads add or
     * remove listeners without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The network the callbacks currently describe. Events for any other network are ignored, and
     * before the first onAvailable every event is ignored because equals(null) is false.
     */
    @Nullable private Network current;
    @Nullable private NetworkCapabilities capabilities;
    @Nullable private LinkProperties links;
    private boolean blocked;
    /**
     * Stays NONE until the first callback publishes, and returns to NONE after onLost.
     */
    private volatile NetworkSnapshot snapshot = NetworkSnapshot.NONE;
    /**
     * Elapsed-realtime milliseconds of the last publish; 0 means nothing has been published yet.
     */
    private volatile long changedAt;
    private volatile boolean registered;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            current = network;
            capabilities = null;
            links = null;
            blocked = false;
            publish(Event.AVAILABLE);
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities value) {
            if (!network.equals(current)) {
                return;
            }
            capabilities = value;
            publish(Event.CHANGED);
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties value) {
            if (!network.equals(current)) {
                return;
            }
            links = value;
            publish(Event.CHANGED);
        }

        @Override
        public void onBlockedStatusChanged(@NonNull Network network, boolean value) {
            if (!network.equals(current)) {
                return;
            }
            blocked = value;
            publish(Event.CHANGED);
        }

        @Override
        public void onLost(@NonNull Network network) {
            if (!network.equals(current)) {
                return;
            }
            current = null;
            capabilities = null;
            links = null;
            blocked = false;
            publish(Event.LOST);
        }
    };

    private NetworkStateMonitor(@NonNull Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        HandlerThread thread = new HandlerThread("dsha-network");
        // Daemon so this thread never keeps the process alive. The Handler is bound to the
        // thread's looper, so the callbacks run one at a time, in order.
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @NonNull
    public static NetworkStateMonitor ensureStarted(@NonNull Context context) {
        NetworkStateMonitor value = instance;
        if (value != null) {
            return value;
        }
        synchronized (START) {
            if (instance == null) {
                NetworkStateMonitor monitor =
                        new NetworkStateMonitor(context.getApplicationContext());
                monitor.register();
                instance = monitor;
            }
            return instance;
        }
    }

    public void addListener(@Nullable Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(@Nullable Listener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public NetworkSnapshot current() {
        return snapshot;
    }

    @NonNull
    public String describe() {
        long changed = changedAt;
        return "monitor=" + (registered ? "registered" : "unavailable")
                + "\nchanged_ago_ms=" + (changed == 0 ? -1 : SystemClock.elapsedRealtime() - changed)
                + "\n";
    }

    @NonNull
    public static NetworkSnapshot query(@NonNull Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return NetworkSnapshot.NONE;
            }
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return NetworkSnapshot.NONE;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties links = manager.getLinkProperties(network);
            return build(network, capabilities, links, false);
        } catch (RuntimeException ignored) {
            return NetworkSnapshot.NONE;
        }
    }

    /**
     * On failure, registered stays false, no events arrive, current() stays NONE and describe()
     * reports "unavailable".
     */
    private void register() {
        if (manager == null) {
            return;
        }
        try {
            manager.registerDefaultNetworkCallback(callback, handler);
            registered = true;
        } catch (RuntimeException throwable) {
            Log.w(TAG, "default network callback unavailable: " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Runs on the handler thread, so a slow listener delays the handling of later network
     * callbacks.
     */
    private void publish(@Nullable Event event) {
        NetworkSnapshot next;
        Network network = current;
        if (network == null) {
            next = NetworkSnapshot.NONE;
        } else {
            next = build(network, capabilities, links, blocked);
        }
        // Only CHANGED events are deduplicated. For example, a capabilities update that yields an
        // equal snapshot is dropped, while AVAILABLE and LOST always notify.
        if (next.equals(snapshot) && event == Event.CHANGED) {
            return;
        }
        snapshot = next;
        changedAt = SystemClock.elapsedRealtime();
        // A throwing listener is logged by exception class only, and the remaining listeners still
        // run.
        for (Listener listener : listeners) {
            try {
                listener.onNetwork(event, next);
            } catch (RuntimeException error) {
                Log.w(TAG, "network listener failed: " + error.getClass().getSimpleName());
            }
        }
    }

    @NonNull
    private static NetworkSnapshot build(@NonNull Network network,
                                         @Nullable NetworkCapabilities capabilities,
                                         @Nullable LinkProperties links,
                                         boolean blocked) {
        boolean vpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        boolean validated = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        String transport = capabilities == null ? "other" : NetworkSnapshot.transport(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        List<String> dns = new ArrayList<>();
        String dnsMode = "unknown";
        String privateDnsHost = "";
        boolean ipv4 = false;
        boolean ipv6 = false;
        if (links != null) {
            for (InetAddress address : links.getDnsServers()) {
                dns.add(address.getHostAddress());
            }
            String host = links.getPrivateDnsServerName();
            dnsMode = NetworkSnapshot.privateDnsMode(links.isPrivateDnsActive(), host);
            privateDnsHost = host == null ? "" : host;
            for (LinkAddress link : links.getLinkAddresses()) {
                InetAddress address = link.getAddress();
                if (address instanceof Inet4Address) {
                    ipv4 = true;
                } else if (address instanceof Inet6Address && !address.isLinkLocalAddress()
                        && !address.isLoopbackAddress()) {
                    ipv6 = true;
                }
            }
        }
        return new NetworkSnapshot(network.getNetworkHandle(), transport, vpn, validated,
                blocked, dns, dnsMode, privateDnsHost, ipv4, ipv6);
    }
}

/*
 * Measures DNS lookup time and HTTPS reachability for HOST and returns them as a Probe of
 * resolved, answered, DNS ms, HTTP ms and error name. The lookup runs on a short-lived executor so
 * that it can be bounded by TIMEOUT_MS, and the HEAD request is sent only when the lookup returned
 * at least one address.
 */
package com.talverex.app.nethealth;

import android.os.SystemClock;

import com.talverex.app.util.NetworkHealthPolicy;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A DNS lookup and then a HEAD request against the API host. No query and no
 * request body is sent.
 */
final class NetworkHealthProbe {
    static final String HOST = "api.deepseek.com";
    private static final int TIMEOUT_MS = 5_000;

    private NetworkHealthProbe() {}

    /** Blocking; call from a background thread. */
    static NetworkHealthPolicy.Probe run() {
        long dnsStart = SystemClock.elapsedRealtime();
        boolean resolved = false;
        String error = "";
        // getAllByName takes no timeout, so the lookup runs on its own thread and the wait on its
        // Future is what is bounded.
        ExecutorService resolver = Executors.newSingleThreadExecutor();
        try {
            Future<InetAddress[]> lookup = resolver.submit(() -> InetAddress.getAllByName(HOST));
            resolved = lookup.get(TIMEOUT_MS, TimeUnit.MILLISECONDS).length > 0;
        } catch (TimeoutException timeout) {
            error = "DNS_TIMEOUT";
        } catch (Exception failure) {
            // ExecutionException wraps whatever the lookup threw, so the inner class name, such as
            // UnknownHostException, is reported.
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            error = cause.getClass().getSimpleName();
        } finally {
            resolver.shutdownNow();
        }
        long dnsMs = SystemClock.elapsedRealtime() - dnsStart;
        if (!resolved) {
            // With no address there is no HTTP attempt, and the HTTP time is reported as 0.
            return new NetworkHealthPolicy.Probe(false, false, dnsMs, 0L, error);
        }
        long httpStart = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        boolean answered = false;
        try {
            connection = (HttpURLConnection) new URL("https://" + HOST + "/").openConnection();
            connection.setRequestMethod("HEAD");
            // Redirects are not followed, so a 3xx reply from the host counts as an answer.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Connection", "close");
            int status = connection.getResponseCode(); // headers only
            // Any status counts, including 4xx and 5xx; getResponseCode gives -1 when the reply is
            // not valid HTTP.
            answered = status > 0;
        } catch (Exception httpFailure) {
            error = httpFailure.getClass().getSimpleName();
        } finally {
            if (connection != null) connection.disconnect();
        }
        long httpMs = SystemClock.elapsedRealtime() - httpStart;
        // The error is cleared once the host answered, so a reply leaves no leftover message.
        return new NetworkHealthPolicy.Probe(true, answered, dnsMs, httpMs, answered ? "" : error);
    }
}

package com.talverex.app.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records of guest commands run with a bound (execRootfs), kept under filesDir/bounded-guest while
 * they run. A record left by an earlier app process whose command still runs is pending.
 */
public final class BoundedGuestSessions {
    static final String ENV = "DSHA_BOUNDED_TOKEN";
    private static final Set<String> OWN = ConcurrentHashMap.newKeySet();

    private BoundedGuestSessions() {}

    /** Writes the record of a command about to start, tagged by its token; returns the token. */
    static String open(File filesDir) throws IOException {
        String token = UUID.randomUUID().toString();
        File dir = new File(filesDir, "bounded-guest");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("BOUNDED_GUEST_RECORD");
        Files.write(new File(dir, token).toPath(), WebProcessManager.bootId().getBytes(StandardCharsets.US_ASCII));
        OWN.add(token);
        return token;
    }

    /** Removes the record once its process ended. */
    static void watch(File filesDir, String token, Process process) {
        Thread thread = new Thread(() -> {
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
                return;
            }
            close(filesDir, token);
        }, "dsha-bounded-guest");
        thread.setDaemon(true);
        thread.start();
    }

    static void close(File filesDir, String token) {
        new File(filesDir, "bounded-guest/" + token).delete();
        OWN.remove(token);
    }

    /** The first pending record, or null; records whose command is gone are removed. */
    public static String firstPending(File filesDir) {
        File[] records = new File(filesDir, "bounded-guest").listFiles();
        if (records == null) return null;
        String boot = WebProcessManager.bootId();
        for (File record : records) {
            if (OWN.contains(record.getName())) continue;
            String recorded = WebProcessManager.read(record);
            if (recorded != null && recorded.equals(boot) && running(record.getName())) return record.getName();
            record.delete();
        }
        return null;
    }

    private static boolean running(String token) {
        for (int pid : WebProcessManager.pids()) {
            Map<String, String> env = WebProcessManager.environ(pid);
            if (token.equals(env.get(ENV))) return true;
        }
        return false;
    }
}

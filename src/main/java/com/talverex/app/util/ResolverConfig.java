package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;

/** The app-managed guest resolv.conf: its text, and how a present one compares with the device DNS. */
public final class ResolverConfig {
    public static final String MARKER = "# DSHA managed resolv.conf";

    private ResolverConfig() {}

    public static String render(List<String> servers) {
        StringBuilder out = new StringBuilder(MARKER).append('\n');
        for (String server : servers) out.append("nameserver ").append(server).append('\n');
        return out.toString();
    }

    public static boolean managed(String resolvConf) {
        return resolvConf != null && resolvConf.startsWith(MARKER + "\n");
    }

    public static List<String> nameservers(String resolvConf) {
        List<String> servers = new ArrayList<>();
        if (resolvConf == null) return servers;
        for (String line : resolvConf.split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && parts[0].equals("nameserver")) servers.add(parts[1]);
        }
        return servers;
    }

    /**
     * resolv_state is empty without nameservers, user for a file the app does not manage, current
     * when the managed servers match the device's (or the device reports none), else stale.
     */
    public static String describe(String resolvConf, List<String> deviceDns) {
        List<String> servers = nameservers(resolvConf);
        String state = servers.isEmpty() ? "empty"
                : !managed(resolvConf) ? "user"
                : deviceDns == null || deviceDns.isEmpty() || servers.equals(deviceDns) ? "current" : "stale";
        return "resolv_state=" + state + "\nresolv_dns=" + String.join(",", servers) + "\n";
    }
}

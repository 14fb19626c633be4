package com.talverex.app.util;

import java.util.List;

/** Whether the guest resolv.conf must follow Android's DNS servers. */
public final class ResolverRefreshPolicy {
    private ResolverRefreshPolicy() {}

    /** Only a non-empty server list that differs from the applied one. */
    public static boolean shouldRefresh(List<String> applied, List<String> current) {
        return current != null && !current.isEmpty() && !current.equals(applied);
    }
}

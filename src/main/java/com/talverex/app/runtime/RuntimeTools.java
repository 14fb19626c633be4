package com.talverex.app.runtime;

import android.content.Context;

import com.talverex.app.util.ResolverConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Host-side edits of runtime files. */
final class RuntimeTools {
    private RuntimeTools() {}

    /** Writes the DNS servers as root/etc/resolv.conf; the rename replaces a link rather than its target. */
    static void refreshResolver(Context context, File root, List<String> servers) throws IOException {
        if (servers == null || servers.isEmpty()) throw new IOException("RESOLVER_EMPTY");
        RuntimeAssetFiles.write(context, new File(root, "etc/resolv.conf"),
                ResolverConfig.render(servers).getBytes(StandardCharsets.US_ASCII), false);
    }
}

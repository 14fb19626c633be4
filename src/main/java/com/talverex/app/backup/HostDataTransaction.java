package com.talverex.app.backup;

import java.io.IOException;
import java.util.Map;

/** Host-side data that a backup carries besides the guest's files. */
public final class HostDataTransaction {
    /** The app's own settings as one record. */
    public interface Settings {
        Map<String, Object> current();
        void apply(Map<String, Object> values) throws IOException;
    }

    private HostDataTransaction() {}
}

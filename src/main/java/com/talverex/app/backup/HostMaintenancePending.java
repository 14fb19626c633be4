package com.talverex.app.backup;

import com.talverex.app.util.Ids;
import com.talverex.app.util.MaintenanceExitPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Host maintenance that began and has not finished: the records under {@code files/maintenance},
 * unreadable plugin install journals and an unresolvable DSH home.
 */
public final class HostMaintenancePending {
    /** A record is {@code maintenance/<uuid>/} with the intent and then one marker per step. */
    public static final String DIRECTORY = "maintenance";
    public static final String INTENT = "intent.properties";
    public static final String VERIFIED = "verified", DATA_PRESERVED = "data-preserved",
            COMMITTED = "committed", ROLLED_BACK = "rolled-back", CLEANED = "cleaned";

    public enum State { OPEN, PRESERVED, VERIFIED, COMMITTED, ROLLED_BACK, CLEANED, UNREADABLE }

    public static final class Check {
        public final String domain;
        public final String operation;
        public final String code;
        public final String error;
        public final State state;
        public final boolean blocked;

        Check(String domain, String operation, String code, String error, State state) {
            this.domain = domain;
            this.operation = operation;
            this.code = code;
            this.error = error == null ? "" : error;
            this.state = state;
            this.blocked = state != State.CLEANED;
        }

        public boolean unreadable() { return state == State.UNREADABLE; }
    }

    private HostMaintenancePending() {}

    public static List<Check> inspectAll(File filesDir) {
        List<Check> out = new ArrayList<>();
        String[] names = new File(filesDir, DIRECTORY).list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (Ids.uuid(name)) out.add(inspect(new File(new File(filesDir, DIRECTORY), name)));
            }
        }
        BackupFileSystem fs = new AndroidBackupFileSystem();
        try {
            for (PluginInstallJournals.Problem problem
                    : PluginInstallJournals.problems(fs, new UserDataLayout(fs, filesDir).current())) {
                out.add(new Check(MaintenanceExitPolicy.PLUGIN_DOMAIN, problem.path, problem.reason, "",
                        State.UNREADABLE));
            }
        } catch (IOException | RuntimeException e) {
            out.add(new Check("host-data", "data-location", BackupErrorCode.from(e), e.getMessage(),
                    State.UNREADABLE));
        }
        return out;
    }

    /** The operation is the record id; its state is the last marker written. */
    static Check inspect(File record) {
        String id = record.getName();
        try {
            if (Files.isSymbolicLink(record.toPath()) || !record.isDirectory()) {
                throw new IOException("MAINTENANCE_RECORD_TYPE");
            }
            Properties intent = new Properties();
            try (InputStream input = new FileInputStream(new File(record, INTENT))) {
                intent.load(input);
            }
            String domain = intent.getProperty("domain", "");
            if (domain.isEmpty()) throw new IOException("MAINTENANCE_INTENT_INVALID");
            State state = State.OPEN;
            String[] markers = {DATA_PRESERVED, VERIFIED, COMMITTED, ROLLED_BACK, CLEANED};
            State[] states = {State.PRESERVED, State.VERIFIED, State.COMMITTED, State.ROLLED_BACK, State.CLEANED};
            for (int i = 0; i < markers.length; i++) if (new File(record, markers[i]).isFile()) state = states[i];
            return new Check(domain, id, state == State.CLEANED ? "" : "MAINTENANCE_INTERRUPTED", "", state);
        } catch (IOException | RuntimeException e) {
            return new Check("unknown", id, "MAINTENANCE_RECORD_UNREADABLE", e.toString(), State.UNREADABLE);
        }
    }
}

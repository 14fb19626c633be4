package com.talverex.app.core;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.backup.PluginInstallJournals;
import com.talverex.app.backup.PluginJournalQuarantine;
import com.talverex.app.backup.UserDataLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Offers to move unreadable plugin install journals aside before recovery. */
public final class PluginJournalIsolation {
    private PluginJournalIsolation() {}

    public static final class Offer {
        public final List<PluginInstallJournals.Problem> problems;
        public final String digest;

        Offer(List<PluginInstallJournals.Problem> problems, String digest) {
            this.problems = Collections.unmodifiableList(problems);
            this.digest = digest;
        }
    }

    /** Null when nothing needs isolating or the journals cannot be scanned. */
    public static Offer offerOrNull(File filesDir) {
        try {
            BackupFileSystem fs = new AndroidBackupFileSystem();
            List<PluginInstallJournals.Problem> problems =
                    PluginInstallJournals.problems(fs, new UserDataLayout(fs, filesDir).current());
            return problems.isEmpty() ? null : new Offer(problems, PluginJournalQuarantine.digest(problems));
        } catch (Exception e) {
            return null;
        }
    }
}

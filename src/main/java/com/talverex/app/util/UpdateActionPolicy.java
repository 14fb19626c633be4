/*
 * Computes the update button's mode, command, label, progress and tone from download and
 * verification state in a single pure call to resolve. resolve returns an immutable Action. The
 * branches are checked in priority order: reverifying an existing file, opening the installer, the
 * active stage, ready to install, download available, and otherwise check. ratio turns byte counts
 * into a percentage, or -1 when the total is unknown.
 */
package com.talverex.app.util;

/**
 * Side-effect-free update-button model. Reverification shows indeterminate progress, while a
 * download with a known total size shows byte progress.
 */
public final class UpdateActionPolicy {
    private UpdateActionPolicy() {
    }

    public enum Command { NONE, CHECK, DOWNLOAD, INSTALL }

    public enum Stage { IDLE, CHECKING, DOWNLOADING, VERIFYING }

    public enum Label {
        CHECK, DOWNLOAD, RESUME, INSTALL, CHECKING, DOWNLOADING, VERIFYING, REVERIFYING,
        OPENING_INSTALLER
    }

    public enum Tone { MUTED, ACCENT, GOOD, BAD }

    /**
     * In resolve, SWEEP covers checking and downloads without a known total, FILL covers downloads
     * with a known total, FULL covers verifying, WAIT covers opening the installer, and IDLE
     * covers the clickable states.
     */
    public enum Mode { IDLE, SWEEP, FILL, FULL, WAIT }

    public static final class Action {
        public final Mode mode;
        public final Command command;
        public final Label label;
        /** -1 means indeterminate or hidden. */
        public final int percent;
        public final boolean recheck;
        public final boolean channelEnabled;
        public final Tone tone;

        Action(Mode mode, Command command, Label label, int percent, boolean recheck,
               boolean channelEnabled, Tone tone) {
            this.mode = mode;
            this.command = command;
            this.label = label;
            this.percent = percent;
            this.recheck = recheck;
            this.channelEnabled = channelEnabled;
            this.tone = tone;
        }

        /**
         * Only the last three branches of resolve set a command, so only IDLE actions are
         * clickable.
         */
        public boolean clickable() {
            return command != Command.NONE;
        }

        /** The byte-fill overlay is reserved for a download with a known total length. */
        public boolean showsBytes() {
            return mode == Mode.FILL;
        }
    }

    public static Action resolve(Stage stage, boolean downloadAvailable, boolean readyToInstall,
                                 long downloadedBytes, long totalBytes, boolean verifyingExistingApk,
                                 boolean openingInstaller, boolean error) {
        // A null stage is treated as IDLE.
        Stage safeStage = stage == null ? Stage.IDLE : stage;
        boolean busy = verifyingExistingApk || openingInstaller;
        // recheck is true only in IDLE with neither busy flag set.
        boolean recheck = safeStage == Stage.IDLE && !busy;
        int percent = ratio(downloadedBytes, totalBytes);
        Mode mode;
        Command command = Command.NONE;
        Label label;
        if (verifyingExistingApk) {
            mode = Mode.FULL; label = Label.REVERIFYING; percent = -1;
        } else if (openingInstaller) {
            mode = Mode.WAIT; label = Label.OPENING_INSTALLER; percent = -1;
        } else if (safeStage == Stage.CHECKING) {
            mode = Mode.SWEEP; label = Label.CHECKING; percent = -1;
        } else if (safeStage == Stage.DOWNLOADING) {
            // percent still holds ratio's result here. For example, 0 of 0 total bytes gives -1
            // and therefore SWEEP, while 40 of 200 gives 20 and FILL.
            mode = percent >= 0 ? Mode.FILL : Mode.SWEEP; label = Label.DOWNLOADING;
        } else if (safeStage == Stage.VERIFYING) {
            mode = Mode.FULL; label = Label.VERIFYING; percent = -1;
        } else if (readyToInstall) {
            mode = Mode.IDLE; command = Command.INSTALL; label = Label.INSTALL; percent = -1;
        } else if (downloadAvailable) {
            // With partial bytes the label is RESUME and the percent is kept, for example 30 of
            // 100 keeps 30. With no bytes the percent is hidden.
            mode = Mode.IDLE; command = Command.DOWNLOAD; label = downloadedBytes > 0
                    ? Label.RESUME : Label.DOWNLOAD; if (downloadedBytes <= 0) percent = -1;
        } else {
            mode = Mode.IDLE; command = Command.CHECK; label = Label.CHECK; percent = -1;
        }
        // An error shows BAD unless a busy flag is set. Any non-recheck state shows ACCENT.
        // Otherwise ready-to-install shows GOOD, an available download shows ACCENT, and
        // everything else shows MUTED.
        Tone tone = error && !busy ? Tone.BAD : !recheck ? Tone.ACCENT
                : readyToInstall ? Tone.GOOD : downloadAvailable ? Tone.ACCENT : Tone.MUTED;
        // Channel selection stays enabled while idle or checking, but not while a busy flag is
        // set.
        boolean channelEnabled = recheck || (safeStage == Stage.CHECKING && !busy);
        // The Action's recheck flag is set only when recheck is possible and a download is
        // available.
        return new Action(mode, command, label, percent, recheck && downloadAvailable,
                channelEnabled, tone);
    }

    static int ratio(long downloadedBytes, long totalBytes) {
        // A zero or negative total means the size is unknown, so the result is -1.
        if (totalBytes <= 0) return -1;
        // Clamps to the range 0 to total. For example, 150 of 100 gives 100%, and -5 gives 0%.
        long clamped = Math.max(0L, Math.min(downloadedBytes, totalBytes));
        // Integer division rounds down, so 1 of 3 gives 33.
        return (int) ((clamped * 100L) / totalBytes);
    }
}

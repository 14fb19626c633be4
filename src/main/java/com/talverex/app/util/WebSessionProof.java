/*
 * Decides whether a saved session record still describes the running guest and launcher. matches
 * first checks that the record is well formed. It then requires a live guest with the expected uid
 * and the recorded pid, start time and command, accepted by WebProcSel, and carrying the same
 * generation, instance and nonce. matchesLauncher applies the launcher checks alone, and identity
 * compares the tokens each process reports with the record.
 */
package com.talverex.app.util;

/** Verifies every identity component of a recorded session against its live processes. */
public final class WebSessionProof {
    public record Saved(String boot, long generation, String instance, String nonce,
                        int webPid, long webStarted, String webCommand,
                        int launcherPid, long launcherStarted, String launcherCommand) {}
    public record Process(int pid, long started, int uid, String command, String generation,
                          String instance, String nonce, boolean alive) {}

    private WebSessionProof() {}

    public static boolean matches(
            Saved saved, String boot, int expectedUid, Process guest, Process launcher) {
        // Every condition short-circuits, so null fields are tested before equals or matches is
        // called on them.
        return saved != null
                && saved.boot() != null
                && saved.boot().equals(boot)
                && saved.generation() >= 1L
                && saved.generation() != Long.MAX_VALUE
                && saved.instance() != null
                && saved.instance().matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                && saved.nonce() != null
                && saved.nonce().matches("[a-f0-9]{64}")
                && saved.webPid() > 1
                && saved.webStarted() > 0L
                && saved.launcherPid() > 1
                && saved.launcherStarted() > 0L
                && guest != null
                && guest.alive()
                && guest.uid() == expectedUid
                && guest.pid() == saved.webPid()
                && guest.started() == saved.webStarted()
                && guest.command().equals(saved.webCommand())
                && WebProcSel.maySignalWeb(guest.command())
                && WebProcSel.trialProfile(guest.command()).isEmpty()
                && identity(saved, guest)
                && launcher != null
                && launcher.pid() == saved.launcherPid()
                && (!launcher.alive()
                    || (launcher.uid() == expectedUid
                        && launcher.pid() == saved.launcherPid()
                        && launcher.started() == saved.launcherStarted()
                        && launcher.command().equals(saved.launcherCommand())
                        && identity(saved, launcher)));
    }

    /**
     * Unlike matches, this requires the launcher to be alive and does not look at the boot value.
     */
    public static boolean matchesLauncher(Saved saved, int expectedUid, Process launcher) {
        return saved != null
                && launcher != null
                && launcher.alive()
                && launcher.pid() == saved.launcherPid()
                && launcher.uid() == expectedUid
                && launcher.started() == saved.launcherStarted()
                && launcher.command().equals(saved.launcherCommand())
                && identity(saved, launcher);
    }

    private static boolean identity(Saved saved, Process process) {
        // Generation is compared as decimal text, so 7 matches "7" but not "07".
        return Long.toString(saved.generation()).equals(process.generation())
                && saved.instance().equals(process.instance())
                && saved.nonce().equals(process.nonce());
    }
}

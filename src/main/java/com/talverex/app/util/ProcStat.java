package com.talverex.app.util;

/** One line of /proc/&lt;pid&gt;/stat: pid, state, parent and start time (clock ticks since boot). */
public final class ProcStat {
    public final int pid;
    public final char state;
    public final int ppid;
    public final long started;

    private ProcStat(int pid, char state, int ppid, long started) {
        this.pid = pid; this.state = state; this.ppid = ppid; this.started = started;
    }

    /** Null unless the line is well formed and belongs to pid. */
    public static ProcStat parse(String line, int pid) {
        if (line == null) return null;
        // The command name may hold spaces and parentheses, so fields start after the last ')'.
        int open = line.indexOf(" ("), close = line.lastIndexOf(')');
        if (open < 1 || close < open) return null;
        String[] fields = line.substring(close + 1).trim().split(" +");
        // After the name: state is field 3 and starttime field 22 of the whole line.
        if (fields.length < 20 || fields[0].length() != 1) return null;
        try {
            if (Integer.parseInt(line.substring(0, open)) != pid) return null;
            long started = Long.parseLong(fields[19]);
            return started < 0 ? null : new ProcStat(pid, fields[0].charAt(0), Integer.parseInt(fields[1]), started);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A zombie or dead process has exited. */
    public boolean exited() { return state == 'Z' || state == 'X'; }
}

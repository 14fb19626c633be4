package com.talverex.app.util;

/** Recognises the DSH Web process by its command line (arguments joined by spaces). */
public final class WebProcSel {
    public static final String PROFILE = "web";

    private WebProcSel() {}

    /** The DSH script run with the web command. */
    public static boolean maySignalWeb(String command) {
        String[] args = args(command);
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].endsWith(DshEntrypoint.SCRIPT)) return "web".equals(args[i + 1]);
        }
        return false;
    }

    /** The profile of a trial run, "" for the regular Web profile or none. */
    public static String trialProfile(String command) {
        String[] args = args(command);
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--profile".equals(args[i])) return PROFILE.equals(args[i + 1]) ? "" : args[i + 1];
        }
        return "";
    }

    private static String[] args(String command) {
        return command == null ? new String[0] : command.trim().split(" +");
    }
}

package com.talverex.app.util;

/** The single source of the DSH console entrypoint: the node binary, the DSH
 *  script and the wrapper built from them. */
public final class DshEntrypoint {

    public static final String NODE = "/usr/local/bin/node";
    public static final String SCRIPT = "/usr/local/lib/node_modules/@deepseek-ai/dsh/lib/bin.js";

    private DshEntrypoint() {}

    /** The loader line that runs the DSH script through node. */
    public static String exec() {
        // The paths are unquoted, so they must contain no spaces.
        return "exec " + NODE + " " + SCRIPT;
    }

    /** The complete wrapper script content, passing all arguments through. */
    public static String wrapper() {
        // The quoted "$@" keeps each argument intact, and exec hands the exit status to node.
        return "#!/bin/sh\n" + exec() + " \"$@\"\n";
    }
}

package com.talverex.app.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Compat {
    private Compat() {
    }

    /** Asks the process to end, then kills it if it is still running. */
    public static void destroy(Process process) {
        if (process == null) return;
        process.destroy();
        if (process.isAlive()) process.destroyForcibly();
    }

    public static boolean isSymbolicLink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /** The whole file as UTF-8 text. */
    public static String readAll(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

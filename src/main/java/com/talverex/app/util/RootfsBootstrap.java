package com.talverex.app.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The guest files a Web start needs; each must be a non-empty regular file. */
public final class RootfsBootstrap {
    public interface Resolver {
        File resolve(String guestPath) throws IOException;
    }

    public static final List<String> REQUIRED = List.of("/usr/bin/bash", DshEntrypoint.NODE, DshEntrypoint.SCRIPT);

    private RootfsBootstrap() {}

    public static boolean ready(Resolver resolver) throws IOException {
        for (String path : REQUIRED) {
            File file = resolver.resolve(path);
            if (file == null || !file.isFile() || file.length() == 0) return false;
        }
        return true;
    }
}

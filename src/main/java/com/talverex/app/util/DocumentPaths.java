package com.talverex.app.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** Resolves a path under a root the way the guest would, following links but never leaving the root. */
public final class DocumentPaths {
    private static final int MAX_LINKS = 40;

    public interface LinkReader {
        /** The link's target, or null when {@code file} is not a link. */
        String read(File file) throws IOException;
    }

    private final File root;
    private final LinkReader links;

    public DocumentPaths(File root, LinkReader links) {
        this.root = root;
        this.links = links;
    }

    public File resolve(String relative, boolean followLast) throws IOException {
        Deque<String> pending = new ArrayDeque<>(Arrays.asList(relative.split("/")));
        List<String> done = new ArrayList<>();
        int followed = 0;
        while (!pending.isEmpty()) {
            String part = pending.poll();
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (done.isEmpty()) throw new IOException("PATH_ESCAPES_ROOT");
                done.remove(done.size() - 1);
                continue;
            }
            done.add(part);
            if (pending.isEmpty() && !followLast) break;
            String target = links.read(file(done));
            if (target == null) continue;
            if (++followed > MAX_LINKS) throw new IOException("PATH_LINK_LOOP");
            done.remove(done.size() - 1);
            if (target.startsWith("/")) done.clear();
            List<String> parts = Arrays.asList(target.split("/"));
            for (int i = parts.size() - 1; i >= 0; i--) pending.push(parts.get(i));
        }
        return file(done);
    }

    private File file(List<String> parts) {
        File file = root;
        for (String part : parts) file = new File(file, part);
        return file;
    }
}

package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a guest path to the host file it names: under the rootfs, following the guest's own links
 * one segment at a time, or on shared storage, which the guest sees at /sdcard and /storage.
 */
public final class GuestDataResolver {
    private static final int MAX_LINKS = 40;
    private static final Pattern SHARED = Pattern.compile("^/(?:sdcard|storage/emulated/0|storage/self/primary)(?=/|$)");

    public static final class Guest {
        public final String path;

        Guest(String path) { this.path = path; }
    }

    public static final class Resolved {
        public final File file;

        Resolved(File file) { this.file = file; }
    }

    private final BackupFileSystem fs;
    private final File rootfs;
    private final File external;
    private final List<File> externalRoots;

    public GuestDataResolver(BackupFileSystem fs, File rootfs, File external, List<File> externalRoots) {
        this.fs = fs;
        this.rootfs = rootfs;
        this.external = external;
        this.externalRoots = externalRoots;
    }

    /** An absolute guest path without "." or ".." segments. */
    public Guest guest(String path) throws IOException {
        if (path == null || !path.startsWith("/") || path.indexOf('\0') >= 0) throw new IOException("GUEST_PATH_INVALID");
        for (String part : path.substring(1).split("/"))
            if (part.equals(".") || part.equals("..")) throw new IOException("GUEST_PATH_INVALID");
        return new Guest(path);
    }

    /** The host file; a missing segment ends the walk with the rest of the path appended as is. */
    public Resolved resolve(Guest guest) throws IOException {
        Deque<String> segments = parts(guest.path);
        List<String> current = new ArrayList<>();
        int links = 0;
        while (!segments.isEmpty()) {
            String name = segments.removeFirst();
            if (name.equals("..")) {
                if (!current.isEmpty()) current.remove(current.size() - 1);
                continue;
            }
            current.add(name);
            String path = "/" + String.join("/", current);
            Matcher shared = SHARED.matcher(path);
            if (shared.find()) {
                // Shared storage is read as the host sees it; the rest of the path follows unchanged.
                String rest = path.substring(shared.end()) + (segments.isEmpty() ? "" : "/" + String.join("/", segments));
                File file = new File(external, rest).toPath().normalize().toFile();
                for (File root : externalRoots) if (within(root, file)) return new Resolved(file);
                throw new IOException("DATA_LOCATION_CHANGED");
            }
            File file = new File(rootfs, path);
            BackupFileSystem.Node node = fs.stat(file);
            if (node.type.equals("LINK")) {
                if (++links > MAX_LINKS) throw new IOException("LINK_LOOP");
                String target = fs.readLink(file);
                current.remove(current.size() - 1);
                // An absolute target starts again from the guest's root.
                if (target.startsWith("/")) current.clear();
                Deque<String> next = parts(target);
                next.addAll(segments);
                segments = next;
            } else if (node.type.equals("MISSING") && !segments.contains("..")) {
                return new Resolved(new File(file, String.join("/", segments)));
            }
        }
        return new Resolved(new File(rootfs, "/" + String.join("/", current)));
    }

    /** True when {@code file} is {@code root} or lies beneath it, comparing paths as given. */
    public static boolean within(File root, File file) {
        String base = root.getAbsolutePath(), path = file.getAbsolutePath();
        return path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/");
    }

    private static Deque<String> parts(String path) {
        Deque<String> out = new ArrayDeque<>();
        for (String part : path.split("/")) if (!part.isEmpty() && !part.equals(".")) out.add(part);
        return out;
    }
}

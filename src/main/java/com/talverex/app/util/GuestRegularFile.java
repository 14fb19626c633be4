/*
 * Resolves a relative guest path against a root directory one segment at a time and reports
 * whether it ends at a regular file. Types and link targets come from the caller's
 * BackupFileSystem, not from java.io. A deque holds the segments still to visit and a list holds
 * the resolved directory chain. A symbolic link is replaced by its target's segments, spliced in
 * front of what remains. Every outcome is returned as a Result carrying either the file or a
 * failure code, with the number of links followed.
 */
package com.talverex.app.util;

import com.talverex.app.backup.BackupFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class GuestRegularFile {
    public static final int MAX_LINKS = 40;
    private static final int MAX_DEPTH = 64;
    private static final int MAX_TARGET = 4096;
    /**
     * Absolute link targets under these top-level names fail, unless the mirror can map them
     * first. The group must be followed by "/" or the end, so "/data/x" and "/proc" match but
     * "/database" does not.
     */
    private static final Pattern EXTERNAL = Pattern.compile(
            "^/(?:proc|sys|dev|system|apex|sdcard|storage|data)(?:/|$)");

    private GuestRegularFile() {
    }

    /**
     * On success file and node are set and failure is null. On failure only the failure code and
     * the link count are set.
     */
    public static final class Result {
        public final File file;
        public final BackupFileSystem.Node node;
        public final String failure;
        public final int links;

        private Result(File file, BackupFileSystem.Node node, String failure, int links) {
            this.file = file;
            this.node = node;
            this.failure = failure;
            this.links = links;
        }

        public boolean regular() {
            return failure == null;
        }
    }

    /**
     * Maps an absolute host path that lies outside the root to a path relative to the root, or
     * returns null when it cannot.
     */
    public interface HostMirror {
        String relative(String guestPath);
    }

    public static Result resolve(
            BackupFileSystem caller, File root, String guestPath) throws IOException {
        return resolve(caller, root, guestPath, null);
    }

    /**
     * Same as the four-argument resolve, so a null mirror here behaves like the three-argument
     * resolve.
     */
    public static Result check(
            BackupFileSystem caller, File root, String guestPath, HostMirror mirror)
            throws IOException {
        return resolve(caller, root, guestPath, mirror);
    }

    public static Result resolve(
            BackupFileSystem caller, File root, String guestPath, HostMirror mirror)
            throws IOException {
        ArrayDeque<String> segments = requested(guestPath);
        root = root.getAbsoluteFile();
        String filesRoot = root.getPath();
        List<String> current = new ArrayList<>();
        int links = 0;
        while (!segments.isEmpty()) {
            String name = segments.removeFirst();
            // The request itself cannot contain "..", so these come only from link targets; at the
            // root the step is ignored, which keeps resolution from climbing above root.
            if (name.equals("..")) {
                if (!current.isEmpty())
                    current.remove(current.size() - 1);
                continue;
            }
            File file = file(root, current, name);
            BackupFileSystem.Node node = caller.stat(file);
            // Each link counts toward MAX_LINKS, so a loop such as a -> b -> a fails with
            // LINK_LOOP on the 41st link instead of spinning forever.
            if (node.type.equals("LINK")) {
                if (++links > MAX_LINKS)
                    return failed("LINK_LOOP", links);
                String target = caller.readLink(file);
                if (target == null || target.isEmpty()
                        || target.length() > MAX_TARGET || target.indexOf('\0') >= 0) {
                    return failed("LINK_FORMAT", links);
                }
                // An absolute target restarts from the root. With root "/r", the target "/r/a/b"
                // becomes "a/b", and "/etc/x" not matched by EXTERNAL resolves as root/etc/x.
                if (target.startsWith("/")) {
                    String mirrored = mirrored(filesRoot, target, mirror);
                    if (mirrored == null) {
                        if (EXTERNAL.matcher(target).find())
                            return failed("LINK_EXTERNAL_BINDING", links);
                    } else {
                        target = mirrored;
                    }
                    current.clear();
                }
                // The target's segments go in front of the unvisited ones, so link "x" -> "y/z"
                // turns a remaining [x, f] into [y, z, f]. A relative target is walked from the
                // current directory.
                ArrayDeque<String> next = parts(target);
                next.addAll(segments);
                segments = next;
                continue;
            }
            if (node.type.equals("MISSING"))
                return failed("MISSING", links);
            // Only the last segment may be a non-directory; for "a.txt/b" with a.txt a file the
            // result is PARENT_FILE.
            if (!segments.isEmpty() && !node.type.equals("DIRECTORY"))
                return failed("PARENT_" + node.type, links);
            current.add(name);
            if (current.size() > MAX_DEPTH)
                return failed("DEPTH", links);
        }
        // An empty chain means the path came back to the root itself, for example via a link whose
        // target is "..".
        if (current.isEmpty())
            return failed("DIRECTORY", links);
        // The final path is checked again, so a directory reached at the end fails with its own
        // type code rather than succeeding.
        File file = file(root, current, null);
        BackupFileSystem.Node node = caller.stat(file);
        if (!node.type.equals("FILE"))
            return failed(node.type, links);
        return new Result(file, node, null, links);
    }

    private static Result failed(String type, int links) {
        return new Result(null, null, type, links);
    }

    /**
     * The "/" in the prefix test keeps "/rx/y" from being treated as inside "/r". The root itself
     * maps to "", which parts turns into no segments.
     */
    private static String mirrored(String filesRoot, String target, HostMirror mirror) {
        if (target.equals(filesRoot))
            return "";
        if (target.startsWith(filesRoot + "/"))
            return target.substring(filesRoot.length() + 1);
        return mirror == null ? null : mirror.relative(target);
    }

    private static ArrayDeque<String> requested(String guestPath) throws IOException {
        if (guestPath == null || guestPath.isEmpty() || guestPath.startsWith("/")
                || guestPath.indexOf('\\') >= 0 || guestPath.indexOf('\0') >= 0) {
            throw new IOException("GUEST_FILE_PATH");
        }
        ArrayDeque<String> result = new ArrayDeque<>();
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" fail here as well as ".",
        // ".." and absolute paths.
        for (String part : guestPath.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("GUEST_FILE_PATH");
            result.add(part);
        }
        return result;
    }

    private static ArrayDeque<String> parts(String value) {
        ArrayDeque<String> result = new ArrayDeque<>();
        // Link targets are read leniently: empty parts and "." are dropped, but ".." is kept for
        // the walk to handle.
        for (String part : value.split("/")) {
            if (!part.isEmpty() && !part.equals("."))
                result.add(part);
        }
        return result;
    }

    private static File file(File root, List<String> current, String name) {
        File file = root;
        for (String part : current)
            file = new File(file, part);
        return name == null ? file : new File(file, name);
    }
}

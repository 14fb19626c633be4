/*
 * Moves the problem paths reported by PluginInstallJournals out of the root into a new batch
 * directory under plugin-install-quarantine, recording them in a JSON manifest. A caller first
 * gets a digest of the current problems and passes it back to apply, which recomputes it and
 * refuses to act if the list has changed. apply creates the batch and its entries directory, then
 * writes a manifest listing every problem as unmoved. It then moves each path that still exists to
 * entries/<index>, rewrites the manifest after each move and finally marks the manifest complete.
 */
package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PluginJournalQuarantine {
    public static final String DIRECTORY = "plugin-install-quarantine";
    static final String MANIFEST = "manifest.json", ENTRIES = "entries";
    private PluginJournalQuarantine() { }
    /**
     * moved counts only the sources actually relocated, so it can be smaller than the problem
     * count when paths vanished before the move.
     */
    public static final class Result { public final File batch; public final int moved; Result(File batch, int moved) { this.batch = batch; this.moved = moved; } }
    /**
     * Sorting the path-tab-reason lines makes the hash independent of problem order; an empty list
     * returns an empty string instead of a hash.
     */
    public static String digest(List<PluginInstallJournals.Problem> problems) {
        if (problems.isEmpty()) return "";
        List<String> lines = new ArrayList<>();
        for (PluginInstallJournals.Problem problem : problems) lines.add(problem.path + "\t" + problem.reason);
        Collections.sort(lines);
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(bytes.length * 2);
            // Masking with 255 maps a signed byte into 0..255, so -1 prints as ff rather than a
            // sign-extended value.
            for (byte value : bytes) text.append(String.format("%02x", value & 255));
            return text.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    public static Result apply(BackupFileSystem fileSystem, File root, String digest) throws IOException {
        List<PluginInstallJournals.Problem> problems = PluginInstallJournals.problems(fileSystem, root);
        if (problems.isEmpty()) throw new IOException("PLUGIN_QUARANTINE_NOTHING");
        // A null or stale digest stops the run before anything is created on disk.
        if (digest == null || !digest.equals(digest(problems))) throw new IOException("PLUGIN_QUARANTINE_PLAN_CHANGED");
        File base = fileSystem.child(root, DIRECTORY);
        String baseType = fileSystem.stat(base).type;
        if (baseType.equals("MISSING")) fileSystem.directory(base); else if (!baseType.equals("DIRECTORY")) throw new IOException("PLUGIN_QUARANTINE_ROOT");
        String id = UUID.randomUUID().toString();
        File batch = fileSystem.child(base, id);
        if (!fileSystem.stat(batch).type.equals("MISSING")) throw new IOException("PLUGIN_QUARANTINE_BATCH");
        fileSystem.directory(batch);
        File entries = fileSystem.child(batch, ENTRIES);
        fileSystem.directory(entries);
        // Syncing base makes the new batch directory durable before any manifest write or move
        // relies on it.
        fileSystem.syncDirectory(base);
        List<Map<String, Object>> records = new ArrayList<>();
        for (int index = 0; index < problems.size(); index++) {
            PluginInstallJournals.Problem problem = problems.get(index);
            Map<String, Object> record = new LinkedHashMap<>();
            // Stored names come from list position, so the third problem goes to entries/2
            // whatever its original name.
            record.put("original", problem.path); record.put("stored", ENTRIES + "/" + index); record.put("reason", problem.reason); record.put("moved", false);
            records.add(record);
        }
        writeManifest(fileSystem, batch, id, "moving", records);
        int moved = 0;
        for (int index = 0; index < problems.size(); index++) {
            PluginInstallJournals.Problem problem = problems.get(index);
            File source = new File(root, problem.path);
            BackupFileSystem.Node before = fileSystem.stat(source);
            // Paths gone since the scan are skipped and stay recorded as unmoved.
            if (before.type.equals("MISSING")) continue;
            File target = fileSystem.child(entries, String.valueOf(index));
            fileSystem.move(source, target);
            fileSystem.syncDirectory(source.getParentFile()); fileSystem.syncDirectory(entries);
            // Matching the node key before and after the move checks that the object now at the
            // target is the one inspected at the source.
            if (!before.key.equals(fileSystem.stat(target).key)) throw new IOException("PLUGIN_QUARANTINE_IDENTITY");
            records.get(index).put("type", before.type); records.get(index).put("moved", true); moved++;
            // Rewriting after each move means an interrupted run leaves status moving, with moved
            // flags showing which entries already left the root.
            writeManifest(fileSystem, batch, id, "moving", records);
        }
        writeManifest(fileSystem, batch, id, "complete", records);
        return new Result(batch, moved);
    }
    private static void writeManifest(BackupFileSystem fileSystem, File batch, String id, String status, List<Map<String, Object>> entries) throws IOException {
        Map<String, Object> value = new LinkedHashMap<>(); value.put("format", 1L); value.put("id", id); value.put("status", status); value.put("domain", "plugin-install-operations"); value.put("entries", entries);
        fileSystem.atomic(batch, MANIFEST, BackupJson.write(value, 2097152));
    }
}

/*
 * Manages persistent skills kept in a "skills" folder under a home directory. It turns a skill on
 * or off by renaming it, previews a skill's files up to a limit, and moves skills into per-item
 * trash slots that can be restored, purged or expired. Each method that changes files first stats
 * and re-reads its target and throws an IOException with a code string if anything differs from
 * the entry it was given. BackupControl.check is called between steps. Each trash slot is a
 * directory named by a random UUID. It gets a "meta" file first and the skill's "item" last, and
 * listing, restore and expiry all read that meta.
 */
package com.talverex.app.skills;

import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.util.SkillDocument;
import com.talverex.app.util.SkillLifecycle;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Bounded preview and slot-only trash/restore for local persistent skills. */
public final class SkillLibrary {
    public static final int PREVIEW_LIMIT = 200;
    /**
     * A slot that has meta but no item is only removed by purgeExpired once its deletedAt is at
     * least 60*60*1000 = 3,600,000 ms in the past, which leaves time for a trash call that is
     * still between writing meta and moving the item.
     */
    static final long ORPHAN_GRACE_MILLIS = 60L * 60L * 1000L;
    private final BackupFileSystem fs; private final File files;

    public SkillLibrary(BackupFileSystem fileSystem, File filesRoot) {
        fs = fileSystem; files = filesRoot.getAbsoluteFile();
    }

    /**
     * The home directory is resolved again on each call through a new SkillImports, so no path is
     * cached between calls.
     */
    private File home() throws IOException { return new SkillImports(fs, files).home(); }
    private File skillsRoot() throws IOException {
        File skills = fs.child(home(), "skills");
        // The skills folder must already exist as a directory here; restore checks and creates it
        // on its own instead of calling this.
        if (!fs.stat(skills).type.equals("DIRECTORY")) throw new IOException("SKILL_DIRECTORY");
        return skills;
    }

    /**
     * A directory skill is toggled by renaming its definition file between SKILL.md and
     * SKILL.md.disabled; a single-file skill is toggled by renaming the file to the name from
     * toggledFile. The entry is returned as is when it is already in the requested state;
     * otherwise a new entry is returned with the new relative path.
     */
    public SkillImports.Entry setEnabled(SkillImports.Entry entry, boolean enabled, BackupControl c) throws IOException {
        c.check();
        if (entry.enabled == enabled) return entry;
        File skills = skillsRoot(); String member = SkillLifecycle.member(entry.member()); String target; File source, destination;
        if (entry.directory()) {
            File dir = fs.child(skills, member); if (!fs.stat(dir).type.equals("DIRECTORY")) throw new IOException("SKILL_CHANGED");
            String from = enabled ? "SKILL.md.disabled" : "SKILL.md", to = enabled ? "SKILL.md" : "SKILL.md.disabled";
            // The entry must point at the file being renamed: enabling member "foo" requires
            // relative "foo/SKILL.md.disabled" and produces target "foo/SKILL.md".
            if (!entry.relative.equals(member + "/" + from)) throw new IOException("SKILL_CHANGED");
            source = fs.child(dir, from); destination = fs.child(dir, to); target = member + "/" + to;
        } else {
            // disabledFile(member) must be the opposite of enabled: enabling needs a
            // disabled-style name, and disabling needs an enabled one.
            target = SkillLifecycle.toggledFile(member); if (SkillLifecycle.disabledFile(member) != enabled) throw new IOException("SKILL_CHANGED");
            source = fs.child(skills, member); destination = fs.child(skills, target);
        }
        // The destination must be missing, so the move never replaces another file.
        requireSameDocument(source, entry); if (!fs.stat(destination).type.equals("MISSING")) throw new IOException("SKILL_STATE_CONFLICT");
        // Duplicates are only checked when enabling, because only enabling adds a name to the
        // enabled set; the check after the scan allows cancelling before the move.
        if (enabled) rejectEnabledDuplicate(entry, c); c.check();
        fs.move(source, destination); fs.syncDirectory(destination.getParentFile());
        return new SkillImports.Entry(target, entry.document, enabled);
    }

    /**
     * Fails when another member that is already enabled has the same document name; the entry's
     * own member is skipped so it is not counted against itself.
     */
    private void rejectEnabledDuplicate(SkillImports.Entry target, BackupControl c) throws IOException {
        for (SkillImports.Entry existing : new SkillImports(fs, files).list(c).entries)
            if (existing.enabled && existing.document.name.equals(target.document.name) && !existing.member().equals(target.member()))
                throw new IOException("SKILL_EXISTS");
    }

    /**
     * The path must be a regular file, its parsed text must equal the entry's text, and a second
     * stat must match the first by Node.same. A read or parse failure, with 1048576 as the bound
     * passed to small, is reported as SKILL_CHANGED with the cause attached.
     */
    private void requireSameDocument(File file, SkillImports.Entry entry) throws IOException {
        BackupFileSystem.Node before = fs.stat(file); if (!before.type.equals("FILE")) throw new IOException("SKILL_CHANGED");
        SkillDocument current;
        try { current = SkillDocument.parse(fs.small(file, 1048576)); }
        catch (IOException e) { throw new IOException("SKILL_CHANGED", e); }
        if (!current.text.equals(entry.document.text) || !before.same(fs.stat(file))) throw new IOException("SKILL_CHANGED");
    }

    public static final class Preview {
        public final List<String> paths; public final long bytes; public final boolean truncated;
        Preview(List<String> paths, long bytes, boolean truncated) { this.paths = Collections.unmodifiableList(paths); this.bytes = bytes; this.truncated = truncated; }
    }

    public Preview preview(SkillImports.Entry entry, BackupControl c) throws IOException {
        c.check(); File root = skillsRoot(); File item = fs.child(root, SkillLifecycle.member(entry.member())); BackupFileSystem.Node stat = fs.stat(item);
        // The one-element arrays act as counters that the recursive walk calls share and update.
        List<String> paths = new ArrayList<>(); long[] bytes = new long[]{0}; boolean[] truncated = new boolean[1];
        if (stat.type.equals("DIRECTORY")) walk(item, "", paths, bytes, truncated, c);
        else if (stat.type.equals("FILE")) { paths.add(entry.member()); bytes[0] = stat.size; }
        else throw new IOException("SKILL_CHANGED");
        return new Preview(paths, bytes[0], truncated[0]);
    }

    /**
     * Walks depth-first in sorted name order, so a preview lists paths in the same order each
     * time. Folders are not listed, only what they contain; entries that are neither file nor
     * folder are listed but add no bytes.
     */
    private void walk(File directory, String prefix, List<String> paths, long[] bytes, boolean[] truncated, BackupControl c) throws IOException {
        List<String> children = new ArrayList<>(fs.list(directory)); Collections.sort(children);
        for (String child : children) {
            // The truncated flag is set only when another child is still waiting once 200 paths
            // are held, so a skill with exactly 200 paths and nothing more reports truncated as
            // false.
            c.check(); if (paths.size() >= PREVIEW_LIMIT) { truncated[0] = true; return; }
            File childFile = fs.child(directory, child); BackupFileSystem.Node node = fs.stat(childFile); String path = prefix + child;
            if (node.type.equals("DIRECTORY")) walk(childFile, path + "/", paths, bytes, truncated, c);
            else { paths.add(path); if (node.type.equals("FILE")) bytes[0] += node.size; }
        }
    }

    public static final class Item {
        public final String slot; public final SkillLifecycle.TrashMeta meta; public final String description; public final boolean wasEnabled;
        Item(String slot, SkillLifecycle.TrashMeta meta, String description, boolean wasEnabled) { this.slot = slot; this.meta = meta; this.description = description; this.wasEnabled = wasEnabled; }
    }

    public String trash(SkillImports.Entry entry, long deletedAt, BackupControl c) throws IOException {
        c.check(); File home = home(), skills = skillsRoot(); String member = SkillLifecycle.member(entry.member());
        File source = fs.child(skills, member); BackupFileSystem.Node sourceStat = fs.stat(source);
        SkillLifecycle.Kind kind;
        if (entry.directory()) {
            if (!sourceStat.type.equals("DIRECTORY")) throw new IOException("SKILL_CHANGED");
            // For a directory skill, the file checked is the definition inside it, found by
            // stripping "member/" from the relative path: "foo/SKILL.md" with member "foo" gives
            // "SKILL.md".
            requireSameDocument(fs.child(source, entry.relative.substring(member.length() + 1)), entry); kind = SkillLifecycle.Kind.DIRECTORY;
        } else { requireSameDocument(source, entry); kind = SkillLifecycle.Kind.FILE; }
        SkillLifecycle.TrashMeta meta = SkillLifecycle.TrashMeta.of(member, entry.document.name, kind, deletedAt);
        boolean moved = false; File trash = trashRoot(home, true); String slot = UUID.randomUUID().toString(); File slotFile = fs.child(trash, slot);
        // slotStat is kept so that cleanup after a failure deletes only the same directory created
        // here.
        fs.directory(slotFile); BackupFileSystem.Node slotStat = fs.stat(slotFile); File metaFile = fs.child(slotFile, "meta"); byte[] encoded = meta.encode();
        try {
            try (OutputStream output = fs.create(metaFile)) { output.write(encoded); }
            // The meta is read back and compared byte for byte, so a short or altered write stops
            // the call before the skill is moved.
            if (!Arrays.equals(encoded, fs.small(metaFile, SkillLifecycle.MAX_META_BYTES))) throw new IOException("SKILL_TRASH_META");
            // The source is checked against the stat taken at the start, just before it is moved.
            fs.syncDirectory(slotFile); c.check(); if (!SkillImports.identity(sourceStat, fs.stat(source))) throw new IOException("SKILL_CHANGED");
            // Both directories are synced so that the removal from skills and the arrival in the
            // slot are both made durable.
            fs.move(source, fs.child(slotFile, "item")); moved = true; fs.syncDirectory(skills); fs.syncDirectory(slotFile); return slot;
        } catch (Throwable e) {
            // Drop the fresh slot only if nothing was moved into it yet.
            if (!moved && fs.stat(fs.child(slotFile, "item")).type.equals("MISSING") && SkillImports.identity(slotStat, fs.stat(slotFile))) {
                // A cleanup failure is swallowed so that the original error is the one rethrown.
                try { fs.removeOwned(trash, slot); } catch (IOException ignored) { }
            }
            throw e;
        }
    }

    /**
     * Moves the item back to its original member name, creating the skills folder if it is
     * missing. The restore is refused if that name is taken or an active skill has the same
     * document name. The skills are then listed again and the entry for the member is returned, or
     * SKILL_RESTORED_UNREADABLE is thrown, although by that point the file is already back in
     * place.
     */
    public SkillImports.Entry restore(String slot, BackupControl c) throws IOException {
        c.check(); File home = home(), trash = trashRoot(home, false), slotFile = slot(trash, slot); SkillLifecycle.TrashMeta meta = readMeta(slotFile);
        File item = fs.child(slotFile, "item"); BackupFileSystem.Node itemStat = fs.stat(item); boolean directory = meta.kind == SkillLifecycle.Kind.DIRECTORY;
        // The kind recorded in meta must match the item's actual type.
        if (!itemStat.type.equals(directory ? "DIRECTORY" : "FILE")) throw new IOException("SKILL_TRASH_ITEM");
        File skills = fs.child(home, "skills"); BackupFileSystem.Node skillStat = fs.stat(skills); if (skillStat.type.equals("MISSING")) fs.directory(skills);
        else if (!skillStat.type.equals("DIRECTORY")) throw new IOException("SKILL_DIRECTORY"); File target = fs.child(skills, meta.member);
        if (!fs.stat(target).type.equals("MISSING")) throw new IOException("SKILL_RESTORE_EXISTS");
        for (SkillImports.Entry active : new SkillImports(fs, files).list(c).entries) if (active.document.name.equals(meta.name)) throw new IOException("SKILL_EXISTS");
        c.check(); if (!SkillImports.identity(itemStat, fs.stat(item))) throw new IOException("SKILL_TRASH_ITEM");
        fs.move(item, target); fs.syncDirectory(skills);
        // A failure to remove the slot is ignored because the skill is already restored; the slot
        // left behind has meta but no item, which purgeExpired treats as an orphan.
        try { fs.removeOwned(trash, slot); fs.syncDirectory(trash); } catch (IOException ignored) { }
        for (SkillImports.Entry active : new SkillImports(fs, files).list(c).entries) if (active.member().equals(meta.member)) return active;
        throw new IOException("SKILL_RESTORED_UNREADABLE");
    }

    public void purge(String slot, BackupControl c) throws IOException {
        // slot() checks the name and that it is a directory before removing it; a null trash root
        // fails there as SKILL_TRASH_ITEM.
        c.check(); File trash = trashRoot(home(), false); slot(trash, slot); fs.removeOwned(trash, slot); fs.syncDirectory(trash);
    }

    public void deletePermanently(SkillImports.Entry entry, long deletedAt, BackupControl c) throws IOException {
        String slot = trash(entry, deletedAt, c);
        // The purge runs with a new BackupControl instead of c; if it fails, the skill stays in
        // its slot and the error is wrapped as SKILL_PURGE_PARTIAL.
        try { purge(slot, new BackupControl(null)); }
        catch (IOException e) { throw new IOException("SKILL_PURGE_PARTIAL", e); }
    }

    /**
     * Skips names that are not valid slots, entries that are not directories, and slots with
     * unreadable meta. A slot with an item is removed when SkillLifecycle.expired says so. The
     * returned count includes only those, not orphan slots.
     */
    public int purgeExpired(long now, int retentionDays, BackupControl c) throws IOException {
        c.check(); File trash = trashRoot(home(), false); if (trash == null) return 0;
        int removed = 0;
        for (String slot : fs.list(trash)) {
            c.check(); if (!SkillLifecycle.slot(slot)) continue; File slotFile = fs.child(trash, slot);
            if (!fs.stat(slotFile).type.equals("DIRECTORY")) continue; SkillLifecycle.TrashMeta meta;
            try { meta = readMeta(slotFile); } catch (IOException ignored) { continue; }
            boolean orphan = fs.stat(fs.child(slotFile, "item")).type.equals("MISSING");
            // An orphan is kept while deletedAt is in the future or less than the grace period
            // ago: deletedAt + 1,800,000 ms is kept, and deletedAt + 3,600,000 ms is removed.
            if (orphan ? (now < meta.deletedAt || now - meta.deletedAt < ORPHAN_GRACE_MILLIS)
                    : !SkillLifecycle.expired(meta.deletedAt, now, retentionDays)) continue;
            fs.removeOwned(trash, slot); if (!orphan) removed++;
        }
        // The sync depends on the count, so a run that removes only orphans does not sync the
        // trash directory.
        if (removed > 0) fs.syncDirectory(trash);
        return removed;
    }

    /**
     * Builds one item for each valid slot whose item type matches its meta. The description stays
     * empty when the definition cannot be read, but InterruptedIOException is rethrown so
     * cancelling still works. Items are sorted newest deletedAt first and capped at
     * MAX_TRASH_ENTRIES.
     */
    public List<Item> list(BackupControl c) throws IOException {
        c.check(); File trash = trashRoot(home(), false); List<Item> items = new ArrayList<>(); if (trash == null) return items;
        for (String slot : fs.list(trash)) {
            c.check(); if (!SkillLifecycle.slot(slot) || !fs.stat(fs.child(trash, slot)).type.equals("DIRECTORY")) continue;
            SkillLifecycle.TrashMeta meta; try { meta = readMeta(fs.child(trash, slot)); } catch (IOException ignored) { continue; }
            // A file skill counts as enabled unless its name is a disabled-file name; a directory
            // skill counts as enabled unless SKILL.md is missing inside it, as checked below.
            File item = fs.child(fs.child(trash, slot), "item"); BackupFileSystem.Node itemStat = fs.stat(item); boolean directory = meta.kind == SkillLifecycle.Kind.DIRECTORY; boolean wasEnabled = directory || !SkillLifecycle.disabledFile(meta.member);
            if (!itemStat.type.equals(directory ? "DIRECTORY" : "FILE")) continue; String description = "";
            try { File definition = item;
                if (directory) {
                    File enabledDefinition = fs.child(item, "SKILL.md");
                    if (fs.stat(enabledDefinition).type.equals("MISSING")) { definition = fs.child(item, "SKILL.md.disabled"); wasEnabled = false; }
                    else definition = enabledDefinition;
                }
                SkillDocument document = SkillDocument.parse(fs.small(definition, 1048576)); description = document.description;
            } catch (InterruptedIOException e) { throw e; } catch (IOException ignored) { }
            items.add(new Item(slot, meta, description, wasEnabled));
        }
        items.sort((a, b) -> Long.compare(b.meta.deletedAt, a.meta.deletedAt));
        if (items.size() > SkillLifecycle.MAX_TRASH_ENTRIES) return new ArrayList<>(items.subList(0, SkillLifecycle.MAX_TRASH_ENTRIES));
        return items;
    }

    /**
     * Built from list, so it covers only the capped newest slots that have readable meta.
     */
    public Set<String> trashNames(BackupControl c) throws IOException {
        HashSet<String> names = new HashSet<>();
        for (Item item : list(c)) names.add(item.meta.name);
        return names;
    }

    private SkillLifecycle.TrashMeta readMeta(File slotFile) throws IOException {
        File meta = fs.child(slotFile, "meta"); if (!fs.stat(meta).type.equals("FILE")) throw new IOException("SKILL_TRASH_META");
        return SkillLifecycle.TrashMeta.decode(fs.small(meta, SkillLifecycle.MAX_META_BYTES));
    }

    /**
     * When the folder is missing this returns null unless create is set. With create it makes the
     * folder and syncs home. With create false, list and purgeExpired return empty results, while
     * restore and purge fail in slot().
     */
    private File trashRoot(File home, boolean create) throws IOException {
        File root = fs.child(home, ".dsha-skill-trash"); BackupFileSystem.Node stat = fs.stat(root);
        if (stat.type.equals("MISSING")) { if (!create) return null; fs.directory(root); fs.syncDirectory(home); return root; }
        if (!stat.type.equals("DIRECTORY")) throw new IOException("SKILL_TRASH_DIRECTORY"); return root;
    }

    /**
     * The slot name is checked with SkillLifecycle.slot before it is used as a path part.
     */
    private File slot(File trash, String slot) throws IOException {
        if (trash == null || !SkillLifecycle.slot(slot)) throw new IOException("SKILL_TRASH_ITEM"); File result = fs.child(trash, slot);
        if (!fs.stat(result).type.equals("DIRECTORY")) throw new IOException("SKILL_TRASH_ITEM"); return result;
    }
}

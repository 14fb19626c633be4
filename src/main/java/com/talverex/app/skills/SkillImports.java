package com.talverex.app.skills;

import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.backup.UserDataLayout;
import com.talverex.app.util.SkillDocument;
import com.talverex.app.util.SkillLifecycle;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists and imports the persistent skills in {@code <DSH home>/skills}. */
public final class SkillImports {
    static final int ENTRY_LIMIT = 512;
    private final BackupFileSystem fs;
    private final File files;

    public SkillImports(BackupFileSystem fileSystem, File filesRoot) {
        fs = fileSystem;
        files = filesRoot.getAbsoluteFile();
    }

    public File home() throws IOException {
        File home = new UserDataLayout(fs, files).current();
        if (home == null || !fs.stat(home).type.equals("DIRECTORY")) throw new IOException("SKILL_HOME_UNAVAILABLE");
        return home;
    }

    public Catalogue list(BackupControl c) throws IOException {
        c.check();
        File skills = fs.child(home(), "skills");
        String type = fs.stat(skills).type;
        if (type.equals("MISSING")) return new Catalogue(Collections.emptyList(), Collections.emptyList(), 0);
        if (!type.equals("DIRECTORY")) throw new IOException("SKILL_DIRECTORY");
        List<String> names = new ArrayList<>(fs.list(skills));
        if (names.size() > ENTRY_LIMIT) throw new IOException("SKILL_ENTRY_LIMIT");
        Collections.sort(names);
        List<Entry> entries = new ArrayList<>();
        int unreadable = 0;
        for (String name : names) {
            c.check();
            if (name.startsWith(".")) continue;
            File member = fs.child(skills, name);
            String kind = fs.stat(member).type;
            String relative;
            boolean enabled;
            File document;
            if (kind.equals("DIRECTORY")) {
                enabled = !fs.stat(fs.child(member, SkillLifecycle.DOCUMENT)).type.equals("MISSING");
                String file = enabled ? SkillLifecycle.DOCUMENT : SkillLifecycle.DISABLED_DOCUMENT;
                document = fs.child(member, file);
                if (!enabled && fs.stat(document).type.equals("MISSING")) continue;
                relative = name + "/" + file;
            } else if (name.endsWith(".md") && name.length() > 3 || SkillLifecycle.disabledFile(name)) {
                enabled = !SkillLifecycle.disabledFile(name);
                document = member;
                relative = name;
            } else continue;
            try {
                if (!fs.stat(document).type.equals("FILE")) throw new IOException("SKILL_TYPE");
                entries.add(new Entry(relative, SkillDocument.parse(fs.small(document, SkillDocument.MAX_BYTES)), enabled));
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                unreadable++;
            }
        }
        return new Catalogue(entries, Collections.emptyList(), unreadable);
    }

    public Entry install(String fileName, byte[] data, BackupControl c) throws IOException {
        SkillDocument.filename(fileName);
        SkillDocument document = SkillDocument.parse(data);
        File home = home(), skills = fs.child(home, "skills");
        for (Entry entry : list(c).entries) {
            if (entry.document.name.equals(document.name)) throw new IOException("SKILL_EXISTS");
        }
        File target = fs.child(skills, document.name);
        if (!fs.stat(target).type.equals("MISSING")
                || !fs.stat(fs.child(skills, document.name + ".md")).type.equals("MISSING")) {
            throw new IOException("SKILL_EXISTS");
        }
        if (new SkillLibrary(fs, files).trashNames(c).contains(document.name)) throw new IOException("SKILL_IN_TRASH");
        c.check();
        if (fs.stat(skills).type.equals("MISSING")) {
            fs.directory(skills);
            fs.syncDirectory(home);
        }
        fs.directory(target);
        try {
            fs.atomic(target, SkillLifecycle.DOCUMENT, data);
            fs.syncDirectory(target);
            fs.syncDirectory(skills);
        } catch (IOException | RuntimeException e) {
            try { fs.removeOwned(skills, document.name); } catch (IOException ignored) { }
            throw e;
        }
        return new Entry(document.name + "/" + SkillLifecycle.DOCUMENT, document, true);
    }

    public static boolean identity(BackupFileSystem.Node a, BackupFileSystem.Node b) {
        return a != null && b != null && a.type.equals(b.type) && a.key != null && a.key.equals(b.key)
                && a.device == b.device;
    }

    public static final class Catalogue {
        public final List<Entry> entries;
        public final List<SkillLibrary.Item> trash;
        public final int unreadable;

        public Catalogue(List<Entry> entries, List<SkillLibrary.Item> trash, int unreadable) {
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.trash = Collections.unmodifiableList(new ArrayList<>(trash));
            this.unreadable = unreadable;
        }

        public int enabledCount() {
            int count = 0;
            for (Entry entry : entries) if (entry.enabled) count++;
            return count;
        }

        public Catalogue withTrash(List<SkillLibrary.Item> items) { return new Catalogue(entries, items, unreadable); }
    }

    public static final class Entry {
        public final String relative;
        public final SkillDocument document;
        public final boolean enabled;

        public Entry(String relative, SkillDocument document, boolean enabled) {
            this.relative = relative;
            this.document = document;
            this.enabled = enabled;
        }

        public String member() {
            int slash = relative.indexOf('/');
            return slash < 0 ? relative : relative.substring(0, slash);
        }

        public boolean directory() { return relative.indexOf('/') >= 0; }

        public String guestPath() { return "/root/.dsh/skills/" + relative; }
    }
}

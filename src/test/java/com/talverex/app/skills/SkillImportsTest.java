package com.talverex.app.skills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupControl;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.SkillDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SkillImportsTest {
    private static void rejects(String text, String code) {
        try {
            SkillDocument.parse(text.getBytes(StandardCharsets.UTF_8));
            fail(code);
        } catch (java.io.IOException e) {
            assertEquals(code, e.getMessage());
        }
    }

    @Test
    public void frontmatterRules() throws Exception {
        SkillDocument doc = SkillDocument.parse(("---\nname: a-1\ndescription: >\n  two\n  lines\n"
                + "disable-model-invocation: true\n---\nbody").getBytes(StandardCharsets.UTF_8));
        assertEquals("two lines", doc.description);
        assertFalse(doc.modelInvocable);
        rejects("name: a\n", "SKILL_FRONTMATTER");
        rejects("---\nname: a\ndescription: d\n", "SKILL_FRONTMATTER");
        rejects("---\nname: Bad_Name\ndescription: d\n---\n", "SKILL_NAME");
        rejects("---\nname: a\ndescription: \"\"\n---\n", "SKILL_REQUIRED_FIELDS");
        rejects("---\nname: a\ndescription: d\nuser-invocable: yes\n---\n", "SKILL_INVOCATION");
        rejects("", "SKILL_SIZE");
        try {
            SkillDocument.parse(new byte[]{'-', '-', '-', '\n', (byte) 0xC3, '\n'});
            fail();
        } catch (java.io.IOException e) {
            assertEquals("SKILL_ENCODING", e.getMessage());
        }
    }

    @Test
    public void importRefusesTakenNames() throws Exception {
        File files = Files.createTempDirectory("files").toFile();
        File skills = new File(files, "linux/ubuntu/root/.dsh/skills");
        GuestFixture.write(new File(skills, "notes.md.disabled"), "---\nname: taken\ndescription: d\n---\n");
        SkillImports imports = new SkillImports(new AndroidBackupFileSystem(), files);
        BackupControl control = new BackupControl(null);
        for (String name : new String[]{"taken", "gone"}) {
            try {
                imports.install("SKILL.md", ("---\nname: " + name + "\ndescription: d\n---\n").getBytes(StandardCharsets.UTF_8), control);
                if (name.equals("taken")) fail();
            } catch (java.io.IOException e) {
                assertEquals("SKILL_EXISTS", e.getMessage());
            }
        }
        SkillLibrary library = new SkillLibrary(new AndroidBackupFileSystem(), files);
        library.trash(imports.list(control).entries.get(0), 1L, control);
        try {
            imports.install("SKILL.md", "---\nname: gone\ndescription: again\n---\n".getBytes(StandardCharsets.UTF_8), control);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("SKILL_IN_TRASH", e.getMessage());
        }
        assertEquals(1, imports.list(control).entries.size());
    }
}

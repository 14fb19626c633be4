package com.talverex.app.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A SKILL.md: YAML frontmatter between --- lines with name, description and invocation switches. */
public final class SkillDocument {
    public static final int MAX_BYTES = 1024 * 1024;

    public final String name;
    public final String description;
    public final String text;
    public final boolean userInvocable;
    public final boolean modelInvocable;

    private SkillDocument(String name, String description, String text, boolean userInvocable,
                          boolean modelInvocable) {
        this.name = name;
        this.description = description;
        this.text = text;
        this.userInvocable = userInvocable;
        this.modelInvocable = modelInvocable;
    }

    public static String filename(String name) throws IOException {
        if (!SkillLifecycle.DOCUMENT.equals(name)) throw new IOException("SKILL_FILENAME");
        return name;
    }

    public static SkillDocument parse(byte[] data) throws IOException {
        if (data == null || data.length == 0 || data.length > MAX_BYTES) throw new IOException("SKILL_SIZE");
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("SKILL_ENCODING", e);
        }
        String[] lines = (text.startsWith("\uFEFF") ? text.substring(1) : text).split("\r?\n", -1);
        if (lines.length < 2 || !lines[0].equals("---")) throw new IOException("SKILL_FRONTMATTER");
        Map<String, String> fields = new HashMap<>();
        String key = null;
        StringBuilder block = null;
        boolean closed = false;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.equals("---")) { closed = true; break; }
            if (block != null && (line.startsWith(" ") || line.isEmpty())) {
                if (!line.trim().isEmpty()) block.append(block.length() == 0 ? "" : " ").append(line.trim());
                continue;
            }
            if (block != null) { fields.put(key, block.toString()); block = null; }
            if (line.trim().isEmpty() || line.trim().startsWith("#") || line.startsWith(" ")) continue;
            int colon = line.indexOf(':');
            if (colon <= 0) throw new IOException("SKILL_FRONTMATTER");
            key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (fields.containsKey(key)) throw new IOException("SKILL_FRONTMATTER");
            if (value.equals("|") || value.equals(">") || value.equals("|-") || value.equals(">-")) {
                block = new StringBuilder();
                fields.put(key, "");
                continue;
            }
            fields.put(key, unquote(value));
        }
        if (block != null) fields.put(key, block.toString());
        if (!closed) throw new IOException("SKILL_FRONTMATTER");
        String name = fields.get("name"), description = fields.get("description");
        if (name == null || name.isEmpty() || description == null || description.trim().isEmpty()) {
            throw new IOException("SKILL_REQUIRED_FIELDS");
        }
        if (name.length() > 128 || !name.matches("[a-z0-9]+(-[a-z0-9]+)*")) throw new IOException("SKILL_NAME");
        return new SkillDocument(name, description.trim(), text,
                flag(fields.get("user-invocable"), true), !flag(fields.get("disable-model-invocation"), false));
    }

    private static String unquote(String value) throws IOException {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        if (value.startsWith("\"") || value.startsWith("'")) throw new IOException("SKILL_FRONTMATTER");
        int comment = value.indexOf(" #");
        return comment < 0 ? value : value.substring(0, comment).trim();
    }

    private static boolean flag(String value, boolean absent) throws IOException {
        if (value == null) return absent;
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        throw new IOException("SKILL_INVOCATION");
    }
}

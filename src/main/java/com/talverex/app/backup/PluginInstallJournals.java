package com.talverex.app.backup;

import com.talverex.app.util.PluginJournalNames;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Finds plugin install journal entries under the DSH home that recovery cannot read. */
public final class PluginInstallJournals {
    public static final String DIRECTORY = "plugin-install-operations";
    private static final int PLAN_LIMIT = 1024 * 1024;

    private PluginInstallJournals() {}

    public static final class Problem {
        public final String path;
        public final String reason;

        Problem(String path, String reason) {
            this.path = path;
            this.reason = reason;
        }
    }

    public static List<Problem> problems(BackupFileSystem fs, File root) throws IOException {
        List<Problem> out = new ArrayList<>();
        File operations = fs.child(root, DIRECTORY);
        String type = fs.stat(operations).type;
        if (type.equals("MISSING")) return out;
        if (!type.equals("DIRECTORY")) {
            out.add(new Problem(DIRECTORY, type));
            return out;
        }
        List<String> names = new ArrayList<>(fs.list(operations));
        Collections.sort(names);
        for (String name : names) {
            String reason = reason(fs, fs.child(operations, name), PluginJournalNames.kind(name));
            if (reason != null) out.add(new Problem(DIRECTORY + "/" + name, reason));
        }
        return out;
    }

    private static String reason(BackupFileSystem fs, File entry, PluginJournalNames.Kind kind) throws IOException {
        String type = fs.stat(entry).type;
        if (kind == PluginJournalNames.Kind.FOREIGN) return "FOREIGN";
        if (type.equals("LINK") || type.equals("SPECIAL") || type.equals("MISSING")) return type;
        if (kind == PluginJournalNames.Kind.LEGACY_PROOF) return type.equals("FILE") ? null : type;
        if (kind == PluginJournalNames.Kind.HISTORY) return null;
        if (!type.equals("DIRECTORY")) return type;
        for (String child : fs.list(entry)) {
            String childType = fs.stat(fs.child(entry, child)).type;
            if (childType.equals("LINK") || childType.equals("SPECIAL")) return childType;
        }
        File plan = fs.child(entry, "plan.json");
        String planType = fs.stat(plan).type;
        if (planType.equals("MISSING")) return "PLAN_MISSING";
        if (!planType.equals("FILE")) return "PLAN_" + planType;
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(fs.small(plan, PLAN_LIMIT))).toString();
            new JSONObject(text);
            return null;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (CharacterCodingException | JSONException e) {
            return "PLAN_INVALID";
        } catch (IOException e) {
            return "PLAN_UNREADABLE";
        }
    }
}

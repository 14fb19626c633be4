/*
 * Sorts a journal directory entry name into one of four kinds: the fixed history name, a
 * transaction named by a UUID, the legacy proof file or its leftover siblings, or anything else as
 * foreign.
 */
package com.talverex.app.util;

import java.util.regex.Pattern;

public final class PluginJournalNames {
    public static final String HISTORY = "completed";
    public static final String LEGACY_PROOF = ".completed-proof-v1.json";
    /**
     * Matches the bare legacy name, the name plus .previous, or the name plus .tmp,
     * .previous-retained or .restore followed by a hyphen and a lowercase-hex UUID; matches()
     * needs the whole name to fit.
     */
    private static final String LEGACY_PROOF_RESIDUE =
            Pattern.quote(LEGACY_PROOF)
                    + "(\\.previous|\\.(tmp|previous-retained|restore)-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})?";

    private PluginJournalNames() {}

    public static Kind kind(String name) {
        if (name == null) return Kind.FOREIGN;
        if (name.equals(HISTORY)) return Kind.HISTORY;
        if (Ids.uuid(name)) return Kind.TRANSACTION;
        // The legacy proof file itself or one of its backup/temporary siblings.
        if (name.matches(LEGACY_PROOF_RESIDUE)) return Kind.LEGACY_PROOF;
        return Kind.FOREIGN;
    }

    public enum Kind { HISTORY, TRANSACTION, LEGACY_PROOF, FOREIGN }
}

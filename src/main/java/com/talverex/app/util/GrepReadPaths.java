/*
 * Finds the files a grep command line would read, from its argument vector, so they can be checked
 * before the command runs. collect walks the arguments once. It sorts them into options and
 * operands and gathers the operands of -f on the way, then decides which operands are paths once
 * the whole line is known. Any option it does not recognise, or a malformed operand, raises the
 * same IllegalArgumentException instead of being guessed at, so a caller only gets a path list for
 * command lines it fully parsed.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class GrepReadPaths {
    /**
     * Short options that take no operand, matched one character at a time inside a cluster such as
     * "-rin"; r and R are in this set too, so they set the recursive flag and then move on like
     * any other flag.
     */
    private static final String FLAGS = "ZzEFHIabhinorRsvwcLlqx";
    private static final Set<String> LONG_FLAGS = Set.of(
            "line-buffered", "byte-offset", "no-filename", "only-matching",
            "count", "files-without-match", "files-with-matches", "quiet", "silent", "help", "version");
    /**
     * Long options whose value is either attached as "=value" or taken from the next argument; the
     * value is skipped and never reported as a path.
     */
    private static final Set<String> LONG_FILTERS = Set.of(
            "include", "exclude", "exclude-dir");

    private GrepReadPaths() {
    }

    public static List<String> collect(List<String> argv) {
        if (argv == null || argv.isEmpty() || !"grep".equals(argv.get(0)))
            throw invalid();
        for (String argument : argv) {
            if (argument == null || argument.indexOf('\0') >= 0)
                throw invalid();
        }
        List<String> paths = new ArrayList<>();
        List<String> operands = new ArrayList<>();
        boolean explicitPattern = false;
        boolean recursive = false;
        boolean options = true;

        for (int index = 1; index < argv.size(); index++) {
            String argument = argv.get(index);
            if (argument == null || argument.indexOf('\0') >= 0)
                throw invalid();
            // After "--" every later argument is an operand, even one that starts with "-".
            if (options && argument.equals("--")) {
                options = false;
            } else if (options && argument.startsWith("--")) {
                int equals = argument.indexOf('=');
                String name = argument.substring(2, equals < 0 ? argument.length() : equals);
                // Because && binds tighter than ||, only --color may carry "=...". A listed flag
                // with a value, such as "--count=1", falls through to the final branch and is
                // rejected.
                if (name.equals("color") || LONG_FLAGS.contains(name) && equals < 0) {
                    // Flags without an operand; --color may also carry "=WHEN".
                } else if (LONG_FILTERS.contains(name)) {
                    // Without "=" the value is the next argument, which is consumed here;
                    // "--include" as the last argument is rejected.
                    if (equals < 0 && ++index >= argv.size())
                        throw invalid();
                } else {
                    throw invalid();
                }
            } else if (options && argument.startsWith("-") && !argument.equals("-")) {
                int character = 1;
                while (character < argument.length()) {
                    char flag = argument.charAt(character);
                    if (flag == 'r' || flag == 'R')
                        recursive = true;
                    if (FLAGS.indexOf(flag) >= 0) {
                        character++;
                        continue;
                    }
                    // These letters take an operand, either from the rest of the cluster or from
                    // the next argument. For example "-A3" reads "3", and "-rf list" sets
                    // recursive and then reads "list". The break is needed because the operand
                    // uses up the rest of the cluster.
                    if ("efMSABCm".indexOf(flag) < 0)
                        throw invalid();
                    character++;
                    String operand = character < argument.length() ? argument.substring(character)
                            : ++index < argv.size() ? argv.get(index) : null;
                    if (operand == null || operand.indexOf('\0') >= 0)
                        throw invalid();
                    if ("ABCm".indexOf(flag) >= 0 && !operand.matches("[0-9]+"))
                        throw invalid();
                    if (flag == 'e' || flag == 'f')
                        explicitPattern = true;
                    // The operand of -f is a file grep reads patterns from, so it counts as a read
                    // path.
                    if (flag == 'f')
                        paths.add(operand);
                    break;
                }
            } else {
                operands.add(argument);
            }
        }
        // Without -e or -f the first operand is the pattern: "grep foo a b" gives operands [foo,
        // a, b] and paths [a, b].
        int pathStart = explicitPattern ? 0 : 1;
        for (int index = pathStart; index < operands.size(); index++) {
            String operand = operands.get(index);
            if (!operand.equals("-"))
                paths.add(operand);
        }
        // A recursive search with no path operands reads the current directory. "grep -r foo" has
        // operands [foo] with pathStart 1, so "." is added.
        if (recursive && operands.size() <= pathStart)
            paths.add(".");
        return List.copyOf(paths);
    }

    /**
     * All failures share one message, so the caller cannot tell which argument was refused.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("GREP_READ_ARGUMENTS_UNVERIFIED");
    }
}

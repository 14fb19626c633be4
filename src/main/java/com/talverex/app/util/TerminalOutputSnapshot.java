/*
 * Captures a terminal emulator's transcript and screen as redacted text in two parts: the rows
 * currently scrolled into view, and the whole history. capture reads every row once through
 * readContext into one string, with per-row start offsets and wrap flags. select then picks a row
 * range for each part, counting back from its last row within row and character limits.
 * SensitiveData.redactRanges redacts both ranges of that shared text, and finish caps each result.
 * If the joined rows exceed the context limit, both parts are empty and marked truncated.
 */
package com.talverex.app.util;

import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;

public final class TerminalOutputSnapshot {

    public static final int MAX_CHARACTERS = 64 * 1024;
    /**
     * Limit on the joined text of all rows; a larger buffer gives an empty snapshot instead of a
     * partial read.
     */
    static final int MAX_CONTEXT_CHARACTERS = MAX_CHARACTERS * 16;
    private static final int MAX_ROWS = 10_000;

    public final String sessionName;
    public final Part screen;
    public final Part history;

    private TerminalOutputSnapshot(String sessionName, Part screen, Part history) {
        this.sessionName = sessionName;
        this.screen = screen;
        this.history = history;
    }

    public static TerminalOutputSnapshot capture(
            String sessionName,
            TerminalEmulator emulator,
            int scrollRow
    ) {
        TerminalBuffer buffer = emulator.getScreen();
        // Transcript rows have negative indices, so with 100 transcript rows and 24 screen rows
        // the range is -100..23.
        int firstRow = -buffer.getActiveTranscriptRows();
        int lastRow = emulator.mRows - 1;
        // scrollRow is clamped into [firstRow, 0]; in that example scrollRow -5 gives screen rows
        // -5..18, which are source indices 95..118.
        int firstVisible = Math.max(firstRow, Math.min(0, scrollRow));
        Source source = readContext(buffer, emulator.mColumns, firstRow, lastRow);
        if (source == null) {
            Part empty = new Part("", true);
            return new TerminalOutputSnapshot(SensitiveData.redact(sessionName), empty, empty);
        }
        // Row arguments are offsets from firstRow because Source indexes rows from zero.
        Selection screen = select(
                source,
                firstVisible - firstRow,
                Math.min(lastRow, firstVisible + emulator.mRows - 1) - firstRow
        );
        Selection history = select(source, 0, lastRow - firstRow);
        // Both ranges are redacted against the one shared text; result 0 is used for the screen
        // part and result 1 for history.
        String[] redacted = SensitiveData.redactRanges(
                source.text(),
                new int[]{
                        screen.start(),
                        screen.end(),
                        history.start(),
                        history.end()
                }
        );
        return new TerminalOutputSnapshot(
                SensitiveData.redact(sessionName),
                finish(redacted[0], screen.truncated()),
                finish(redacted[1], history.truncated())
        );
    }

    private static Source readContext(
            TerminalBuffer buffer,
            int columns,
            int firstRow,
            int lastRow
    ) {
        int rows = lastRow - firstRow + 1;
        // The extra slot holds the total length, so starts[i + 1] always marks the end of row i.
        int[] starts = new int[rows + 1];
        boolean[] wrapped = new boolean[rows];
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < rows; index++) {
            int row = firstRow + index;
            String line = buffer.getSelectedText(0, row, columns - 1, row);
            wrapped[index] = buffer.getLineWrap(row);
            // A wrapped row continues on the next row, so only an unwrapped row other than the
            // last gets a newline.
            boolean lineBreak = row < lastRow && !wrapped[index];
            // The pending newline is counted so the total never passes MAX_CONTEXT_CHARACTERS.
            if (line.length() > MAX_CONTEXT_CHARACTERS - text.length() - (lineBreak ? 1 : 0)) {
                return null;
            }
            starts[index] = text.length();
            text.append(line);
            if (lineBreak) text.append('\n');
        }
        starts[rows] = text.length();
        return new Source(text.toString(), starts, wrapped);
    }

    private static Selection select(Source source, int minimumRow, int maximumRow) {
        // Drops the newline appended after maximumRow, if one was appended.
        int truncatedEnd = source.starts()[maximumRow + 1];
        if (maximumRow + 1 < source.wrapped().length && !source.wrapped()[maximumRow]) {
            truncatedEnd--;
        }
        int rowCount = 0;
        // Walking backward keeps the newest rows; the row that passes MAX_ROWS or MAX_CHARACTERS
        // is dropped, along with every row above it.
        for (int row = maximumRow; row >= minimumRow; row--) {
            rowCount++;
            int availableRows = MAX_ROWS - rowCount;
            int availableCharacters = MAX_CHARACTERS - (
                    truncatedEnd - source.starts()[row]
            );
            if (availableRows < 0 || availableCharacters < 0) {
                // Start at the beginning of the next logical line so a wrapped line is not cut.
                int first = row + 1;
                while (first <= maximumRow && source.wrapped()[first - 1]) first++;
                return new Selection(
                        first > maximumRow ? truncatedEnd : source.starts()[first],
                        truncatedEnd,
                        true
                );
            }
        }
        // Every row in the range fit within both limits.
        return new Selection(source.starts()[minimumRow], truncatedEnd, false);
    }

    private static Part finish(String text, boolean alreadyTruncated) {
        boolean truncated = alreadyTruncated || text.length() > MAX_CHARACTERS;
        // Redaction can change the length, so the cap is applied again, keeping the tail.
        if (text.length() > MAX_CHARACTERS) {
            int keptStart = text.length() - MAX_CHARACTERS;
            // Skipping a leading low surrogate keeps a surrogate pair from being split.
            if (Character.isLowSurrogate(text.charAt(keptStart))) keptStart++;
            text = text.substring(keptStart);
        }
        return new Part(text, truncated);
    }

    public record Part(String text, boolean truncated) {
    }

    private record Selection(int start, int end, boolean truncated) {
    }

    private record Source(String text, int[] starts, boolean[] wrapped) {
    }
}

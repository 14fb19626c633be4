package com.termux.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal library's screen buffer (not served by any registry here): the screen
 * rows plus a bounded transcript above them, each row with its line-wrap flag. Own code written
 * from the app's callers.
 */
public final class TerminalBuffer {
    final List<StringBuilder> lines = new ArrayList<>();
    final List<Boolean> wraps = new ArrayList<>();
    private final int transcriptRows;
    int screenRows;

    TerminalBuffer(int transcriptRows, int screenRows) {
        this.transcriptRows = Math.max(0, transcriptRows);
        this.screenRows = screenRows;
        while (lines.size() < screenRows) addLine();
    }

    /** Rows kept above the screen; row -n is the oldest. */
    public int getActiveTranscriptRows() {
        return lines.size() - screenRows;
    }

    public boolean getLineWrap(int row) {
        return wraps.get(index(row));
    }

    /** Text from (x1,y1) to (x2,y2) inclusive; each row's trailing blanks are trimmed. */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        StringBuilder out = new StringBuilder();
        for (int row = y1; row <= y2; row++) {
            StringBuilder line = lines.get(index(row));
            int from = row == y1 ? Math.min(x1, line.length()) : 0;
            int to = row == y2 ? Math.min(x2 + 1, line.length()) : line.length();
            out.append(to > from ? line.substring(from, to).stripTrailing() : "");
            if (row < y2 && !getLineWrap(row)) out.append('\n');
        }
        return out.toString();
    }

    StringBuilder row(int row) {
        return lines.get(index(row));
    }

    /** Scrolls the screen up one row, moving its top row into the transcript. */
    void scroll() {
        addLine();
        while (getActiveTranscriptRows() > transcriptRows) {
            lines.remove(0);
            wraps.remove(0);
        }
    }

    void resize(int rows) {
        screenRows = rows;
        while (lines.size() < rows) addLine();
    }

    private void addLine() {
        lines.add(new StringBuilder());
        wraps.add(false);
    }

    private int index(int row) {
        return getActiveTranscriptRows() + row;
    }
}

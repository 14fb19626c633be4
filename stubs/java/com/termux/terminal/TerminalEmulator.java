package com.termux.terminal;

/**
 * Stand-in for the terminal library's emulator: keeps a text screen of mRows x mColumns, handles
 * LF (as CR+LF, since output arrives from a pipe), CR, BS and TAB, wraps at the last column and
 * drops escape sequences. Own code written from the app's callers.
 */
public final class TerminalEmulator {
    public int mRows;
    public int mColumns;
    private final TerminalBuffer screen;
    private int cursorRow;
    private int cursorColumn;
    /** 0 plain, 1 after ESC, 2 in CSI, 3 in OSC/string. */
    private int escape;

    TerminalEmulator(int columns, int rows, int transcriptRows) {
        mColumns = Math.max(1, columns);
        mRows = Math.max(1, rows);
        screen = new TerminalBuffer(transcriptRows, mRows);
    }

    public TerminalBuffer getScreen() {
        return screen;
    }

    void resize(int columns, int rows) {
        mColumns = Math.max(1, columns);
        mRows = Math.max(1, rows);
        screen.resize(mRows);
        cursorRow = Math.min(cursorRow, mRows - 1);
        cursorColumn = Math.min(cursorColumn, mColumns - 1);
    }

    void append(CharSequence text) {
        for (int i = 0; i < text.length(); i++) process(text.charAt(i));
    }

    private void process(char c) {
        if (escape == 1) {
            escape = c == '[' ? 2 : c == ']' || c == 'P' || c == '_' ? 3 : 0;
            return;
        }
        if (escape == 2) {
            if (c >= 0x40 && c <= 0x7e) escape = 0;
            return;
        }
        if (escape == 3) {
            if (c == 0x07 || c == '\\') escape = 0;
            return;
        }
        switch (c) {
            case 0x1b: escape = 1; return;
            case '\n': lineFeed(); cursorColumn = 0; return;
            case '\r': cursorColumn = 0; return;
            case '\b': if (cursorColumn > 0) cursorColumn--; return;
            case '\t': cursorColumn = Math.min(mColumns - 1, (cursorColumn / 8 + 1) * 8); return;
            default:
                if (c < 0x20 || c == 0x7f) return;
        }
        if (cursorColumn >= mColumns) {
            screen.wraps.set(screen.getActiveTranscriptRows() + cursorRow, true);
            lineFeed();
            cursorColumn = 0;
        }
        StringBuilder line = screen.row(cursorRow);
        while (line.length() < cursorColumn) line.append(' ');
        if (cursorColumn < line.length()) line.setCharAt(cursorColumn, c);
        else line.append(c);
        cursorColumn++;
    }

    private void lineFeed() {
        if (cursorRow < mRows - 1) cursorRow++;
        else screen.scroll();
    }
}

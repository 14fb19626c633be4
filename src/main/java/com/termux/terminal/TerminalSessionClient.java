package com.termux.terminal;

/**
 * Receives session events and log output from the terminal package.
 */
public interface TerminalSessionClient {

    void onTextChanged(TerminalSession changedSession);

    void onTitleChanged(TerminalSession changedSession);

    void onSessionFinished(TerminalSession finishedSession);

    void onColorsChanged(TerminalSession changedSession);

    /**
     * The state argument is the new cursor state being reported.
     */
    void onTerminalCursorStateChange(boolean state);

    /** Returns the terminal cursor style to use. */
    Integer getTerminalCursorStyle();

    /** Copy the provided text to the clipboard. */
    void onCopyTextToClipboard(TerminalSession session, String text);

    /** Paste from clipboard text into the terminal session. */
    void onPasteTextFromClipboard(TerminalSession session);

    void onBell(TerminalSession session);

    void logError(String tag, String message);

    void logWarn(String tag, String message);

    void logInfo(String tag, String message);

    void logDebug(String tag, String message);

    void logVerbose(String tag, String message);

    void logStackTraceWithMessage(String tag, String message, Exception e);

    void logStackTrace(String tag, Exception e);

    /** Reports a failed stdin write; does nothing by default. */
    default void onInputError(TerminalSession session, int discardedBytes) {}
}

/*
 * Declares what a terminal pane accepts, covering sessions, font size, paste, selection and input
 * focus, plus the Host callbacks a pane uses to close sessions, switch mode and report changes.
 */
package com.talverex.app.ui;

/** Operations shared by the terminal pane implementations. */
public interface TerminalPane {
    interface Host {
        void requestCloseSession(boolean pty, long sessionId);
        void switchTerminalMode(boolean pty);
        void onTerminalPaneChanged();
    }

    boolean isPty();
    void newSession();
    boolean selectSession(long sessionId);
    void closeSession(long sessionId);
    void changeFont(int delta);
    void paste();
    boolean selectionBack();
    void showKeyboard();
    void restoreInputFocus();
    default void refreshExtraKeys() {}
}

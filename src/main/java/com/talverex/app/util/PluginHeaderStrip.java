/*
 * Turns a mutable Input of screen flags into an immutable View for the plugins header strip. The
 * View holds visibility, tone and icon, the action button and its enabled state, and whether to
 * show a count and a chevron. project reads only the Input fields, so callers set every relevant
 * field and then call it.
 */
package com.talverex.app.util;

/** View model for the plugins screen header strip */
public final class PluginHeaderStrip {
  public static final int RESULT_SUCCESS = 1;
  public static final int RESULT_FAILURE = 2;

  public static final class Input {
    public boolean market;
    public boolean catalogLoading;
    public boolean catalogError;
    public int result;   // RESULT_SUCCESS, RESULT_FAILURE, or anything else for no result
    public boolean hasMessage;
    public boolean busy;
    public boolean cancellable;
  }

  public enum Tone { ACCENT, GOOD, WARN, BAD, MUTED }
  public enum Icon { SPINNER, CHECK, ERROR, WARN, INFO }
  public enum Action { NONE, CANCEL, CHECK_UPDATES }

  public static final class View {
    public final boolean visible;
    public final Tone tone;
    public final Icon icon;
    public final Action action;
    public final boolean actionEnabled;
    public final boolean showCount;
    public final boolean chevron;

    /**
     * The constructor is package-private, so outside callers get Views only from project.
     */
    View(boolean visible, Tone tone, Icon icon, Action action, boolean actionEnabled,
        boolean showCount, boolean chevron) {
      this.visible = visible;
      this.tone = tone;
      this.icon = icon;
      this.action = action;
      this.actionEnabled = actionEnabled;
      this.showCount = showCount;
      this.chevron = chevron;
    }
  }

  private PluginHeaderStrip() {}

  /**
   * in must be non-null; its fields are read directly.
   */
  public static View project(Input in) {
    // On the market tab the strip shows only while busy or with a message; elsewhere it always
    // shows.
    boolean visible = !in.market || in.busy || in.hasMessage;
    Tone tone;
    Icon icon;
    // Busy outranks the result, and the result outranks catalog state: busy with RESULT_FAILURE
    // still gives the ACCENT spinner.
    if (in.busy) { tone = Tone.ACCENT; icon = Icon.SPINNER; }
    else if (in.result == RESULT_FAILURE) { tone = Tone.BAD; icon = Icon.ERROR; }
    else if (in.result == RESULT_SUCCESS) { tone = Tone.GOOD; icon = Icon.CHECK; }
    else if (in.catalogError) { tone = Tone.WARN; icon = Icon.WARN; }
    else if (in.catalogLoading) { tone = Tone.ACCENT; icon = Icon.SPINNER; }
    else { tone = Tone.MUTED; icon = Icon.INFO; }

    Action action = in.busy ? Action.CANCEL : (in.market ? Action.NONE : Action.CHECK_UPDATES);
    // Only CANCEL can be disabled, when the running work is not cancellable.
    boolean actionEnabled = action != Action.CANCEL || in.cancellable;
    boolean showCount = !in.market && !in.busy;
    // The chevron appears only on the market tab when not busy and a message exists, since only
    // then is the action NONE.
    boolean chevron = in.hasMessage && action == Action.NONE;
    return new View(visible, tone, icon, action, actionEnabled, showCount, chevron);
  }
}

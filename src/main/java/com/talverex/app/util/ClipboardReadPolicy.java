package com.talverex.app.util;

/** Pure read-only clipboard policy. */
public final class ClipboardReadPolicy {
  /** Symbolic retry hint. */
  public static final String RETRY = "after_user";
  /** Next action reported when reads are disabled. */
  public static final String NEXT_ACTION = "REPORT_TO_USER";
  /** Stable error for the default-off policy. */
  public static final String ERROR_OFF = "DEVICE_CLIPBOARD_OFF";
  /** Settings path where the user can grant clipboard reads. */
  public static final String USER_ACTION = "\u8bbe\u7f6e \u2192 \u8bbe\u5907\u80fd\u529b\u6388\u6743 \u2192 \u8bfb\u526a\u8d34\u677f";

  public enum Mode {
    OFF("off"), ASK("ask"), ALLOW("allow");
    public final String id;
    Mode(String id) { this.id = id; }
    /**
     * Null, unknown or differently cased ids decode to OFF, keeping the policy default-off.
     */
    public static Mode decode(String value) {
      if (value == null) return OFF;
      for (Mode mode : values()) if (mode.id.equals(value)) return mode;
      return OFF;
    }
  }

  private ClipboardReadPolicy() {}

  public static boolean readsAllowed(Mode mode) {
    // ASK counts as allowed, so callers must also check requiresConfirmation before reading.
    return mode == Mode.ASK || mode == Mode.ALLOW;
  }

  public static boolean requiresConfirmation(Mode mode) {
    return mode == Mode.ASK;
  }
}

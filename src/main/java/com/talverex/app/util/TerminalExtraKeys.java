/*
 * Builds, parses and stores extra-key grids as rows of catalog action names, and maps each action
 * to a label, a description and a display style. decode splits a stored string, keeps only known
 * actions, then runs sanitize and falls back to the profile defaults when nothing survives. encode
 * runs sanitize before joining, so it never writes more than two rows of ten keys or a repeated
 * action. profileFor and prefKey pick which stored grid applies by screen width. All members are
 * static, and the only data is the fixed catalog and the limits.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure model for the terminal's user-arranged extra-key grid.  Keys are stable
 * action names; one grid is kept per device profile under its own preference
 * key.  The canonical encoding separates keys with commas and rows with
 * vertical bars.
 */
public final class TerminalExtraKeys {
    public static final String PREFS = "talverex";

    /**
     * Limits enforced by sanitize: extra rows and extra keys are dropped, not wrapped onto another
     * row.
     */
    public static final int MAX_ROWS = 2;
    public static final int MAX_KEYS_PER_ROW = 10;

    private static final String PREF_PHONE = "term_extra_keys_phone";
    private static final String PREF_TABLET = "term_extra_keys_tablet";

    /**
     * Every action decode accepts, since normalizeAction discards any other name; catalog()
     * returns them in this order.
     */
    private static final List<String> CATALOG = Collections.unmodifiableList(Arrays.asList(
            "ESC", "TAB", "CTRL", "ALT", "LEFT", "RIGHT", "UP", "DOWN",
            "HOME", "END", "PGUP", "PGDN", "CC", "CD", "CZ", "CL",
            "PIPE", "SLASH", "DASH", "TILDE", "COLON", "SEMI", "STAR",
            "AMP", "EQUAL", "PLUS", "QUESTION"));

    public enum Profile {
        PHONE,
        TABLET
    }

    public enum KeyStyle {
        MODIFIER,
        FUNCTION,
        ARROW,
        CONTROL,
        SYMBOL
    }

    private TerminalExtraKeys() {
    }

    /**
     * Widths of 600 and above are TABLET, so 599 gives PHONE and 600 gives TABLET.
     */
    public static Profile profileFor(int widthDp) {
        return widthDp >= 600 ? Profile.TABLET : Profile.PHONE;
    }

    /**
     * A null profile is treated as PHONE, so it reads and writes the phone grid.
     */
    public static String prefKey(Profile profile) {
        return profileOrDefault(profile) == Profile.TABLET ? PREF_TABLET : PREF_PHONE;
    }

    /**
     * New mutable lists are built on each call, so a caller can edit the result without altering
     * later defaults. Both layouts fit the limits: tablet has two rows of 8 keys, phone two rows
     * of 7.
     */
    public static List<List<String>> defaults(Profile profile) {
        List<List<String>> rows = new ArrayList<>();
        if (profileOrDefault(profile) == Profile.TABLET) {
            rows.add(new ArrayList<>(Arrays.asList(
                    "ESC", "TAB", "CTRL", "ALT", "LEFT", "DOWN", "UP", "RIGHT")));
            rows.add(new ArrayList<>(Arrays.asList(
                    "CC", "CD", "CZ", "HOME", "END", "PIPE", "SLASH", "DASH")));
        } else {
            rows.add(new ArrayList<>(Arrays.asList(
                    "ESC", "SLASH", "DASH", "HOME", "UP", "END", "PGUP")));
            rows.add(new ArrayList<>(Arrays.asList(
                    "TAB", "CTRL", "ALT", "LEFT", "DOWN", "RIGHT", "PGDN")));
        }
        return rows;
    }

    /**
     * Splitting with limit -1 keeps empty pieces, which normalizeAction and sanitize then discard.
     * For example, "esc, tab|foo||CC" yields rows [ESC, TAB], [], [], [CC], and sanitize keeps
     * [ESC, TAB] and [CC]. If no known key survives, as with "foo|bar", the profile defaults are
     * returned instead.
     */
    public static List<List<String>> decode(String encoded, Profile profile) {
        if (encoded == null || encoded.trim().isEmpty()) return defaults(profile);
        List<List<String>> rows = new ArrayList<>();
        for (String rawRow : encoded.split("\\|", -1)) {
            List<String> row = new ArrayList<>();
            for (String rawKey : rawRow.split(",", -1)) {
                String action = normalizeAction(rawKey);
                if (action != null) row.add(action);
            }
            rows.add(row);
        }
        List<List<String>> sanitized = sanitize(rows);
        return sanitized.isEmpty() ? defaults(profile) : sanitized;
    }

    /**
     * Unlike decode, this neither checks names against the catalog nor changes their case; it only
     * trims, removes empty and repeated entries, and applies the limits. A null input or null row
     * yields nothing rather than failing.
     */
    public static List<List<String>> sanitize(List<List<String>> input) {
        List<List<String>> rows = new ArrayList<>();
        if (input == null) return rows;
        Set<String> seen = new LinkedHashSet<>();
        for (List<String> sourceRow : input) {
            // Only rows that kept at least one key count toward the limit, so empty source rows do
            // not use up a slot.
            if (rows.size() >= MAX_ROWS) break;
            List<String> row = new ArrayList<>();
            if (sourceRow != null) {
                for (String action : sourceRow) {
                    if (row.size() >= MAX_KEYS_PER_ROW) break;
                    if (action == null) continue;
                    action = action.trim();
                    // The seen set spans the whole grid, so the first occurrence wins. For
                    // example, [[ESC, TAB], [TAB, UP]] becomes [[ESC, TAB], [UP]].
                    if (action.isEmpty() || !seen.add(action)) continue;
                    row.add(action);
                }
            }
            if (!row.isEmpty()) rows.add(row);
        }
        return rows;
    }

    /**
     * For example, [[ESC, TAB], [UP]] becomes "ESC,TAB|UP". A null or all-empty input encodes to
     * "", which decode turns back into the defaults.
     */
    public static String encode(List<List<String>> input) {
        List<List<String>> rows = sanitize(input);
        StringBuilder encoded = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0) encoded.append('|');
            List<String> row = rows.get(r);
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) encoded.append(',');
                encoded.append(row.get(i));
            }
        }
        return encoded.toString();
    }

    /**
     * Returns a mutable copy in catalog order, so callers may reorder or filter it.
     */
    public static List<String> catalog() {
        return new ArrayList<>(CATALOG);
    }

    /**
     * Unknown actions are shown by their own name, and null gives an empty label.
     */
    public static String label(String action) {
        if (action == null) return "";
        switch (action) {
            case "ESC": return "Esc";
            case "TAB": return "Tab";
            case "CTRL": return "Ctrl";
            case "ALT": return "Alt";
            case "LEFT": return "\u2190";
            case "RIGHT": return "\u2192";
            case "UP": return "\u2191";
            case "DOWN": return "\u2193";
            case "HOME": return "Home";
            case "END": return "End";
            case "PGUP": return "PgUp";
            case "PGDN": return "PgDn";
            case "CC": return "^C";
            case "CD": return "^D";
            case "CZ": return "^Z";
            case "CL": return "^L";
            case "PIPE": return "|";
            case "SLASH": return "/";
            case "DASH": return "-";
            case "TILDE": return "~";
            case "COLON": return ":";
            case "SEMI": return ";";
            case "STAR": return "*";
            case "AMP": return "&";
            case "EQUAL": return "=";
            case "PLUS": return "+";
            case "QUESTION": return "?";
            default: return action;
        }
    }

    /**
     * Each case passes a Chinese and an English text to UiText.choose. Any other non-null action
     * falls back to a generic terminal-key text.
     */
    public static String description(String action) {
        if (action == null) return "";
        switch (action) {
            case "ESC":
                return UiText.choose("发送 Esc 键", "Send the Esc key");
            case "TAB":
                return UiText.choose("发送 Tab 键，用于补全或缩进", "Send Tab for completion or indentation");
            case "CTRL":
                return UiText.choose("修饰键：下一次按键转为 Ctrl 组合",
                        "Modifier: the next key becomes Ctrl+key");
            case "ALT":
                return UiText.choose("修饰键：下一次按键转为 Alt 组合",
                        "Modifier: the next key becomes Alt+key");
            case "LEFT":
                return UiText.choose("方向键：光标左移", "Arrow key: move the cursor left");
            case "RIGHT":
                return UiText.choose("方向键：光标右移", "Arrow key: move the cursor right");
            case "UP":
                return UiText.choose("方向键：上移历史或光标行", "Arrow key: move up through history or lines");
            case "DOWN":
                return UiText.choose("方向键：下移历史或光标行", "Arrow key: move down through history or lines");
            case "HOME":
                return UiText.choose("跳到行首", "Jump to the start of the line");
            case "END":
                return UiText.choose("跳到行尾", "Jump to the end of the line");
            case "PGUP":
                return UiText.choose("向上翻页", "Scroll up one page");
            case "PGDN":
                return UiText.choose("向下翻页", "Scroll down one page");
            case "CC":
                return UiText.choose("控制字符 ^C：中断当前命令", "Control character ^C: interrupt the current command");
            case "CD":
                return UiText.choose("控制字符 ^D：结束输入或退出会话",
                        "Control character ^D: end input or exit the session");
            case "CZ":
                return UiText.choose("控制字符 ^Z：挂起当前命令",
                        "Control character ^Z: suspend the current command");
            case "CL":
                return UiText.choose("控制字符 ^L：清屏", "Control character ^L: clear the screen");
            case "PIPE":
                return UiText.choose("输入管道符号 |", "Type the pipe symbol |");
            case "SLASH":
                return UiText.choose("输入斜杠 /，用于路径分隔", "Type the slash / used in paths");
            case "DASH":
                return UiText.choose("输入连字符 -，用于命令选项", "Type the dash - used for command options");
            case "TILDE":
                return UiText.choose("输入波浪号 ~，表示主目录", "Type the tilde ~ for the home directory");
            case "COLON":
                return UiText.choose("输入冒号 :，用于路径与参数分隔",
                        "Type the colon : used between paths and arguments");
            case "SEMI":
                return UiText.choose("输入分号 ;，用于分隔命令",
                        "Type the semicolon ; used to separate commands");
            case "STAR":
                return UiText.choose("输入星号 *，用于通配符", "Type the asterisk * for wildcards");
            case "AMP":
                return UiText.choose("输入与号 &，让命令在后台运行",
                        "Type the ampersand & to run a command in the background");
            case "EQUAL":
                return UiText.choose("输入等号 =，用于变量赋值",
                        "Type the equals sign = for variable assignment");
            case "PLUS":
                return UiText.choose("输入加号 +，用于权限与增量",
                        "Type the plus sign + for permissions and increments");
            case "QUESTION":
                return UiText.choose("输入问号 ?，用于单字符通配",
                        "Type the question mark ? for single-character wildcards");
            default:
                return UiText.choose("终端按键", "Terminal key");
        }
    }

    public static boolean isModifier(String action) {
        return "CTRL".equals(action) || "ALT".equals(action);
    }

    public static boolean isControl(String action) {
        // A null is mapped to "" because a switch on a null String throws NullPointerException.
        switch (action == null ? "" : action) {
            case "CC":
            case "CD":
            case "CZ":
            case "CL":
                return true;
            default:
                return false;
        }
    }

    /**
     * Modifier and control checks run first. Any action not matched below, including unknown names
     * and null, is styled as SYMBOL.
     */
    public static KeyStyle style(String action) {
        if (isModifier(action)) return KeyStyle.MODIFIER;
        if (isControl(action)) return KeyStyle.CONTROL;
        switch (action == null ? "" : action) {
            case "ESC":
            case "TAB":
            case "HOME":
            case "END":
            case "PGUP":
            case "PGDN":
                return KeyStyle.FUNCTION;
            case "LEFT":
            case "RIGHT":
            case "UP":
            case "DOWN":
                return KeyStyle.ARROW;
            default:
                return KeyStyle.SYMBOL;
        }
    }

    private static Profile profileOrDefault(Profile profile) {
        return profile == null ? Profile.PHONE : profile;
    }

    private static String normalizeAction(String raw) {
        if (raw == null) return null;
        // Locale.ROOT keeps the case mapping independent of the device locale, so "tab" always
        // matches "TAB".
        String action = raw.trim().toUpperCase(Locale.ROOT);
        return CATALOG.contains(action) ? action : null;
    }
}

/*
 * Edits the terminal's extra-key rows, keeping one separate layout per device profile (phone or
 * tablet). The Editor loads every profile's stored layout into an in-memory draft of exactly two
 * rows and picks the starting profile from the screen's smallest width. Each edit changes the
 * draft of the selected profile and then rebuilds the row views from it. Save refuses to store
 * while any profile has no keys; otherwise it writes every profile's draft back to the same
 * preferences, runs the caller's callback and closes the sheet.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.talverex.app.R;
import com.talverex.app.util.SheetGeometry;
import com.talverex.app.util.TerminalExtraKeys;
import com.talverex.app.util.UiText;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Terminal extra-keys editor with separate phone/tablet layouts. */
final class ExtraKeysDialog {
    /**
     * Every draft holds exactly this many rows: normalize pads or cuts to it, and renderRows reads
     * rows 0 to ROWS-1 without a size check.
     */
    private static final int ROWS = 2;
    /**
     * addKey checks this limit before opening the picker and again when a key is picked; row
     * headers show it as count/10.
     */
    private static final int MAX_KEYS_PER_ROW = 10;

    /**
     * Only the static show entry point is used; all per-dialog state lives in Editor.
     */
    private ExtraKeysDialog() {
    }

    /**
     * A null context shows nothing; onSaved may be null because save checks it before running it.
     */
    static void show(Context context, Runnable onSaved) {
        if (context == null) return;
        new Editor(context, onSaved).show();
    }

    /**
     * Copies at most ROWS rows into new lists, so edits never touch the caller's lists, and turns
     * null rows into empty ones. Example: null gives [[], []]; [[A]] gives [[A], []]; three rows
     * keep only the first two.
     */
    private static List<List<String>> normalize(List<List<String>> rows) {
        List<List<String>> out = new ArrayList<>();
        if (rows != null) {
            for (List<String> row : rows) {
                if (out.size() >= ROWS) break;
                out.add(row == null ? new ArrayList<>() : new ArrayList<>(row));
            }
        }
        while (out.size() < ROWS) out.add(new ArrayList<>());
        return out;
    }

    /** Mutable draft state kept outside the card content that is rebuilt on every edit. */
    private static final class Editor {
        private final Context context;
        private final Runnable onSaved;
        private final SharedPreferences prefs;
        private final CardPage page;
        private final AlertDialog dialog;
        private final RadioGroup profiles;
        private final AppCompatRadioButton phone;
        private final AppCompatRadioButton tablet;
        private final LinearLayout rowsBox;
        /**
         * One draft per profile, kept while the user switches profiles, so unsaved edits on one
         * layout survive a look at the other.
         */
        private final Map<TerminalExtraKeys.Profile, List<List<String>>> drafts =
                new EnumMap<>(TerminalExtraKeys.Profile.class);
        /**
         * The profile whose draft is shown; every edit helper reads drafts.get(selected) at the
         * moment it runs.
         */
        private TerminalExtraKeys.Profile selected;
        /**
         * True while code checks a radio button itself, so the change listener does not run a
         * second render.
         */
        private boolean updating;

        Editor(Context context, Runnable onSaved) {
            this.context = context;
            this.onSaved = onSaved;
            // Save writes to the same preferences file and per-profile keys that are read here, so
            // a reopened dialog shows the saved layouts.
            prefs = context.getSharedPreferences("talverex", Context.MODE_PRIVATE);
            for (TerminalExtraKeys.Profile profile : TerminalExtraKeys.Profile.values()) {
                drafts.put(profile, normalize(TerminalExtraKeys.decode(
                        prefs.getString(TerminalExtraKeys.prefKey(profile), ""), profile)));
            }
            // The starting profile comes from the smallest screen width in dp, so a tablet opens
            // on its tablet layout.
            selected = TerminalExtraKeys.profileFor(context.getResources().getConfiguration()
                    .smallestScreenWidthDp);

            page = new CardPage(context, UiText.choose("快捷按键", "Extra keys"),
                    UiText.choose("应用于 PTY 会话；手机与平板布局分别保存。长按或点按按键可操作。",
                            "Applies to PTY sessions; phone and tablet layouts are saved separately. "
                                    + "Tap or long-press a key to change it."), true);
            // The dialog must exist before the footer buttons are added, because the Cancel method
            // reference captures it.
            dialog = CardSheet.create(context, page, SheetGeometry.Size.L);
            LinearLayout card = page.card();
            card.addView(page.text(UiText.choose("布局", "Layout"), 11, R.color.text_muted));
            profiles = new RadioGroup(context);
            profiles.setOrientation(RadioGroup.HORIZONTAL);
            phone = radio("手机布局", "Phone layout");
            tablet = radio("平板布局", "Tablet layout");
            // A zero width with weight 1 gives each radio button half of the row.
            profiles.addView(phone, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            profiles.addView(tablet, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(profiles, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rowsBox = page.column();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            page.content.addView(rowsBox, new LinearLayout.LayoutParams(-1, -2));
            page.button(page.content, UiText.choose("恢复当前布局默认", "Reset current layout"),
                    false, this::reset);
            page.button(page.footer, UiText.choose("取消", "Cancel"), false, dialog::dismiss);
            page.button(page.footer, UiText.choose("保存", "Save"), true, this::save);

            // Any checked id other than the tablet button's counts as PHONE.
            profiles.setOnCheckedChangeListener((group, id) -> {
                if (updating || id == View.NO_ID) return;
                selected = id == tablet.getId()
                        ? TerminalExtraKeys.Profile.TABLET : TerminalExtraKeys.Profile.PHONE;
                renderRows();
            });
            // The initial check runs with the listener muted, and the first render is called
            // explicitly just after.
            updating = true;
            profiles.check(selected == TerminalExtraKeys.Profile.TABLET
                    ? tablet.getId() : phone.getId());
            updating = false;
            renderRows();
        }

        void show() {
            CardSheet.show(dialog, context);
        }

        private AppCompatRadioButton radio(String zh, String en) {
            AppCompatRadioButton view = new AppCompatRadioButton(context);
            view.setId(View.generateViewId());
            view.setText(UiText.choose(zh, en));
            return view;
        }

        /**
         * Rebuilds the whole row area from the selected draft. Chip handlers capture row and index
         * when built, so every change to a draft must be followed by this call, or later taps
         * would act on positions that have since shifted.
         */
        private void renderRows() {
            rowsBox.removeAllViews();
            List<List<String>> rows = drafts.get(selected);
            for (int row = 0; row < ROWS; row++) {
                final int rowIndex = row;
                List<String> keys = rows.get(row);
                LinearLayout section = section();
                section.addView(page.text(rowTitle(row) + " · "
                        + keys.size() + "/" + MAX_KEYS_PER_ROW,
                        11, R.color.text_muted));
                if (keys.isEmpty()) {
                    TextView empty = page.text(UiText.choose("此行无按键；保存后隐藏",
                            "No keys in this row yet; it stays hidden in the terminal after saving."),
                            11, R.color.text_muted);
                    empty.setPadding(0, page.dp(6), 0, 0);
                    section.addView(empty);
                } else {
                    ChipGroup chips = new ChipGroup(context);
                    // Forcing left-to-right keeps chip order equal to list order, so Move left and
                    // Move right match the screen in right-to-left locales too.
                    chips.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    chips.setChipSpacing(page.dp(6));
                    for (int key = 0; key < keys.size(); key++) {
                        chips.addView(chip(keys.get(key), rowIndex, key));
                    }
                    section.addView(chips, new LinearLayout.LayoutParams(-1, -2));
                }
                // The Add button stays visible on a full row; addKey then shows a toast instead of
                // the picker.
                page.button(section, UiText.choose("+ 添加按键", "+ Add key"),
                        false, () -> addKey(rowIndex));
            }
        }

        private LinearLayout section() {
            LinearLayout section = page.column();
            section.setBackgroundResource(R.drawable.bg_card);
            section.setPadding(page.dp(16), page.dp(14), page.dp(16), page.dp(14));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = page.dp(14);
            rowsBox.addView(section, lp);
            return section;
        }

        private String rowTitle(int row) {
            return row == 0 ? UiText.choose("第一行", "Row 1") : UiText.choose("第二行", "Row 2");
        }

        /**
         * Tap and long-press both open the key menu; the close icon removes the key at once.
         */
        private Chip chip(String key, int row, int index) {
            Chip chip = new Chip(context);
            chip.setText(TerminalExtraKeys.label(key));
            chip.setCheckable(false);
            chip.setCloseIconVisible(true);
            chip.setContentDescription(TerminalExtraKeys.description(key));
            chip.setOnClickListener(v -> showKeyMenu(row, index));
            chip.setOnLongClickListener(v -> {
                showKeyMenu(row, index);
                return true;
            });
            chip.setOnCloseIconClickListener(v -> removeKey(row, index));
            return chip;
        }

        /**
         * The index is checked against the current draft because it was captured at render time.
         * The menu positions 0 to 3 map to Replace, Move left, Move right and Remove.
         */
        private void showKeyMenu(int row, int index) {
            List<String> rowKeys = drafts.get(selected).get(row);
            if (index < 0 || index >= rowKeys.size()) return;
            String key = rowKeys.get(index);
            String[] actions = {
                    UiText.choose("替换", "Replace"),
                    UiText.choose("左移", "Move left"),
                    UiText.choose("右移", "Move right"),
                    UiText.choose("移除", "Remove")
            };
            new DshaDialogBuilder(context)
                    .setTitle(TerminalExtraKeys.label(key))
                    .setItems(actions, (d, which) -> {
                        // Any position past 2 falls through to remove.
                        if (which == 0) chooseReplacement(row, index);
                        else if (which == 1) moveKey(row, index, -1);
                        else if (which == 2) moveKey(row, index, 1);
                        else removeKey(row, index);
                    })
                    .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                    .show();
        }

        /**
         * Offers every unused catalog key plus the current one. The picker is asynchronous, so the
         * callback looks up the draft again and skips the change if the index is no longer
         * present.
         */
        private void chooseReplacement(int row, int index) {
            List<String> rowKeys = drafts.get(selected).get(row);
            if (index < 0 || index >= rowKeys.size()) return;
            List<String> candidates = candidates(rowKeys.get(index));
            if (candidates.isEmpty()) {
                toast(UiText.choose("没有可替换的按键", "No other keys available"));
                return;
            }
            chooseAction(candidates, key -> {
                List<String> target = drafts.get(selected).get(row);
                if (index < target.size()) {
                    target.set(index, key);
                    renderRows();
                }
            });
        }

        /**
         * The full-row test is repeated inside the callback because the row may change while the
         * picker is open. The contains check stops a duplicate within the target row.
         */
        private void addKey(int row) {
            if (drafts.get(selected).get(row).size() >= MAX_KEYS_PER_ROW) {
                toast(UiText.choose("每行已满，请先移除其他按键", "This row is full; remove a key first"));
                return;
            }
            List<String> candidates = candidates(null);
            if (candidates.isEmpty()) {
                toast(UiText.choose("没有更多可添加的按键", "No more keys available"));
                return;
            }
            chooseAction(candidates, key -> {
                List<String> target = drafts.get(selected).get(row);
                if (target.size() < MAX_KEYS_PER_ROW && !target.contains(key)) {
                    target.add(key);
                    renderRows();
                }
            });
        }

        /**
         * Keeps catalog order and drops keys used in either row of the selected profile, except
         * current. Example: rows [A, B] and [C] with current B give the catalog minus A and C.
         */
        private List<String> candidates(String current) {
            Set<String> used = new HashSet<>();
            for (List<String> row : drafts.get(selected)) used.addAll(row);
            List<String> out = new ArrayList<>();
            for (String key : TerminalExtraKeys.catalog()) {
                if (!used.contains(key) || key.equals(current)) out.add(key);
            }
            return out;
        }

        /**
         * The labels array is built in the same order as keys, so the picked position maps
         * straight back to its key.
         */
        private void chooseAction(List<String> keys, Consumer<String> action) {
            String[] labels = new String[keys.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = TerminalExtraKeys.label(keys.get(i));
            new DshaDialogBuilder(context)
                    .setTitle(UiText.choose("选择按键", "Choose key"))
                    .setItems(labels, (d, which) -> {
                        if (which >= 0 && which < keys.size()) action.accept(keys.get(which));
                    })
                    .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                    .show();
        }

        /**
         * Moves a key by removing it and inserting it at index+direction. Example: [A, B, C],
         * index 1, +1: target 2; removing B leaves [A, C]; inserting at 2 gives [A, C, B].
         */
        private void moveKey(int row, int index, int direction) {
            List<String> rowKeys = drafts.get(selected).get(row);
            int target = index + direction;
            if (index < 0 || index >= rowKeys.size()) return;
            // A move past either end shows a toast and changes nothing.
            if (target < 0 || target >= rowKeys.size()) {
                toast(direction < 0 ? UiText.choose("已是最左", "Already leftmost")
                        : UiText.choose("已是最右", "Already rightmost"));
                return;
            }
            rowKeys.add(target, rowKeys.remove(index));
            renderRows();
        }

        private void removeKey(int row, int index) {
            List<String> rowKeys = drafts.get(selected).get(row);
            if (index < 0 || index >= rowKeys.size()) return;
            rowKeys.remove(index);
            renderRows();
        }

        /**
         * Resets only the selected profile's draft to its defaults; other drafts stay, and nothing
         * is stored until Save.
         */
        private void reset() {
            drafts.put(selected, normalize(TerminalExtraKeys.defaults(selected)));
            renderRows();
        }

        /**
         * Stores every profile, not only the one shown. A profile with zero keys in both rows
         * blocks saving and is brought into view so the user can fix it.
         */
        private void save() {
            TerminalExtraKeys.Profile empty = firstEmpty();
            if (empty != null) {
                select(empty);
                toast(empty == TerminalExtraKeys.Profile.TABLET
                        ? UiText.choose("平板布局至少保留一个按键",
                                "Keep at least one key in the tablet layout")
                        : UiText.choose("手机布局至少保留一个按键",
                                "Keep at least one key in the phone layout"));
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (TerminalExtraKeys.Profile profile : TerminalExtraKeys.Profile.values()) {
                editor.putString(TerminalExtraKeys.prefKey(profile), TerminalExtraKeys.encode(
                        TerminalExtraKeys.sanitize(drafts.get(profile))));
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
            toast(UiText.choose("已保存", "Saved"));
            // The finally block closes the sheet even if the callback throws.
            try {
                if (onSaved != null) onSaved.run();
            } finally {
                dialog.dismiss();
            }
        }

        /**
         * Checks the radio button with the listener muted, as the constructor does, and then
         * renders once.
         */
        private void select(TerminalExtraKeys.Profile profile) {
            selected = profile;
            updating = true;
            profiles.check((profile == TerminalExtraKeys.Profile.TABLET ? tablet : phone).getId());
            updating = false;
            renderRows();
        }

        /**
         * Walks profiles in enum order and returns the first whose rows hold no keys at all, or
         * null when every profile has at least one.
         */
        private TerminalExtraKeys.Profile firstEmpty() {
            for (TerminalExtraKeys.Profile profile : TerminalExtraKeys.Profile.values()) {
                int total = 0;
                for (List<String> row : drafts.get(profile)) total += row.size();
                if (total == 0) return profile;
            }
            return null;
        }

        /**
         * Short toasts are used for every validation and status message in this editor.
         */
        private void toast(String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}

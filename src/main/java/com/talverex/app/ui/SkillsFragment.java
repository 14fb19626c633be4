/*
 * Builds the skill management screen in code and runs its skill-folder operations on background
 * threads. onCreateView assembles a toolbar, filter segments, a progress row, a status row and a
 * two-column split, then observes the Model's three LiveData values: catalogue drives render,
 * result drives renderResult, and busy drives renderBusy. Work starts through start (import or
 * reload), reload or mutate. Each first wins Model.working with compareAndSet, then posts a new
 * catalogue and a Result from its worker thread. Model.control and Model.committing are guarded by
 * the Model monitor and decide whether Cancel can still stop a job. Rows and dialogs check busy()
 * when they are built, so every busy change triggers a full re-render.
 */
package com.talverex.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.talverex.app.R;
import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.DocumentStreams;
import com.talverex.app.core.MaintenanceCoordinator;
import com.talverex.app.core.RuntimeTasks;
import com.talverex.app.skills.SkillImports;
import com.talverex.app.skills.SkillLibrary;
import com.talverex.app.util.EnvironmentTaskGate;
import com.talverex.app.util.SheetGeometry;
import com.talverex.app.util.SkillDocument;
import com.talverex.app.util.SkillLifecycle;
import com.talverex.app.util.UiText;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** User-global SKILL.md management: import, enable or disable, and a recently deleted trash. */
public final class SkillsFragment extends Fragment {

    /**
     * Width thresholds in dp used by tierFor. A width of at least 780 gives the side-by-side list
     * and detail layout, and at least 600 gives the medium row layout.
     */
    static final int SPLIT_DP = 780;
    static final int MEDIUM_DP = 600;
    /**
     * SharedPreferences file and key for the trash retention in days. retentionDays reads the
     * value and setRetention writes it, and both pass it through SkillLifecycle.retention.
     */
    static final String PREFS = "dsha_skills";
    static final String KEY_RETENTION = "trash_retention_days";

    /**
     * Bundle key that carries the selected skill name across view recreation. It is written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_SELECTED = "skills.selected";
    /**
     * Number of source lines detail shows before it clamps the SKILL.md preview and adds a Show
     * all button.
     */
    private static final int SOURCE_PREVIEW_LINES = 8;

    /**
     * Picks one of the two label strings through UiText.choose. tf then formats the choice with
     * Locale.ROOT, so numbers come out the same in every locale.
     */
    private static String t(String zh, String en) { return UiText.choose(zh, en); }
    private static String tf(String zh, String en, Object... args) {
        return String.format(Locale.ROOT, UiText.choose(zh, en), args);
    }

    /**
     * Constant order matters: the segment buttons are created from Filter.values(), and render
     * matches model.filter.ordinal() against the button index and the counts and labels arrays.
     */
    enum Filter {ALL, ENABLED, DISABLED}
    /**
     * Layout class chosen by tierFor from the root's width in dp. It decides row shape, whether a
     * chevron appears and whether the detail pane is shown inline.
     */
    enum Tier {NARROW, MEDIUM, WIDE}

    /**
     * Outcome of a background job. code is a status key that progress, renderResult, resultText
     * and undo switch on, and exception messages are stored here as codes. The other fields depend
     * on the code: path holds the trash slot for TRASHED (which undo uses) and the guest path for
     * IMPORTED. count holds 1 or 0 for RESTORED (enabled or not), the number purged for EMPTIED
     * and the chosen days for RETENTION.
     */
    static final class Result {
        final String code;
        final String name;
        final String path;
        final int count;

        /**
         * Convenience form for codes that carry no count; count is left at 0.
         */
        Result(String code, String name, String path) {
            this(code, name, path, 0);
        }

        Result(String code, String name, String path, int count) {
            this.code = code;
            this.name = name;
            this.path = path;
            this.count = count;
        }
    }

    /**
     * Fragment-scoped state that survives view recreation: the loaded catalogue, the last Result,
     * the busy flag and the single-job guard, plus filter, query and trash expansion so the list
     * looks the same after the view is rebuilt.
     */
    public static final class Model extends ViewModel {
        /**
         * Stays null until the first load posts a value. render treats null as loading and hides
         * the segments and the detail pane.
         */
        final MutableLiveData<SkillImports.Catalogue> catalogue = new MutableLiveData<>();
        /**
         * Starts as READY so renderResult hides the status row until a job reports something.
         */
        final MutableLiveData<Result> result = new MutableLiveData<>(new Result("READY", "", ""));
        final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
        /**
         * Single-job gate. start, reload and mutate each claim it with compareAndSet(false, true)
         * and return at once if it is taken. The worker thread of the job that claimed it sets it
         * back to false when it ends.
         */
        final AtomicBoolean working = new AtomicBoolean();
        /**
         * Cancellation handle of the current cancellable read. mutate clears it, so a mutation has
         * nothing to cancel. committing is set once a job has passed the point where it writes
         * files, after which cancel does nothing.
         */
        BackupControl control;
        boolean committing;
        boolean trashExpanded;
        Filter filter = Filter.ALL;
        String query = "";

        /**
         * Synchronized on the same monitor as the commit block in start. A cancel either lands
         * before control.check() there, and the import aborts, or after committing is set, and it
         * is ignored.
         */
        synchronized void cancel() {
            if (control != null && !committing) control.cancel();
        }

        /**
         * Cancels an in-flight read or import when the ViewModel is destroyed for good. A job that
         * is already committing is left to finish.
         */
        @Override
        protected void onCleared() { cancel(); }
    }

    /**
     * Body of a mutation. mutate runs it on a worker thread with the application context. Its
     * Result becomes the status, and any exception's message becomes the status code instead.
     */
    private interface Work {
        Result run(Context context) throws Exception;
    }

    /**
     * Badge styles; pill maps each one to a text colour, a background colour and, for OFF, a bold
     * face with an outline.
     */
    private enum Pill {ACCENT, PLAIN, OFF, DELETED}

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment starts. A null uri means the picker was dismissed, and nothing happens.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> {
                if (uri != null) start(uri);
            });

    private CardPage ui;
    private Model model;
    private EditText search;
    private Button importButton;
    private Button refreshButton;
    private Button cancelButton;
    private Button undoButton;
    private LinearLayout segmentRow;
    private LinearLayout toolsRow;
    private LinearLayout progressRow;
    private TextView progressText;
    private ShellActivityTrack progressTrack;
    private LinearLayout statusRow;
    private TextView status;
    private LinearLayout split;
    private LinearLayout listColumn;
    private LinearLayout detailColumn;
    private AlertDialog sheet;
    /**
     * Name of the skill shown in the wide layout's detail pane. render may replace it with the
     * first visible skill or clear it when the catalogue is empty.
     */
    private String selected;
    /**
     * Set by the root layout listener. It starts as NARROW until the first layout measures the
     * real width.
     */
    private Tier tier = Tier.NARROW;
    /**
     * Indexed by Filter ordinal and filled in onCreateView; render relabels and restyles these
     * three buttons on every pass.
     */
    private final Button[] segments = new Button[3];
    /**
     * When false, onCreateView skips the first automatic reload, so the catalogue only arrives
     * through showCatalogueForTest.
     */
    private boolean autoLoad = true;

    /**
     * Takes effect only if called before onCreateView, because that is where autoLoad is checked.
     */
    void disableAutoLoadForTest() { autoLoad = false; }

    /**
     * Pushes a catalogue straight into the observed LiveData, which triggers render. setValue has
     * to run on the main thread.
     */
    void showCatalogueForTest(SkillImports.Catalogue catalogue) {
        model.catalogue.setValue(catalogue);
    }

    /**
     * Maps a width in dp to a layout tier. For example 780 or more gives WIDE, 779 gives MEDIUM
     * and 599 gives NARROW.
     */
    static Tier tierFor(int width) {
        if (width >= SPLIT_DP) return Tier.WIDE;
        if (width >= MEDIUM_DP) return Tier.MEDIUM;
        return Tier.NARROW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // ViewModelProvider(this) scopes the Model to this fragment, so a new view after rotation
        // reuses the loaded catalogue and any running job.
        model = new ViewModelProvider(this).get(Model.class);
        // Only the saved bundle restores the selection; a fresh fragment starts with none, and
        // render chooses one in wide mode.
        if (saved != null) selected = saved.getString(STATE_SELECTED);
        Context context = requireContext();
        ui = new CardPage(context, t("技能", "Skills"), "");
        TextView intro = ui.text("", 13, R.color.shell_text_secondary);
        intro.setPadding(0, 0, 0, ui.dp(14));
        ui.content.addView(intro, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Attaches the help text to the intro line, with the skills folder path put into the
        // template.
        InfoHint.bind(intro, t("技能", "Skills"), UiText.format(
                "导入 SKILL.md，让 DSH 按需读取可复用的任务说明。\n\n"
                        + "这里管理用户全局技能，无需 Root。导入仅复制 SKILL.md，正文中的命令不会自动执行；"
                        + "引用的脚本和资料需用文件入口另行放入同一技能目录。\n\n"
                        + "存放位置：%s", "/root/.dsh/skills"));

        toolsRow = new LinearLayout(context);
        toolsRow.setGravity(Gravity.CENTER_VERTICAL);
        search = new AppCompatEditText(context);
        search.setTag("skills.search");
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setHint(t("搜索名称或描述", "Search name or description"));
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackgroundResource(R.drawable.bg_shell_input);
        search.setTextColor(context.getColor(R.color.shell_text));
        search.setHintTextColor(context.getColor(R.color.shell_text_muted));
        search.setPadding(ui.dp(14), 0, ui.dp(14), 0);
        search.setMinHeight(ui.dp(46));
        // Restores the query held in the Model, so the search box matches the filtering already
        // applied after the view is rebuilt.
        search.setText(model.query);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The query is trimmed and compared with the stored one first. Restoring the text at
            // creation, or typing only trailing spaces, does not rebuild the list.
            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString().trim();
                if (value.equals(model.query)) return;
                model.query = value;
                render(model.catalogue.getValue());
            }
        });
        toolsRow.addView(search, new LinearLayout.LayoutParams(0, ui.dp(46), 1));
        importButton = new AppCompatButton(context);
        importButton.setText(t("导入技能", "Import SKILL.md"));
        styleButton(importButton, true);
        importButton.setMinHeight(ui.dp(46));
        importButton.setMinimumHeight(ui.dp(46));
        importButton.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        // The picker accepts any MIME type; read checks the file name and size later, once a
        // document is chosen.
        importButton.setOnClickListener(v -> RecentsPrivacyGuard.launch(picker,
                new String[]{"*/*"}));
        LinearLayout.LayoutParams toolsButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(46));
        toolsButtonParams.setMarginStart(ui.dp(10));
        toolsRow.addView(importButton, toolsButtonParams);
        ui.content.addView(toolsRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        segmentRow = new LinearLayout(context);
        segmentRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout track = new LinearLayout(context);
        track.setBackgroundResource(R.drawable.bg_plugin_segment_track);
        track.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
        Filter[] filters = Filter.values();
        // Builds one segment per Filter in ordinal order and stores each in segments[i], so render
        // can later update the labels with live counts.
        for (int i = 0; i < filters.length; i++) {
            Filter value = filters[i];
            Button segment = new AppCompatButton(context);
            segment.setTag("skills.segment." + value.name().toLowerCase(Locale.ROOT));
            segment.setAllCaps(false);
            segment.setTextSize(13);
            segment.setSingleLine(true);
            segment.setIncludeFontPadding(false);
            segment.setBackgroundResource(R.drawable.bg_shell_segment);
            segment.setMinHeight(ui.dp(38));
            segment.setMinimumHeight(ui.dp(38));
            segment.setMinWidth(0);
            segment.setMinimumWidth(0);
            segment.setPadding(ui.dp(10), 0, ui.dp(10), 0);
            // Changing the filter only re-renders from the cached catalogue; nothing is read from
            // disk.
            segment.setOnClickListener(v -> {
                model.filter = value;
                render(model.catalogue.getValue());
            });
            segments[i] = segment;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(38), 1);
            if (i > 0) params.setMarginStart(ui.dp(2));
            track.addView(segment, params);
        }
        segmentRow.addView(track, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        refreshButton = textButton(context, t("刷新", "Refresh"));
        // start(null) goes to reload(false), which purges expired trash and re-lists with a
        // READING progress message.
        refreshButton.setOnClickListener(v -> start(null));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        refreshParams.setMarginStart(ui.dp(8));
        segmentRow.addView(refreshButton, refreshParams);
        LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        segmentParams.topMargin = ui.dp(12);
        ui.content.addView(segmentRow, segmentParams);

        progressRow = new LinearLayout(context);
        progressRow.setOrientation(LinearLayout.VERTICAL);
        progressRow.setVisibility(View.GONE);
        LinearLayout progressHeader = new LinearLayout(context);
        progressHeader.setGravity(Gravity.CENTER_VERTICAL);
        progressText = ui.text("", 13, R.color.shell_text_secondary);
        // A polite live region, so screen readers announce progress text changes while a job runs.
        progressText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progressHeader.addView(progressText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cancelButton = textButton(context, t("取消", "Cancel"));
        // Cancel reaches only a job that holds a control and is not yet committing. renderBusy
        // also disables the button in that state.
        cancelButton.setOnClickListener(v -> model.cancel());
        progressHeader.addView(cancelButton);
        progressRow.addView(progressHeader);
        progressTrack = new ShellActivityTrack(context);
        progressTrack.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        progressRow.addView(progressTrack, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(16)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = ui.dp(10);
        ui.content.addView(progressRow, progressParams);

        statusRow = new LinearLayout(context);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setVisibility(View.GONE);
        statusRow.setPadding(ui.dp(12), ui.dp(4), ui.dp(4), ui.dp(4));
        status = ui.text("", 13, R.color.shell_text);
        status.setLineSpacing(ui.dp(2), 1);
        status.setPadding(0, ui.dp(6), 0, ui.dp(6));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusRow.addView(status, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        undoButton = textButton(context, t("撤销", "Undo"));
        undoButton.setOnClickListener(v -> undo());
        statusRow.addView(undoButton);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = ui.dp(10);
        ui.content.addView(statusRow, statusParams);

        split = new LinearLayout(context);
        split.setOrientation(LinearLayout.HORIZONTAL);
        listColumn = ui.column();
        detailColumn = ui.column();
        split.addView(listColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        detailParams.setMarginStart(ui.dp(14));
        split.addView(detailColumn, detailParams);
        LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        splitParams.topMargin = ui.dp(6);
        ui.content.addView(split, splitParams);
        // The page footer is unused on this screen, so it is hidden.
        ui.footer.setVisibility(View.GONE);

        // Converts the root's pixel width to dp to choose a tier. For example 1600 px at density
        // 2.0 is 800 dp, which gives WIDE. The re-render is posted so the rebuild runs after this
        // layout pass, and it happens only when the tier actually changes.
        ui.root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            Tier next = tierFor(Math.round((right - left)
                    / getResources().getDisplayMetrics().density));
            if (next != tier) {
                tier = next;
                view.post(() -> render(model.catalogue.getValue()));
            }
        });
        // The observers are bound to the view lifecycle, so they stop at onDestroyView and
        // re-attach, receiving the latest values, when a new view is created.
        model.catalogue.observe(getViewLifecycleOwner(), this::render);
        model.result.observe(getViewLifecycleOwner(), this::renderResult);
        model.busy.observe(getViewLifecycleOwner(), busy -> renderBusy(Boolean.TRUE.equals(busy)));
        // Loads only when nothing has been loaded yet and no job is running. A recreated view
        // reuses the cached catalogue and does not compete with a job in progress.
        if (autoLoad && model.catalogue.getValue() == null && !model.working.get()) start(null);
        return ui.root;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A null selection is not written, so a restored fragment starts with no selection in that
        // case.
        if (selected != null) state.putString(STATE_SELECTED, selected);
    }

    @Override
    public void onDestroyView() {
        // Dismisses an open detail sheet, because its buttons refer to this view's state and
        // should not outlive it.
        if (sheet != null) sheet.dismiss();
        sheet = null;
        super.onDestroyView();
    }

    /**
     * Flat, accent-coloured button with a 44 dp minimum height, used for the secondary actions in
     * headers and rows.
     */
    private Button textButton(Context context, String label) {
        Button button = new AppCompatButton(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(context.getColor(R.color.shell_accent));
        button.setBackgroundResource(R.drawable.bg_action_plain);
        button.setMinHeight(ui.dp(44));
        button.setMinimumHeight(ui.dp(44));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(ui.dp(12), 0, ui.dp(12), 0);
        return button;
    }

    /**
     * Shared look for filled buttons: a primary button is 50 dp tall with the primary background,
     * a secondary one is 44 dp.
     */
    private void styleButton(Button button, boolean primary) {
        Context context = requireContext();
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(null, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setMinHeight(ui.dp(primary ? 50 : 44));
        button.setMinimumHeight(ui.dp(primary ? 50 : 44));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(ui.dp(22), 0, ui.dp(22), 0);
        button.setBackgroundResource(primary ? R.drawable.bg_btn_primary : R.drawable.bg_btn);
        button.setTextColor(context.getColorStateList(primary
                ? R.color.button_primary_text : R.color.button_text));
    }

    /**
     * styleButton sets the background and text colour, so the danger overrides must come after it
     * or they would be replaced.
     */
    private Button dangerButton(Context context, String label) {
        Button button = new AppCompatButton(context);
        button.setText(label);
        styleButton(button, false);
        button.setBackgroundResource(R.drawable.bg_shell_danger);
        button.setTextColor(context.getColor(R.color.shell_bad));
        return button;
    }

    private Button plainButton(Context context, String label, boolean primary) {
        Button button = new AppCompatButton(context);
        button.setText(label);
        styleButton(button, primary);
        return button;
    }

    /**
     * Returns early if the toolbar has not been built yet. Cancel is enabled only while busy and
     * not committing. The final render lets every row switch and action button pick up the new
     * busy() value.
     */
    private void renderBusy(boolean busy) {
        if (importButton == null) return;
        importButton.setEnabled(!busy);
        refreshButton.setEnabled(!busy);
        cancelButton.setEnabled(busy && !model.committing);
        undoButton.setEnabled(!busy);
        progressRow.setVisibility(busy ? View.VISIBLE : View.GONE);
        progressTrack.setState(busy ? 1 : 0);
        render(model.catalogue.getValue());
    }

    /**
     * A null busy value counts as not busy.
     */
    private boolean busy() {
        return Boolean.TRUE.equals(model.busy.getValue());
    }

    /**
     * Rebuilds both columns from scratch on every call. It is called by the catalogue observer,
     * renderBusy, filter and search changes, tier changes, selection clicks and trash expansion.
     * It returns early if the view is gone or the fragment is detached.
     */
    void render(SkillImports.Catalogue catalogue) {
        if (listColumn == null || getContext() == null) return;
        Context context = requireContext();
        listColumn.removeAllViews();
        detailColumn.removeAllViews();
        // In wide mode the columns share width about 0.95 to 1.05. Otherwise the detail weight is
        // 0 and the list takes the full width.
        boolean wide = tier == Tier.WIDE;
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listColumn.getLayoutParams();
        listParams.weight = wide ? .95f : 1f;
        listColumn.setLayoutParams(listParams);
        LinearLayout.LayoutParams detailParams = (LinearLayout.LayoutParams) detailColumn.getLayoutParams();
        detailParams.weight = wide ? 1.05f : 0f;
        detailColumn.setLayoutParams(detailParams);
        // A null catalogue means nothing has loaded yet: the segments and detail pane are hidden
        // and the list stays empty while progress shows.
        if (catalogue == null) {
            segmentRow.setVisibility(View.GONE);
            detailColumn.setVisibility(View.GONE);
            return;
        }
        // Empty means no installed skills and an empty trash. The toolbar and segments are then
        // hidden, because the empty-state card has its own import button.
        boolean empty = catalogue.entries.isEmpty() && catalogue.trash.isEmpty();
        toolsRow.setVisibility(empty ? View.GONE : View.VISIBLE);
        segmentRow.setVisibility(empty ? View.GONE : View.VISIBLE);
        int enabled = catalogue.enabledCount();
        // Segment counts ignore the filter and the search. For example, 5 entries with 3 enabled
        // give All 5, On 3 and Off 2.
        int[] counts = {catalogue.entries.size(), enabled, catalogue.entries.size() - enabled};
        String[][] labels = {{"全部 %d", "All %d"}, {"已启用 %d", "On %d"}, {"已禁用 %d", "Off %d"}};
        for (int i = 0; i < segments.length; i++) {
            boolean active = model.filter.ordinal() == i;
            segments[i].setText(tf(labels[i][0], labels[i][1], counts[i]));
            segments[i].setSelected(active);
            segments[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            segments[i].setTextColor(context.getColor(active
                    ? R.color.shell_text : R.color.shell_text_secondary));
        }

        // The count of files that could not be read is shown above everything else, before the
        // empty check, so it also appears when no valid skill exists.
        if (catalogue.unreadable > 0) {
            TextView warning = ui.text("", 12, R.color.shell_warn);
            warning.setBackgroundResource(R.drawable.bg_shell_status);
            warning.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
            warning.setText(UiText.format("另有 %s 个格式不符", String.valueOf(catalogue.unreadable)));
            LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            warningParams.topMargin = ui.dp(10);
            listColumn.addView(warning, warningParams);
        }
        if (empty) {
            // Clearing the selection here means a later import does not try to restore a stale
            // name.
            selected = null;
            detailColumn.setVisibility(View.GONE);
            LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyParams.topMargin = ui.dp(4);
            listColumn.addView(emptyState(context), emptyParams);
            return;
        }
        // The filter is applied first, then a case-insensitive substring match on name or
        // description using Locale.ROOT lowercasing. An empty query matches every entry. Matches
        // are split into enabled and disabled groups.
        String query = model.query.toLowerCase(Locale.ROOT);
        List<SkillImports.Entry> visibleEnabled = new ArrayList<>();
        List<SkillImports.Entry> visibleDisabled = new ArrayList<>();
        for (SkillImports.Entry entry : catalogue.entries) {
            if (model.filter == Filter.ENABLED && !entry.enabled) continue;
            if (model.filter == Filter.DISABLED && entry.enabled) continue;
            if (!query.isEmpty()
                    && !entry.document.name.toLowerCase(Locale.ROOT).contains(query)
                    && !entry.document.description.toLowerCase(Locale.ROOT).contains(query)) continue;
            (entry.enabled ? visibleEnabled : visibleDisabled).add(entry);
        }
        // The selection survives only if the named skill is still visible under the current filter
        // and query. The loop keeps going after a hit, so with duplicate names the last one wins.
        SkillImports.Entry current = null;
        for (SkillImports.Entry entry : catalogue.entries) {
            if (entry.document.name.equals(selected)
                    && (visibleEnabled.contains(entry) || visibleDisabled.contains(entry))) {
                current = entry;
            }
        }
        // In wide mode, when there is no surviving selection, the first visible skill is chosen,
        // with the enabled group first. selected is updated so later renders keep that choice. The
        // narrow and medium layouts leave current null.
        if (wide && current == null) {
            SkillImports.Entry first = !visibleEnabled.isEmpty() ? visibleEnabled.get(0)
                    : (visibleDisabled.isEmpty() ? null : visibleDisabled.get(0));
            current = first;
            selected = first == null ? null : first.document.name;
        }
        if (!visibleEnabled.isEmpty()) group(context, t("已启用", "On") + " · " + visibleEnabled.size(),
                visibleEnabled, current);
        if (!visibleDisabled.isEmpty()) group(context, t("已禁用", "Off") + " · " + visibleDisabled.size(),
                visibleDisabled, current);
        // Tells "no entries at all" (the page is here only because trash is not empty) apart from
        // "entries exist but none match".
        if (visibleEnabled.isEmpty() && visibleDisabled.isEmpty()) {
            TextView none = ui.text(catalogue.entries.isEmpty()
                    ? t("没有已安装的技能。", "No installed skills.")
                    : t("没有符合条件的技能。", "No matching skills."),
                    13, R.color.shell_text_secondary);
            none.setGravity(Gravity.CENTER);
            none.setPadding(ui.dp(12), ui.dp(24), ui.dp(12), ui.dp(24));
            none.setBackgroundResource(R.drawable.bg_shell_card);
            LinearLayout.LayoutParams noneParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noneParams.topMargin = ui.dp(12);
            listColumn.addView(none, noneParams);
        }
        // The trash section appears only in the unfiltered, unsearched view, so filters and search
        // apply to installed skills alone.
        if (model.filter == Filter.ALL && query.isEmpty() && !catalogue.trash.isEmpty()) {
            trashSection(context, catalogue.trash);
        }

        // The detail pane is filled only in wide mode with a chosen skill; the other tiers open
        // details in a sheet from the row click.
        detailColumn.setVisibility(wide && current != null ? View.VISIBLE : View.GONE);
        if (wide && current != null) {
            LinearLayout detailBox = ui.column();
            detailBox.setTag("skills.detail");
            detailBox.setBackgroundResource(R.drawable.bg_shell_card);
            detailBox.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(16));
            detail(context, detailBox, current, null);
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            boxParams.topMargin = ui.dp(34);
            detailColumn.addView(detailBox, boxParams);
        }
    }

    private TextView sectionHead(String text) {
        TextView head = ui.text(text, 12, R.color.shell_text_secondary);
        head.setTypeface(null, Typeface.BOLD);
        head.setPadding(ui.dp(2), ui.dp(16), 0, ui.dp(8));
        return head;
    }

    /**
     * Adds an accessible heading with the group size, then a card whose rows are separated by
     * dividers. A row is highlighted only in wide mode, and only when it is the skill shown in the
     * detail pane.
     */
    private void group(Context context, String title, List<SkillImports.Entry> entries,
                       SkillImports.Entry current) {
        TextView head = sectionHead(title);
        head.setTag("skills.count");
        head.setAccessibilityHeading(true);
        listColumn.addView(head);
        LinearLayout box = ui.column();
        box.setBackgroundResource(R.drawable.bg_shell_card);
        box.setPadding(0, ui.dp(4), 0, ui.dp(4));
        for (int i = 0; i < entries.size(); i++) {
            SkillImports.Entry entry = entries.get(i);
            if (i > 0) box.addView(divider(context));
            boolean highlighted = tier == Tier.WIDE && entry == current;
            box.addView(row(context, entry, highlighted), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        listColumn.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Hairline divider inset by 66 dp, which is the row's 12 dp padding plus its 40 dp tile plus
     * 14 dp margin. It lines up with the text column rather than the icon.
     */
    private View divider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(context.getColor(R.color.shell_line));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMarginStart(ui.dp(66));
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * Card shown when there are neither skills nor trash, with an import button and a dialog
     * listing the SKILL.md format rules.
     */
    private View emptyState(Context context) {
        LinearLayout box = ui.column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundResource(R.drawable.bg_shell_card);
        box.setPadding(ui.dp(20), ui.dp(28), ui.dp(20), ui.dp(20));
        box.addView(iconTile(context, 26, true), new LinearLayout.LayoutParams(
                ui.dp(52), ui.dp(52)));
        TextView title = ui.text(t("还没有技能", "No skills yet"), 16, R.color.shell_text);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, ui.dp(14), 0, ui.dp(6));
        box.addView(title);
        TextView explain = ui.text(t("导入 SKILL.md 后在此显示",
                        "Imported SKILL.md files appear here; DSH loads them as needed."),
                13, R.color.shell_text_secondary);
        explain.setGravity(Gravity.CENTER);
        explain.setLineSpacing(ui.dp(3), 1);
        box.addView(explain);
        Button emptyImport = plainButton(context, t("导入技能", "Import SKILL.md"), true);
        // Enabled state is fixed when the card is built. renderBusy re-renders, so the card is
        // rebuilt with the new state.
        emptyImport.setEnabled(!busy());
        emptyImport.setOnClickListener(v -> RecentsPrivacyGuard.launch(picker,
                new String[]{"*/*"}));
        LinearLayout.LayoutParams importParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        importParams.topMargin = ui.dp(16);
        box.addView(emptyImport, importParams);
        Button requirements = textButton(context, t("格式要求", "Format requirements"));
        requirements.setOnClickListener(v -> InfoHint.show(context,
                t("格式要求", "Format requirements"), t(
                        "· 文件名必须是 SKILL.md，UTF-8 文本，不超过 1 MiB。\n"
                                + "· 以 --- 开头的 YAML 头，包含小写短横线 name 和非空 description。\n"
                                + "· 可选 disable-model-invocation / user-invocable 控制调用方式。\n"
                                + "· 只复制 SKILL.md，不执行其中命令；同名技能不会被覆盖。",
                        "· The file must be named SKILL.md, UTF-8 text, at most 1 MiB.\n"
                                + "· Start with --- YAML frontmatter containing a lowercase kebab-case name "
                                + "and a non-empty description.\n"
                                + "· Optional disable-model-invocation / user-invocable control how it is invoked.\n"
                                + "· Only SKILL.md is copied and its commands never run; a skill with "
                                + "the same name is not overwritten.")));
        LinearLayout.LayoutParams requirementsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        requirementsParams.topMargin = ui.dp(6);
        box.addView(requirements, requirementsParams);
        return box;
    }

    /**
     * Icon tile reused by the rows, detail and empty state. A disabled skill gets 55% alpha and a
     * muted tint. The tile is hidden from accessibility because the row carries its own
     * description.
     */
    private View iconTile(Context context, int iconDp, boolean enabled) {
        FrameLayout tile = new FrameLayout(context);
        tile.setBackgroundResource(R.drawable.bg_launch_tile);
        if (!enabled) tile.setAlpha(.55f);
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_ui_tasks);
        icon.setColorFilter(context.getColor(enabled ? R.color.shell_accent : R.color.shell_text_muted));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ui.dp(iconDp), ui.dp(iconDp));
        iconParams.gravity = Gravity.CENTER;
        tile.addView(icon, iconParams);
        return tile;
    }

    /**
     * One skill row: icon tile, text column, enable switch and, outside wide mode, a chevron. The
     * tag "skill:" plus the name makes a row findable by skill name.
     */
    private View row(Context context, SkillImports.Entry entry, boolean highlighted) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Medium rows are slightly shorter, 64 dp against 68 dp, because badges share the name
        // line there.
        row.setMinimumHeight(ui.dp(tier == Tier.MEDIUM ? 64 : 68));
        row.setPadding(ui.dp(12), ui.dp(10), ui.dp(8), ui.dp(10));
        row.setClickable(true);
        row.setFocusable(true);
        row.setTag("skill:" + entry.document.name);
        // A highlighted row gets a background and the selected state, so the wide-mode list shows
        // which skill the detail pane shows.
        row.setBackgroundResource(highlighted ? R.drawable.bg_settings_row : 0);
        row.setSelected(highlighted);
        row.setForeground(context.getDrawable(R.drawable.bg_action_plain));
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                ui.dp(40), ui.dp(40));
        tileParams.setMarginEnd(ui.dp(14));
        row.addView(iconTile(context, 20, entry.enabled), tileParams);

        LinearLayout textColumn = ui.column();
        TextView name = ui.text(entry.document.name, 15,
                entry.enabled ? R.color.shell_text : R.color.shell_text_muted);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        TextView description = ui.text(entry.document.description, 12,
                entry.enabled ? R.color.shell_text_secondary : R.color.shell_text_muted);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setLineSpacing(ui.dp(2), 1);
        description.setPadding(0, ui.dp(4), 0, 0);
        View badges = badges(context, entry);
        // In MEDIUM the badges sit on the name line and the description is one line. NARROW and
        // WIDE stack name, description (two lines narrow, one wide) and badges below.
        if (tier == Tier.MEDIUM) {
            LinearLayout head = new LinearLayout(context);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(name, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            if (badges != null) {
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                badgeParams.setMarginStart(ui.dp(8));
                head.addView(badges, badgeParams);
            }
            textColumn.addView(head);
            description.setMaxLines(1);
            textColumn.addView(description);
        } else {
            textColumn.addView(name);
            description.setMaxLines(tier == Tier.WIDE ? 1 : 2);
            textColumn.addView(description);
            if (badges != null) {
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeParams.topMargin = ui.dp(6);
                textColumn.addView(badges, badgeParams);
            }
        }
        row.addView(textColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // setChecked is called before the listener is attached, so building the row does not fire
        // toggle. Only a user flip reaches toggle.
        MaterialSwitch enabledSwitch = new MaterialSwitch(context);
        enabledSwitch.setTag("skill.switch:" + entry.document.name);
        enabledSwitch.setChecked(entry.enabled);
        // Switch enablement is fixed at render time; renderBusy re-renders to refresh it.
        enabledSwitch.setEnabled(!busy());
        enabledSwitch.setContentDescription(tf("启用 %s", "Enable %s", entry.document.name));
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> toggle(entry, checked));
        LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchParams.setMarginStart(ui.dp(6));
        row.addView(enabledSwitch, switchParams);
        // A chevron appears only where tapping the row opens a sheet, which is every tier except
        // WIDE.
        if (tier != Tier.WIDE) {
            ImageView chevron = new ImageView(context);
            chevron.setImageResource(R.drawable.ic_ui2_chevron);
            chevron.setColorFilter(context.getColor(R.color.shell_text_muted));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (chevron.getDrawable() != null) chevron.getDrawable().setAutoMirrored(true);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    ui.dp(18), ui.dp(18));
            chevronParams.setMarginStart(ui.dp(4));
            row.addView(chevron, chevronParams);
        }
        // In wide mode a tap changes the selection and re-renders the inline detail; in the other
        // tiers it opens the detail sheet.
        row.setOnClickListener(v -> {
            if (tier == Tier.WIDE) {
                selected = entry.document.name;
                render(model.catalogue.getValue());
            } else {
                showSheet(entry);
            }
        });
        // One spoken summary of name, on/off state and description; UiText.raw wraps the combined
        // string.
        row.setContentDescription(UiText.raw(entry.document.name + ", "
                + t(entry.enabled ? "已启用" : "已禁用", entry.enabled ? "On" : "Off")
                + ", " + entry.document.description));
        return row;
    }

    /**
     * The Off pill comes first when the skill is disabled. The slash-command pill appears when the
     * skill is user-invocable and is accented only when enabled. The model pill appears only for
     * enabled skills. Returns null when there are no pills, so callers can skip the container.
     */
    private View badges(Context context, SkillImports.Entry entry) {
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER_VERTICAL);
        if (!entry.enabled) box.addView(pill(context, t("已禁用", "Off"), Pill.OFF));
        if (entry.document.userInvocable) {
            addPill(box, pill(context, "/" + entry.document.name,
                    entry.enabled ? Pill.ACCENT : Pill.PLAIN));
        }
        if (entry.document.modelInvocable && entry.enabled) {
            addPill(box, pill(context, t("模型可调用", "Model can invoke"), Pill.PLAIN));
        }
        return box.getChildCount() == 0 ? null : box;
    }

    /**
     * Only pills after the first get a 6 dp start margin. The Off pill, when present, is added
     * directly as the first child.
     */
    private void addPill(LinearLayout box, TextView view) {
        if (box.getChildCount() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(ui.dp(6));
            box.addView(view, params);
        } else {
            box.addView(view);
        }
    }

    /**
     * Chooses text and background colours per kind: accent, danger or neutral. OFF also gets bold
     * text and a 1 dp outline.
     */
    private TextView pill(Context context, String text, Pill kind) {
        int color = switch (kind) {
            case ACCENT -> R.color.shell_accent;
            case OFF -> R.color.shell_text;
            case DELETED -> R.color.shell_bad;
            default -> R.color.shell_text_secondary;
        };
        TextView pill = ui.text(text, 11, color);
        pill.setSingleLine(true);
        pill.setEllipsize(TextUtils.TruncateAt.END);
        pill.setMaxWidth(ui.dp(180));
        pill.setPadding(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3));
        if (kind == Pill.OFF) pill.setTypeface(null, Typeface.BOLD);
        GradientDrawable background = new GradientDrawable();
        // A 999 dp radius fully rounds the ends for any pill height.
        background.setCornerRadius(ui.dp(999));
        background.setColor(context.getColor(switch (kind) {
            case ACCENT -> R.color.shell_accent_soft;
            case DELETED -> R.color.shell_bad_soft;
            default -> R.color.shell_line;
        }));
        if (kind == Pill.OFF) {
            background.setStroke(ui.dp(1), context.getColor(R.color.shell_line_strong));
        }
        pill.setBackground(background);
        return pill;
    }

    /**
     * Header with item count, retention button and expand toggle, then either a collapsed one-line
     * summary or the full list of trash rows with an empty-all button. The retention days are read
     * once, so every line uses the same value.
     */
    private void trashSection(Context context, List<SkillLibrary.Item> trash) {
        int days = retentionDays(context);
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setTag("skills.trash");
        TextView title = sectionHead(t("最近删除", "Recently deleted") + " · " + trash.size());
        title.setAccessibilityHeading(true);
        head.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button retention = textButton(context, tf("保留 %d 天", "Keep %d days", days));
        retention.setTag("skills.retention");
        retention.setContentDescription(tf("最近删除保留 %d 天，点按修改",
                "Recently deleted kept for %d days. Tap to change", days));
        retention.setOnClickListener(v -> showRetention());
        head.addView(retention);
        Button expand = textButton(context, t(model.trashExpanded ? "收起" : "展开",
                model.trashExpanded ? "Collapse" : "Expand"));
        expand.setOnClickListener(v -> {
            model.trashExpanded = !model.trashExpanded;
            render(model.catalogue.getValue());
        });
        head.addView(expand);
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headParams.topMargin = ui.dp(6);
        listColumn.addView(head, headParams);

        LinearLayout box = ui.column();
        box.setBackgroundResource(R.drawable.bg_shell_card);
        box.setPadding(0, ui.dp(4), 0, ui.dp(4));
        // One timestamp is captured so the summary and every row count remaining days against the
        // same instant.
        long now = System.currentTimeMillis();
        if (!model.trashExpanded) {
            // Finds the fewest remaining days across items. render calls this only with a
            // non-empty trash, so the Integer.MAX_VALUE start value is always replaced before it
            // is shown.
            int soonest = Integer.MAX_VALUE;
            for (SkillLibrary.Item item : trash) {
                soonest = Math.min(soonest, SkillLifecycle.remainingDays(item.meta.deletedAt, now, days));
            }
            TextView summary = ui.text(tf("%d 个技能，最早一个 %s。删除后 %d 天彻底清除。",
                            "%d skills; the oldest is removed %s. Items are removed %d days after deletion.",
                            trash.size(), remaining(soonest), days),
                    12, R.color.shell_text_secondary);
            summary.setLineSpacing(ui.dp(2), 1);
            summary.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
            box.addView(summary);
            listColumn.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (int i = 0; i < trash.size(); i++) {
            if (i > 0) box.addView(divider(context));
            box.addView(trashRow(context, trash.get(i), now, days), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        listColumn.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button empty = textButton(context, t("清空最近删除", "Empty recently deleted"));
        empty.setTag("skills.trash.empty");
        empty.setTextColor(context.getColor(R.color.shell_bad));
        empty.setEnabled(!busy());
        // The count is only for the confirmation text; emptyTrash collects the slots again from
        // the catalogue current when it runs.
        empty.setOnClickListener(v -> confirmEmptyTrash(trash.size()));
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.gravity = Gravity.END;
        emptyParams.topMargin = ui.dp(4);
        listColumn.addView(empty, emptyParams);
    }

    /**
     * Zero or negative remaining days both read as removed today. For example, remaining(0) and
     * remaining(-2) give the same text.
     */
    private String remaining(int days) {
        return days <= 0 ? t("今天彻底删除", "removed today")
                : tf("%d 天后彻底删除", "removed in %d days", days);
    }

    /**
     * Trash row: muted name, days-left line, optional description and Restore and Delete
     * permanently actions. Both actions are disabled while busy and are tagged with the item name.
     */
    private View trashRow(Context context, SkillLibrary.Item item, long now, int days) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTag("skill.trash:" + item.meta.name);
        row.setPadding(ui.dp(12), ui.dp(10), ui.dp(8), ui.dp(6));
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40));
        tileParams.setMarginEnd(ui.dp(14));
        tileParams.gravity = Gravity.TOP;
        row.addView(iconTile(context, 20, false), tileParams);
        LinearLayout text = ui.column();
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = ui.text(item.meta.name, 15, R.color.shell_text_muted);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        text.addView(titleRow);
        // Days left for this item, from its deletion time, the shared now and the current
        // retention.
        int remaining = SkillLifecycle.remainingDays(item.meta.deletedAt, now, days);
        TextView status = ui.text(remaining(remaining), 12, R.color.shell_bad);
        status.setPadding(0, ui.dp(4), 0, 0);
        text.addView(status);
        if (!item.description.isEmpty()) {
            TextView description = ui.text(item.description, 12, R.color.shell_text_muted);
            description.setMaxLines(1);
            description.setEllipsize(TextUtils.TruncateAt.END);
            description.setPadding(0, ui.dp(2), 0, 0);
            text.addView(description);
        }
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button restore = textButton(context, t("恢复", "Restore"));
        restore.setTag("skill.restore:" + item.meta.name);
        restore.setEnabled(!busy());
        restore.setContentDescription(tf("恢复 %s", "Restore %s", item.meta.name));
        restore.setOnClickListener(v -> restore(item));
        restore.setPadding(0, 0, ui.dp(12), 0);
        actions.addView(restore);
        Button purge = textButton(context, t("彻底删除", "Delete permanently"));
        purge.setTag("skill.purge:" + item.meta.name);
        purge.setTextColor(context.getColor(R.color.shell_bad));
        purge.setEnabled(!busy());
        purge.setContentDescription(tf("彻底删除 %s", "Permanently delete %s", item.meta.name));
        purge.setOnClickListener(v -> confirmPurge(item));
        actions.addView(purge);
        text.addView(actions);
        row.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Shared by the wide pane, where closeSheet is null, and the bottom sheet, where closeSheet
     * dismisses the dialog. Every action runs closeSheet first, so the sheet does not stay over a
     * list that is about to be rebuilt.
     */
    private void detail(Context context, LinearLayout box, SkillImports.Entry entry, Runnable closeSheet) {
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46));
        tileParams.setMarginEnd(ui.dp(12));
        head.addView(iconTile(context, 22, entry.enabled), tileParams);
        LinearLayout text = ui.column();
        TextView name = ui.text(entry.document.name, 18, R.color.shell_text);
        name.setTypeface(null, Typeface.BOLD);
        name.setAccessibilityHeading(true);
        text.addView(name);
        TextView description = ui.text(entry.document.description, 13, R.color.shell_text_secondary);
        description.setLineSpacing(ui.dp(3), 1);
        description.setPadding(0, ui.dp(4), 0, 0);
        text.addView(description);
        head.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(head);

        LinearLayout state = new LinearLayout(context);
        state.setTag("skills.state");
        state.setGravity(Gravity.CENTER_VERTICAL);
        state.setBackgroundResource(R.drawable.bg_shell_status);
        state.setPadding(ui.dp(14), ui.dp(12), ui.dp(10), ui.dp(12));
        LinearLayout summary = ui.column();
        TextView title = ui.text(t(entry.enabled ? "已启用" : "已禁用", entry.enabled ? "On" : "Off"),
                14, R.color.shell_text);
        title.setTypeface(null, Typeface.BOLD);
        summary.addView(title);
        TextView line = ui.text(entry.enabled
                        ? t("DSH 会在后续请求中发现并按需读取此技能。", "DSH discovers this skill and loads it as needed.")
                        : t("DSH 不会发现或调用此技能；文件和同目录资料原样保留，随时可重新启用。",
                        "DSH will not discover or invoke this skill. Its files stay in place and it can be turned back on at any time."),
                12, R.color.shell_text_secondary);
        line.setLineSpacing(ui.dp(2), 1);
        line.setPadding(0, ui.dp(3), 0, 0);
        summary.addView(line);
        state.addView(summary, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialSwitch detailSwitch = new MaterialSwitch(context);
        detailSwitch.setChecked(entry.enabled);
        detailSwitch.setEnabled(!busy());
        detailSwitch.setContentDescription(tf("启用 %s", "Enable %s", entry.document.name));
        // The listener is attached after setChecked, so only a user change closes the sheet and
        // toggles.
        detailSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (closeSheet != null) closeSheet.run();
            toggle(entry, checked);
        });
        state.addView(detailSwitch);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stateParams.topMargin = ui.dp(14);
        box.addView(state, stateParams);

        box.addView(detailLabel(t("调用方式", "Invocation")));
        LinearLayout facts = ui.column();
        facts.setBackgroundResource(R.drawable.bg_shell_card);
        facts.setPadding(ui.dp(12), ui.dp(2), ui.dp(12), ui.dp(2));
        // Facts are labelled rows. The user command and the location use selectable monospace
        // left-to-right text, and model invocation uses plain text.
        fact(context, facts, t("用户命令", "User command"),
                entry.document.userInvocable ? ("/" + entry.document.name) : t("不允许", "Not allowed"),
                entry.document.userInvocable);
        fact(context, facts, t("模型自主调用", "Model invocation"),
                entry.document.modelInvocable ? t("允许", "Allowed") : t("不允许", "Not allowed"),
                false);
        fact(context, facts, t("位置", "Location"), entry.guestPath(), true);
        box.addView(facts, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout sourceHead = new LinearLayout(context);
        sourceHead.setGravity(Gravity.CENTER_VERTICAL);
        // The file name shown is taken from the entry's relative path, so a disabled skill is
        // labelled with its .disabled name.
        String sourceName = entry.relative.endsWith(".disabled") ? "SKILL.md.disabled" : "SKILL.md";
        sourceHead.addView(detailLabel(sourceName), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A limit of -1 keeps trailing empty strings. A text of eight lines plus a final newline
        // therefore splits into nine parts and gets clamped.
        String[] sourceLines = entry.document.text.split("\n", -1);
        boolean canClamp = sourceLines.length > SOURCE_PREVIEW_LINES;
        TextView source = ui.text(entry.document.text, 12, R.color.shell_text);
        source.setTypeface(Typeface.MONOSPACE);
        source.setTextIsSelectable(true);
        source.setLineSpacing(ui.dp(3), 1);
        source.setBackgroundResource(R.drawable.bg_shell_status);
        source.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        source.setTextDirection(View.TEXT_DIRECTION_LTR);
        if (canClamp) {
            source.setMaxLines(SOURCE_PREVIEW_LINES);
            source.setEllipsize(TextUtils.TruncateAt.END);
            Button expand = textButton(context, t("展开全文", "Show all"));
            expand.setOnClickListener(v -> {
                // A max-lines value equal to the preview limit means the text is clamped now, so
                // the tap expands it to unlimited lines and relabels the button Collapse; the next
                // tap reverses this.
                boolean expanded = source.getMaxLines() == SOURCE_PREVIEW_LINES;
                source.setMaxLines(expanded ? Integer.MAX_VALUE : SOURCE_PREVIEW_LINES);
                expand.setText(t(expanded ? "收起" : "展开全文", expanded ? "Collapse" : "Show all"));
            });
            sourceHead.addView(expand);
        }
        box.addView(sourceHead, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(source, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button delete = dangerButton(context, t("删除", "Delete"));
        delete.setTag("skills.delete");
        delete.setEnabled(!busy());
        delete.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        delete.setOnClickListener(v -> {
            if (closeSheet != null) closeSheet.run();
            confirmDelete(entry);
        });
        actions.addView(delete, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(46)));
        // Copy is offered only for user-invocable skills, and it places "/name" on the clipboard.
        // Nothing happens if the clipboard service is unavailable.
        if (entry.document.userInvocable) {
            Button copy = plainButton(context, t("复制命令", "Copy command"), false);
            copy.setPadding(ui.dp(10), 0, ui.dp(10), 0);
            copy.setEllipsize(TextUtils.TruncateAt.END);
            copy.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            "skill", "/" + entry.document.name));
                    Toast.makeText(context, UiText.text("已复制"), Toast.LENGTH_SHORT).show();
                }
            });
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                    0, ui.dp(46), 1);
            copyParams.setMarginStart(ui.dp(10));
            actions.addView(copy, copyParams);
        }
        // The flip button is styled as primary when it would turn the skill on, and as secondary
        // when it would turn it off.
        Button flip = plainButton(context, t(entry.enabled ? "禁用" : "启用", entry.enabled ? "Turn off" : "Turn on"),
                !entry.enabled);
        flip.setTag("skills.flip");
        flip.setEnabled(!busy());
        flip.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        flip.setOnClickListener(v -> {
            if (closeSheet != null) closeSheet.run();
            toggle(entry, !entry.enabled);
        });
        LinearLayout.LayoutParams flipParams = new LinearLayout.LayoutParams(0, ui.dp(46), 1);
        flipParams.setMarginStart(ui.dp(10));
        actions.addView(flip, flipParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = ui.dp(16);
        box.addView(actions, actionParams);
    }

    private TextView detailLabel(String text) {
        TextView label = ui.text(text, 12, R.color.shell_text_secondary);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(ui.dp(2), ui.dp(16), 0, ui.dp(6));
        return label;
    }

    /**
     * Adds a divider before every row except the first, so dividers sit only between facts.
     */
    private void fact(Context context, LinearLayout box, String label, String value, boolean code) {
        if (box.getChildCount() > 0) {
            View divider = new View(context);
            divider.setBackgroundColor(context.getColor(R.color.shell_line));
            box.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ui.dp(42));
        row.addView(ui.text(label, 13, R.color.shell_text_secondary), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = ui.text(value, code ? 12 : 13, R.color.shell_text);
        if (code) {
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        text.setGravity(Gravity.END);
        // Only code-style values such as the command and the path can be selected for copying.
        text.setTextIsSelectable(code);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(ui.dp(12));
        row.addView(text, textParams);
        box.addView(row);
    }

    /**
     * Only one sheet is open at a time; an earlier sheet is dismissed first. The one-element
     * holder lets the closeSheet callback passed to detail reach the dialog, which is created only
     * after the content is built.
     */
    private void showSheet(SkillImports.Entry entry) {
        Context context = requireContext();
        if (sheet != null) sheet.dismiss();
        CardPage page = new CardPage(context, "", "", true);
        AlertDialog[] holder = new AlertDialog[1];
        detail(context, page.content, entry, () -> {
            if (holder[0] != null) holder[0].dismiss();
        });
        AlertDialog dialog = CardSheet.create(context, page, SheetGeometry.Size.M);
        holder[0] = dialog;
        page.footer.setVisibility(View.GONE);
        // Clears the field only if it still points at this dialog, so dismissing an older sheet
        // cannot clear the reference to a newer one.
        dialog.setOnDismissListener(ignored -> {
            if (sheet == dialog) sheet = null;
        });
        sheet = dialog;
        CardSheet.show(dialog, context);
    }

    /**
     * Reads the file list for the delete dialog on a separate thread, outside the single-job gate.
     * A failed read leaves the preview null, and the dialog opens without a file list. The dialog
     * is posted to the original view and shown only if the fragment is still attached to that same
     * view.
     */
    private void confirmDelete(SkillImports.Entry entry) {
        if (busy()) return;
        Context application = requireContext().getApplicationContext();
        View anchor = getView();
        Thread reader = new Thread(() -> {
            SkillLibrary.Preview found = null;
            try (RuntimeTasks ignored = RuntimeTasks.begin("技能读取")) {
                found = library(application).preview(entry, new BackupControl(null));
            } catch (Exception failure) {
                // The dialog opens without a file list.
            }
            if (anchor != null) {
                SkillLibrary.Preview shown = found;
                anchor.post(() -> {
                    if (isAdded() && getView() == anchor) showDeleteDialog(entry, shown);
                });
            }
        }, "dsha-skills-preview");
        reader.start();
    }

    /**
     * Explains that the skill moves to trash for the current retention days, and lists up to eight
     * of its files. It offers moving to trash, permanent deletion and cancel, plus "turn off
     * instead" for enabled skills.
     */
    private void showDeleteDialog(SkillImports.Entry entry, SkillLibrary.Preview preview) {
        Context context = requireContext();
        int days = retentionDays(context);
        CardPage page = new CardPage(context, tf("删除 %s？", "Delete %s?", entry.document.name),
                tf("整个技能移到「最近删除」，DSH 不再读取；%d 天内可恢复，之后自动彻底删除。",
                        "The whole skill moves to Recently deleted and DSH stops reading it. You can restore it for %d days; after that it is removed permanently.",
                        days),
                true);
        if (preview != null && !preview.paths.isEmpty()) {
            LinearLayout summary = ui.column();
            summary.setTag("skills.delete.files");
            summary.setBackgroundResource(R.drawable.bg_shell_status);
            summary.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
            int shown = Math.min(8, preview.paths.size());
            for (int i = 0; i < shown; i++) {
                TextView file = ui.text(preview.paths.get(i), 12, R.color.shell_text);
                file.setTypeface(Typeface.MONOSPACE);
                file.setTextDirection(View.TEXT_DIRECTION_LTR);
                file.setSingleLine(true);
                file.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                file.setPadding(0, ui.dp(3), 0, ui.dp(3));
                summary.addView(file);
            }
            // For example, 11 paths with no truncation read "3 more" before the total. When the
            // preview was truncated the count gets a plus, such as "3+ more", even when it is 0.
            int more = preview.paths.size() - shown;
            TextView count = ui.text((more > 0 || preview.truncated
                            ? tf("另有 %s 项 · ", "%s more · ", preview.truncated ? more + "+" : String.valueOf(more))
                            : "") + tf("共 %d 个文件，%s",
                            "%d files, %s", preview.paths.size(), size(preview.bytes)),
                    11, R.color.shell_text_muted);
            count.setPadding(0, ui.dp(6), 0, ui.dp(2));
            summary.addView(count);
            page.content.addView(summary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        AlertDialog dialog = CardSheet.create(context, page, SheetGeometry.Size.M);
        // The turn-off alternative is offered only when the skill is enabled, since otherwise
        // there is nothing to turn off.
        if (entry.enabled) {
            Button demoteButton = textButton(context, t(
                    "只想暂时不用？改为禁用", "Only pausing it? Turn it off instead"));
            demoteButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            demoteButton.setPadding(0, 0, 0, 0);
            demoteButton.setOnClickListener(v -> {
                dialog.dismiss();
                toggle(entry, false);
            });
            LinearLayout.LayoutParams demoteParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            demoteParams.topMargin = ui.dp(6);
            page.content.addView(demoteButton, demoteParams);
        }
        // Each footer action dismisses the dialog before it starts its job, so the result appears
        // on the page instead of under the sheet.
        page.button(page.footer, t("移到最近删除", "Move to Recently deleted"), true, () -> {
            dialog.dismiss();
            trash(entry);
        }).setTag("skills.delete.trash");
        Button purge = dangerButton(context, t("彻底删除（不可恢复）", "Delete permanently (cannot undo)"));
        purge.setTag("skills.delete.purge");
        purge.setOnClickListener(v -> {
            dialog.dismiss();
            deletePermanently(entry);
        });
        LinearLayout.LayoutParams purgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        purgeParams.topMargin = ui.dp(10);
        page.footer.addView(purge, purgeParams);
        page.button(page.footer, t("取消", "Cancel"), false, dialog::dismiss);
        CardSheet.show(dialog, context);
    }

    /**
     * Confirmation for removing a single trash item. Delete runs purge on the item's slot, and
     * Cancel just closes the dialog.
     */
    private void confirmPurge(SkillLibrary.Item item) {
        if (busy()) return;
        Context context = requireContext();
        CardPage page = new CardPage(context, tf("彻底删除 %s？", "Permanently delete %s?", item.meta.name),
                t("技能目录及其中的脚本、资料会被立即删除，无法恢复。删除后可以重新导入同名技能。",
                        "The skill folder, including its scripts and resources, is removed now and cannot be restored. A skill with the same name can be imported afterwards."),
                true);
        AlertDialog dialog = CardSheet.create(context, page, SheetGeometry.Size.S);
        page.button(page.footer, t("取消", "Cancel"), false, dialog::dismiss);
        Button delete = dangerButton(context, t("彻底删除", "Delete permanently"));
        delete.setOnClickListener(v -> {
            dialog.dismiss();
            purge(item);
        });
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteParams.topMargin = ui.dp(10);
        page.footer.addView(delete, deleteParams);
        CardSheet.show(dialog, context);
    }

    /**
     * Confirmation for purging every trash item. The count shown is the trash size when the
     * section was built.
     */
    private void confirmEmptyTrash(int count) {
        if (busy()) return;
        Context context = requireContext();
        CardPage page = new CardPage(context, t("清空最近删除？", "Empty Recently deleted?"),
                tf("%d 个技能会被立即彻底删除，无法恢复。", "%d skills will be permanently deleted now. This cannot be undone.", count),
                true);
        AlertDialog dialog = CardSheet.create(context, page, SheetGeometry.Size.S);
        page.button(page.footer, t("取消", "Cancel"), false, dialog::dismiss);
        Button empty = dangerButton(context, t("全部彻底删除", "Delete all permanently"));
        empty.setOnClickListener(v -> {
            dialog.dismiss();
            emptyTrash();
        });
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.topMargin = ui.dp(10);
        page.footer.addView(empty, emptyParams);
        CardSheet.show(dialog, context);
    }

    /**
     * Retention picker with presets of 7, 30 and 90 days plus a custom numeric field. The preset
     * equal to the current value is checked. If none matches, Custom is checked and prefilled with
     * the current value.
     */
    private void showRetention() {
        Context context = requireContext();
        int current = retentionDays(context);
        CardPage page = new CardPage(context, t("最近删除保留时长", "Keep recently deleted"),
                t("删除的技能在「最近删除」中保留的天数，到期后下次打开本页时彻底删除。",
                        "How long deleted skills stay in Recently deleted. Expired items are removed the next time this page opens."),
                true);
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.VERTICAL);
        int[] values = {7, 30, 90};
        RadioButton custom = new RadioButton(context);
        boolean matched = false;
        for (int value : values) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            // The tag stores the preset's day count, which Save reads back as an Integer.
            button.setTag(value);
            button.setTextSize(14);
            button.setTextColor(context.getColor(R.color.shell_text));
            button.setMinHeight(ui.dp(46));
            button.setText(value == SkillLifecycle.DEFAULT_RETENTION_DAYS
                    ? tf("%d 天（默认）", "%d days (default)", value)
                    : tf("%d 天", "%d days", value));
            group.addView(button);
            if (value == current) {
                button.setChecked(true);
                matched = true;
            }
        }
        custom.setId(View.generateViewId());
        custom.setTextSize(14);
        custom.setTextColor(context.getColor(R.color.shell_text));
        custom.setMinHeight(ui.dp(46));
        custom.setText(t("自定义", "Custom"));
        group.addView(custom);
        page.content.addView(group);
        EditText input = new AppCompatEditText(context);
        input.setTag("skills.retention.input");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint(tf("%d–%d 天", "%d–%d days", SkillLifecycle.MIN_RETENTION_DAYS,
                SkillLifecycle.MAX_RETENTION_DAYS));
        input.setBackgroundResource(R.drawable.bg_shell_input);
        input.setTextColor(context.getColor(R.color.shell_text));
        input.setHintTextColor(context.getColor(R.color.shell_text_muted));
        input.setPadding(ui.dp(14), 0, ui.dp(14), 0);
        input.setMinHeight(ui.dp(46));
        if (!matched) {
            custom.setChecked(true);
            input.setText(String.valueOf(current));
        }
        // The field can be edited only while Custom is checked; the change listener below keeps
        // this in step.
        input.setEnabled(custom.isChecked());
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(46));
        inputParams.setMarginStart(ui.dp(32));
        page.content.addView(input, inputParams);
        TextView warning = ui.text("", 12, R.color.shell_warn);
        warning.setLineSpacing(ui.dp(2), 1);
        warning.setPadding(0, ui.dp(8), 0, 0);
        warning.setVisibility(View.GONE);
        warning.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.content.addView(warning);
        // Picking another option also hides any validation or expiry warning, so a stale message
        // is not shown next to the new choice.
        group.setOnCheckedChangeListener((buttons, id) -> {
            input.setEnabled(id == custom.getId());
            if (id == custom.getId()) input.requestFocus();
            warning.setVisibility(View.GONE);
        });
        AlertDialog dialog = CardSheet.create(context, page, SheetGeometry.Size.M);
        page.button(page.footer, t("取消", "Cancel"), false, dialog::dismiss);
        // Remembers which day value has already produced the expiry warning. Example: going from
        // 30 to 7 days with 2 trash items older than 7 days, the first Save warns and stores 7,
        // and a second Save with 7 saves. Choosing a different value that also expires items warns
        // again.
        int[] shrinking = {-1};
        // The listener set here replaces the click handling that page.button attached, so Save
        // alone decides when the dialog closes.
        page.button(page.footer, t("保存", "Save"), true, () -> {
        }).setOnClickListener(v -> {
            RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
            if (checked == null) return;
            int days;
            if (checked == custom) {
                // A negative return from parseRetention marks input that is not a whole number in
                // range. The dialog stays open with a warning.
                days = SkillLifecycle.parseRetention(String.valueOf(input.getText()));
                if (days < 0) {
                    warning.setText(tf("请输入 %d 到 %d 之间的整数天数。",
                            "Enter a whole number of days from %d to %d.",
                            SkillLifecycle.MIN_RETENTION_DAYS, SkillLifecycle.MAX_RETENTION_DAYS));
                    warning.setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                days = (Integer) checked.getTag();
            }
            // Counts trash items that would already be past the new retention, using the catalogue
            // as last loaded.
            int expired = dueAfter(days);
            // Shortening that expires items needs a second tap on Save.
            if (expired > 0 && shrinking[0] != days) {
                shrinking[0] = days;
                warning.setText(tf("改为 %d 天后，最近删除中有 %d 个技能已过期，保存后会立即彻底删除。再点一次「保存」确认。",
                        "With %d days, %d skills in Recently deleted have already expired and will be permanently deleted right after saving. Tap Save again to confirm.",
                        days, expired));
                warning.setVisibility(View.VISIBLE);
                return;
            }
            dialog.dismiss();
            setRetention(context, days);
        });
        CardSheet.show(dialog, context);
    }

    /**
     * Returns 0 when no catalogue is loaded, so Save does not ask for a second tap in that case.
     */
    private int dueAfter(int days) {
        SkillImports.Catalogue catalogue = model.catalogue.getValue();
        if (catalogue == null) return 0;
        int count = 0;
        long now = System.currentTimeMillis();
        for (SkillLibrary.Item item : catalogue.trash) {
            if (SkillLifecycle.expired(item.meta.deletedAt, now, days)) count++;
        }
        return count;
    }

    /**
     * Binary units with one decimal. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and
     * 3,145,728 gives "3.0 MB".
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024d);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024d * 1024d));
    }

    /**
     * READY hides the status row and clears the progress text. The progress codes update the
     * progress line only. Every other code shows the status row, coloured good for the listed
     * successes, muted for CANCELLED and warning for anything else.
     */
    private void renderResult(Result value) {
        if (status == null) return;
        String code = value.code;
        if ("READY".equals(code)) {
            statusRow.setVisibility(View.GONE);
            progressText.setText("");
            return;
        }
        String progress = progress(code);
        if (progress != null) {
            progressText.setText(progress);
            statusRow.setVisibility(View.GONE);
            return;
        }
        boolean success = switch (code) {
            case "IMPORTED", "ENABLED", "DISABLED", "TRASHED", "RESTORED",
                    "DELETED", "PURGED", "EMPTIED", "RETENTION" -> true;
            default -> false;
        };
        boolean cancelled = "CANCELLED".equals(code);
        int accent = success ? R.color.shell_good
                : (cancelled ? R.color.shell_text_secondary : R.color.shell_warn);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ui.dp(12));
        int stroke = requireContext().getColor(accent);
        // The fill uses alpha 31 of 255, about 12%, and the border uses alpha 102, 40%, of the
        // same accent colour.
        background.setColor(ColorUtils.setAlphaComponent(stroke, 31));
        background.setStroke(ui.dp(1), ColorUtils.setAlphaComponent(stroke, 102));
        statusRow.setBackground(background);
        status.setTextColor(requireContext().getColor(
                cancelled ? R.color.shell_text_secondary : R.color.shell_text));
        // The reveal animation runs only when the row was hidden, so replacing one message with
        // another just cross-fades the text.
        boolean reveal = statusRow.getVisibility() != View.VISIBLE;
        statusRow.setVisibility(View.VISIBLE);
        // Successes and cancellations cross-fade the text; failures are bound through
        // InfoHint.bindOnSurface with the error text.
        if (success || cancelled) {
            UiMotion.crossFadeText(status, resultText(value));
        } else {
            InfoHint.bindOnSurface(status, null, "", resultText(value));
        }
        // Undo is offered only for the two reversible outcomes, turning a skill off and moving it
        // to trash.
        undoButton.setVisibility(("DISABLED".equals(code) || "TRASHED".equals(code))
                ? View.VISIBLE : View.GONE);
        if (reveal) UiMotion.reveal(statusRow);
    }

    /**
     * Codes shown as in-progress text. Every other code returns null, and renderResult then treats
     * it as a final status.
     */
    private String progress(String code) {
        return switch (code) {
            case "WORKING" -> t("正在更新技能…", "Updating skills…");
            case "IMPORTING" -> t("正在读取并检查 SKILL.md…", "Reading and checking SKILL.md…");
            case "READING" -> t("正在读取用户技能…", "Reading user skills…");
            default -> null;
        };
    }

    /**
     * Reverses the last result. DISABLED re-enables the still-disabled entry with that name;
     * TRASHED restores the trash item whose slot equals the stored path. Nothing happens while
     * busy or before a catalogue exists. If several items match, only the first call wins the
     * working gate in mutate.
     */
    private void undo() {
        Result result = model.result.getValue();
        SkillImports.Catalogue catalogue = model.catalogue.getValue();
        if (result == null || catalogue == null || busy()) return;
        if ("DISABLED".equals(result.code)) {
            for (SkillImports.Entry entry : catalogue.entries) {
                if (entry.document.name.equals(result.name) && !entry.enabled) {
                    toggle(entry, true);
                }
            }
        } else if ("TRASHED".equals(result.code)) {
            for (SkillLibrary.Item item : catalogue.trash) {
                if (item.slot.equals(result.path)) restore(item);
            }
        }
    }

    /**
     * Returns when the entry is already in the requested state, so a redundant switch change or
     * undo starts no job.
     */
    private void toggle(SkillImports.Entry entry, boolean enabled) {
        if (entry.enabled == enabled) return;
        mutate(context -> {
            library(context).setEnabled(entry, enabled, new BackupControl(null));
            return new Result(enabled ? "ENABLED" : "DISABLED", entry.document.name, "");
        });
    }

    /**
     * The slot returned by trash is kept in the Result path so undo can find this exact trash item
     * again.
     */
    private void trash(SkillImports.Entry entry) {
        mutate(context -> {
            String slot = library(context).trash(
                    entry, System.currentTimeMillis(), new BackupControl(null));
            return new Result("TRASHED", entry.document.name, slot);
        });
    }

    private void deletePermanently(SkillImports.Entry entry) {
        mutate(context -> {
            library(context).deletePermanently(
                    entry, System.currentTimeMillis(), new BackupControl(null));
            return new Result("DELETED", entry.document.name, "");
        });
    }

    /**
     * count records whether the restored skill came back enabled (1) or disabled (0), which picks
     * between the two RESTORED messages.
     */
    private void restore(SkillLibrary.Item item) {
        mutate(context -> {
            SkillImports.Entry restored = library(context).restore(
                    item.slot, new BackupControl(null));
            return new Result("RESTORED", restored.document.name, "", restored.enabled ? 1 : 0);
        });
    }

    private void purge(SkillLibrary.Item item) {
        mutate(context -> {
            library(context).purge(item.slot, new BackupControl(null));
            return new Result("PURGED", item.meta.name, "");
        });
    }

    /**
     * Collects the slots on the main thread, then purges them one by one on the worker. If a purge
     * throws, the rest are not attempted and the status shows that failure. The re-read catalogue
     * still shows what remains.
     */
    private void emptyTrash() {
        SkillImports.Catalogue catalogue = model.catalogue.getValue();
        if (catalogue == null) return;
        List<String> slots = new ArrayList<>();
        for (SkillLibrary.Item item : catalogue.trash) slots.add(item.slot);
        mutate(context -> {
            SkillLibrary library = library(context);
            int done = 0;
            for (String slot : slots) {
                library.purge(slot, new BackupControl(null));
                done++;
            }
            return new Result("EMPTIED", "", "", done);
        });
    }

    /**
     * Stores the value clamped by SkillLifecycle.retention, shows the RETENTION status, then
     * reloads with preserve set. purgeExpired applies the new retention, and the status stays on
     * RETENTION. If a job holds the gate, the reload is skipped and expired items wait for the
     * next load.
     */
    private void setRetention(Context context, int days) {
        prefs(context).edit().putInt(KEY_RETENTION, SkillLifecycle.retention(days)).apply();
        model.result.setValue(new Result("RETENTION", "", "", days));
        reload(true);
    }

    /**
     * Runs one file mutation. control is cleared and committing set before the worker starts, so
     * Cancel is never offered for a mutation. On the worker, the environment lease must be free
     * and no maintenance may be pending, otherwise SKILL_BUSY. The work then runs under the
     * archive lock and a RuntimeTasks registration. An exception message becomes the code:
     * "SKILL_EXISTS" shows its own text, and a null message becomes SKILL_IO, which resultText
     * handles through its default.
     */
    private void mutate(Work work) {
        if (!model.working.compareAndSet(false, true)) return;
        Context application = requireContext().getApplicationContext();
        synchronized (model) {
            model.control = null;
            model.committing = true;
        }
        model.busy.setValue(true);
        model.result.setValue(new Result("WORKING", "", ""));
        new Thread(() -> {
            Result next;
            try {
                EnvironmentTaskGate.Lease lease =
                        EnvironmentTaskGate.tryAcquire("技能管理");
                if (lease == null) throw new IOException("SKILL_BUSY");
                try {
                    next = lease.run(() -> {
                        if (MaintenanceCoordinator.pending(application.getFilesDir())) {
                            throw new IOException("SKILL_BUSY");
                        }
                        synchronized (MaintenanceCoordinator.archiveLock()) {
                            try (RuntimeTasks ignored = RuntimeTasks.begin("技能管理")) {
                                return work.run(application);
                            }
                        }
                    });
                } catch (Throwable failure) {
                    // On failure the lease is closed before rethrowing, and any error from closing
                    // it is attached to the original failure as suppressed.
                    try {
                        lease.close();
                    } catch (Throwable closing) {
                        failure.addSuppressed(closing);
                    }
                    throw failure;
                }
                lease.close();
            } catch (Exception failure) {
                String detail = failure.getMessage();
                next = new Result(detail == null ? "SKILL_IO" : detail, "", "");
            }
            // The catalogue is re-read after success and failure alike, so a code such as
            // SKILL_CHANGED arrives with a refreshed list, as its message says.
            try {
                model.catalogue.postValue(catalogue(application, new BackupControl(null)));
            } catch (Exception ignored) {
                // Keep the mutation result even if the list cannot be reread.
            }
            // The catalogue is posted before the result, and busy last, so the re-render that busy
            // triggers sees the final state.
            model.result.postValue(next);
            synchronized (model) { model.committing = false; }
            model.working.set(false);
            model.busy.postValue(false);
        }, "dsha-skills").start();
    }

    /**
     * Cancellable reload: purges expired trash, then re-lists under a fresh control. Without
     * preserve the status shows READING and ends at READY. With preserve the previous Result is
     * shown again, which is how setRetention keeps its RETENTION message.
     */
    private void reload(boolean preserve) {
        if (!model.working.compareAndSet(false, true)) return;
        Context application = requireContext().getApplicationContext();
        BackupControl control = new BackupControl(null);
        synchronized (model) {
            model.control = control;
            model.committing = false;
        }
        model.busy.setValue(true);
        Result previous = model.result.getValue();
        if (!preserve) model.result.setValue(new Result("READING", "", ""));
        new Thread(() -> {
            try {
                // Purging first keeps items that just expired out of the list that follows.
                purgeExpired(application);
                model.catalogue.postValue(catalogue(application, control));
                model.result.postValue(preserve && previous != null
                        ? previous : new Result("READY", "", ""));
            } catch (Exception failure) {
                // An InterruptedIOException, or a cancelled control, is reported as CANCELLED
                // rather than as the exception's message.
                boolean cancelled = failure instanceof InterruptedIOException
                        || control.isCancelled();
                String detail = failure.getMessage();
                model.result.postValue(new Result(
                        cancelled ? "CANCELLED" : (detail == null ? "SKILL_IO" : detail),
                        "", ""));
            } finally {
                synchronized (model) {
                    model.control = null;
                    model.committing = false;
                }
                model.working.set(false);
                model.busy.postValue(false);
            }
        }, "dsha-skills").start();
    }

    /**
     * Best-effort removal of trash items past retention. It does nothing if the environment lease
     * is taken or maintenance is pending, where the lambda returns 0. Every failure is swallowed,
     * so loading continues and the next load tries again.
     */
    private static void purgeExpired(Context application) {
        EnvironmentTaskGate.Lease lease = EnvironmentTaskGate.tryAcquire("技能清理");
        if (lease == null) return;
        try {
            // Expired items are skipped while maintenance is pending.
            lease.run(() -> {
                if (MaintenanceCoordinator.pending(application.getFilesDir())) return 0;
                synchronized (MaintenanceCoordinator.archiveLock()) {
                    try (RuntimeTasks ignored = RuntimeTasks.begin("技能清理")) {
                        return library(application).purgeExpired(
                                System.currentTimeMillis(), retentionDays(application),
                                new BackupControl(null));
                    }
                }
            });
        } catch (Exception ignored) {
            // Cleanup failures are ignored; the next load tries again.
        } finally {
            if (lease != null) try {
                lease.close();
            } catch (Exception ignored) {
                // Close failures are ignored as well.
            }
        }
    }

    /**
     * Lists installed skills, then adds the trash listing. An InterruptedIOException from the
     * trash read is rethrown so a cancel is not masked; other trash IO errors return the list
     * without trash.
     */
    private static SkillImports.Catalogue catalogue(Context application, BackupControl control)
            throws IOException {
        try (RuntimeTasks ignored = RuntimeTasks.begin("技能读取")) {
            SkillImports.Catalogue catalogue = repository(application).list(control);
            try {
                return catalogue.withTrash(library(application).list(control));
            } catch (InterruptedIOException failure) {
                throw failure;
            } catch (IOException trashFailure) {
                // A damaged trash area must not conceal the enabled/disabled skill list.
                return catalogue;
            }
        }
    }

    /**
     * Uses the application context, so calls made from the fragment and from worker threads reach
     * the same preferences file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored value is passed through SkillLifecycle.retention on read as well, so an
     * out-of-range stored number is normalized before use.
     */
    static int retentionDays(Context context) {
        return SkillLifecycle.retention(prefs(context).getInt(
                KEY_RETENTION, SkillLifecycle.DEFAULT_RETENTION_DAYS));
    }

    /**
     * A null uri means reload. Otherwise an import runs: the job gate is claimed first and
     * released again at once if the uri is not a content uri. The file is read and validated
     * before it is committed, so Cancel can still stop it up to that point.
     */
    private void start(Uri uri) {
        if (uri == null) {
            reload(false);
            return;
        }
        if (!model.working.compareAndSet(false, true)) return;
        if (!"content".equals(uri.getScheme())) {
            model.working.set(false);
            model.result.setValue(new Result("SKILL_URI", "", ""));
            return;
        }
        Context application = requireContext().getApplicationContext();
        BackupControl control = new BackupControl(null);
        synchronized (model) {
            model.control = control;
            model.committing = false;
        }
        model.busy.setValue(true);
        model.result.setValue(new Result("IMPORTING", "", ""));
        new Thread(() -> {
            try {
                // Reads under the cancellable control, then calls SkillDocument.parse only to
                // validate. Its return value is unused, so any effect comes through what it
                // throws, and that message becomes the result code.
                byte[] data = read(application, uri, control);
                SkillDocument.parse(data);
                // Commit point: under the Model lock, a pending cancel is honoured by check();
                // otherwise committing is set and later cancels are ignored.
                synchronized (model) {
                    control.check();
                    model.committing = true;
                }
                // Posts busy again so renderBusy re-runs and disables Cancel now that committing
                // is set.
                model.busy.postValue(true);
                EnvironmentTaskGate.Lease lease =
                        EnvironmentTaskGate.tryAcquire("技能导入");
                if (lease == null) throw new IOException("SKILL_BUSY");
                SkillImports.Entry installed;
                try {
                    installed = lease.run(() -> {
                        if (MaintenanceCoordinator.pending(application.getFilesDir())) {
                            throw new IOException("SKILL_BUSY");
                        }
                        synchronized (MaintenanceCoordinator.archiveLock()) {
                            try (RuntimeTasks ignored = RuntimeTasks.begin("技能导入")) {
                                // The install uses a fresh BackupControl rather than the
                                // cancellable one, so the earlier cancel handle cannot reach the
                                // write.
                                return repository(application).install(
                                        "SKILL.md", data, new BackupControl(null));
                            }
                        }
                    });
                } catch (Throwable failure) {
                    try {
                        lease.close();
                    } catch (Throwable closing) {
                        failure.addSuppressed(closing);
                    }
                    throw failure;
                }
                lease.close();
                // The success result is posted before the list refresh. If the refresh fails, the
                // import is still reported as done.
                model.result.postValue(new Result(
                        "IMPORTED", installed.document.name, installed.guestPath()));
                try {
                    model.catalogue.postValue(catalogue(application, new BackupControl(null)));
                } catch (IOException | RuntimeException ignored) {
                    // The install has committed; a failed list refresh does not turn it into an error.
                }
            } catch (Exception failure) {
                boolean cancelled = failure instanceof InterruptedIOException
                        || control.isCancelled();
                String detail = failure.getMessage();
                model.result.postValue(new Result(
                        cancelled ? "CANCELLED" : (detail == null ? "SKILL_IO" : detail),
                        "", ""));
            } finally {
                synchronized (model) {
                    model.control = null;
                    model.committing = false;
                }
                model.working.set(false);
                model.busy.postValue(false);
            }
        }, "dsha-skills").start();
    }

    /**
     * A new SkillImports is built per call over the canonical app files directory; it lists and
     * installs skills.
     */
    private static SkillImports repository(Context context) throws IOException {
        return new SkillImports(new AndroidBackupFileSystem(),
                context.getFilesDir().getCanonicalFile());
    }

    /**
     * A new SkillLibrary is built per call over the same root; it handles enable, trash, restore,
     * purge and preview.
     */
    private static SkillLibrary library(Context context) throws IOException {
        return new SkillLibrary(new AndroidBackupFileSystem(),
                context.getFilesDir().getCanonicalFile());
    }

    /**
     * Two checks. The document metadata must have a display name that SkillDocument.filename
     * accepts, and a declared size of at most 1 MiB (1,048,576 bytes). An empty cursor or a
     * missing name gives SKILL_FILENAME. The stream is then copied in 8 KiB chunks with a running
     * limit, since the size column may be absent: 1,044,480 buffered plus 8,192 more is 1,052,672,
     * which exceeds the limit and gives SKILL_SIZE. control.check() between chunks lets Cancel
     * stop a slow read.
     */
    private static byte[] read(Context context, Uri uri, BackupControl control) throws IOException {
        try (Cursor cursor = DocumentStreams.query(context.getContentResolver(),
                uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, control)) {
            if (!cursor.moveToFirst()) throw new IOException("SKILL_FILENAME");
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex < 0 || cursor.isNull(nameIndex)) throw new IOException("SKILL_FILENAME");
            SkillDocument.filename(cursor.getString(nameIndex));
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)
                    && cursor.getLong(sizeIndex) > 1024L * 1024L) {
                throw new IOException("SKILL_SIZE");
            }
        }
        try (InputStream input = DocumentStreams.input(context.getContentResolver(), uri, control);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                control.check();
                if (output.size() + count > 1024 * 1024) {
                    throw new IOException("SKILL_SIZE");
                }
                output.write(buffer, 0, count);
            }
            control.check();
            return output.toByteArray();
        }
    }

    /**
     * Turns a Result code into user text. name, path and count fill the success messages. TRASHED
     * reads the current retention days when shown. The validation and filesystem codes are grouped
     * into shared explanations, and any unlisted code falls through to the default.
     */
    private String resultText(Result value) {
        return switch (value.code) {
            case "IMPORTED" -> UiText.format("已导入技能：%s\n%s\nDSH 会在后续请求中发现此技能；若目录尚未刷新，可重启 Web。",
                    value.name, value.path);
            case "ENABLED" -> tf("已启用 %s，下次请求生效。", "%s is on. It takes effect from the next request.", value.name);
            case "DISABLED" -> tf("已禁用 %s，下次请求生效。", "%s is off. It takes effect from the next request.", value.name);
            case "TRASHED" -> tf("已将 %s 移到最近删除，%d 天后彻底删除。",
                    "Moved %s to Recently deleted. It is removed permanently in %d days.",
                    value.name, retentionDays(requireContext()));
            case "DELETED", "PURGED" -> tf("已彻底删除 %s，可重新导入同名技能。",
                    "Permanently deleted %s. The name can be used again.", value.name);
            case "EMPTIED" -> tf("已彻底删除 %d 个技能。", "Permanently deleted %d skills.", value.count);
            case "RESTORED" -> value.count == 1
                    ? tf("已恢复 %s。", "Restored %s.", value.name)
                    : tf("已恢复 %s，保持禁用状态。", "Restored %s. It stays off.", value.name);
            case "RETENTION" -> tf("最近删除改为保留 %d 天。",
                    "Recently deleted now keeps items for %d days.", value.count);
            case "CANCELLED" -> t("已取消读取，未导入技能。", "Reading cancelled. No skill was imported.");
            case "SKILL_FILENAME", "SKILL_URI" -> t("请选择名为 SKILL.md 的文件，不能导入目录或压缩包。",
                    "Choose a file named SKILL.md. Folders and archives cannot be imported.");
            case "SKILL_ENCODING" -> t("SKILL.md 必须是有效 UTF-8 文本。",
                    "SKILL.md must contain valid UTF-8 text.");
            case "SKILL_SIZE" -> t("SKILL.md 必须为非空文件，且不超过 1 MiB。",
                    "SKILL.md must be non-empty and at most 1 MiB.");
            case "SKILL_FRONTMATTER", "SKILL_NAME", "SKILL_REQUIRED_FIELDS",
                    "SKILL_INVOCATION" -> t("技能格式无效。文件需以 --- YAML 开头，包含小写短横线 name "
                    + "和非空 description；调用开关使用 disable-model-invocation / "
                    + "user-invocable。未导入文件。", "Invalid skill format. Start with --- YAML frontmatter, include a lowercase kebab-case name and non-empty description, and use disable-model-invocation / user-invocable for invocation controls. No file was imported.");
            case "SKILL_EXISTS" -> t("已有同名技能或目录，未覆盖原件。请先在源文件中使用不同的 name。",
                    "A skill or folder with this name already exists. The original was retained. Use a different name in the source file first.");
            case "SKILL_IN_TRASH" -> t("最近删除中有同名技能。请先恢复或彻底删除它，再导入。",
                    "A skill with this name is in Recently deleted. Restore or permanently delete it before importing.");
            case "SKILL_CHANGED" -> t("技能文件已在别处被修改，本次操作未执行。列表已刷新，请确认后重试。",
                    "The skill files changed elsewhere, so nothing was done. The list has been refreshed; check it and try again.");
            case "SKILL_TRASH_ITEM", "SKILL_TRASH_META", "SKILL_TRASH_DIRECTORY",
                    "RETIRED_DIRECTORY_NOT_OWNED" -> t("最近删除中的内容状态异常，未做改动。请刷新后重试。",
                    "Recently deleted is in an unexpected state, so nothing was changed. Refresh and try again.");
            case "SKILL_DIRECTORY", "SKILL_ENTRY_LIMIT" -> t("技能目录不是可安全读取的普通目录，或条目超过 512 项。原件已保留。",
                    "The skills folder is not a safely readable regular directory, or it has more than 512 entries. Originals were retained.");
            case "SKILL_STATE_CONFLICT" -> t("技能目录里同时有 SKILL.md 和 SKILL.md.disabled，"
                    + "未覆盖任何一份。请用文件入口保留其中一份后再切换。",
                    "The skill folder has both SKILL.md and SKILL.md.disabled. Neither was overwritten; keep only one through Files, then switch again.");
            case "SKILL_HOME_UNAVAILABLE", "PARENT_LINK", "PARENT_LINK_OR_MISSING" -> t(
                    "当前 DSH 用户目录不可安全读取，请先完成环境安装或修复。未创建替代目录。",
                    "The current DSH user folder cannot be read safely. Complete environment setup or repair first. No replacement folder was created.");
            case "SKILL_RESTORE_EXISTS" -> t("原位置已有同名技能或文件，未覆盖。请先处理同名项再恢复。",
                    "Something with the same name already exists at the original location and was not overwritten. Deal with it first, then restore.");
            case "SKILL_PURGE_PARTIAL" -> t("技能已移出技能目录，但未能全部清除，剩余内容留在最近删除中，可再次彻底删除。",
                    "The skill was moved out of the skills folder but could not be fully removed. What remains is in Recently deleted; delete it permanently again.");
            case "SKILL_BUSY" -> t("有安装、备份、恢复或维护任务正在进行，请完成后重试。",
                    "An install, backup, restore or maintenance operation is active. Retry after it finishes.");
            default -> t("技能操作未完成。请检查文件授权、可用空间和目录状态；已有技能未覆盖。",
                    "The skill operation did not finish. Check file access, free space and the folder state. Existing skills were retained.");
        };
    }
}

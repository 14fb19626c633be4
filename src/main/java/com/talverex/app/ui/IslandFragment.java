/*
 * Runs the settings screen for showing agent task status as a status-bar capsule. The system
 * permission state is queried on each resume, two switches in ConfigStore are bound, and a preview
 * plus a ladder of priority levels show what would appear on the island. onCreateView builds the
 * views and the level rows. onResume calls renderStatus and starts a one-second tick. Each tick
 * calls renderLive, which snapshots tasks, asks IslandPage for a preview and redraws the preview
 * and the level highlight. The shared fields root, status, levelViews and levelRows tie these
 * steps together, and root is cleared in onDestroyView so late callbacks return early.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talverex.app.AgentTaskNotifications;
import com.talverex.app.IslandSupport;
import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.AgentTaskState;
import com.talverex.app.util.IslandPage;
import com.talverex.app.util.IslandText;
import com.talverex.app.util.UiText;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

public class IslandFragment extends Fragment {
    /**
     * Delay between live refreshes; the preview clock and the task list update at this pace while
     * the fragment is resumed.
     */
    private static final long TICK_MS = 1000L;
    private ConfigStore config;
    private View root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each render, so the loop ends only when the callback is removed; every
     * post is preceded by removeCallbacks so at most one chain runs.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            renderLive();
            main.postDelayed(this, TICK_MS);
        }
    };
    /**
     * Last system status from renderStatus, read by renderPreview and renderLevels to decide
     * whether a capsule may show; UNDETERMINED until the first resume.
     */
    private IslandPage.Status status = IslandPage.Status.UNDETERMINED;
    /**
     * For each LEVELS index, holds the badge, name and count views in that order; renderLevels
     * reads them by positions 0, 1 and 2. Entries stay null until buildLevels fills them.
     */
    private final TextView[][] levelViews = new TextView[IslandPage.LEVELS.length][];
    private final View[] levelRows = new View[IslandPage.LEVELS.length];

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle state) {
        // The helpers below call root.findViewById without a null check, so they must only run
        // between here and onDestroyView.
        root = inflater.inflate(R.layout.fragment_island, container, false);
        PressFeedback.attachButtons(root);
        HarnessController controller = HarnessController.get(requireContext());
        config = controller.config();

        InfoHint.bind(root.findViewById(R.id.island_intro), UiText.text("任务状态上岛"),
                UiText.text("任务阶段显示在状态栏胶囊"));
        setText(R.id.island_label_state, "当前状态");
        setText(R.id.island_label_behavior, "行为");
        setText(R.id.island_label_order, "上岛顺序");
        setText(R.id.island_order_hint, "同级先开始的优先 · 结束后保留 8 秒");
        setText(R.id.island_preview_caption, "回到桌面后（示意）");
        setText(R.id.island_enabled_title, "任务状态上岛");
        setText(R.id.island_enabled_sub, "多个任务同时运行时，只显示优先级最高的一个");
        setText(R.id.island_chronometer_title, "用系统计时器显示耗时");
        setText(R.id.island_devices, "支持的设备");

        CompoundButton enabled = root.findViewById(R.id.island_enabled);
        CompoundButton chronometer = root.findViewById(R.id.island_chronometer);
        // The checked states are set before the listeners are attached, so this initial setup
        // neither writes back to config nor triggers a render.
        enabled.setChecked(config.isTaskIslandEnabled());
        chronometer.setChecked(config.isTaskIslandChronometer());
        // The main switch decides whether the chronometer switch is usable and whether the capsule
        // and level highlight appear, so both switch and live views are redrawn.
        enabled.setOnCheckedChangeListener((button, value) -> {
            config.setTaskIslandEnabled(value);
            renderSwitches();
            renderLive();
        });
        // The chronometer setting only changes the subtitle text, not the preview, so renderLive
        // is not needed.
        chronometer.setOnCheckedChangeListener((button, value) -> {
            config.setTaskIslandChronometer(value);
            renderSwitches();
        });
        // Tapping the text area flips the switch, but only while the switch is enabled, so the
        // chronometer row cannot be flipped while the main switch is off.
        bindRowToggle(R.id.island_enabled_text, enabled);
        bindRowToggle(R.id.island_chronometer_text, chronometer);

        root.findViewById(R.id.island_open_settings).setOnClickListener(button -> openSettings());
        root.findViewById(R.id.island_devices).setOnClickListener(button -> showDevices());

        buildLevels(inflater);
        renderSwitches();
        // Columns are recomputed only when the width changes, and the change is posted so layout
        // params are not modified during the current layout pass.
        root.<LinearLayout>findViewById(R.id.island_columns).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (right - left != oldRight - oldLeft) {
                        view.post(this::applyColumns);
                    }
                });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status is re-queried on every resume because the user may have changed it in the system
        // settings opened by openSettings; renderStatus also ends with renderLive.
        renderStatus();
        main.removeCallbacks(tick);
        main.post(tick);
    }

    @Override
    public void onPause() {
        main.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        main.removeCallbacks(tick);
        // Clearing root makes renderStatus, renderSwitches, renderLive and applyColumns return
        // early if a posted call arrives after the view is gone.
        root = null;
        super.onDestroyView();
    }

    private void renderStatus() {
        if (root == null) return;
        int raw = IslandSupport.STATE_UNKNOWN;
        try {
            raw = IslandSupport.state(requireContext());
        } catch (Throwable error) {
            // stays undetermined
        }
        status = IslandPage.status(raw);

        String title;
        String detail;
        int color;
        // The default branch covers UNDETERMINED and any other status, using the warning colour
        // and saying display will still be attempted.
        switch (status) {
            case ALLOWED:
                title = UiText.text("已允许");
                detail = UiText.text("回桌面后显示任务胶囊");
                color = R.color.shell_good;
                break;
            case DENIED:
                title = UiText.text("实时活动已关闭");
                detail = UiText.text("未获系统允许，仅显示通知");
                color = R.color.shell_warn;
                break;
            case UNSUPPORTED:
                title = UiText.text("当前系统不支持");
                detail = UiText.text("需要 Android 16 及以上");
                color = R.color.shell_text_muted;
                break;
            default:
                title = UiText.text("系统支持，开关状态查不到");
                detail = UiText.text("系统未提供查询接口，仍会尝试显示");
                color = R.color.shell_warn;
                break;
        }
        String platform = "API " + Build.VERSION.SDK_INT;
        // The legacy-interface suffix appears only when the query gave no answer while
        // IslandSupport reports support, e.g. "API 36 · 旧版接口".
        if (raw == IslandSupport.STATE_UNKNOWN && IslandSupport.supported()) {
            platform += " · " + UiText.text("旧版接口");
        }

        TextView titleView = root.findViewById(R.id.island_state_title);
        titleView.setText(title);
        TextView detailView = root.findViewById(R.id.island_state_sub);
        detailView.setText(detail);
        TextView platformView = root.findViewById(R.id.island_state_api);
        platformView.setText(platform);
        View dot = root.findViewById(R.id.island_state_dot);
        dot.setBackgroundTintList(ColorStateList.valueOf(requireContext().getColor(color)));
        View row = root.findViewById(R.id.island_state_text);
        // Title, detail and platform are joined into one description so a screen reader reads the
        // status row as a single item.
        row.setContentDescription(join(title, detail, platform));

        TextView settings = root.findViewById(R.id.island_open_settings);
        // Visibility comes from IslandPage.offersSettings; the DENIED status gets a call-to-action
        // label instead of the neutral one.
        settings.setVisibility(IslandPage.offersSettings(status) ? View.VISIBLE : View.GONE);
        settings.setText(UiText.text(status == IslandPage.Status.DENIED ? "去打开" : "系统设置"));
        settings.setContentDescription(UiText.text("打开系统实时活动设置"));
        renderLive();
    }

    private void openSettings() {
        try {
            // Any Exception from resolving or starting the settings intent is turned into a short
            // toast rather than a crash.
            startActivity(IslandSupport.settingsIntent(requireContext()));
        } catch (Exception error) {
            Toast.makeText(requireContext(), UiText.text("无法打开系统实时活动设置"), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindRowToggle(int id, @NonNull CompoundButton toggle) {
        root.findViewById(id).setOnClickListener(view -> {
            if (toggle.isEnabled()) toggle.toggle();
        });
    }

    private void renderSwitches() {
        if (root == null) return;
        // Reads the switch rather than config; the two agree because the listener writes config
        // before calling here.
        boolean enabled = ((CompoundButton) root.findViewById(R.id.island_enabled)).isChecked();
        CompoundButton chronometer = root.findViewById(R.id.island_chronometer);
        chronometer.setEnabled(enabled);
        root.findViewById(R.id.island_chronometer_text).setAlpha(enabled ? 1f : 0.5f);
        // Three subtitles: a prerequisite note when the main switch is off, otherwise elapsed-time
        // or start-time wording depending on the chronometer switch.
        String sub = !enabled ? UiText.text("需先开启任务状态上岛")
                : UiText.text(chronometer.isChecked() ? "通知显示已用时间，由系统计秒" : "通知显示开始时间");
        show(R.id.island_chronometer_sub, sub);
        // Runs after show so the row descriptions pick up the subtitle just written.
        describe(R.id.island_enabled_title, R.id.island_enabled_sub, R.id.island_enabled);
        describe(R.id.island_chronometer_title, R.id.island_chronometer_sub, R.id.island_chronometer);
    }

    private void describe(int titleId, int subId, int rowId) {
        CharSequence title = ((TextView) root.findViewById(titleId)).getText();
        CharSequence sub = ((TextView) root.findViewById(subId)).getText();
        root.findViewById(rowId).setContentDescription(join(title, sub));
    }

    private void buildLevels(@NonNull LayoutInflater inflater) {
        LinearLayout container = root.findViewById(R.id.island_levels);
        // Clearing first means a rebuild never duplicates rows; levelViews and levelRows are
        // overwritten at the same indices.
        container.removeAllViews();
        boolean zh = chinese();
        for (int i = 0; i < IslandPage.LEVELS.length; i++) {
            int level = IslandPage.LEVELS[i];
            // A 1dp divider precedes every row but the first, so n levels produce n-1 dividers.
            if (i > 0) {
                View divider = new View(requireContext());
                divider.setBackgroundResource(R.color.shell_line);
                container.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            View row = inflater.inflate(R.layout.item_island_level, container, false);
            TextView badge = row.findViewById(R.id.island_level_no);
            TextView name = row.findViewById(R.id.island_level_title);
            TextView preview = row.findViewById(R.id.island_level_sample);
            TextView reason = row.findViewById(R.id.island_level_why);
            TextView count = row.findViewById(R.id.island_level_count);
            badge.setText(String.valueOf(level));
            name.setText(levelName(level));
            preview.setText(IslandPage.sample(level, zh));
            String why = levelReason(level);
            reason.setText(why);
            // The reason line collapses for levels whose levelReason is empty, i.e. anything other
            // than 5, 4 and 3.
            reason.setVisibility(why.isEmpty() ? View.GONE : View.VISIBLE);
            levelViews[i] = new TextView[]{badge, name, count};
            levelRows[i] = row;
            container.addView(row);
        }
    }

    /**
     * Levels 5 down to 2 get specific names; any other value, including 1, falls back to the
     * generic running label.
     */
    private static String levelName(int level) {
        switch (level) {
            case 5:
                return UiText.text("等你确认");
            case 4:
                return UiText.text("正在停止");
            case 3:
                return UiText.text("执行工具");
            case 2:
                return UiText.text("生成回复");
            default:
                return UiText.text("其他运行中");
        }
    }

    private static String levelReason(int level) {
        switch (level) {
            case 5:
                return UiText.text("需要你回答，排最前");
            case 4:
                return UiText.text("你已点停止，先显示结果");
            case 3:
                return UiText.text("胶囊带工具名");
            default:
                return "";
        }
    }

    private void renderLive() {
        // isAdded is checked because requireContext throws once the fragment is detached, and the
        // tick may still fire around that moment.
        if (root == null || !isAdded()) return;
        List<AgentTaskState.View> tasks;
        try {
            tasks = AgentTaskNotifications.get(requireContext()).snapshot();
        } catch (Throwable error) {
            // A failing snapshot is treated as no tasks, which renders the empty preview and zero
            // counts.
            tasks = Collections.emptyList();
        }
        long now = SystemClock.elapsedRealtime();
        // Passes the elapsed-since-boot clock and the terminal grace period to IslandPage, which
        // picks the shown task and the count of others.
        IslandPage.Preview preview = IslandPage.preview(tasks, now, IslandText.TERMINAL_GRACE_MS);
        renderPreview(preview, now);
        renderLevels(tasks);
    }

    private void renderPreview(@NonNull IslandPage.Preview preview, long now) {
        boolean on = config.isTaskIslandEnabled();
        TextView clock = root.findViewById(R.id.island_strip_clock);
        // Wall-clock time for the mock status bar, refreshed on each tick.
        clock.setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));

        TextView capsule = root.findViewById(R.id.island_capsule);
        View notice = root.findViewById(R.id.island_notice);
        TextView note = root.findViewById(R.id.island_preview_note);
        View frame = root.findViewById(R.id.island_preview);
        String label = UiText.text("回到桌面后（示意）");

        // With nothing to show, both capsule and notice are hidden and only the empty note
        // remains; the early return skips the hint logic below.
        if (preview.empty()) {
            capsule.setVisibility(View.GONE);
            notice.setVisibility(View.GONE);
            String empty = UiText.text("暂无运行任务");
            note.setText(empty);
            note.setVisibility(View.VISIBLE);
            frame.setContentDescription(join(label, empty));
            return;
        }
        AgentTaskState.View display = preview.shown();
        // The capsule needs both the user switch and a status that IslandPage.mayPromote accepts.
        boolean chip = on && IslandPage.mayPromote(status);
        String shortText = AgentTaskNotifications.islandShortText(display);

        // 胶囊只在系统肯给时出现；拿不准也要放出来。
        capsule.setVisibility(chip ? View.VISIBLE : View.GONE);
        if (chip) {
            // An undetermined status uses the lighter "maybe" capsule style so the preview signals
            // that the system may not show it.
            boolean soft = status == IslandPage.Status.UNDETERMINED;
            capsule.setText(shortText);
            capsule.setBackgroundResource(soft ? R.drawable.bg_island_capsule_maybe : R.drawable.bg_island_capsule);
            capsule.setTextColor(requireContext().getColor(soft ? R.color.shell_accent : R.color.shell_on_accent));
        }

        String title = display.title().isEmpty() ? UiText.text("DSHA 任务") : display.title();
        String line = AgentTaskNotifications.phase(display);
        if (!display.detail().isEmpty()) line += " · " + display.detail();
        // Finished tasks get a duration from start to last seen, clamped at zero so a seen time
        // earlier than start never prints a negative value.
        if (!display.active()) {
            line += " · " + IslandText.duration(Math.max(0, display.seen() - display.started()), chinese());
        }
        notice.setVisibility(View.VISIBLE);
        TextView titleView = root.findViewById(R.id.island_notice_title);
        titleView.setText(title);
        TextView lineView = root.findViewById(R.id.island_notice_text);
        lineView.setText(line);

        // Up to four clauses, each empty when not applicable and dropped by join. Off gives only
        // the first; on without a chip gives the second; on with a chip and undetermined status
        // gives the third. The count clause is added whenever others is above zero, so on with an
        // allowed chip and 2 others yields only the count sentence.
        String hint = join(on ? "" : UiText.text("任务状态上岛已关闭，只显示普通通知。"),
                !on || chip ? "" : UiText.text("系统未允许实时活动，只显示普通通知。"),
                on && chip && status == IslandPage.Status.UNDETERMINED
                        ? UiText.text("是否显示胶囊由系统决定。") : "",
                preview.others() > 0
                        ? UiText.format("另有 %d 个任务只显示普通通知", preview.others()) : "");
        note.setText(hint);
        note.setVisibility(hint.isEmpty() ? View.GONE : View.VISIBLE);
        // The frame description includes the capsule text only when the capsule is visible.
        frame.setContentDescription(join(label, chip ? shortText : "", title, line, hint));
    }

    private void renderLevels(@NonNull List<AgentTaskState.View> tasks) {
        // counts is indexed in parallel with LEVELS.
        int[] counts = IslandPage.levelCounts(tasks);
        // 0 stands for "nothing on the island" when the feature is off or the status does not allow
        // the capsule, so no row is highlighted unless LEVELS contains 0.
        int active = config.isTaskIslandEnabled() && IslandPage.mayPromote(status)
                ? IslandPage.liveRank(tasks) : 0;
        for (int i = 0; i < IslandPage.LEVELS.length; i++) {
            // Skips indices that buildLevels has not filled.
            if (levelViews[i] == null) continue;
            int level = IslandPage.LEVELS[i];
            boolean on = level == active;
            TextView badge = levelViews[i][0];
            TextView name = levelViews[i][1];
            TextView count = levelViews[i][2];
            badge.setBackgroundResource(on ? R.drawable.bg_island_badge_on : R.drawable.bg_island_badge);
            badge.setTextColor(requireContext().getColor(
                    on ? R.color.shell_on_accent : R.color.shell_text_secondary));
            levelRows[i].setBackgroundResource(on ? R.color.shell_accent_soft : android.R.color.transparent);
            // The highlighted row reads "on the island" instead of a count; other rows show the
            // task count, e.g. "3 个", or nothing at zero.
            String countText = on ? UiText.text("在岛上")
                    : counts[i] > 0 ? UiText.format("%d 个", counts[i]) : "";
            count.setText(countText);
            count.setTextColor(requireContext().getColor(
                    on ? R.color.shell_accent : R.color.shell_text_muted));
            levelRows[i].setContentDescription(join(String.valueOf(level), name.getText(),
                    levelReason(level), countText));
        }
    }

    private void showDevices() {
        Context context = requireContext();
        // Builds a card sheet with three coloured rows, from supported through to limited systems.
        CardPage page = new CardPage(context, UiText.text("支持的设备"), "", true);
        LinearLayout body = page.card();
        body.setPadding(page.dp(16), page.dp(4), page.dp(16), page.dp(4));
        deviceRow(page, body, R.color.shell_good, R.color.shell_text,
                UiText.text("Android 16 及以上的原生系统、小米澎湃 OS 3.0.300+/4、ColorOS 16、OriginOS 6，以及后续跟进同一接口的厂商。"));
        deviceRow(page, body, R.color.shell_warn, R.color.shell_text_secondary,
                UiText.text("更老的系统和鸿蒙只显示普通通知，这是系统能力差异，不是开关失效。"));
        deviceRow(page, body, R.color.shell_text_muted, R.color.shell_text_secondary,
                UiText.text("小米超级岛的大岛样式需要向小米申请白名单；DSHA 不依赖它，未申请时使用系统生成的胶囊。"));
        // The dialog is created before the footer button so the button can reference
        // dialog::dismiss.
        AlertDialog dialog = CardSheet.create(context, page);
        page.button(page.footer, UiText.text("知道了"), false, dialog::dismiss);
        CardSheet.show(dialog, context);
    }

    private void deviceRow(@NonNull CardPage page, @NonNull LinearLayout body, int dot, int text,
                           @NonNull String content) {
        // A rule goes before every row but the first, inset 22dp so it starts after the 8dp dot
        // plus its 14dp end margin.
        if (body.getChildCount() > 0) {
            View rule = new View(page.context);
            rule.setBackgroundResource(R.color.shell_line);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, page.dp(1));
            line.setMarginStart(page.dp(22));
            body.addView(rule, line);
        }
        LinearLayout line = new LinearLayout(page.context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, page.dp(12), 0, page.dp(12));
        View disc = new View(page.context);
        disc.setBackgroundResource(R.drawable.bg_island_dot);
        disc.setBackgroundTintList(ColorStateList.valueOf(page.context.getColor(dot)));
        // The dot is decorative, so screen readers skip it and read only the text.
        disc.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams discLp = new LinearLayout.LayoutParams(page.dp(8), page.dp(8));
        discLp.topMargin = page.dp(6);
        discLp.setMarginEnd(page.dp(14));
        line.addView(disc, discLp);
        TextView note = page.text(content, 14, text);
        note.setLineSpacing(page.dp(4), 1f);
        note.setTextIsSelectable(true);
        // Zero width with weight 1 gives the text all remaining width so long lines wrap beside
        // the dot.
        line.addView(note, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        body.addView(line);
    }

    private void applyColumns() {
        if (root == null) return;
        LinearLayout columns = root.findViewById(R.id.island_columns);
        View left = root.findViewById(R.id.island_column_start);
        View right = root.findViewById(R.id.island_column_end);
        float density = getResources().getDisplayMetrics().density;
        int width = columns.getWidth();
        // Width is zero before the first layout; the layout listener calls again once a real width
        // exists.
        if (width == 0) return;
        // Two columns when the width in dp reaches the threshold, e.g. 1200px at density 2 is
        // 600dp.
        boolean two = Math.round(width / density) >= getResources().getInteger(R.integer.island_two_column_dp);
        int gutter = getResources().getDimensionPixelSize(R.dimen.config_page_pad_h);
        int max = Math.round(getResources().getInteger(R.integer.island_max_content_dp) * density);
        // In two-column mode the padding centres content at the max width, with at least 28dp.
        // E.g. width 2000px, density 2, max 800dp (1600px) gives max(56, 200) = 200px. Single
        // column uses the page gutter.
        int pad = two ? Math.max(Math.round(28 * density), (width - max) / 2) : gutter;
        // Params are reassigned only on change, avoiding repeated layout requests; the intro
        // margins mirror the padding so it lines up with the columns.
        if (columns.getPaddingStart() != pad || columns.getPaddingEnd() != pad) {
            columns.setPaddingRelative(pad, columns.getPaddingTop(), pad, columns.getPaddingBottom());
            View intro = root.findViewById(R.id.island_intro);
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) intro.getLayoutParams();
            margin.setMarginStart(pad);
            margin.setMarginEnd(pad);
            intro.setLayoutParams(margin);
        }
        // Switching orientation also switches the columns between equal weighted halves with a
        // start gap on the right one, and full-width stacked blocks.
        if (columns.getOrientation() != (two ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL)) {
            columns.setOrientation(two ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            int gap = getResources().getDimensionPixelSize(R.dimen.config_column_gap);
            LinearLayout.LayoutParams leftLp = (LinearLayout.LayoutParams) left.getLayoutParams();
            LinearLayout.LayoutParams rightLp = (LinearLayout.LayoutParams) right.getLayoutParams();
            leftLp.width = two ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            rightLp.width = two ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            leftLp.weight = two ? 1f : 0f;
            rightLp.weight = two ? 1f : 0f;
            rightLp.setMarginStart(two ? gap : 0);
            left.setLayoutParams(leftLp);
            right.setLayoutParams(rightLp);
        }
    }

    /**
     * Passes text through UiText for localization; show writes text that is already final.
     */
    private void setText(int id, @NonNull String text) {
        show(id, UiText.text(text));
    }

    private void show(int id, @NonNull String text) {
        TextView view = root.findViewById(id);
        view.setText(text);
    }

    private static boolean chinese() {
        // Any language tag starting with "zh" counts as Chinese for sample and duration
        // formatting.
        return UiText.language().startsWith("zh");
    }

    /**
     * Null and empty parts are skipped so no stray separators appear; the rest are joined with the
     * localized comma.
     */
    private static String join(@NonNull CharSequence... values) {
        StringBuilder out = new StringBuilder();
        for (CharSequence value : values) {
            if (value == null || value.length() == 0) continue;
            if (out.length() > 0) out.append(UiText.text("，"));
            out.append(value);
        }
        return out.toString();
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

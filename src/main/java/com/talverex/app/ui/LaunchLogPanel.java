/*
 * Shows one startup trace as a card with two surfaces in one scroller: foldable per-stage rows, or
 * a filtered raw text body with a time gutter. render takes each new snapshot and outcome and
 * rebuilds the digest only when the revision, outcome, language or subtitle changed. It then
 * refreshes the header, tabs and digest line, and rebuilds whichever surface is active; each
 * surface skips its rebuild when a composite render key matches the last one drawn. A follow flag
 * tracks whether the scroller sits at the end. Scrolling away pauses it and shows a pill counting
 * entries that arrived since the pause, and scrolls made by the class itself are bracketed so they
 * never change follow. A stage row can jump into the raw body, which resets the filter, scrolls to
 * that entry's recorded text offset and highlights it for 1.2 s.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.StartupLogDigest;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.UiText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The launch-log card. Two exclusive modes over one snapshot-sourced digest:
 * an Overview of collapsible stage rows (the default) and the raw log with
 * filter and wrap chips.
 *
 * <p>A "latest" pill appears whenever following the end is paused.
 */
final class LaunchLogPanel {

    /**
     * Cap on item rows built per expanded stage; any items before the last MAX_STAGE_ITEMS are
     * replaced by one folded-count line in fillStageBody.
     */
    private static final int MAX_STAGE_ITEMS = 40;

    /**
     * Raw-mode line filters: ALL keeps every entry, NO_TIMING drops lines the digest classes as
     * TIMING, and ISSUES keeps only WARN and BAD lines. renderRaw and shownCount apply the same
     * tests, so the "Showing x of y" count matches the body.
     */
    private enum Filter { ALL, NO_TIMING, ISSUES }

    private final Context context;
    private final float density;

    /** The scroller that holds both mode surfaces. */
    private final LogScrollView scroll;
    private final LinearLayout overview;
    private final View rawPane;
    private final TextView raw;
    private final View rawBar;
    private final View rawBarLine;
    private final TextView tabOverview;
    private final TextView tabRaw;
    private final TextView chipAll;
    private final TextView chipNoTiming;
    private final TextView chipIssues;
    private final TextView chipWrap;
    private final TextView meta;
    private final TextView digestText;
    private final TextView latest;
    private final View dot;
    private final ImageButton expand;

    /**
     * True while the raw surface is shown; set by the tabs, renderPlain and jumpToEntry.
     */
    private boolean rawMode;
    /**
     * When false, renderRaw flattens and ellipsizes each entry to the current text width, so a
     * width change must force a raw rebuild.
     */
    private boolean wrap = true;
    private boolean tall;
    /**
     * True while the scroller should stick to the end; cleared when the user scrolls away from it
     * or when a stage jump focuses an entry.
     */
    private boolean follow = true;
    /**
     * Set around scrolls made by this class so the scroll listener does not read them as the user
     * leaving or reaching the end.
     */
    private boolean programmatic;
    private Filter filter = Filter.ALL;

    private StartupTrace.Snapshot snapshot;
    private StartupLogDigest.Result digest;
    private StartupLogDigest.Outcome outcome = StartupLogDigest.Outcome.IDLE;
    /**
     * Raw body kept for copying; set by both render and renderPlain, never derived from the
     * digest.
     */
    private String plain = "";
    private String note = "";
    /**
     * Language of the last render; part of the change test in render and of both render keys, so
     * switching language rebuilds the text.
     */
    private String language = "";
    /**
     * Composite key of the last built overview and raw body; Long.MIN_VALUE means nothing is
     * cached and forces the next render to rebuild.
     */
    private long overviewKey = Long.MIN_VALUE;
    private long rawKey = Long.MIN_VALUE;
    /**
     * Session id of the last snapshot; -1 before any, so the first snapshot always takes the reset
     * branch in render.
     */
    private long generation = -1;
    /** Per-stage fold state set by the user; cleared when the session
     *  generation changes. */
    private final Set<Integer> userToggled = new HashSet<>();
    /**
     * Stage indices whose user choice is open, a subset of userToggled; an index in userToggled
     * but not here means the user closed it.
     */
    private final Set<Integer> userOpen = new HashSet<>();
    /** Pause watermark: the revision that was on screen the instant follow paused. */
    private long pausedRevision = -1;
    /**
     * Entry count at the moment follow paused; renderFollow subtracts it from the current count to
     * show how many lines are new.
     */
    private long pausedEntries;
    /** Clock of the running last stage, updated by tickRunning. */
    private TextView runningDuration;
    /**
     * Start time of the running last stage, subtracted from the snapshot's elapsed time by
     * tickRunning.
     */
    private long runningStart;
    /** Raw offset of each entry's line, rebuilt per raw render (focus + 1.2 s flash). */
    private int[] rawOffsets = new int[0];
    /**
     * Entry index highlighted after a jump, or -1. It is part of the raw key, so setting and
     * clearing it both rebuild the body.
     */
    private int flashEntry = -1;
    /** Bumped by invalidate so unchanged snapshots still re-render. */
    private int layoutVersion;

    /**
     * Looks up every card view under root, so root must contain all these ids. Wires the tab,
     * chip, latest and expand listeners, then paints the initial tab, chip, expand and follow
     * states; with no digest yet the tabs show zero counts.
     */
    LaunchLogPanel(View root) {
        context = root.getContext();
        density = context.getResources().getDisplayMetrics().density;
        scroll = root.findViewById(R.id.launch_log_scroll);
        overview = root.findViewById(R.id.launch_log_overview);
        rawPane = root.findViewById(R.id.launch_log_raw);
        raw = root.findViewById(R.id.launch_log);
        rawBar = root.findViewById(R.id.launch_log_rawbar);
        rawBarLine = root.findViewById(R.id.launch_log_rawbar_line);
        tabOverview = root.findViewById(R.id.launch_log_tab_overview);
        tabRaw = root.findViewById(R.id.launch_log_tab_raw);
        chipAll = root.findViewById(R.id.launch_log_filter_all);
        chipNoTiming = root.findViewById(R.id.launch_log_filter_notiming);
        chipIssues = root.findViewById(R.id.launch_log_filter_issues);
        chipWrap = root.findViewById(R.id.launch_log_wrap);
        meta = root.findViewById(R.id.launch_log_meta);
        digestText = root.findViewById(R.id.launch_log_digest);
        latest = root.findViewById(R.id.launch_latest_button);
        dot = root.findViewById(R.id.launch_log_dot);
        expand = root.findViewById(R.id.launch_log_expand);

        tabOverview.setOnClickListener(view -> setRawMode(false));
        tabRaw.setOnClickListener(view -> setRawMode(true));
        chipAll.setText(UiText.choose("全部", "All"));
        chipNoTiming.setText(UiText.choose("隐藏计时", "Hide timing"));
        chipIssues.setText(UiText.choose("仅问题", "Issues only"));
        chipWrap.setText(UiText.choose("换行", "Wrap"));
        chipAll.setOnClickListener(view -> setFilter(Filter.ALL));
        chipNoTiming.setOnClickListener(view -> setFilter(Filter.NO_TIMING));
        chipIssues.setOnClickListener(view -> setFilter(Filter.ISSUES));
        // Toggles wrap and clears rawKey so renderRaw rebuilds with or without per-line
        // ellipsizing, after the chip repaint.
        chipWrap.setOnClickListener(view -> {
            wrap = !wrap;
            rawKey = Long.MIN_VALUE;
            renderChips();
            renderRaw();
        });
        latest.setOnClickListener(view -> resumeFollow());
        expand.setOnClickListener(view -> setTall(!tall));
        // In no-wrap mode each line is ellipsized to the measured width, so a width change makes
        // the body stale. Posting defers the rebuild until layout is done, so getWidth returns the
        // new width.
        raw.addOnLayoutChangeListener((view, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!wrap && rawMode && right - left != oldRight - oldLeft) {
                rawKey = Long.MIN_VALUE;
                view.post(this::renderRaw);
            }
        });
        // User scroll sets follow to whether the scroller reports it is at the end. Programmatic
        // scrolls are skipped, so re-anchoring never pauses following.
        scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            if (programmatic) return;
            boolean atEnd = scroll.shouldFollowEnd();
            if (atEnd != follow) setFollow(atEnd);
        });

        renderTabs();
        renderChips();
        renderExpand();
        renderFollow();
    }

    /** Applies a launch snapshot. The digest is rebuilt only when the
     *  revision/outcome/language/subtitle changes; while following, the view
     *  re-anchors to the end AFTER layout. */
    void render(StartupTrace.Snapshot next, StartupLogDigest.Outcome nextOutcome,
                String plainText, String subtitle) {
        // A null snapshot is ignored and all previous state stays as it was.
        if (next == null) return;
        String lang = UiText.language();
        // Stage indices belong to one session, so a new generation drops the user's fold choices
        // and any pending flash before rows are rebuilt.
        if (next.generation != generation) {
            generation = next.generation;
            userToggled.clear();
            userOpen.clear();
            flashEntry = -1;
        }
        // Compared against the previous fields before they are overwritten below, so this must
        // stay ahead of the assignments; a null subtitle compares as empty.
        boolean changed = snapshot == null
                || next.revision != snapshot.revision
                || nextOutcome != outcome
                || !lang.equals(language)
                || !(subtitle == null ? "" : subtitle).equals(note);
        snapshot = next;
        outcome = nextOutcome == null ? StartupLogDigest.Outcome.IDLE : nextOutcome;
        plain = plainText == null ? "" : plainText;
        note = subtitle == null ? "" : subtitle;
        language = lang;
        // digest is null on the first render and after renderPlain, so the digest is rebuilt even
        // when the revision did not move.
        if (changed || digest == null) {
            digest = StartupLogDigest.digest(next.entries, outcome,
                    StartupLogDigest.endMs(next, outcome));
        }
        // Sampled before the surfaces are rebuilt and their height changes. Only a view that was
        // following and at the end is re-anchored after changed content, so a paused user keeps
        // their position.
        boolean atEndBefore = follow && scroll.shouldFollowEnd();
        // While paused, the pill is refreshed so its new-lines count grows as entries arrive.
        if (!follow) renderFollow();
        renderMeta();
        renderTabs();
        renderDigestLine();
        if (rawMode) renderRaw();
        else renderOverview();
        if (atEndBefore && changed) scroll.followEndAfterLayout();
    }

    /** Installs a plain (unstructured) body verbatim in raw mode, without a
     *  snapshot. Follows the end when already there. */
    void renderPlain(String plainText) {
        // Sampled before the text is replaced, because the new text can change the scroll range.
        boolean atEnd = follow && scroll.shouldFollowEnd();
        plain = plainText == null ? "" : plainText;
        // Dropping snapshot and digest makes both renderers return early until the next render,
        // which then rebuilds the digest.
        snapshot = null;
        digest = null;
        rawMode = true;
        // No entry offsets exist for plain text; clearing rawKey makes the next snapshot rebuild
        // the raw body over this text.
        rawOffsets = new int[0];
        rawKey = Long.MIN_VALUE;
        raw.setText(plain);
        applyMode();
        renderTabs();
        if (atEnd) scroll.followEndAfterLayout();
        else renderFollow();
    }

    /** Plain text for copy — always the raw body. */
    String plainText() {
        return plain;
    }

    /** Jump-to-latest control: resume following and re-anchor to the end. */
    void resumeFollow() {
        // Follow is set first so the pill hides. The fullScroll is bracketed by programmatic so
        // the listener does not re-pause, and the after-layout anchor catches height changes still
        // pending.
        setFollow(true);
        programmatic = true;
        scroll.fullScroll(View.FOCUS_DOWN);
        programmatic = false;
        scroll.followEndAfterLayout();
    }

    // ----------------------------------------------------------------
    // Header status — mode-independent
    // ----------------------------------------------------------------

    private void renderMeta() {
        // Builds the header status from the outcome. RUNNING shows the current stage and elapsed
        // time; READY uses the warn tone when the digest has issues. Example: READY, end 2340 ms,
        // 3 issues gives "Ready · 2.3s · 3 notices".
        StartupTrace.Snapshot snap = snapshot;
        long end = StartupLogDigest.endMs(snap, outcome);
        String text;
        int tone;
        switch (outcome) {
            case RUNNING:
                tone = R.color.shell_accent;
                text = (snap.stage == null ? "" : snap.stage) + " · " + seconds(snap.elapsedMs);
                break;
            case READY:
                tone = digest.issueCount > 0 ? R.color.shell_warn : R.color.shell_good;
                text = digest.issueCount > 0
                        ? UiText.format(UiText.choose("已就绪 · 用时 %s · %s 项提示",
                        "Ready · %s · %s notices"), seconds(end), digest.issueCount)
                        : UiText.format(UiText.choose("已就绪 · 用时 %s", "Ready · %s"), seconds(end));
                break;
            case FAILED:
                tone = R.color.shell_bad;
                text = UiText.format(UiText.choose("启动失败 · %s",
                        "Startup failed · %s"), seconds(end));
                break;
            case STOPPED:
                tone = R.color.shell_text_muted;
                text = UiText.choose("已停止", "Stopped");
                break;
            default:
                tone = R.color.shell_text_muted;
                text = UiText.choose("尚未启动", "Not started");
                break;
        }
        // setText is skipped when the text is unchanged, which avoids a needless relayout on every
        // snapshot.
        if (!text.contentEquals(meta.getText())) meta.setText(text);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color(tone));
        dot.setBackground(shape);
    }

    // ----------------------------------------------------------------
    // Source tabs (概览 | 原始) + the mode accessory
    // ----------------------------------------------------------------

    private void renderTabs() {
        // Without a digest (before any snapshot, or after renderPlain) all counts are zero.
        boolean hasDigest = digest != null;
        int stageCount = hasDigest ? digest.stages.size() : 0;
        int lineCount = hasDigest ? digest.lineCount : 0;
        int issueCount = hasDigest ? digest.issueCount : 0;
        // The issue badge turns bad-toned when the digest's worst severity is BAD, and warn-toned
        // otherwise.
        int issueTone = hasDigest && digest.worst == StartupLogDigest.Severity.BAD
                ? R.color.shell_bad : R.color.shell_warn;

        tabOverview.setText(tabLabel(UiText.choose("概览", "Overview"), String.valueOf(stageCount), 0));
        // The raw tab badge shows the issue count when there is one, otherwise the line count.
        // Example: 120 lines and no issues gives a neutral "120"; 2 issues gives a toned "2
        // issues".
        tabRaw.setText(tabLabel(UiText.choose("原始", "Raw"), issueCount > 0
                ? UiText.format(UiText.choose("%s 问题", "%s issues"), issueCount)
                : String.valueOf(lineCount),
                issueCount > 0 ? issueTone : 0));

        tabOverview.setContentDescription(UiText.format(UiText.choose("概览，%s 个阶段", "Overview, %s stages"), stageCount));
        tabRaw.setContentDescription(issueCount > 0
                ? UiText.format(UiText.choose("原始日志，%s 行，%s 个问题", "Raw log, %s lines, %s issues"), lineCount, issueCount)
                : UiText.format(UiText.choose("原始日志，%s 行", "Raw log, %s lines"), lineCount));
        tabOverview.setSelected(!rawMode);
        tabRaw.setSelected(rawMode);
        tabOverview.setTextColor(color(rawMode ? R.color.shell_text_secondary : R.color.shell_text));
        tabRaw.setTextColor(color(rawMode ? R.color.shell_text : R.color.shell_text_secondary));
    }

    /** Tab label with an inline trailing badge; a non-zero tone colors the
     *  badge, otherwise it stays neutral. */
    private CharSequence tabLabel(String name, String count, int badgeTone) {
        // Two spaces separate the name from the count. The span covers only the count, so
        // BadgeSpan draws just that part as a pill.
        SpannableStringBuilder builder = new SpannableStringBuilder(name).append("  ");
        int start = builder.length();
        builder.append(count);
        int fg = color(badgeTone == 0 ? R.color.shell_text_secondary : badgeTone);
        // Background alpha out of 255: 34 for the neutral badge and 31 for a toned one, so both
        // stay a faint tint of the text color.
        int bg = withAlpha(fg, badgeTone == 0 ? 34 : 31);
        builder.setSpan(new BadgeSpan(fg, bg, density),
                start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private void renderDigestLine() {
        if (digest == null) {
            digestText.setText("");
            return;
        }
        String text;
        // Raw mode with ALL shows the total; any other filter shows the kept count. Example: 120
        // lines with 45 timing lines under NO_TIMING gives "Showing 75 of 120 lines".
        if (rawMode) {
            int shown = shownCount();
            text = filter == Filter.ALL
                    ? UiText.format(UiText.choose("%s 行原文", "%s raw lines"), digest.lineCount)
                    : UiText.format(UiText.choose("显示 %s / %s 行", "Showing %s of %s lines"), shown, digest.lineCount);
        } else {
            text = UiText.format(UiText.choose("%s 行原文 → %s 个阶段 · 计时 %s 条归入明细",
                    "%s lines → %s stages · %s timings in details"),
                    digest.lineCount, digest.stages.size(), digest.timingCount);
        }
        if (!text.contentEquals(digestText.getText())) digestText.setText(text);
    }

    private void setRawMode(boolean raw) {
        // The overview needs a snapshot, so after renderPlain only raw mode can be chosen.
        if (snapshot == null && !raw) return;
        rawMode = raw;
        // A mode switch resumes following directly, not through setFollow, clears the pause
        // watermark, then hides the pill and re-anchors after layout.
        follow = true;
        pausedRevision = -1;
        applyMode();
        renderTabs();
        renderDigestLine();
        if (rawMode) renderRaw();
        else renderOverview();
        renderFollow();
        scroll.followEndAfterLayout();
    }

    /** Shows one mode surface; the raw bar and its line appear only in raw
     *  mode with a snapshot. */
    private void applyMode() {
        overview.setVisibility(rawMode ? View.GONE : View.VISIBLE);
        rawPane.setVisibility(rawMode ? View.VISIBLE : View.GONE);
        rawBar.setVisibility(rawMode && snapshot != null ? View.VISIBLE : View.GONE);
        // The separator line mirrors the raw bar, so both show or hide together.
        rawBarLine.setVisibility(rawBar.getVisibility());
    }

    private void setFilter(Filter value) {
        filter = value;
        // Clearing rawKey forces a rebuild; the digest line is refreshed afterwards because its
        // shown count depends on the filter.
        rawKey = Long.MIN_VALUE;
        renderChips();
        renderRaw();
        renderDigestLine();
    }

    private void renderChips() {
        chip(chipAll, filter == Filter.ALL);
        chip(chipNoTiming, filter == Filter.NO_TIMING);
        chip(chipIssues, filter == Filter.ISSUES);
        chip(chipWrap, wrap);
    }

    /** Selected chips use the accent color and bold type. */
    private void chip(TextView view, boolean selected) {
        view.setActivated(selected);
        view.setSelected(selected);
        view.setTextColor(color(selected ? R.color.shell_accent : R.color.shell_text_secondary));
        view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void setTall(boolean value) {
        tall = value;
        scroll.setTall(value);
        renderExpand();
    }

    /** Expand toggle: collapse ↔ expand glyph swap. */
    private void renderExpand() {
        expand.setImageResource(tall
                ? R.drawable.ic_launch_log_collapse : R.drawable.ic_launch_log_expand);
        expand.setContentDescription(tall
                ? UiText.choose("收起日志区域", "Collapse log area")
                : UiText.choose("展开日志区域", "Expand log area"));
    }

    private void setFollow(boolean value) {
        follow = value;
        if (value) {
            pausedRevision = -1;
        } else if (pausedRevision < 0) {
            pausedRevision = snapshot == null ? 0 : snapshot.revision;
            pausedEntries = snapshot == null ? 0 : snapshot.entries.size();
        }
        renderFollow();
    }

    private void renderFollow() {
        if (follow) {
            latest.setVisibility(View.GONE);
            return;
        }
        // Counts entries added since the pause, only once the revision has moved. Example: paused
        // at 50 entries and now 58 gives "8 new lines"; a shrunken list clamps to 0 and shows
        // "Back to latest".
        long fresh = 0;
        if (snapshot != null && pausedRevision >= 0 && snapshot.revision != pausedRevision) {
            fresh = Math.max(0, snapshot.entries.size() - pausedEntries);
        }
        latest.setText(fresh > 0
                ? UiText.format(UiText.choose("%s 条新日志", "%s new lines"), fresh)
                : UiText.choose("回到最新", "Back to latest"));
        latest.setContentDescription(UiText.choose("跳到最新并恢复跟随", "Jump to latest and resume following"));
        // mutate keeps the tint on this copy instead of on the drawable state shared with other
        // users of the resource.
        Drawable drawable = context.getDrawable(R.drawable.ic_launch_log_latest).mutate();
        int size = Math.round(13 * density);
        drawable.setBounds(0, 0, size, size);
        drawable.setTint(color(R.color.shell_accent));
        latest.setCompoundDrawablesRelative(drawable, null, null, null);
        latest.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------------------
    // Overview surface — stage list
    // ----------------------------------------------------------------

    private void renderOverview() {
        // applyMode runs first so visibility is right even when the method returns early.
        applyMode();
        if (snapshot == null) return;
        // The key mixes revision, outcome, language and layoutVersion; the subtitle is not part of
        // it. A matching key means the rows are current and only the running clock needs updating.
        long key = snapshot.revision * 31 + outcome.ordinal() * 7L
                + language.hashCode() + layoutVersion * 131L;
        if (key == overviewKey) {
            tickRunning();
            return;
        }
        overviewKey = key;
        // A rebuild discards every row, so runningDuration is cleared to keep tickRunning from
        // writing into a detached view until stageRow sets it again.
        overview.removeAllViews();
        runningDuration = null;
        if (digest.stages.isEmpty()) {
            overview.addView(empty(UiText.choose("还没有日志。点按「启动」后这里按阶段显示。",
                    "No log yet. Stages appear here after you start.")));
            return;
        }
        // Stage bars are scaled to the whole launch's end time, floored at 1 ms to avoid dividing
        // by zero. Example: a 500 ms stage in a 2000 ms launch fills a quarter of its track.
        long scaleMs = Math.max(1, StartupLogDigest.endMs(snapshot, outcome));
        for (int index = 0; index < digest.stages.size(); index++) {
            overview.addView(stageRow(index, digest.stages.get(index), scaleMs,
                    index == digest.stages.size() - 1));
        }
    }

    /** Running-session tick: only the open stage's clock reads elapsed − stage
     *  start, so a live stage counts up between full re-renders. */
    private void tickRunning() {
        if (runningDuration == null || outcome != StartupLogDigest.Outcome.RUNNING) return;
        // Counts up from the stage start. Example: elapsed 7300 ms and start 5000 ms gives "2.3s";
        // the view is written only when the text changes.
        String text = duration(Math.max(0, snapshot.elapsedMs - runningStart));
        if (!text.contentEquals(runningDuration.getText())) {
            runningDuration.setText(text);
        }
    }

    /** Stage row: running, warn and bad stages open by default, others start
     *  collapsed; a user toggle overrides the default. */
    private View stageRow(int index, StartupLogDigest.Stage sm, long scaleMs, boolean last) {
        LinearLayout stage = new LinearLayout(context);
        stage.setOrientation(LinearLayout.VERTICAL);
        boolean autoOpen = sm.state == StartupLogDigest.State.RUNNING
                || sm.state == StartupLogDigest.State.WARN
                || sm.state == StartupLogDigest.State.BAD;
        // A user toggle survives pure refreshes until a session change clears it.
        boolean open = userToggled.contains(index) ? userOpen.contains(index)
                : autoOpen;
        boolean empty = sm.items.isEmpty();

        // ---- collapsed row: state icon + name + clock + chevron ----
        LinearLayout head = new LinearLayout(context);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(dp(12), dp(9), dp(12), dp(7));
        head.setMinimumHeight(dp(48));
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundResource(selectable());

        LinearLayout cells = new LinearLayout(context);
        cells.setOrientation(LinearLayout.HORIZONTAL);
        cells.setGravity(Gravity.CENTER_VERTICAL);
        cells.addView(stateIcon(sm.state),
                new LinearLayout.LayoutParams(dp(18), dp(18)));

        // The name takes all remaining width and ellipsizes, so the clock and chevron always stay
        // visible.
        TextView name = text(stageName(sm), 13, R.color.shell_text);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameLp.setMarginStart(dp(10));
        cells.addView(name, nameLp);

        TextView clock = mono(duration(sm.durationMs), 11.5f, durationTone(sm.state));
        LinearLayout.LayoutParams clockLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clockLp.setMarginStart(dp(10));
        cells.addView(clock, clockLp);
        // Only the last stage gets the live clock; an earlier stage that is still RUNNING keeps
        // the static duration from the digest.
        if (sm.state == StartupLogDigest.State.RUNNING && last) {
            // The running last stage's clock is ticked by tickRunning.
            runningDuration = clock;
            runningStart = sm.startMs;
        }

        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.ic_launch_log_chevron);
        chevron.setImageTintList(ColorStateList.valueOf(color(R.color.shell_text_muted)));
        chevron.setRotation(open ? 90 : 0);
        // Invisible rather than gone, so an empty row keeps the same column width.
        chevron.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams chevronLp =
                new LinearLayout.LayoutParams(dp(14), dp(14));
        chevronLp.setMarginStart(dp(10));
        cells.addView(chevron, chevronLp);
        head.addView(cells);

        // Duration bar scaled against the whole launch, tinted by stage state.
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
        barLp.topMargin = dp(5);
        barLp.setMarginStart(dp(28));
        barLp.setMarginEnd(dp(24));
        // A negative duration draws an empty track, and the fraction is capped at 1. Warn and bad
        // stages get a stronger fill alpha of 204, against 140 for the rest.
        head.addView(bar(sm.durationMs < 0 ? 0f
                        : Math.min(1f, sm.durationMs / (float) scaleMs),
                barTone(sm.state),
                sm.state == StartupLogDigest.State.WARN
                        || sm.state == StartupLogDigest.State.BAD ? 204 : 140), barLp);

        // A single composed label ("<name>，<state>，<duration>") is the row's
        // accessibility identity.
        String stateLabel = stateWord(sm.state);
        String clockLabel = duration(sm.durationMs);
        head.setContentDescription(clockLabel.isEmpty()
                ? UiText.format(UiText.choose("%s，%s", "%s, %s"), stageName(sm), stateLabel)
                : UiText.format(UiText.choose("%s，%s，%s", "%s, %s, %s"), stageName(sm), stateLabel, clockLabel));

        stage.addView(head);

        // ---- open body: stage items ----
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(40), 0, dp(12), dp(10));
        // The body is built even when collapsed, so a tap only flips its visibility without
        // rebuilding.
        body.setVisibility(open && !empty ? View.VISIBLE : View.GONE);
        if (!empty) {
            fillStageBody(body, sm);
        }
        stage.addView(body);

        if (!empty) {
            head.setStateDescription(UiText.choose(open ? "已展开" : "已收起", open ? "Expanded" : "Collapsed"));
            head.setOnClickListener(view -> {
                // The new state is read from the body's visibility rather than the captured open
                // flag, so repeated taps alternate correctly.
                boolean now = body.getVisibility() != View.VISIBLE;
                // Recorded by stage index, so the choice survives overview rebuilds within the
                // same session.
                userToggled.add(index);
                if (now) {
                    userOpen.add(index);
                } else {
                    userOpen.remove(index);
                }
                body.setVisibility(now ? View.VISIBLE : View.GONE);
                chevron.setRotation(now ? 90 : 0);
                head.setStateDescription(UiText.choose(now ? "已展开" : "已收起",
                        now ? "Expanded" : "Collapsed"));
                // Expanding or collapsing changes the content height, so a following view is
                // re-anchored to the end after layout.
                if (follow) scroll.followEndAfterLayout();
            });
        } else {
            // Rows with no items cannot be toggled, so the row is made non-clickable and its
            // ripple background removed.
            head.setClickable(false);
            head.setBackground(null);
        }
        // Dividers go only between rows, never under the last one.
        if (!last) {
            View divider = new View(context);
            divider.setBackgroundColor(color(R.color.shell_line));
            stage.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
        return stage;
    }

    private void fillStageBody(LinearLayout body, StartupLogDigest.Stage sm) {
        List<StartupLogDigest.Item> items = sm.items;
        // Example: 55 items gives 15 folded; one note line is added and rows are built for items
        // 15 to 54.
        int folded = Math.max(0, items.size() - MAX_STAGE_ITEMS);
        if (folded > 0) {
            body.addView(text(UiText.format(UiText.choose("较早的 %s 行已折叠，可在原始日志中查看",
                    "%s earlier lines folded; see the raw log"), folded), 11.5f, R.color.shell_text_muted));
        }
        // Timing bars scale against the stage duration or its longest timing.
        long scaleMs = Math.max(1, sm.durationMs);
        for (StartupLogDigest.Item item : sm.items) {
            if (item.kind == StartupLogDigest.ItemKind.TIMING) {
                scaleMs = Math.max(scaleMs, item.valueMs);
            }
        }
        for (int index = folded; index < items.size(); index++) {
            body.addView(itemRow(items.get(index), scaleMs));
        }
        // Link to this stage's first line in the raw log.
        TextView view = text(UiText.format(UiText.choose("在原始日志中查看 %s 行 ›",
                "View %s lines in raw log ›"), sm.items.size()), 11.5f, R.color.shell_accent);
        view.setPadding(0, dp(10), 0, dp(10));
        view.setMinHeight(dp(40));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundResource(selectable());
        // fillStageBody runs only for stages with items, so item 0 exists; its entry index is the
        // jump target.
        int entry = sm.items.get(0).entryIndex;
        view.setOnClickListener(value -> jumpToEntry(entry));
        body.addView(view);
    }

    /** One item row. Timing rows carry mini bars scaled to the stage; issue
     *  items render as color-soft cards. */
    private View itemRow(StartupLogDigest.Item item, long scaleMs) {
        // Issue items become a full-width tinted card with the whole label, with no clock and no
        // bar.
        if (item.kind == StartupLogDigest.ItemKind.ISSUE) {
            boolean bad = item.severity == StartupLogDigest.Severity.BAD;
            TextView view = text(item.label, 12, bad ? R.color.shell_bad : R.color.shell_warn);
            view.setPadding(dp(9), dp(7), dp(9), dp(7));
            view.setLineSpacing(0, 1.15f);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(10));
            shape.setColor(color(bad ? R.color.shell_bad_soft : R.color.shell_warn_soft));
            view.setBackground(shape);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(4);
            lp.bottomMargin = dp(2);
            view.setLayoutParams(lp);
            return view;
        }
        boolean timing = item.kind == StartupLogDigest.ItemKind.TIMING;
        // Any severity other than NONE colors the right-hand text and the bar with the item's
        // tone.
        boolean warn = item.severity != StartupLogDigest.Severity.NONE;
        int tone = item.severity == StartupLogDigest.Severity.BAD ? R.color.shell_bad
                : item.severity == StartupLogDigest.Severity.WARN ? R.color.shell_warn
                : R.color.shell_text_secondary;

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // A timing with a non-negative count gets the count appended to its label; a negative
        // count leaves the label unchanged.
        String label = timing && item.count >= 0
                ? item.label + UiText.format(UiText.choose(" · %s 项", " · %s entries"), item.count) : item.label;
        TextView left = timing ? mono(label, 11.5f, tone) : text(label, 12, tone);
        left.setSingleLine(true);
        left.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(left, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Non-timing markers read +T relative to stage start; timing rows
        // show their measured durations.
        TextView right = mono(timing ? duration(item.valueMs) : "+" + seconds(item.valueMs),
                11, warn ? tone : R.color.shell_text_muted);
        if (!timing) {
            // Spoken form names the offset as time after stage start.
            right.setContentDescription(
                    UiText.format(UiText.choose("阶段开始后 %s", "%s after stage start"), seconds(item.valueMs)));
        }
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightLp.setMarginStart(dp(10));
        line.addView(right, rightLp);
        row.addView(line);

        if (timing) {
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
            barLp.topMargin = dp(3);
            // Bar fraction is floored at 3% so short timings stay visible. Example: 30 ms against
            // a 1200 ms scale is 0.025 and is raised to 0.03.
            row.addView(bar(Math.max(0.03f, Math.min(1f, item.valueMs / (float) scaleMs)),
                    warn ? tone : R.color.shell_text_muted, 115), barLp);
        }
        return row;
    }

    // ----------------------------------------------------------------
    // Raw surface
    // ----------------------------------------------------------------

    private void renderRaw() {
        applyMode();
        if (snapshot == null) return;
        // With wrap on, the width does not affect the text, so a constant stands in the key;
        // without it, a change in the measured width changes the key.
        long hashWidth = wrap ? 7 : raw.getWidth() * 3L;
        // The subtitle and flashEntry are in the key because the note is appended to the body and
        // the flash changes a background span.
        long key = snapshot.revision * 31 + language.hashCode() + note.hashCode() * 17L
                + filter.ordinal() * 101L + hashWidth + flashEntry * 13L;
        if (key == rawKey) return;
        rawKey = key;
        List<StartupTrace.Entry> entries = snapshot.entries;
        SpannableStringBuilder body = new SpannableStringBuilder();
        // Every slot starts at -1 and keeps it when its entry is filtered out; jumpToEntry treats
        // -1 as nothing to scroll to.
        rawOffsets = new int[entries.size()];
        Arrays.fill(rawOffsets, -1);
        Paint paint = raw.getPaint();
        // The time gutter is sized from the last entry's time, at least 4 characters. Example:
        // 12345 ms formats as "12.3" (width 4); 123456 ms formats as "123.5" (width 5).
        int slotWidth = Math.max(4, slot(entries.isEmpty()
                ? 0 : entries.get(entries.size() - 1).atMs).length());
        // The gutter is the pixel width of the slot plus one space. The leading margin below
        // indents wrapped continuation lines by this amount, so they align under the text instead
        // of under the time.
        int gutterPx = Math.round(paint.measureText(repeat(' ', slotWidth + 1)));
        int viewport = raw.getWidth() - raw.getPaddingLeft() - raw.getPaddingRight();
        // The text width left after padding and gutter; it is 0 or negative before the first
        // layout, and then no ellipsizing happens.
        int textWidth = viewport - gutterPx;
        int shown = 0;
        for (int index = 0; index < entries.size(); index++) {
            // The digest's line classes are indexed in step with the snapshot entries.
            StartupLogDigest.LineClass cls = digest.lineClasses.get(index);
            if (filter == Filter.NO_TIMING && cls == StartupLogDigest.LineClass.TIMING) continue;
            if (filter == Filter.ISSUES && cls != StartupLogDigest.LineClass.WARN
                    && cls != StartupLogDigest.LineClass.BAD) continue;
            StartupTrace.Entry entry = entries.get(index);
            // A newline goes before every shown entry except the first, so the body has no
            // trailing newline.
            if (body.length() > 0) body.append('\n');
            int start = body.length();
            rawOffsets[index] = start;
            String prefix = slot(entry.atMs);
            // Right-aligns the time in the gutter. Example: with width 4, "1.2" is padded to "
            // 1.2" and followed by one space.
            body.append(repeat(' ', Math.max(0, slotWidth - prefix.length())))
                    .append(prefix).append(' ');
            int tagEnd = body.length();
            // The time gutter stays muted on every line, warn/bad included.
            body.setSpan(new ForegroundColorSpan(withAlpha(color(R.color.shell_text_muted), 191)),
                    start, tagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String flat = rawBody(entry);
            CharSequence visible = flat;
            // In no-wrap mode, embedded newlines are flattened to spaces and the line is cut with
            // an ellipsis at the text width.
            if (!wrap && textWidth > 0) {
                visible = TextUtils.ellipsize(flat.replace('\n', ' '), raw.getPaint(),
                        textWidth, TextUtils.TruncateAt.END);
            }
            body.append(visible);
            int end = body.length();
            highlight(body, tagEnd, end, cls);
            body.setSpan(new LeadingMarginSpan.Standard(0, gutterPx),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The jump highlight takes precedence over the warn or bad background on the focused
            // line.
            if ((cls == StartupLogDigest.LineClass.WARN || cls == StartupLogDigest.LineClass.BAD)
                    || index == flashEntry) {
                int bg = index == flashEntry
                        ? R.color.shell_accent_soft
                        : cls == StartupLogDigest.LineClass.BAD
                                ? R.color.shell_bad_soft : R.color.shell_warn_soft;
                body.setSpan(new BackgroundColorSpan(color(bg)),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            shown++;
        }
        // When every entry was filtered out, or there are none, a placeholder stands in; ISSUES
        // gets its own message.
        if (shown == 0) {
            body.append(filter == Filter.ISSUES
                    ? UiText.choose("没有失败或跳过的行。", "No failed or skipped lines.")
                    : UiText.choose("还没有日志。", "No log yet."));
        }
        // The subtitle is appended after a blank line and has no entry offset.
        if (!note.isEmpty()) body.append("\n\n").append(note);
        raw.setText(body);
        // Lines never scroll sideways; in no-wrap mode long lines rely on the ellipsizing above.
        raw.setHorizontallyScrolling(false);
    }

    /** Raw display body: entries of kind 0 and 1 render their body; other
     *  lines render verbatim minus any leading "[...] " prefix. */
    private static String rawBody(StartupTrace.Entry entry) {
        if (entry.kind == 0 || entry.kind == 1) {
            return entry.body;
        }
        String line = entry.line;
        // Cuts through the first "] ". Example: "[abc] hello" becomes "hello"; a line without that
        // sequence is returned whole.
        int close = line.indexOf("] ");
        return close >= 0 ? line.substring(close + 2) : line;
    }

    /** Token highlight: class color for the whole line; on non-issue lines an
     *  accent leading UPPER_CASE tag before ':' and a bold stage line. */
    private void highlight(SpannableStringBuilder body, int start, int end,
                           StartupLogDigest.LineClass cls) {
        int tone = cls == StartupLogDigest.LineClass.STAGE ? R.color.shell_text
                : cls == StartupLogDigest.LineClass.TIMING ? R.color.shell_text_muted
                : cls == StartupLogDigest.LineClass.WARN ? R.color.shell_warn
                : cls == StartupLogDigest.LineClass.BAD ? R.color.shell_bad
                : R.color.shell_text_secondary;
        body.setSpan(new ForegroundColorSpan(color(tone)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Warn and bad lines keep only their class color, with no tag accent and no bold.
        if (cls == StartupLogDigest.LineClass.WARN || cls == StartupLogDigest.LineClass.BAD) return;
        int cursor = start;
        // Scans the run of upper-case letters, digits and underscores at the start of the entry
        // text, just after the time gutter.
        while (cursor < end) {
            char ch = body.charAt(cursor);
            if (!(Character.isUpperCase(ch) || Character.isDigit(ch) || ch == '_')) break;
            cursor++;
        }
        // The run is accented only when it is at least 4 characters and directly followed by ':'.
        // Example: "GPU_INIT: ok" accents "GPU_INIT", while "OK: done" is too short.
        if (cursor - start >= 4 && cursor < end && body.charAt(cursor) == ':') {
            body.setSpan(new ForegroundColorSpan(color(R.color.shell_accent)),
                    start, cursor, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (cls == StartupLogDigest.LineClass.STAGE) {
            body.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Counts the entries the current filter keeps, using the same tests as renderRaw.
     */
    private int shownCount() {
        if (digest == null) return 0;
        int count = 0;
        for (StartupLogDigest.LineClass cls : digest.lineClasses) {
            if (filter == Filter.NO_TIMING && cls == StartupLogDigest.LineClass.TIMING) continue;
            if (filter == Filter.ISSUES && cls != StartupLogDigest.LineClass.WARN
                    && cls != StartupLogDigest.LineClass.BAD) continue;
            count++;
        }
        return count;
    }

    // ----------------------------------------------------------------
    // Jump from a stage to its line in the raw body
    // ----------------------------------------------------------------

    private void jumpToEntry(int entry) {
        // Raw mode is set directly, not through setRawMode, because that would resume following;
        // here following must end up paused on the focused entry.
        rawMode = true;
        // Reset the filter so the focused line is never hidden.
        filter = Filter.ALL;
        flashEntry = entry;
        rawKey = Long.MIN_VALUE;
        renderChips();
        renderTabs();
        renderDigestLine();
        renderRaw();
        // Pausing stops snapshot updates from pulling the view back to the end, and records the
        // pause watermark.
        setFollow(false);
        // Posted so the layout for the new text exists. The entry's text offset maps to a layout
        // line, and that line's top plus the pane and view offsets, less an 8 dp margin, becomes
        // the scroll target; the scroll is bracketed by programmatic.
        raw.post(() -> {
            Layout layout = raw.getLayout();
            if (layout == null || entry < 0 || entry >= rawOffsets.length) return;
            int at = rawOffsets[entry];
            if (at < 0) return;
            int top = layout.getLineTop(layout.getLineForOffset(at));
            programmatic = true;
            scroll.scrollTo(0, Math.max(0,
                    rawPane.getTop() + raw.getTop() + top - dp(8)));
            programmatic = false;
        });
        // After 1.2 s, the flash is cleared unless a later jump has replaced it, and the body is
        // rebuilt only if raw mode is still showing.
        raw.postDelayed(() -> {
            if (flashEntry != entry) return;
            flashEntry = -1;
            rawKey = Long.MIN_VALUE;
            if (rawMode) renderRaw();
        }, 1200);
    }

    // ----------------------------------------------------------------
    // Leaf builders
    // ----------------------------------------------------------------

    /** State icon: a small spinner while running, otherwise a tinted glyph on
     *  a soft round fill. */
    private View stateIcon(StartupLogDigest.State state) {
        int glyph;
        int tint;
        int fill;
        // A running stage gets an indeterminate accent spinner instead of a glyph.
        if (state == StartupLogDigest.State.RUNNING) {
            ProgressBar spinner =
                    new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(
                    ColorStateList.valueOf(color(R.color.shell_accent)));
            spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return spinner;
        }
        switch (state) {
            case WARN:
                glyph = R.drawable.ic_launch_log_warn;
                tint = R.color.shell_warn;
                fill = R.color.shell_warn_soft;
                break;
            case BAD:
                glyph = R.drawable.ic_launch_log_bad;
                tint = R.color.shell_bad;
                fill = R.color.shell_bad_soft;
                break;
            case MUTED:
                glyph = R.drawable.ic_launch_log_idle;
                tint = R.color.shell_text_muted;
                fill = R.color.shell_line_strong;
                break;
            // Any state not listed above, GOOD included, uses the ok glyph on a good-toned fill.
            default:
                glyph = R.drawable.ic_launch_log_ok;
                tint = R.color.shell_good;
                fill = R.color.shell_good_soft;
                break;
        }
        ImageView icon = new ImageView(context);
        icon.setImageResource(glyph);
        icon.setImageTintList(ColorStateList.valueOf(color(tint)));
        icon.setPadding(dp(3), dp(3), dp(3), dp(3));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color(fill));
        icon.setBackground(dot);
        // The row's composed contentDescription already speaks the state.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /** Two-weight mini bar: a state-tinted fill over a neutral track. */
    private View bar(float fraction, int tone, int fillAlpha) {
        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(dp(3));
        track.setColor(color(R.color.shell_line));
        holder.setBackground(track);
        // Clipping to the outline makes the fill's corners follow the rounded track.
        holder.setClipToOutline(true);
        View filled = new View(context);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setCornerRadius(dp(3));
        gradient.setColor(withAlpha(color(tone), fillAlpha));
        filled.setBackground(gradient);
        // A non-positive fraction gives no fill, a positive one at least 2%, capped at 1. The
        // spacer takes the remaining weight, so the fill spans that fraction of the width.
        float weight = Math.max(fraction <= 0 ? 0f : 0.02f, Math.min(1f, fraction));
        holder.addView(filled, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        holder.addView(new View(context), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - weight));
        holder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return holder;
    }

    private TextView empty(String message) {
        TextView view = text(message, 12, R.color.shell_text_muted);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(28), dp(12), dp(28));
        return view;
    }

    private TextView text(String value, float sp, int tone) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color(tone));
        view.setIncludeFontPadding(false);
        // Adds 2 dp of extra space between lines on top of normal line height.
        view.setLineSpacing(dp(2), 1);
        return view;
    }

    /** Monospace with tabular figures. */
    private TextView mono(String value, float sp, int tone) {
        TextView view = text(value, sp, tone);
        view.setTypeface(Typeface.MONOSPACE);
        view.setFontFeatureSettings("tnum");
        return view;
    }

    /** A stage without a name is shown as 准备. */
    private String stageName(StartupLogDigest.Stage sm) {
        return sm.name == null || sm.name.isEmpty() ? UiText.choose("准备", "Preparing") : sm.name;
    }

    private static String stateWord(StartupLogDigest.State state) {
        switch (state) {
            case WARN: return UiText.choose("有提示", "Has notices");
            case BAD: return UiText.choose("失败", "Failed");
            case MUTED: return UiText.choose("已停止", "Stopped");
            case RUNNING: return UiText.choose("进行中", "In progress");
            default: return UiText.choose("完成", "Done");
        }
    }

    private static int durationTone(StartupLogDigest.State state) {
        switch (state) {
            case WARN: return R.color.shell_warn;
            case BAD: return R.color.shell_bad;
            case RUNNING: return R.color.shell_accent;
            default: return R.color.shell_text_muted;
        }
    }

    private static int barTone(StartupLogDigest.State state) {
        switch (state) {
            case WARN: return R.color.shell_warn;
            case BAD: return R.color.shell_bad;
            case MUTED: return R.color.shell_text_muted;
            case GOOD: return R.color.shell_good;
            default: return R.color.shell_accent;
        }
    }

    /** Compact stage clock: sub-second as ms, otherwise one-decimal seconds. */
    static String duration(long ms) {
        // A negative value means no duration and gives an empty string, which stageRow uses to
        // drop the clock from the spoken label. Example: 950 gives "950ms" and 1240 gives "1.2s".
        if (ms < 0) return "";
        if (ms >= 1000) return String.format(Locale.ROOT, "%.1fs", ms / 1000.0);
        return String.format(Locale.ROOT, "%dms", ms);
    }

    /** Fixed one-decimal second label, clamped at zero. */
    private static String seconds(long ms) {
        // Negative values clamp to "0.0s"; the format uses Locale.ROOT, so the decimal point is
        // always '.'.
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ms) / 1000.0);
    }

    private static String slot(long ms) {
        // Same seconds format as seconds but without the unit, used for the raw time gutter.
        return String.format(Locale.ROOT, "%.1f", Math.max(0, ms) / 1000.0);
    }

    private static String repeat(char value, int count) {
        // A zero or negative count yields an empty string.
        StringBuilder builder = new StringBuilder(Math.max(0, count));
        for (int index = 0; index < count; index++) builder.append(value);
        return builder.toString();
    }

    private int selectable() {
        TypedValue typed = new TypedValue();
        // Resolves the theme's selectable-item background attribute to a resource id for row and
        // link ripples.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typed, true);
        return typed.resourceId;
    }

    private int color(int colorRes) {
        return context.getColor(colorRes);
    }

    private int dp(float value) {
        return Math.round(value * density);
    }

    /** Drops cached render keys so the next render rebuilds both surfaces. */
    void invalidate() {
        // Bumping layoutVersion changes the overview key, so the overview rebuilds even for an
        // unchanged snapshot; the raw body is forced by clearing rawKey.
        layoutVersion++;
        rawKey = Long.MIN_VALUE;
        overviewKey = Long.MIN_VALUE;
    }

    boolean isRawMode() {
        return rawMode;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte of a color and keeps its RGB. Example: alpha 191 of 255 is about
        // 75% opacity.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Inline trailing pill for source tabs: a rounded chip carrying the
     *  digest count (neutral, or a semantic tone). */
    private static final class BadgeSpan extends ReplacementSpan {
        private final int fg;
        private final int bg;
        private final float density;

        BadgeSpan(int fg, int bg, float density) {
            this.fg = fg;
            this.bg = bg;
            this.density = density;
        }

        /**
         * The badge text is 84% of the tab's text size and fake-bolded; it is built from the given
         * paint, so the tab's own paint is not changed.
         */
        private Paint badgePaint(Paint paint) {
            Paint badge = new Paint(paint);
            badge.setTextSize(paint.getTextSize() * 0.84f);
            badge.setFakeBoldText(true);
            return badge;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            Paint badge = badgePaint(paint);
            // The reported width is the text plus 12 dp, 6 dp of padding on each side. Font
            // metrics are left untouched, so the badge does not change the line height.
            return Math.round(badge.measureText(text, start, end) + 12 * density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            Paint badge = badgePaint(paint);
            float textWidth = badge.measureText(text, start, end);
            float width = textWidth + 12 * density;
            Paint.FontMetrics metrics = badge.getFontMetrics();
            // The pill is the badge text's height plus 2 dp, centered on the text's visual middle
            // around the baseline y; a corner radius of half its height makes the ends round.
            float height = (metrics.descent - metrics.ascent) + 2 * density;
            float center = y + (metrics.ascent + metrics.descent) / 2;
            RectF rect = new RectF(x, center - height / 2, x + width, center + height / 2);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(bg);
            canvas.drawRoundRect(rect, height / 2, height / 2, fill);
            badge.setColor(fg);
            // The text is drawn on the tab's baseline, 6 dp in from the pill's left edge, matching
            // the padding counted in getSize.
            canvas.drawText(text, start, end, x + 6 * density, y, badge);
        }
    }
}

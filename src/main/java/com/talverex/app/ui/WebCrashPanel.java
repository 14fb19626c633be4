/*
 * Drives a full-screen crash and recovery panel that a host screen fills in by calling show with a
 * failure kind, optional texts, facts and a technical dump. show looks up the kind's spec from
 * WebCrashReport, then sets the title and detail copy, recolours the badge and icon, labels the
 * two action buttons, rebuilds the status rows, hides extra-action rows that duplicate a button,
 * tidies dividers and reveals the root. Back and secondary taps reach the Listener, while the
 * details toggle and copy are handled here. A layout-change listener on the root feeds applyWidth,
 * which switches among compact, wide and two-column layouts by width in dp. The kind, spec and
 * technical text that show stores are what the click handlers, kind() and primaryAction() read
 * later.
 */
package com.talverex.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talverex.app.R;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebCrashReport;

import java.util.List;
import java.util.function.IntFunction;

/**
 * Controller for the branded crash/recovery panel.
 */
final class WebCrashPanel {

  /**
   * Receives the panel's actions. The back control reports null. The secondary button reports the
   * current spec's secondary action unless that action is null or WAIT.
   */
  interface Listener {
    void onCrashAction(WebCrashReport.Action action);
  }

  // Adaptive breakpoints, in dp.
  private static final int WIDE_DP = 600;
  /**
   * Widths of 900dp and up get two columns, widths from 600dp up to 899dp get the wide single
   * column, and anything narrower gets the compact layout.
   */
  private static final int TWO_COLUMN_DP = 900;

  /** Layout mode chosen from the window width. */
  private enum Mode { COMPACT, WIDE, TWO_COLUMN }

  /**
   * Root view of the panel; kind() reads its visibility to tell whether a crash is on screen.
   */
  final View root;
  private final TextView title;
  private final TextView detail;
  /**
   * Looks up child views by resource id. Each result is null-checked or type-checked before use,
   * so a layout that lacks a view just skips that part.
   */
  private final IntFunction<View> find;
  private final Listener listener;
  private final Context context;

  /**
   * Kind last passed to show. It stays set after the panel is hidden, but kind() reports it only
   * while the root is visible.
   */
  private WebCrashReport.Kind kind;
  /**
   * Spec for the current kind. It is null until the first show, which is why the secondary click
   * and primaryAction() check for null.
   */
  private WebCrashReport.Spec spec;
  /**
   * Null until the first applyWidth call that passes the width check. Because next is never null,
   * that call always gets past the early return.
   */
  private Mode mode;
  /** Window width in px that the current layout was applied for. */
  private int appliedWidth;
  /**
   * Whether the technical-details box is expanded. Only toggleDetails changes it, so it survives
   * later calls to show.
   */
  private boolean detailsOpen;
  /**
   * Technical text shown in the details box and copied to the clipboard; show turns a null
   * argument into an empty string.
   */
  private String technical = "";
  /**
   * String form of the last row list rendered, used by renderRows to skip rebuilding identical
   * rows.
   */
  private String renderedRows = "";
  /**
   * Drawable id last set on the icon. Starting at -1 makes the first tone call count as a change
   * and flash.
   */
  private int renderedIcon = -1;

  /**
   * Wires the click handlers and fixed labels once. The handlers read spec and technical at tap
   * time, so they follow whatever show set most recently.
   */
  WebCrashPanel(View root, TextView title, TextView detail, IntFunction<View> find, Listener listener) {
    this.root = root;
    this.title = title;
    this.detail = detail;
    this.find = find;
    this.listener = listener;
    context = root.getContext();

    // Every action is delegated to the listener.
    click(R.id.web_error_back, () -> listener.onCrashAction(null));
    // The spec is read when the button is tapped, not now, because show has not yet run at
    // construction time.
    click(R.id.web_error_secondary, () -> act(spec == null ? null : spec.secondary));
    click(R.id.web_error_details_row, this::toggleDetails);
    click(R.id.web_error_copy, this::copyDetails);

    // Labels that are fixed regardless of failure kind.
    TextView stateTitle = text(R.id.web_error_state_label);
    if (stateTitle != null) stateTitle.setText(UiText.choose("当前状态", "Current state"));
    TextView more = text(R.id.web_error_more_label);
    if (more != null) more.setText(UiText.text("更多操作"));
    TextView detailsTitle = text(R.id.web_error_details_title);
    if (detailsTitle != null) detailsTitle.setText(UiText.choose("技术详情", "Technical details"));
    TextView detailsSub = text(R.id.web_error_details_sub);
    if (detailsSub != null) {
      detailsSub.setText(UiText.choose("入口、退出码、发生时间与内核版本", "Source, exit code, time and engine"));
      detailsSub.setVisibility(View.VISIBLE);
    }
    TextView copy = text(R.id.web_error_copy);
    if (copy != null) copy.setText(UiText.choose("复制详情", "Copy details"));

    // Re-evaluate the adaptive layout whenever the width changes.
    root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      int width = r - l;
      // Only a change in width reaches applyWidth, so layout passes that change only the height
      // are ignored; applyWidth itself then skips widths it has already applied.
      if (width != (or - ol)) applyWidth(width);
    });
  }

  /** Re-render for a new failure kind. */
  void show(WebCrashReport.Kind kind, String title, String detail, WebCrashReport.Facts facts,
      String technical, boolean canOpenBrowser) {
    // Kind, spec and technical are stored first because tone, isAction and the later click
    // handlers read them.
    this.kind = kind;
    this.spec = WebCrashReport.spec(kind);
    this.technical = technical == null ? "" : technical;

    // copy[0] is the title and copy[1] the detail for this kind.
    String[] copy = copy(kind);
    // Example: HUNG with a caller title still shows its own title from copy. GENERIC with a null
    // detail falls back to copy[1], while GENERIC with a non-null detail shows the caller's text.
    boolean fallback = kind == WebCrashReport.Kind.GENERIC || kind == WebCrashReport.Kind.INVALID_ADDRESS;
    // The fallback copy wins for kinds whose wording this class owns; the
    // contextual strings passed in are kept for the rest.
    if (this.title != null) {
      UiMotion.crossFadeText(this.title, !fallback || title == null ? copy[0] : title);
    }
    if (this.detail != null) {
      // Passed raw, without UiText translation.
      UiMotion.crossFadeText(this.detail, UiText.raw(!fallback || detail == null ? copy[1] : detail));
    }

    // Tone comes from the spec while the icon comes from the kind, so the glyph can differ between
    // kinds that share a tone.
    tone(spec.tone, icon(kind));

    Button primary = (Button) find.apply(R.id.web_retry);
    if (primary != null) {
      UiMotion.crossFadeText(primary, actionLabel(spec.primary));
      // A WAIT primary is shown disabled. Its label falls to actionLabel's default branch, the
      // restarting text.
      primary.setEnabled(spec.primary != WebCrashReport.Action.WAIT);
    }
    Button secondary = (Button) find.apply(R.id.web_error_secondary);
    if (secondary != null) UiMotion.crossFadeText(secondary, actionLabel(spec.secondary));

    // Missing facts become an empty Facts object, so WebCrashReport.rows always gets a value.
    renderRows(WebCrashReport.rows(kind, facts == null ? new WebCrashReport.Facts() : facts));

    TextView details = text(R.id.web_error_details_text);
    if (details != null) UiMotion.crossFadeText(details, UiText.raw(this.technical));

    // Opening in a browser is disabled while the service is down.
    boolean browserSafe = canOpenBrowser && !spec.serviceDown;
    // When the browser row is unavailable it is dimmed to half alpha and shows an explanation
    // line. When it is available, that line is hidden again.
    View browser = find.apply(R.id.web_error_browser);
    if (browser != null) {
      browser.setEnabled(browserSafe);
      browser.setAlpha(browserSafe ? 1f : 0.5f);
      TextView browserSub = text(R.id.web_error_browser_sub);
      if (browserSub != null) {
        browserSub.setText(UiText.choose("服务未就绪，暂不可用", "Unavailable until the service is ready"));
        browserSub.setVisibility(browserSafe ? View.GONE : View.VISIBLE);
      }
    }
    // Each extra-action row is hidden when the same action already sits on the primary or
    // secondary button, so no action appears twice.
    visible(R.id.web_error_browser, !isAction(WebCrashReport.Action.BROWSER));
    visible(R.id.web_error_logs, !isAction(WebCrashReport.Action.LOGS));
    visible(R.id.web_error_recovery, !isAction(WebCrashReport.Action.RECOVERY));
    // Must run after the visibility changes above, because it decides divider visibility from the
    // rows that ended up visible.
    tidyDividers();

    // For these kinds the page behind stays faintly visible.
    boolean dimPage = kind == WebCrashReport.Kind.EXITED_KEPT || kind == WebCrashReport.Kind.VERIFY;
    int bg = context.getColor(R.color.shell_bg);
    // For the dimmed kinds the background keeps shell_bg's RGB and replaces its alpha with 0xe6,
    // about 90% opaque, so the page behind shows through faintly.
    root.setBackgroundColor(dimPage ? 0xe6000000 | (bg & 0x00ffffff) : bg);

    // Before the first layout the width is 0. The layout-change listener then applies the layout
    // once the root has been measured.
    if (root.getWidth() > 0) applyWidth(root.getWidth());
    // Checked before the root is made visible, so the reveal animation plays only when the panel
    // was hidden and not on every re-render.
    boolean wasHidden = root.getVisibility() != View.VISIBLE;
    root.setVisibility(View.VISIBLE);
    if (wasHidden) UiMotion.reveal(root);
  }

  /**
   * Returns the shown kind, or null while the root is invisible or gone, even if show ran earlier.
   */
  WebCrashReport.Kind kind() {
    return root.getVisibility() == View.VISIBLE ? kind : null;
  }

  /** The primary action for the current kind, or RELOAD when none is set. */
  WebCrashReport.Action primaryAction() {
    return spec == null ? WebCrashReport.Action.RELOAD : spec.primary;
  }

  /**
   * Reads spec without a null check; it is called only from show, after spec has been assigned.
   */
  private boolean isAction(WebCrashReport.Action action) {
    return spec.primary == action || spec.secondary == action;
  }

  /**
   * Filters out null and WAIT, so the secondary button does nothing when its action is missing or
   * is a wait state.
   */
  private void act(WebCrashReport.Action action) {
    if (action == null || action == WebCrashReport.Action.WAIT) return;
    listener.onCrashAction(action);
  }

  // ---- Details -----------------------------------------------------------

  private void toggleDetails() {
    // Flips the state first; the box visibility, chevron angle and accessibility state description
    // all follow the new value.
    detailsOpen = !detailsOpen;
    visible(R.id.web_error_details_box, detailsOpen);
    View chevron = find.apply(R.id.web_error_details_chevron);
    if (chevron != null) {
      // The chevron turns to 90 degrees when open and back to 0 when closed, over 160ms.
      chevron.animate().rotation(detailsOpen ? 90f : 0f).setDuration(160L);
    }
    View row = find.apply(R.id.web_error_details_row);
    if (row != null) {
      // The state description lets screen readers announce whether the row is expanded or
      // collapsed.
      row.setStateDescription(detailsOpen ? UiText.choose("已展开", "Expanded") : UiText.choose("已收起", "Collapsed"));
    }
  }

  /**
   * Copies the technical text last stored by show; an empty string is copied when show got null.
   */
  private void copyDetails() {
    try {
      ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
      if (clipboard == null) return;
      clipboard.setPrimaryClip(ClipData.newPlainText(UiText.choose("技术详情", "Technical details"), technical));
      // Android 13 confirms copies itself; Toast is only for earlier releases.
      if (Build.VERSION.SDK_INT < 33) {
        Toast.makeText(context, UiText.choose("已复制技术详情", "Details copied"), Toast.LENGTH_SHORT).show();
      }
    } catch (RuntimeException ignored) {
      // Clipboard is best-effort; a copy failure must never crash the panel.
    }
  }

  // ---- Tone and icon -----------------------------------------------------

  /** Recolour the tile and glyph together so they always agree. */
  private void tone(WebCrashReport.Tone tone, int iconRes) {
    // accent tints the glyph and soft tints the badge tile. Any tone other than BAD or WARN uses
    // the accent pair.
    int accent;
    int soft;
    switch (tone) {
      case BAD -> {
        accent = R.color.shell_bad;
        soft = R.color.shell_bad_soft;
      }
      case WARN -> {
        accent = R.color.shell_warn;
        soft = R.color.shell_warn_soft;
      }
      default -> {
        accent = R.color.shell_accent;
        soft = R.color.shell_accent_soft;
      }
    }
    View badge = find.apply(R.id.web_error_badge);
    if (badge != null) {
      badge.setBackgroundTintList(ColorStateList.valueOf(context.getColor(soft)));
    }
    ImageView icon = (ImageView) find.apply(R.id.web_error_icon);
    if (icon != null) {
      // Compared before renderedIcon is overwritten, so showing a kind with the same icon again
      // re-tints it without flashing.
      boolean changed = renderedIcon != iconRes;
      renderedIcon = iconRes;
      icon.setImageResource(iconRes);
      icon.setImageTintList(ColorStateList.valueOf(context.getColor(accent)));
      if (changed) UiMotion.flash(icon);
    }
  }

  // ---- Status rows -------------------------------------------------------

  private void renderRows(List<WebCrashReport.Row> rows) {
    // Rows render only into a LinearLayout. Any other container, or none, leaves the rows and
    // renderedRows untouched.
    View container = find.apply(R.id.web_error_state);
    if (!(container instanceof LinearLayout state)) return;

    // Only rebuild when the rows changed.
    String signature = rows.toString();
    // A rebuild is skipped when the list's string form equals the last one. Calling show again
    // with equal rows therefore keeps the existing views and skips the reveal.
    if (signature.equals(renderedRows)) return;
    renderedRows = signature;
    state.removeAllViews();

    // Size the label column to the widest label, capped at 132dp.
    String[] labels = new String[rows.size()];
    // Labels are measured at 13sp, the same size the label TextViews get below, because
    // setTextSize(float) uses sp units.
    TextPaint paint = new TextPaint();
    paint.setTextSize(sp(13));
    float widest = 0f;
    for (int i = 0; i < rows.size(); i++) {
      labels[i] = layer(rows.get(i).layer);
      widest = Math.max(widest, paint.measureText(labels[i]));
    }
    // Example at density 2: a widest label of 150px plus 8px gives 158px, under the 264px cap, so
    // every label gets 158px and the values line up in one column.
    int labelWidth = Math.min(Math.round(widest) + dp(4), dp(132));

    for (int i = 0; i < rows.size(); i++) {
      WebCrashReport.Row row = rows.get(i);
      // Dividers go only before the second and later rows, inset 12dp from the start.
      if (i > 0) {
        View divider = new View(context);
        divider.setBackgroundColor(context.getColor(R.color.shell_line));
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.setMarginStart(dp(12));
        state.addView(divider, params);
      }

      LinearLayout line = new LinearLayout(context);
      line.setOrientation(LinearLayout.HORIZONTAL);
      line.setPadding(dp(12), dp(11), dp(12), dp(11));
      // The row is one screen-reader focus stop that reads the label, value and note together.
      line.setScreenReaderFocusable(true);

      View dot = new View(context);
      dot.setBackgroundResource(R.drawable.bg_web_crash_dot);
      dot.setBackgroundTintList(ColorStateList.valueOf(context.getColor(level(row.level))));
      // The dot is decorative; the row itself speaks the whole fact.
      dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
      dotParams.topMargin = dp(6);
      dotParams.setMarginEnd(dp(10));
      line.addView(dot, dotParams);

      TextView label = new TextView(context);
      label.setText(labels[i]);
      label.setTextSize(13);
      label.setTextColor(context.getColor(R.color.shell_text_muted));
      line.addView(label, new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

      // The value column has zero width and weight 1, so it takes whatever the dot and the fixed
      // label column leave and wraps long text.
      LinearLayout value = new LinearLayout(context);
      value.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams valueParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      valueParams.setMarginStart(dp(8));
      line.addView(value, valueParams);

      TextView valueText = new TextView(context);
      valueText.setText(value(row));
      valueText.setTextSize(14);
      valueText.setTextColor(context.getColor(R.color.shell_text));
      value.addView(valueText, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      // note returns an empty string when there is nothing to add, and then no note view is
      // created.
      String note = note(row);
      if (!note.isEmpty()) {
        TextView noteText = new TextView(context);
        noteText.setText(note);
        noteText.setTextSize(12);
        noteText.setTextColor(context.getColor(R.color.shell_text_muted));
        value.addView(noteText, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }

      state.addView(line, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    // Runs only after a real rebuild, because an unchanged list returns earlier.
    UiMotion.reveal(state);
  }

  // ---- Adaptive layout ---------------------------------------------------

  private void applyWidth(int widthPx) {
    // Zero or negative widths come from unmeasured views and are ignored.
    if (widthPx <= 0) return;
    int widthDp = Math.round(widthPx / context.getResources().getDisplayMetrics().density);
    // Example: 1280px at density 2 is 640dp, giving WIDE; 1800px at density 2 is 900dp, giving
    // TWO_COLUMN; 1080px at density 2.625 rounds to 411dp, giving COMPACT.
    Mode next = widthDp >= TWO_COLUMN_DP ? Mode.TWO_COLUMN
        : widthDp >= WIDE_DP ? Mode.WIDE : Mode.COMPACT;
    // mode starts null, so the first call always applies; later calls rewrite layout only when a
    // breakpoint is crossed or the width changed, since the column width depends on it.
    if (next == mode && widthPx == appliedWidth) return;
    mode = next;
    appliedWidth = widthPx;

    View columns = find.apply(R.id.web_error_columns);
    View main = find.apply(R.id.web_error_main);
    View side = find.apply(R.id.web_error_side);
    // The rest needs the columns container as a LinearLayout and both the main and side views
    // present.
    if (!(columns instanceof LinearLayout column) || main == null || side == null) return;

    boolean two = mode == Mode.TWO_COLUMN;
    boolean wide = mode != Mode.COMPACT;
    column.setOrientation(two ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

    // Limit the column width on wider windows.
    int measurePx = two ? dp(1040) : wide ? dp(520) : ViewGroup.LayoutParams.MATCH_PARENT;
    ViewGroup.LayoutParams columnParams = column.getLayoutParams();
    // COMPACT passes MATCH_PARENT, which is negative, so the column stays full width. The other
    // modes are clamped to leave an 80dp margin. Example in TWO_COLUMN at density 2 and 2000px:
    // min(2080, 2000 - 160) gives 1840px, which is 920dp.
    columnParams.width = measurePx > 0 ? Math.min(measurePx, widthPx - dp(wide ? 80 : 0)) : ViewGroup.LayoutParams.MATCH_PARENT;
    column.setLayoutParams(columnParams);
    // Horizontal padding is 16dp in the compact layout and 0 otherwise; the top stays 4dp and the
    // bottom 24dp in every mode.
    int pad = dp(wide ? 0 : 16);
    column.setPadding(pad, dp(4), pad, dp(24));

    // In two columns, main and side share the row by weights of 1.25 to 1, so main gets about 56%
    // of the width left after the 48dp gap. When stacked, both fill the width.
    LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
        two ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        two ? 1.25f : 0f);
    LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(
        two ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        two ? 1f : 0f);
    if (two) sideParams.setMarginStart(dp(48));
    main.setLayoutParams(mainParams);
    side.setLayoutParams(sideParams);

    // No gap above the "More actions" label when it heads its own column.
    View more = find.apply(R.id.web_error_more_label);
    if (more != null) {
      // The cast requires the label's parent to give it margin layout params.
      ViewGroup.MarginLayoutParams moreParams = (ViewGroup.MarginLayoutParams) more.getLayoutParams();
      moreParams.topMargin = dp(two ? 0 : 22);
      more.setLayoutParams(moreParams);
    }

    // Centred in one column, leading-aligned in two.
    int align = two ? Gravity.START : Gravity.CENTER_HORIZONTAL;
    View hero = find.apply(R.id.web_error_hero);
    if (hero instanceof LinearLayout h) h.setGravity(align);
    if (title != null) {
      title.setGravity(align);
      title.setTextSize(wide ? 24 : 20);
    }
    if (detail != null) detail.setGravity(align);
    // Larger badge on wider windows.
    View badge = find.apply(R.id.web_error_badge);
    if (badge != null) {
      ViewGroup.LayoutParams badgeParams = badge.getLayoutParams();
      // Width and height are set together so the badge stays square: 76dp in the wide and
      // two-column layouts, 64dp in compact.
      badgeParams.width = badgeParams.height = dp(wide ? 76 : 64);
      badge.setLayoutParams(badgeParams);
    }

    // Wide windows place the actions side by side; narrow ones stack them.
    View actions = find.apply(R.id.web_error_actions);
    View retry = find.apply(R.id.web_retry);
    View secondary = find.apply(R.id.web_error_secondary);
    if (actions instanceof LinearLayout actionRow && retry != null && secondary != null) {
      // Side by side, the two buttons have equal weight and split the row with an 8dp gap.
      // Stacked, they fill the width with an 8dp top margin on the secondary.
      actionRow.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
      LinearLayout.LayoutParams retryP = new LinearLayout.LayoutParams(
          wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          wide ? 1f : 0f);
      LinearLayout.LayoutParams secondaryP = new LinearLayout.LayoutParams(
          wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          wide ? 1f : 0f);
      if (wide) secondaryP.setMarginStart(dp(8));
      else secondaryP.topMargin = dp(8);
      retry.setLayoutParams(retryP);
      secondary.setLayoutParams(secondaryP);
    }
  }

  /**
   * Dividers in the "More actions" group are bare Views. Each one is hidden,
   * and a single divider is shown between each pair of visible rows.
   */
  private void tidyDividers() {
    // Works on the More actions group after show has set each row's visibility.
    View more = find.apply(R.id.web_error_more);
    if (!(more instanceof ViewGroup group)) return;
    boolean anyShown = false;
    View pending = null;
    // Example: row A shown, divider 1, row B gone, divider 2, row C shown, divider 3. Divider 1
    // becomes pending after A, and divider 2 is skipped because one is already pending. C then
    // shows divider 1, and divider 3 stays hidden because no row follows it.
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (divider(child)) {
        // Hide by default; a divider is only meaningful between two rows.
        child.setVisibility(View.GONE);
        // A divider becomes the candidate only when it is the first one after a shown row, and
        // none is taken before the first shown row, so leading dividers never appear.
        if (anyShown && pending == null) pending = child;
      } else if (child.getVisibility() == View.VISIBLE) {
        // A pending divider appears only once a visible row follows it, which keeps trailing
        // dividers hidden.
        if (pending != null) pending.setVisibility(View.VISIBLE);
        anyShown = true;
        pending = null;
      }
    }
  }

  /**
   * Only views whose exact class is View count as dividers; subclasses such as TextView or
   * LinearLayout rows do not.
   */
  private static boolean divider(View view) {
    return view.getClass() == View.class;
  }

  // ---- Helpers -----------------------------------------------------------

  private void click(int id, Runnable action) {
    View view = find.apply(id);
    // The clicked view is ignored; the runnable decides what to do at tap time.
    if (view != null) view.setOnClickListener(ignored -> action.run());
  }

  private void visible(int id, boolean shown) {
    View view = find.apply(id);
    if (view != null) view.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  private TextView text(int id) {
    View view = find.apply(id);
    // Returns null for a missing view or one that is not a TextView, so callers can skip a label
    // with one null check.
    return view instanceof TextView ? (TextView) view : null;
  }

  private int dp(int value) {
    // Converts dp to px and rounds to the nearest pixel; for example, 12dp at density 2.625 is
    // 31.5, which rounds to 32px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private float sp(int value) {
    // Converts sp to px through the display metrics for text measurement, so the result follows
    // the same sp scaling that the TextViews use.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
        context.getResources().getDisplayMetrics());
  }

  /**
   * Picks a glyph for each kind; EXITED and EXITED_KEPT share one, as do AUTH and AUTH_REFRESH.
   */
  private static int icon(WebCrashReport.Kind kind) {
    return switch (kind) {
      case RESTARTING -> R.drawable.ic_web_crash_restart;
      case HUNG -> R.drawable.ic_web_crash_hung;
      case EXITED, EXITED_KEPT -> R.drawable.ic_web_crash_exit;
      case STARTING -> R.drawable.ic_web_crash_start;
      case VERIFY -> R.drawable.ic_web_crash_wait;
      case BLOCKED -> R.drawable.ic_web_crash_paused;
      case RENDER_RECLAIMED -> R.drawable.ic_web_crash_memory;
      case RENDER_CRASH -> R.drawable.ic_web_crash_render;
      case WEBVIEW_OUTDATED -> R.drawable.ic_web_crash_update;
      case WEBVIEW_INIT -> R.drawable.ic_web_crash_engine;
      case NETWORK -> R.drawable.ic_web_crash_network;
      case AUTH, AUTH_REFRESH -> R.drawable.ic_web_crash_lock;
      // Kinds not listed above, such as GENERIC, HTTP and INVALID_ADDRESS, fall to the page glyph.
      default -> R.drawable.ic_web_crash_page;
    };
  }

  /**
   * Maps a row's level to its dot colour; unlisted levels use the muted text colour.
   */
  private static int level(WebCrashReport.Level level) {
    return switch (level) {
      case GOOD -> R.color.shell_good;
      case RUNNING -> R.color.shell_accent;
      case WARN -> R.color.shell_warn;
      case BAD -> R.color.shell_bad;
      default -> R.color.shell_text_muted;
    };
  }

  // ---- Copy --------------------------------------------------------------

  static String[] copy(WebCrashReport.Kind kind) {
    // Returns a new two-element array holding the title, then the detail, for a kind. show uses it
    // directly or as the fallback for caller-supplied text.
    return switch (kind) {
      case RESTARTING -> new String[] {
          UiText.choose("服务正在重新启动", "The service is restarting"),
          UiText.choose("后台服务刚刚结束，正在重新启动。就绪后自动回到对话。",
              "The service just ended and is starting again. The conversation reopens when it is ready.")
      };
      case HUNG -> new String[] {
          UiText.choose("服务暂时没有响应", "The service is not responding"),
          UiText.choose("本机端口暂时连不上，服务可能卡住或已经退出。稍后重试，或回启动页查看状态。",
              "The local port refused the connection; the service may be stuck or gone. Retry shortly, or check the start page.")
      };
      case NETWORK -> new String[] {
          UiText.choose("连不上对话服务", "Cannot reach the service"),
          UiText.choose("这次请求没有连上服务。稍后重试；持续失败请回启动页查看日志。",
              "This request did not reach the service. Retry shortly, or check logs on the start page.")
      };
      case EXITED -> new String[] {
          UiText.choose("DSH 服务意外退出", "DSH service exited unexpectedly"),
          UiText.choose("进程已经结束，不会自动重启。回到启动页查看日志并重新启动。",
              "The process ended and will not restart on its own. Check logs and restart from the start page.")
      };
      case EXITED_KEPT -> new String[] {
          UiText.choose("DSH 服务已停止", "DSH service stopped"),
          UiText.choose("后台进程已确认退出，当前页面已保留。回到启动页重新启动即可。",
              "The background process has exited. This page is kept; restart from the start page.")
      };
      case STARTING -> new String[] {
          UiText.choose("DSH 正在启动", "DSH is starting"),
          UiText.choose("服务就绪后即可进入对话，可以回启动页查看进度。",
              "The conversation opens once the service is ready. Check progress on the start page.")
      };
      case VERIFY -> new String[] {
          UiText.choose("正在确认服务状态", "Checking the service"),
          UiText.choose("暂时无法确认后台服务身份。确认后自动恢复当前页面，不会重新发送消息。",
              "The service identity is not confirmed yet. This page resumes once verified; nothing is resent.")
      };
      case BLOCKED -> new String[] {
          UiText.choose("DSH 反复崩溃，已暂停自动重启", "DSH keeps crashing; auto-restart paused"),
          UiText.choose("连续几次启动后都没能稳定运行。先查看原因，再选择安全启动或修复。",
              "It failed to stay up after several starts. Review the cause, then start safely or repair.")
      };
      case RENDER_CRASH -> new String[] {
          UiText.choose("网页渲染进程崩溃了", "The page renderer crashed"),
          UiText.choose("系统 WebView 出现异常，后台服务不受影响。重新打开通常就能恢复。",
              "System WebView hit an error; the service is unaffected. Reopening usually fixes it.")
      };
      case RENDER_RECLAIMED -> new String[] {
          UiText.choose("网页被系统回收了", "The system closed the page"),
          UiText.choose("手机内存紧张时，系统会关闭后台网页。重新打开即可继续。",
              "Android frees background pages when memory is low. Reopen to continue.")
      };
      case WEBVIEW_OUTDATED -> new String[] {
          UiText.choose("系统 WebView 需要更新", "System WebView needs an update"),
          UiText.choose("当前内核缺少对话页需要的能力。更新后重试，或先用系统浏览器打开。",
              "The engine lacks features this page needs. Update it, or open in a browser for now.")
      };
      case WEBVIEW_INIT -> new String[] {
          UiText.text("系统 WebView 无法启动"),
          UiText.text("请更新系统 WebView 后重试")
      };
      case AUTH -> new String[] {
          UiText.choose("对话登录已过期", "Session sign-in expired"),
          UiText.choose("已自动重新登录一次仍未通过。回到启动页重新进入对话即可。",
              "An automatic sign-in retry failed. Re-enter the conversation from the start page.")
      };
      case AUTH_REFRESH -> new String[] {
          UiText.text("暂时无法进入对话"),
          UiText.choose("获取对话凭据失败。重试一次；持续失败请回启动页重新进入。",
              "Getting the session credential failed. Retry, or re-enter from the start page.")
      };
      case HTTP -> new String[] {
          UiText.choose("对话页面没能打开", "The page did not load"),
          UiText.choose("服务返回了错误。可以重试，或回启动页查看服务状态。",
              "The service returned an error. Retry, or check its status on the start page.")
      };
      case INVALID_ADDRESS -> new String[] {
          UiText.text("对话地址无效"),
          UiText.text("请返回启动页，重新进入对话。")
      };
      // GENERIC and any kind not listed above get the neutral copy.
      default -> new String[] {
          UiText.choose("暂时无法显示对话", "The conversation cannot be shown"),
          UiText.choose("可以重试，或回启动页查看服务状态。",
              "Retry, or check the service on the start page.")
      };
    };
  }

  /**
   * Label for an action button. WAIT and any action not listed fall to the restarting text, which
   * pairs with the disabled primary button in show.
   */
  static String actionLabel(WebCrashReport.Action action) {
    return switch (action) {
      case RELOAD -> UiText.choose("重新打开", "Reopen");
      case HOME -> UiText.choose("返回启动页", "Back to start page");
      case RECOVERY -> UiText.choose("查看原因与修复", "Review and repair");
      case LOGS -> UiText.text("下载错误日志");
      case BROWSER -> UiText.text("在系统浏览器中打开");
      case STORE -> UiText.choose("更新 WebView", "Update WebView");
      case RECHECK -> UiText.choose("重新验证", "Check again");
      default -> UiText.choose("正在重新启动…", "Restarting…");
    };
  }

  /**
   * Row label for a status layer; unlisted layers read as Connection.
   */
  static String layer(WebCrashReport.Layer layer) {
    return switch (layer) {
      case SERVICE -> UiText.choose("后台服务", "Service");
      case AUTO_RECOVERY -> UiText.choose("自动恢复", "Auto-recovery");
      case ENGINE -> UiText.text("网页内核");
      case PAGE -> UiText.choose("对话页面", "Page");
      default -> UiText.choose("连接", "Connection");
    };
  }

  /**
   * Turns a status row into its value text, inserting row.number where the wording needs a count
   * or a code.
   */
  static String value(WebCrashReport.Row row) {
    return switch (row.value) {
      case SERVICE_RUNNING -> UiText.text("运行中");
      case SERVICE_STARTING -> UiText.text("启动中");
      // Integer.MIN_VALUE marks a missing exit code, and then the plain exited text is shown. Any
      // other number is printed; for example, 137 gives Exited · code 137.
      case SERVICE_EXITED -> row.number == Integer.MIN_VALUE
          ? UiText.text("已退出")
          : UiText.format(UiText.choose("已退出 · 退出码 %s", "Exited · code %s"), row.number);
      case SERVICE_NOT_RESPONDING -> UiText.choose("端口不通", "Port not reachable");
      case SERVICE_UNCONFIRMED -> UiText.choose("身份未确认", "Identity not confirmed");
      case SERVICE_NOT_READY -> UiText.choose("尚未就绪", "Not ready");
      case AUTO_PAUSED -> UiText.format(UiText.choose("已暂停 · 连续失败 %s 次", "Paused · %s failures in a row"), row.number);
      case AUTO_IN_PROGRESS -> UiText.choose("正在进行", "In progress");
      case AUTO_NONE -> UiText.choose("不会自动重启", "No automatic restart");
      case AUTO_WAITING_CHECKS -> UiText.choose("保活检查中", "Health checks running");
      case AUTO_VERIFYING -> UiText.choose("正在校验", "Verifying");
      case AUTO_WATCHING -> UiText.choose("保活中", "Watching");
      case AUTO_OFF -> UiText.choose("当前不会自动重启", "Not restarting automatically");
      case ENGINE_OK -> UiText.choose("正常", "OK");
      case ENGINE_CRASHED -> UiText.choose("渲染进程崩溃", "Renderer crashed");
      case ENGINE_RECLAIMED -> UiText.choose("被系统回收", "Closed by the system");
      case ENGINE_OUTDATED -> UiText.choose("版本过旧", "Outdated");
      case ENGINE_FAILED -> UiText.choose("无法启动", "Cannot start");
      case PAGE_KEPT -> UiText.choose("已保留，可接回", "Kept, can resume");
      case PAGE_CLOSED -> UiText.choose("已关闭，需重新打开", "Closed; reopen needed");
      case PAGE_LOAD_FAILED -> UiText.text("加载失败");
      case PAGE_NOT_OPENED -> UiText.choose("尚未打开", "Not opened yet");
      case CONNECTION_NOT_APPLICABLE -> UiText.choose("不适用（服务不在）", "N/A (service down)");
      case CONNECTION_REFUSED -> UiText.choose("连接被拒绝", "Connection refused");
      case CONNECTION_ERROR -> UiText.format(UiText.choose("连接失败 · 错误码 %s", "Failed · error %s"), row.number);
      case CONNECTION_AUTH -> UiText.format(UiText.choose("认证失效 · HTTP %s", "Sign-in expired · HTTP %s"), row.number);
      // Not passed through UiText, so a status of 503 shows as HTTP 503 in both languages.
      case CONNECTION_HTTP -> "HTTP " + row.number;
      case CONNECTION_CREDENTIAL -> UiText.choose("凭据刷新失败", "Credential refresh failed");
      default -> UiText.choose("未检查", "Not checked");
    };
  }

  /**
   * Secondary line under a value. The empty string means renderRows adds no note view.
   */
  static String note(WebCrashReport.Row row) {
    return switch (row.value) {
      // Exit codes above 128 follow the shell convention of 128 plus the signal number: 137 is
      // SIGKILL (9), 139 is SIGSEGV (11) and 143 is SIGTERM (15). Other codes get no note.
      case SERVICE_EXITED -> switch (row.number) {
          case 137 -> UiText.choose("被强制结束，常见于内存不足", "Killed, often due to low memory");
          case 139 -> UiText.choose("段错误，多为原生模块异常", "Segfault, usually a native module");
          case 143 -> UiText.choose("收到终止信号", "Received a stop signal");
          default -> "";
        };
      case AUTO_NONE -> UiText.choose("需要手动启动", "Start it manually");
      case AUTO_WAITING_CHECKS -> UiText.choose("连续 3 次无响应才会自动重启", "Restarts after 3 failed checks in a row");
      case CONNECTION_AUTH -> UiText.choose("已自动重试 1 次", "Retried once automatically");
      default -> "";
    };
  }
}

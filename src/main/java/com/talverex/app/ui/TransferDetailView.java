/*
 * Builds the detail screen for one download task as a vertical stack: a header with the name and a
 * status chip, a status card whose content depends on the task's status, optional primary buttons,
 * location and file cards, and a manage row. The constructor builds every view once from the task
 * it is given. Afterwards, refresh updates only the progress texts and bar, which the status card
 * stores in fields. Button clicks are passed to the Host rather than handled here. The expanded
 * state of the technical-details section is read from and written to the host.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.transfer.DownloadTask;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.TransferListModel;
import com.talverex.app.util.UiText;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.List;

final class TransferDetailView {
  /**
   * Callbacks through which the view reports clicks and reads or stores the technical-details
   * expanded flag; the view itself only builds and updates widgets.
   */
  interface Host {
    void act(TransferListModel.Action action, DownloadTask task, View anchor);
    void systemDownloads();
    void copy(String label, String value);
    boolean techExpanded();
    void setTechExpanded(boolean expanded);
  }

  final LinearLayout root;
  private final Context context;
  private final Host host;
  /**
   * Progress widgets that refresh writes to. bigPercent and bigBytes are set only for DOWNLOADING
   * or PAUSED tasks, and speed and eta only for DOWNLOADING ones, so each may stay null. refresh
   * therefore checks every one before use.
   */
  private TextView bigPercent;
  private TextView bigBytes;
  private TextView speed;
  private TextView eta;
  /**
   * Holds the last bar built by progress(); stateCard builds at most one per task, so this is the
   * card's bar.
   */
  private LinearProgressIndicator bar;

  /**
   * Child order here is the on-screen top-to-bottom order: hero, status card, primary buttons,
   * location and file cards, then manage.
   */
  TransferDetailView(Context context, Host host, DownloadTask task, boolean wide) {
    this.context = context; this.host = host; root = TransferUi.vertical(context);
    root.addView(hero(task));
    root.addView(stateCard(task), TransferUi.match(context, 14));
    // primaryActions returns null when the status has no primary actions, so no empty row or gap
    // is added.
    View primary = primaryActions(task); if (primary != null) root.addView(primary, TransferUi.match(context, 12));
    View location = locationCard(task), file = fileCard(task);
    if (wide) {
      LinearLayout two = TransferUi.horizontal(context); two.setGravity(android.view.Gravity.TOP);
      // Zero width with weight 1 on both params splits the row evenly; only the second card gets a
      // 12dp start margin, which acts as the gutter between them.
      LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); b.setMarginStart(TransferUi.dp(context, 12));
      two.addView(location, a); two.addView(file, b); root.addView(two, TransferUi.match(context, 12));
    } else { root.addView(location, TransferUi.match(context, 12)); root.addView(file, TransferUi.match(context, 12)); }
    root.addView(manageCard(task), TransferUi.match(context, 12));
  }

  /**
   * Recomputes the visible progress from the task's downloaded, total and speed fields. It can be
   * called again with a newer task object without rebuilding, but it only touches widgets that
   * stateCard created.
   */
  void refresh(DownloadTask task) {
    int pct = TransferListModel.percent(task.downloaded, task.total);
    // A negative percent is treated as unknown and shown as a dash instead of a number.
    if (bigPercent != null) bigPercent.setText(pct < 0 ? "—" : pct + "%");
    // Downloaded is clamped at zero so a negative count is shown as zero; total is passed through
    // unchanged.
    if (bigBytes != null) bigBytes.setText(TransferText.pair(TransferText.size(context, Math.max(0L, task.downloaded)), TransferText.size(context, task.total)));
    // Speed text is cleared whenever the speed is zero or negative, rather than showing a zero
    // rate.
    if (speed != null) speed.setText(task.speedBytesPerSecond > 0 ? TransferText.f("%s/秒", "%s/s", TransferText.size(context, task.speedBytesPerSecond)) : "");
    if (eta != null) eta.setText(TransferText.eta(TransferListModel.etaSeconds(task.downloaded, task.total, task.speedBytesPerSecond)));
    // An indeterminate bar or an unknown percent leaves the bar as it is; otherwise the change is
    // animated.
    if (bar != null && !bar.isIndeterminate() && pct >= 0) bar.setProgressCompat(pct, true);
  }

  /**
   * Header row: a tile and the name, then a line with the status chip and an optional extension
   * and size summary that fills the rest of the width.
   */
  private View hero(DownloadTask task) {
    LinearLayout row = TransferUi.horizontal(context); row.setPadding(TransferUi.dp(context, 4), TransferUi.dp(context, 4), 0, 0);
    row.addView(TransferUi.tile(context, TransferText.name(task), 60));
    LinearLayout text = TransferUi.vertical(context);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(TransferUi.dp(context, 14)); row.addView(text, lp);
    TextView name = TransferUi.text(context, TransferText.name(task), 19, R.color.shell_text, true);
    name.setTextIsSelectable(true); name.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); name.setAccessibilityHeading(true); text.addView(name);
    LinearLayout meta = TransferUi.horizontal(context); meta.addView(chip(task.status));
    // A negative total means the size is unknown, so the size part is empty.
    String ext = TransferListModel.extension(TransferText.name(task)), size = task.total >= 0 ? TransferText.size(context, task.total) : "";
    // Joins only the non-empty parts. For example, with ext "zip" and size "4 MB" both go through
    // join; with an unknown size only "zip" is used. If both are empty, no info view is added
    // below.
    String m = ext.isEmpty() ? size : size.isEmpty() ? ext : TransferText.join(ext, size);
    // Zero width with weight 1 lets the info text take the space left after the chip and cut off
    // with an ellipsis on one line.
    if (!m.isEmpty()) { TextView info = TransferUi.text(context, m, 13, R.color.shell_text_secondary, false); info.setSingleLine(true); info.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); ip.setMarginStart(TransferUi.dp(context, 8)); meta.addView(info, ip); }
    text.addView(meta, TransferUi.match(context, 8)); return row;
  }

  /**
   * The tone for the status sets both the text color and the soft tint of the chip background.
   */
  private TextView chip(DownloadTask.Status status) {
    TransferText.Tone tone = TransferText.tone(status);
    TextView chip = TransferUi.text(context, TransferText.status(status), 12, R.color.shell_text, true);
    chip.setTextColor(TransferUi.toneColor(context, tone));
    chip.setBackgroundResource(R.drawable.bg_transfer_chip); chip.setBackgroundTintList(ColorStateList.valueOf(TransferUi.toneSoft(context, tone)));
    chip.setPadding(TransferUi.dp(context, 10), TransferUi.dp(context, 5), TransferUi.dp(context, 10), TransferUi.dp(context, 5)); chip.setSingleLine(true); return chip;
  }

  /**
   * Icon-and-title row for the status card. The icon is tinted with the tone color in a soft ring
   * and is hidden from accessibility, so only the title is read.
   */
  private View stateHead(TransferText.Tone tone, int icon, String title) {
    LinearLayout row = TransferUi.horizontal(context);
    ImageView i = new ImageView(context); i.setImageResource(icon); i.setImageTintList(ColorStateList.valueOf(TransferUi.toneColor(context, tone)));
    i.setBackgroundResource(R.drawable.bg_transfer_ring); i.setBackgroundTintList(ColorStateList.valueOf(TransferUi.toneSoft(context, tone)));
    int p = TransferUi.dp(context, 7); i.setPadding(p, p, p, p); i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(i, new LinearLayout.LayoutParams(TransferUi.dp(context, 32), TransferUi.dp(context, 32)));
    TextView t = TransferUi.text(context, title, 15.5F, R.color.shell_text, true); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(TransferUi.dp(context, 10)); row.addView(t, lp); return row;
  }

  /**
   * Secondary body text with 4dp of extra line spacing, used for all explanation lines in the
   * cards.
   */
  private TextView body(String text) { TextView t = TransferUi.text(context, text, 13.5F, R.color.shell_text_secondary, false); t.setLineSpacing(TransferUi.dp(context, 4), 1); return t; }

  /**
   * Fills a card for the task's status, appends a step indicator when the status has steps, and
   * then calls refresh to fill in the progress texts.
   */
  private View stateCard(DownloadTask task) {
    LinearLayout card = TransferUi.card(context, 16);
    // A failure kind is worked out only for FAILED tasks; for every other status it is null when
    // passed to steps below.
    TransferListModel.Failure failure = task.status == DownloadTask.Status.FAILED ? TransferListModel.failure(task.message) : null;
    switch (task.status) {
      case QUEUED -> {
        card.addView(stateHead(TransferText.Tone.ACCENT, R.drawable.ic_transfer_download, TransferText.t("排队中", "Queued")));
        card.addView(body(TransferText.f("前一个任务完成后自动开始，共 %s。", "Starts automatically after the current task. Size: %s.", TransferText.size(context, task.total))), TransferUi.match(context, 8));
        card.addView(progress(task), TransferUi.match(context, 12));
      }
      // DOWNLOADING and PAUSED share a large percent header, which turns warn-colored when paused.
      // Only DOWNLOADING gets the speed and ETA row; a paused task shows pausedText instead.
      case DOWNLOADING, PAUSED -> {
        LinearLayout head = TransferUi.horizontal(context); head.setGravity(Gravity.BOTTOM);
        bigPercent = TransferUi.text(context, "", 34, R.color.shell_text, true); bigPercent.setLetterSpacing(-0.02F);
        bigPercent.setTextColor(context.getColor(task.status == DownloadTask.Status.PAUSED ? R.color.shell_warn : R.color.shell_text)); head.addView(bigPercent);
        bigBytes = TransferUi.text(context, "", 13.5F, R.color.shell_text_secondary, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(TransferUi.dp(context, 10)); lp.bottomMargin = TransferUi.dp(context, 4); head.addView(bigBytes, lp); card.addView(head);
        card.addView(progress(task), TransferUi.match(context, 12));
        if (task.status == DownloadTask.Status.DOWNLOADING) {
          LinearLayout stats = TransferUi.horizontal(context);
          speed = TransferUi.text(context, "", 12.5F, R.color.shell_text_secondary, false); eta = TransferUi.text(context, "", 12.5F, R.color.shell_text_secondary, false); eta.setGravity(Gravity.END);
          stats.addView(speed, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); stats.addView(eta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); card.addView(stats, TransferUi.match(context, 8));
        } else card.addView(body(pausedText(task)), TransferUi.match(context, 10));
      }
      case VERIFYING -> {
        card.addView(stateHead(TransferText.Tone.ACCENT, R.drawable.ic_onb_check, TransferText.t("正在校验完整性…", "Verifying integrity…")));
        card.addView(progress(task), TransferUi.match(context, 12));
        card.addView(body(TransferText.t("校验通过后才会写入保存位置。", "The file is written only after verification passes.")), TransferUi.match(context, 10));
      }
      case PUBLISHING -> {
        card.addView(stateHead(TransferText.Tone.ACCENT, R.drawable.ic_onb_folder, TransferText.t("正在保存…", "Saving…")));
        card.addView(progress(task), TransferUi.match(context, 12));
        card.addView(body(TransferText.f("正在写入 %s。", "Writing to %s.", TransferText.location(task))), TransferUi.match(context, 10));
      }
      case WAITING_DESTINATION -> {
        card.addView(stateHead(TransferText.Tone.ACCENT, R.drawable.ic_onb_folder, TransferText.t("已通过校验，请选择保存位置", "Verified. Choose a destination")));
        card.addView(body(TransferText.t("选好位置才写入，取消不丢记录", "Nothing is written until you choose. Cancelling the picker keeps this record so you can choose later.")), TransferUi.match(context, 8));
      }
      case COMPLETE -> {
        card.addView(stateHead(TransferText.Tone.GOOD, R.drawable.ic_onb_check, TransferText.t("已保存并通过校验", "Saved and verified")));
        String location = TransferText.location(task);
        // When renamed reports that displayName and artifact.name differ, the saved message says
        // the file was renamed.
        card.addView(body(TransferListModel.renamed(task.displayName, task.artifact.name) ? TransferText.f("已保存到 %s（同名文件已改名）", "Saved to %s. A file with the same name existed, so it was renamed.", location) : TransferText.f("已保存到 %s。", "Saved to %s.", location)), TransferUi.match(context, 8));
      }
      case FAILED -> {
        // Example of the trim below: with title "Timeout" and body "Timeout. Try again.", the body
        // becomes "Try again.". One character is cut after the full-width period, and two after ".
        // ".
        String title = TransferText.failureTitle(failure), text = TransferText.failureBody(failure, task.message);
        // The body may repeat the title as its first sentence; drop it so it is shown only once.
        if (text.startsWith(title + "。")) text = text.substring(title.length() + 1);
        else if (text.startsWith(title + ". ")) text = text.substring(title.length() + 2);
        card.addView(stateHead(TransferText.Tone.BAD, R.drawable.ic_onb_alert, title));
        card.addView(body(text), TransferUi.match(context, 8));
        // The note about resuming from the downloaded point is shown only when some bytes exist
        // and the failure kind is neither INTEGRITY nor LENGTH.
        if (task.downloaded > 0 && failure != TransferListModel.Failure.INTEGRITY && failure != TransferListModel.Failure.LENGTH)
          card.addView(body(TransferText.f("已下载 %s，重试时从断点继续。", "%s downloaded. Retry resumes from there.", TransferText.size(context, task.downloaded))), TransferUi.match(context, 6));
      }
      case CANCELLED -> {
        card.addView(stateHead(TransferText.Tone.MUTED, R.drawable.ic_onb_x, TransferText.t("已取消", "Cancelled")));
        card.addView(body(TransferText.t("需要再次下载请从网页重新发起。", "To download again, start a new download from the web app.")), TransferUi.match(context, 8));
      }
      // Any other status gets no head or body here, but still goes through steps and refresh
      // below.
      default -> {}
    }
    // The step states come from the status name and failure kind; an empty array skips both the
    // divider and the step view.
    TransferListModel.Step[] steps = TransferListModel.steps(task.status.name(), failure);
    if (steps.length > 0) {
      // Reuses the divider's own LinearLayout layout params and only raises its top margin to
      // 16dp.
      View div = TransferUi.divider(context, 0); LinearLayout.LayoutParams dp = (LinearLayout.LayoutParams) div.getLayoutParams(); dp.topMargin = TransferUi.dp(context, 16); card.addView(div, dp);
      // The labels line up with steps by index, and stepsDescription reads labels[i], so steps
      // must have no more than three entries.
      TransferStepsView view = new TransferStepsView(context); String[] labels = {TransferText.t("下载文件", "Download"), TransferText.t("校验", "Verify"), TransferText.t("保存", "Save")};
      view.setSteps(steps, labels, stepsDescription(steps, labels)); card.addView(view, TransferUi.match(context, 14));
    }
    // Runs last so the blank bigPercent and bigBytes views built above get their first values.
    refresh(task); return card;
  }

  /**
   * Uses the stock paused text when the message is empty or already starts with "已暂停". Any other
   * message is passed through SensitiveData.redact and then UiText.text before it is shown.
   */
  private String pausedText(DownloadTask task) { String message = task.message == null ? "" : task.message.trim(); return message.isEmpty() || message.startsWith("已暂停") ? TransferText.t("已暂停。已下载的进度会保留，继续后从断点续传。", "Paused. Downloaded progress is kept and resumes from where it stopped.") : UiText.text(SensitiveData.redact(message)); }

  private String stepsDescription(TransferListModel.Step[] steps, String[] labels) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < steps.length; i++) {
      String item = switch (steps[i]) {
        case DONE -> TransferText.f("%s：已完成", "%s: done", labels[i]);
        case CURRENT -> TransferText.f("%s：进行中", "%s: in progress", labels[i]);
        case PAUSED -> TransferText.f("%s：已暂停", "%s: paused", labels[i]);
        case FAILED -> TransferText.f("%s：失败", "%s: failed", labels[i]);
        case TODO -> TransferText.f("%s：未开始", "%s: not started", labels[i]);
      };
      if (out.length() > 0) out.append('\n'); out.append(item);
    }
    return out.toString();
  }

  /**
   * Creates the status card's bar and stores it in the bar field for refresh. The max is 100, so a
   * percent can be set directly.
   */
  private LinearProgressIndicator progress(DownloadTask task) {
    LinearProgressIndicator d = new LinearProgressIndicator(context); d.setTrackThickness(TransferUi.dp(context, 6)); d.setTrackCornerRadius(TransferUi.dp(context, 3)); d.setTrackColor(context.getColor(R.color.shell_raised));
    // No measurable progress exists while a queued task has no bytes, during verifying or
    // publishing, or when total is zero or unknown, so the bar animates without a value.
    boolean indeterminate = (task.status == DownloadTask.Status.QUEUED && task.downloaded <= 0) || (task.status == DownloadTask.Status.VERIFYING) || (task.status == DownloadTask.Status.PUBLISHING) || task.total <= 0;
    d.setIndicatorColor(context.getColor(task.status == DownloadTask.Status.PAUSED ? R.color.shell_warn : R.color.shell_accent)); d.setIndeterminate(indeterminate); d.setMax(100);
    // The percent is clamped at zero and set without animation, since this is the first value.
    if (!indeterminate) d.setProgressCompat(Math.max(0, TransferListModel.percent(task.downloaded, task.total)), false);
    d.setContentDescription(TransferText.status(task.status)); bar = d; return d;
  }

  /**
   * Row of primary buttons from the status's action list. The first button is filled, the rest are
   * tonal, and all share the width equally.
   */
  private View primaryActions(DownloadTask task) {
    List<TransferListModel.Action> actions = TransferListModel.primary(task.status.name()); if (actions.isEmpty()) return null;
    LinearLayout row = TransferUi.horizontal(context);
    for (int i = 0; i < actions.size(); i++) {
      TransferListModel.Action action = actions.get(i); MaterialButton b = TransferUi.button(context, i == 0 ? TransferUi.ButtonStyle.FILLED : TransferUi.ButtonStyle.TONAL, TransferText.action(action, task.status), TransferUi.iconFor(action), null, 52);
      // The click passes the task object given at build time, together with the button as the
      // anchor view, not any later task given to refresh.
      b.setTextSize(2, 14.5F); b.setIconSize(TransferUi.dp(context, 20)); b.setOnClickListener(v -> host.act(action, task, v)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (i > 0) lp.setMarginStart(TransferUi.dp(context, 10)); row.addView(b, lp);
    }
    return row;
  }

  /**
   * Shows where the file is saved, or "Not chosen" while a destination is pending. It adds the
   * matching buttons, then the technical details when the task has a document URI.
   */
  private View locationCard(DownloadTask task) {
    LinearLayout card = TransferUi.card(context, 16); card.addView(TransferUi.sectionLabel(context, TransferText.t("保存位置", "Saved location")));
    LinearLayout row = TransferUi.horizontal(context); ImageView i = TransferUi.icon(context, R.drawable.ic_onb_folder, R.color.shell_text_secondary, 44); i.setBackgroundResource(R.drawable.bg_transfer_tile); i.setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.shell_raised))); int p = TransferUi.dp(context, 11); i.setPadding(p, p, p, p); row.addView(i);
    LinearLayout text = TransferUi.vertical(context); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(TransferUi.dp(context, 12)); row.addView(text, lp);
    // A pending destination has no real path, so the text is not selectable and the copy button
    // below is left out.
    boolean pending = TransferText.destinationPending(task); String location = pending ? TransferText.t("等待选择", "Not chosen") : TransferText.location(task);
    TextView path = TransferUi.text(context, location, 15, R.color.shell_text, true); path.setTextIsSelectable(!pending); text.addView(path); text.addView(TransferUi.text(context, TransferText.locationNote(task), 12.5F, R.color.shell_text_secondary, false), TransferUi.match(context, 4)); card.addView(row, TransferUi.match(context, 12));
    PluginFlowRow actions = new PluginFlowRow(context); boolean any = false;
    // The system Downloads button appears only for completed tasks saved to the "downloads"
    // destination.
    if (task.status == DownloadTask.Status.COMPLETE && "downloads".equals(task.destination)) { MaterialButton open = TransferUi.button(context, TransferUi.ButtonStyle.OUTLINE, TransferText.t("系统下载列表", "System Downloads"), R.drawable.ic_transfer_download, null, 40); open.setTextSize(2, 13F); open.setOnClickListener(v -> host.systemDownloads()); actions.addView(open, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); any = true; }
    // Copying is offered unless the destination is pending or is "share", and it copies the
    // location text shown above.
    if (!pending && !"share".equals(task.destination)) { MaterialButton copy = TransferUi.button(context, TransferUi.ButtonStyle.OUTLINE, TransferText.t("复制路径", "Copy path"), R.drawable.ic_ui_copy, null, 40); copy.setTextSize(2, 13F); copy.setOnClickListener(v -> host.copy(TransferText.t("保存位置", "Saved location"), location)); actions.addView(copy, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); any = true; }
    // The button row is added only if at least one button was created, so no empty row is left.
    if (any) card.addView(actions, TransferUi.match(context, 14));
    if (task.uri != null && !task.uri.isEmpty()) card.addView(tech(task), TransferUi.match(context, 14)); return card;
  }

  /**
   * Collapsible section with the document URI, an optional SHA-256 row, and a note on Downloads
   * visibility. Its open state lives in the host.
   */
  private View tech(DownloadTask task) {
    LinearLayout wrapper = TransferUi.vertical(context); wrapper.addView(TransferUi.divider(context, 0));
    LinearLayout head = TransferUi.horizontal(context); head.setMinimumHeight(TransferUi.dp(context, 48)); head.setBackgroundResource(R.drawable.bg_plugin_icon_button); head.setClickable(true); head.setFocusable(true);
    head.addView(TransferUi.text(context, TransferText.t("技术信息", "Technical details"), 13, R.color.shell_text_secondary, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ImageView chevron = TransferUi.icon(context, R.drawable.ic_transfer_chevron, R.color.shell_text_secondary, 18); head.addView(chevron); wrapper.addView(head);
    LinearLayout body = TransferUi.vertical(context); body.addView(techRow(TransferText.t("文档 URI", "Document URI"), task.uri));
    // The hash row is left out when the artifact has no SHA-256 value or an empty one.
    if (task.artifact.sha256 != null && !task.artifact.sha256.isEmpty()) body.addView(techRow("SHA-256", task.artifact.sha256), TransferUi.match(context, 10));
    body.addView(TransferUi.text(context, TransferText.t("部分文件可能不在系统下载列表", "Android does not guarantee exact folder navigation from a document URI. Gallery files and files saved by other providers may not appear in the system Downloads list."), 12, R.color.shell_text_muted, false), TransferUi.match(context, 10)); wrapper.addView(body);
    // Expanded state is kept by the host so it survives rebuilding the view.
    Runnable toggle = () -> { boolean open = host.techExpanded(); body.setVisibility(open ? View.VISIBLE : View.GONE); chevron.setRotation(open ? 180 : 0); head.setStateDescription(TransferText.t(open ? "已展开" : "已收起", open ? "Expanded" : "Collapsed")); };
    // A click flips the stored flag before toggle runs, so toggle reads the new state. The final
    // toggle.run applies the saved state when the section is first built.
    head.setOnClickListener(v -> { host.setTechExpanded(!host.techExpanded()); toggle.run(); }); toggle.run(); return wrapper;
  }

  /**
   * Label over a monospace, selectable value with simple line breaking, so long URIs and hashes
   * can be read and copied.
   */
  private View techRow(String label, String value) {
    LinearLayout row = TransferUi.vertical(context); row.addView(TransferUi.text(context, label, 12, R.color.shell_text_muted, false)); TextView content = TransferUi.text(context, value, 11.5F, R.color.shell_text_secondary, false); content.setTypeface(Typeface.MONOSPACE); content.setTextIsSelectable(true); content.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); row.addView(content, TransferUi.match(context, 3)); return row;
  }

  /**
   * File facts as key-value rows: type, size, creation time, and the original name when the file
   * was renamed on save.
   */
  private View fileCard(DownloadTask task) {
    LinearLayout card = TransferUi.card(context, 16); card.addView(TransferUi.sectionLabel(context, TransferText.t("文件信息", "File info")));
    // Uses the first MIME value that contains a slash: the task's, then the artifact's, otherwise
    // application/octet-stream. For example, a task MIME of "bin" with an artifact MIME of
    // "image/png" gives image/png.
    String mime = task.mime != null && task.mime.contains("/") ? task.mime : task.artifact.mime != null && task.artifact.mime.contains("/") ? task.artifact.mime : "application/octet-stream";
    card.addView(kv(TransferText.t("类型", "Type"), mime, null, true), TransferUi.match(context, 6)); card.addView(kv(TransferText.t("大小", "Size"), TransferText.size(context, task.total), null, false)); card.addView(kv(TransferText.t("创建时间", "Created"), TransferText.fullTime(context, task.createdAt), null, false));
    if (TransferListModel.renamed(task.displayName, task.artifact.name)) card.addView(kv(TransferText.t("原文件名", "Original name"), task.artifact.name, TransferText.t("同名文件已存在，已自动改名", "Renamed because the name was taken"), false)); return card;
  }

  /**
   * One key-value row with a divider above it unless first is true. The key keeps its natural
   * width, and the value, with an optional note, is right-aligned in the remaining space.
   */
  private View kv(String key, String value, String note, boolean first) {
    LinearLayout wrap = TransferUi.vertical(context); if (!first) wrap.addView(TransferUi.divider(context, 0)); LinearLayout row = TransferUi.horizontal(context); row.setGravity(Gravity.TOP); row.setPadding(0, TransferUi.dp(context, 11), 0, TransferUi.dp(context, 11)); row.addView(TransferUi.text(context, key, 14, R.color.shell_text_secondary, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout valueWrap = TransferUi.vertical(context); valueWrap.setGravity(Gravity.END); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(TransferUi.dp(context, 16)); row.addView(valueWrap, lp); TextView v = TransferUi.text(context, value, 14, R.color.shell_text, true); v.setGravity(Gravity.END); v.setTextIsSelectable(true); v.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); valueWrap.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); if (note != null) { TextView n = TransferUi.text(context, note, 12, R.color.shell_text_muted, false); n.setGravity(Gravity.END); valueWrap.addView(n, TransferUi.match(context, 3)); } wrap.addView(row); return wrap;
  }

  /**
   * Card with a single destructive row. The action is chosen from the status name, and a click
   * forwards it to the host like the primary buttons.
   */
  private View manageCard(DownloadTask task) {
    LinearLayout pad = TransferUi.card(context, 0); pad.setPadding(0, TransferUi.dp(context, 14), 0, TransferUi.dp(context, 6)); TextView head = TransferUi.sectionLabel(context, TransferText.t("管理", "Manage")); head.setPadding(TransferUi.dp(context, 16), 0, TransferUi.dp(context, 16), TransferUi.dp(context, 4)); pad.addView(head);
    TransferListModel.Action action = TransferListModel.manage(task.status.name()); LinearLayout row = TransferUi.horizontal(context); row.setMinimumHeight(TransferUi.dp(context, 60)); row.setPadding(TransferUi.dp(context, 16), TransferUi.dp(context, 10), TransferUi.dp(context, 16), TransferUi.dp(context, 10)); row.setBackgroundResource(R.drawable.bg_transfer_danger_row); row.setClickable(true); row.setFocusable(true);
    row.addView(TransferUi.icon(context, TransferUi.iconFor(action), R.color.shell_bad, 22));
    LinearLayout text = TransferUi.vertical(context); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(TransferUi.dp(context, 14)); row.addView(text, lp);
    text.addView(TransferUi.text(context, TransferText.action(action, task.status), 14.5F, R.color.shell_bad, true)); text.addView(TransferUi.text(context, manageNote(action, task), 12.5F, R.color.shell_text_secondary, false), TransferUi.match(context, 3));
    row.setOnClickListener(v -> host.act(action, task, v)); pad.addView(row); return pad;
  }

  /**
   * For CANCEL, the note depends on whether cancelDiscards reports that downloaded bytes would be
   * lost. Every other action gets a remove-record note, which names the saved location only for
   * completed tasks.
   */
  private String manageNote(TransferListModel.Action action, DownloadTask task) {
    if (action == TransferListModel.Action.CANCEL) return TransferListModel.cancelDiscards(task.status.name(), task.downloaded) ? TransferText.f("丢弃已下载的 %s，之后需从网页重新发起。", "Discards %s downloaded. Start again from the web app.", TransferText.size(context, task.downloaded)) : TransferText.t("停止这次文件操作，之后需从网页重新发起。", "Stops this file operation. Start again from the web app.");
    return task.status == DownloadTask.Status.COMPLETE ? TransferText.f("只删除这条记录，文件仍保留在 %s。", "Removes only this record. The file stays in %s.", TransferText.location(task)) : TransferText.t("只删除这条记录，不影响其他文件。", "Removes only this record. Other files are not affected.");
  }
}

/*
 * Builds and keeps current an onboarding permission list for seven checks: storage, Shizuku, root,
 * accessibility, notifications, overlay and battery. A lifecycle observer forces a redraw on
 * resume and starts a one-second poll. The poll rebuilds the views only when a composite key of
 * states, tab, language, goals and notification counters changes, and pause or destroy stops it.
 * Goals split the cards into recommended ones and an expandable group of others, and a summary bar
 * counts recommended progress, or every item except root when nothing is recommended. On API 33+
 * the notification permission goes through a registered result launcher, with request and denial
 * counts kept in shared preferences to decide when to send the user to settings instead.
 */
package com.talverex.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.talverex.app.R;
import com.talverex.app.util.PermissionExpansion;
import com.talverex.app.util.PermissionGoals;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** 权限中枢：1s 轮询 + 生命周期刷新，统一维护七项授权状态与提示。 */
final class PermissionPanel {
  /**
   * Name of the private preferences file that holds the notification counters; it is
   * package-visible, so other classes in the package can open the same file.
   */
  static final String PREFS = "dsha-onboarding";
  // 通知权限的请求次数与拒绝次数记录键。
  private static final String NOTIFY_REQUESTS = "notify_requests";
  private static final String NOTIFY_DENIALS = "notify_denials";
  /**
   * Position of Root in both states() and names(); that slot is left out of the display counts and
   * the summary.
   */
  private static final int ROOT_INDEX = 2;
  private final AppCompatActivity activity;
  private final OnboardingKit kit;
  private final Set<String> goals;
  private boolean environmentReady;
  private final LinearLayout root;
  private final Handler main = new Handler(Looper.getMainLooper());
  private String channelTab = "shizuku";
  private final PermissionExpansion expansion = new PermissionExpansion();
  /**
   * Key of the last drawn list; a non-forced render returns early when the new key equals it.
   */
  private String lastKey = "";
  private ActivityResultLauncher<String> notificationRequest;
  /**
   * Kept in a field because every render discards and recreates all rows.
   */
  private boolean othersExpanded;
  /**
   * End of the grace window, in elapsedRealtime milliseconds, during which a brief accessibility
   * disconnect still counts as connected.
   */
  private long a11yConnectedUntil;
  private boolean heldA11yConnected;
  /**
   * Card key whose header should take accessibility focus once the rebuilt list is laid out; it is
   * cleared after use.
   */
  private String focusAfterRender;
  private final Runnable poll = new Runnable() {
      public void run() {
        // Once the activity is finishing or destroyed the chain ends without posting itself again.
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        // Non-forced, so a tick with no change in state costs only the key comparison.
        render(false);
        main.postDelayed(this, 1000);
      }
    };

  PermissionPanel(AppCompatActivity activity, Set<String> goals, boolean environmentReady) {
    this.activity = activity;
    this.kit = new OnboardingKit(activity);
    // A null goal set becomes an empty set, which means no recommendations and the whole list
    // shown open.
    this.goals = goals == null ? Collections.emptySet() : goals;
    this.environmentReady = environmentReady;
    this.root = kit.column();
    registerNotificationRequest();
    // 轮询写在 DefaultLifecycleObserver 回调里，无需 @OnLifecycleEvent 反射，对 R8 安全。
    activity
        .getLifecycle()
        .addObserver(
            new DefaultLifecycleObserver() {
              @Override
              public void onResume(LifecycleOwner owner) {
                refresh();
                // Removing first guarantees a single poll chain even if resume fires twice without
                // a pause.
                main.removeCallbacks(poll);
                main.postDelayed(poll, 1000);
              }

              @Override
              public void onPause(LifecycleOwner owner) {
                main.removeCallbacks(poll);
              }

              @Override
              public void onDestroy(LifecycleOwner owner) {
                main.removeCallbacks(poll);
                // The launcher is registered on the registry without a lifecycle owner, so it must
                // be released by hand here.
                if (notificationRequest != null) {
                  notificationRequest.unregister();
                }
              }
            });
    render(true);
  }

  private void registerNotificationRequest() {
    // Below API 33 notifications need no runtime request; the launcher stays null and
    // requestNotifications falls through to the settings screen.
    if (Build.VERSION.SDK_INT < 33) return;
    notificationRequest =
        activity
            .getActivityResultRegistry()
            .register(
                "dsha-onboarding-notifications-" + System.identityHashCode(this),
                new ActivityResultContracts.RequestPermission(),
                this::onNotificationResult);
  }

  /** 模式内容区：返回权限列表实例。 */
  View view() {
    // Always forces a rebuild and hands back the same root container each time.
    render(true);
    return root;
  }

  /** 立即重绘推荐进度。 */
  void refresh() {
    render(true);
  }

  /** 与权限行同源的无障碍粘性短显示。 */
  boolean accessibilityConnectedForDisplay() {
    // Uses the same grace window as the rows, so callers see the value the list shows.
    return stableAccessibilityConnected(activity);
  }

  /** 更新环境就绪状态，变化时重绘。 */
  void setEnvironmentReady(boolean ready) {
    // Unchanged input returns early and avoids a forced rebuild.
    if (environmentReady == ready) return;
    environmentReady = ready;
    render(true);
  }

  private boolean[] states() {
    AppCompatActivity a = activity;
    // Order is fixed: 0 storage, 1 Shizuku, 2 root, 3 accessibility, 4 notifications, 5 overlay, 6
    // battery; names(), ROOT_INDEX and the goal lookups index into it.
    return new boolean[] {
      PermissionActions.storage(),
      PermissionChannelCard.shizukuReady(),
      PermissionChannelCard.rootReady(a),
      stableAccessibilityConnected(a),
      PermissionActions.notifications(a),
      PermissionActions.overlay(a),
      PermissionActions.batteryUnrestricted(a)
    };
  }

  // 系统短暂重绑 A11y 服务时保留 1.5 秒真实已连接进度，避免完成度抖动。
  // 真正授权关闭会越过该短窗口，仍按未授权显示。
  private boolean stableAccessibilityConnected(Context context) {
    boolean connected = PermissionActions.accessibilityConnected(context);
    long now = SystemClock.elapsedRealtime();
    if (connected) {
      heldA11yConnected = true;
      // Example: connected at 10000 ms gives until = 11500, so a disconnected read at 11000 still
      // reports true and one at 11600 reports false.
      a11yConnectedUntil = now + 1500;
      return true;
    }
    // Before the first connected reading the held flag is false, so a service that never connected
    // reports false.
    return heldA11yConnected && now < a11yConnectedUntil;
  }

  /** 行序与 states() 一致。 */
  private static String[] names() {
    return new String[] {
      UiText.choose("存储读写", "Storage"),
      UiText.choose("Shizuku / Stellar", "Shizuku / Stellar"),
      "Root",
      UiText.choose("无障碍", "Accessibility"),
      UiText.choose("通知", "Notifications"),
      UiText.choose("悬浮窗", "Overlay"),
      UiText.choose("电池优化", "Battery optimization"),
    };
  }
  // 展示完成度不计 Root 项。
  static int displayTotal() {
    // Seven names minus Root gives 6.
    return names().length - 1;
  }

  private static int displayGranted(boolean[] state) {
    int sum = 0;
    for (int i = 0; i < state.length; i++) {
      // Example: {true,false,true,true,false,false,false} skips the true root slot and returns 2.
      if (i != ROOT_INDEX && state[i]) sum++;
    }
    return sum;
  }

  int grantedCount() {
    return displayGranted(states());
  }

  /** 摘要顺序：存储/Shizuku/无障碍/通知/悬浮窗/电池（跳过 Root）。 */
  List<String[]> summary() {
    boolean[] state = states();
    String[] names = names();
    List<String[]> items = new ArrayList<>();
    for (int i = 0; i < state.length; i++) {
      if (i == ROOT_INDEX) continue;
      // Each entry is {localized name, "1" granted or "0" not}.
      items.add(new String[] {names[i], state[i] ? "1" : "0"});
    }
    return items;
  }

  private void render(boolean force) {
    boolean[] state = states();
    String labelKey = PermissionActions.accessibilityState(activity);
    // Includes the stored notification counters so that a recorded denial triggers a redraw. The
    // goals are copied into a TreeSet so their iteration order cannot alter the key.
    String key =
        Arrays.toString(state)
            + labelKey
            + PermissionChannelCard.shizukuReady()
            + PermissionChannelCard.rootReady(activity)
            + channelTab
            + environmentReady
            + UiText.language()
            + notifyRequests()
            + prefs().getInt(NOTIFY_DENIALS, 0)
            + new TreeSet<>(goals);
    // A forced render skips this comparison but still stores the new key.
    if (!force && key.equals(lastKey)) return;
    lastKey = key;
    // Every rebuild starts from an empty container; any view state not held in fields is lost.
    root.removeAllViews();
    root.addView(summaryBar(state));
    List<String> recommended = PermissionGoals.recommendedCards(goals);
    List<String> others = PermissionGoals.otherCards(goals);
    // With no recommendations the other cards are listed in full, with no toggle row.
    if (recommended.isEmpty()) { // 无推荐项：告知后展开全清单。
      root.addView(
          kit.text(UiText.choose("你选的用途不需要授权，可直接继续。", "Nothing is required for your choices."), 12.5f, R.color.shell_text_muted),
          kit.topMargin(14));
      root.addView(list(others, state), kit.topMargin(8));
      return;
    }
    root.addView(list(recommended, state), kit.topMargin(14));
    if (!others.isEmpty()) { // 其余项收在展开行之后。
      root.addView(othersToggle(others.size(), othersExpanded), kit.topMargin(6));
      if (othersExpanded) root.addView(list(others, state), kit.topMargin(2));
    }
  }

  /** 「更多授权」展开行。 */
  private View othersToggle(int count, boolean expanded) {
    Button toggle =
        kit.ghost(
            expanded
                ? UiText.choose("收起", "Hide")
                : String.format(Locale.ROOT, UiText.choose("更多授权 · %d 项", "More · %d"), count),
            v -> {
              // Flips the flag, then forces a render, because the key does not include it.
              othersExpanded = !othersExpanded;
              render(true);
            });
    toggle.setContentDescription(
        expanded ? UiText.choose("收起更多授权", "Hide more permissions") : String.format(Locale.ROOT, UiText.choose("展开更多授权，共 %d 项", "Show %d more permissions"), count));
    return toggle;
  }

  /** 推荐项已完成数。 */
  int recommendedDone() {
    return PermissionGoals.recommendedDone(goals, states());
  }

  int recommendedTotal() {
    return PermissionGoals.recommendedCount(goals);
  }

  /** 未授权的推荐项本地化名称。 */
  List<String> recommendedMissingNames() {
    List<String> missing = new ArrayList<>();
    for (String goal : PermissionGoals.recommendedMissing(goals, states())) {
      missing.add(cardName(goal));
    }
    return missing;
  }

  private static String cardName(String goal) {
    switch (goal) {
      case "storage":
        return UiText.choose("存储读写", "Storage");
      case "channel":
        return UiText.choose("设备执行通道", "Device command channel");
      case "a11y":
        return UiText.choose("无障碍", "Accessibility");
      case "notify":
        return UiText.choose("通知", "Notifications");
      case "overlay":
        return UiText.choose("悬浮窗", "Overlay");
      // Any key not matched above, battery included, gets the battery label.
      default:
        return UiText.choose("电池优化", "Battery optimization");
    }
  }

  private View summaryBar(boolean[] state) {
    // 有推荐项时按推荐计数，否则回落全量计数。
    LinearLayout wrap = kit.column();
    int granted = displayGranted(state);
    int recommended = PermissionGoals.recommendedCount(goals);
    int recommendedGranted = PermissionGoals.recommendedDone(goals, state);
    // Example: three recommended with two done gives "Recommended 2 / 3" in the secondary color;
    // with none recommended the text is granted of 6.
    int total = recommended > 0 ? recommended : displayTotal();
    int shown = recommended > 0 ? recommendedGranted : granted;
    String text = recommended > 0
        ? String.format(Locale.ROOT, UiText.choose("推荐 %1$d / %2$d", "Recommended %1$d / %2$d"), recommendedGranted, recommended)
        : String.format(Locale.ROOT, UiText.choose("已开启 %1$d / %2$d", "%1$d of %2$d enabled"), granted, displayTotal());
    TextView label =
        kit.bold(text, 13f, shown >= total ? R.color.shell_good : R.color.shell_text_secondary);
    wrap.addView(label);
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setIndeterminate(false);
    // Keeps the maximum at least 1 even when the total is zero.
    bar.setMax(Math.max(1, total));
    bar.setProgress(shown);
    bar.setProgressTintList(ColorStateList.valueOf(kit.color(R.color.shell_good)));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(kit.color(R.color.shell_line)));
    // The bar is hidden from accessibility; the wrapper's description below carries the same text
    // as the label.
    bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    wrap.addView(bar, new LinearLayout.LayoutParams(-1, kit.dp(4)));
    ((LinearLayout.LayoutParams) bar.getLayoutParams()).topMargin = kit.dp(6);
    wrap.setContentDescription(label.getText());
    return wrap;
  }

  private View list(List<String> cards, boolean[] state) {
    Set<String> recommended = PermissionGoals.recommended(goals);
    LinearLayout wrap = kit.column(); // 分组列表容器：圆角 + 裁切
    wrap.setBackgroundResource(R.drawable.bg_onb_perm);
    wrap.setClipToOutline(true);
    for (String card : cards) {
      // Divider goes only between rows, never above the first card.
      if (wrap.getChildCount() > 0) { // 行间分隔线，从图标列右侧开始
        View divider = new View(activity);
        divider.setBackgroundColor(kit.color(R.color.shell_line));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.setMarginStart(kit.dp(54));
        wrap.addView(divider, lp);
      }
      wrap.addView(card(card, recommended.contains(card), state), OnboardingKit.matchWrap());
    }
    return wrap;
  }

  private int notifyRequests() {
    return prefs().getInt(NOTIFY_REQUESTS, 0);
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** 组装一张权限卡（卡片绑定在 {@link PermissionCards} / {@link PermissionChannelCard}）。 */
  private View card(String key, boolean recommended, boolean[] state) {
    final PermissionCard.Model model;
    // A tab change is stored before the forced render, so the new tab is drawn and also changes
    // the key.
    if ("channel".equals(key)) model = PermissionChannelCard.model(activity, kit, channelTab, environmentReady, recommended, tab -> {
        channelTab = tab;
        render(true);
      }, this::refresh);
    else {
        model = PermissionCards.model(this, key, state);
        // The recommended flag is set on the model after it is built here, while the channel card
        // receives it as an argument.
        model.recommended = recommended;
    }
    boolean satisfied = PermissionGoals.satisfied(key, state);
    // The satisfied flag lets the expansion helper pick the default open state for this key.
    LinearLayout card = PermissionCard.build(kit, model, expansion.expanded(key, satisfied), () -> {
            expansion.toggle(key, satisfied);
            // Remembered so that the header of the rebuilt card can regain focus after the toggle.
            focusAfterRender = key;
            render(true);
          });
    if (key.equals(focusAfterRender)) {
      focusAfterRender = null;
      // Child 0 of the built card is treated as its header.
      View header = card.getChildAt(0);
      // 等重建后的卡片完成布局后再移交无障碍焦点。
      header.post(() -> header.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
    }
    return card;
  }

  AppCompatActivity activity() {
    return activity;
  }

  OnboardingKit kit() {
    return kit;
  }

  static boolean notificationPromptAvailable() {
    return Build.VERSION.SDK_INT >= 33;
  }

  /** 已记录过拒绝且系统不再给出理由提示时，视为无法再弹出系统请求。 */
  boolean notificationRequestExhausted() {
    // Without the API 33 prompt there is nothing to exhaust, so this is never true there.
    if (!notificationPromptAvailable()) return false;
    return prefs().getInt(NOTIFY_DENIALS, 0) >= 1
        && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
  }

  private void onNotificationResult(boolean granted) {
    // Counts a denial when the system would still show a rationale, or when at least two requests
    // were made. Trace: the first denial with rationale true sets denials to 1. A second denial
    // with rationale false and requests at 2 sets denials to 2, after which
    // notificationRequestExhausted is true.
    if (!granted
        && notificationPromptAvailable()
        && !PermissionActions.notifications(activity)
        && (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            || notifyRequests() >= 2)) {
      // 被拒且系统仍可再问，或已请求至少两次时，记一次拒绝。
      prefs().edit().putInt(NOTIFY_DENIALS, prefs().getInt(NOTIFY_DENIALS, 0) + 1).apply();
    }
    // Refreshes whatever the result, since the counters or the grant state may have changed.
    refresh();
  }

  /** 可弹系统请求时先弹窗，否则直达通知设置。 */
  void requestNotifications() {
    if (!notificationPromptAvailable() || notificationRequest == null || notificationRequestExhausted()) {
      // 系统弹窗不可用或次数已耗尽：直达授权设置。
      PermissionActions.openNotificationSettings(activity);
      return;
    }
    // The request is counted before launching, even if launch then throws.
    prefs().edit().putInt(NOTIFY_REQUESTS, notifyRequests() + 1).apply();
    try {
      notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS);
    } catch (RuntimeException ignored) {
      PermissionActions.openNotificationSettings(activity); // 弹窗启动失败时改开设置
    }
  }
}

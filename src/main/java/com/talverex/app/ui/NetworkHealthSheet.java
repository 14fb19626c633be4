/*
 * Shows a dialog card with the network monitor's last verdict, its recent events, and footer
 * buttons to check now, copy a report or close. Check now asks the monitor for a report. It then
 * updates the headline, the detail text and the event list in place on the UI thread. The latest
 * report text is kept in a one-element array, so the copy button can put it above the event
 * history. The title and detail methods turn each verdict into bilingual text, and they are reused
 * for event rows.
 */
package com.talverex.app.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.bridge.SensitiveClipboard;
import com.talverex.app.nethealth.NetworkHealthMonitor;
import com.talverex.app.util.NetworkHealthPolicy;
import com.talverex.app.util.UiText;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** 网络健康卡片：当前状态、近期事件与立即体检。 */
final class NetworkHealthSheet {

    /**
     * The number of most recent events listed in the sheet. The copied report uses its own limit
     * of 50.
     */
    private static final int RECENT = 10;

    private NetworkHealthSheet() {
    }

    static void show(AppCompatActivity activity) {
        NetworkHealthMonitor monitor = NetworkHealthMonitor.ensureStarted(activity);
        CardPage page = new CardPage(activity,
                activity.getString(R.string.nh_title), "", true);
        AlertDialog dialog = CardSheet.create(activity, page);
        LinearLayout hero = page.card();
        TextView heroTitle = page.text(title(monitor.lastVerdict()), 15, R.color.shell_text);
        heroTitle.setTypeface(null, Typeface.BOLD);
        hero.addView(heroTitle);
        TextView heroDetail = page.text(detail(monitor.lastVerdict()), 12, R.color.shell_text_secondary);
        heroDetail.setPadding(0, page.dp(6), 0, 0);
        heroDetail.setLineSpacing(page.dp(2), 1f);
        hero.addView(heroDetail);
        page.label(UiText.choose("最近事件", "Recent events"));
        LinearLayout eventCard = page.card();
        renderEvents(page, eventCard, monitor.events());

        // One-element holders let the lambdas below use and update the button and the report text,
        // since captured locals must be effectively final.
        final Button[] checkButton = new Button[1];
        final String[] lastReport = {""};
        // The button is created with a no-op action and gets its real listener next, because that
        // listener refers to the button itself through checkButton[0].
        checkButton[0] = page.button(page.footer, UiText.choose("立即体检", "Check now"), true, () -> {});
        checkButton[0].setOnClickListener(v -> {
            // The button stays disabled until the check's callback runs, so taps can't start
            // another check while one is in flight.
            checkButton[0].setEnabled(false);
            checkButton[0].setText(UiText.text("正在检查…"));
            // The report is handed to the UI thread before any view is touched.
            monitor.checkNow(report -> activity.runOnUiThread(() -> {
                // If the activity is finishing or destroyed, the result is dropped and the views
                // are left as they are.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                checkButton[0].setEnabled(true);
                checkButton[0].setText(UiText.choose("立即体检", "Check now"));
                // A null report means the check failed. The button is already reset, and the
                // previous report text is kept for copying.
                if (report == null) {
                    Toast.makeText(activity,
                            UiText.choose("体检失败，请稍后重试", "Check failed. Try again later."),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Kept for the Copy button. Until a check succeeds it stays empty, and only the
                // event history is copied.
                lastReport[0] = report.text;
                heroTitle.setText(title(report.verdict));
                // The new evidence is shown below the verdict's explanation, after a blank line.
                heroDetail.setText(detail(report.verdict) + "\n\n" + report.evidence);
                renderEvents(page, eventCard, monitor.events());
            }));
        });
        page.button(page.footer, UiText.choose("复制体检报告", "Copy check report"), false,
                () -> copy(activity, lastReport[0], monitor.events()));
        page.button(page.footer, UiText.text("关闭"), false, dialog::dismiss)
                .setBackgroundResource(android.R.color.transparent);
        CardSheet.show(dialog, activity);
    }

    private static void renderEvents(CardPage page, LinearLayout eventCard, List<NetworkHealthPolicy.Event> events) {
        // The old rows are cleared, so re-rendering after a check replaces the list instead of
        // adding to it.
        eventCard.removeAllViews();
        List<NetworkHealthPolicy.Event> recent = NetworkHealthPolicy.recent(events, RECENT);
        if (recent.isEmpty()) {
            TextView empty = page.text(UiText.choose("暂无异常记录。", "No issues recorded."),
                    13, R.color.shell_text_muted);
            empty.setPadding(0, page.dp(8), 0, page.dp(8));
            eventCard.addView(empty);
            return;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (NetworkHealthPolicy.Event event : recent) {
            // An event with count 3 shows as "<short date time> ×3", and a count of 1 shows only
            // the timestamp.
            String when = format.format(new Date(event.at))
                    + (event.count > 1 ? " ×" + event.count : "");
            // These are local copies, so each row's click opens a card with that event's own
            // title, time and evidence.
            String evidence = event.evidence;
            page.entry(eventCard, title(event.verdict), when, R.drawable.ic_onb_alert,
                    () -> CardSheet.show(page.context,
                            title(event.verdict),
                            when + "\n\n" + evidence));
        }
    }

    private static void copy(Context context, String lastReport, List<NetworkHealthPolicy.Event> events) {
        try {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service is turned into an exception, so it ends in the same
            // failure toast as any other error.
            if (manager == null) {
                throw new IllegalStateException("clipboard");
            }
            // The last report comes first with a trailing newline, then up to 50 serialized recent
            // events. An empty last report adds nothing.
            String report = (lastReport.isEmpty() ? "" : lastReport + "\n")
                    + NetworkHealthPolicy.serialize(NetworkHealthPolicy.recent(events, 50));
            manager.setPrimaryClip(SensitiveClipboard.text(UiText.text("DSHA 诊断"), report));
            Toast.makeText(context,
                    UiText.choose("报告已复制，请在公开分享前查看内容",
                            "Report copied. Review its content before public sharing"),
                    Toast.LENGTH_SHORT).show();
        } catch (RuntimeException error) {
            // Any runtime failure while copying shows a long toast that points to exporting the
            // report instead.
            Toast.makeText(context, UiText.text("复制失败，可尝试导出报告"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps each verdict to a short headline. A constant not listed here throws
     * IncompatibleClassChangeError.
     */
    static String title(NetworkHealthPolicy.Verdict verdict) {
        switch (verdict) {
            case FGS_MISSING: return UiText.choose("后台保护未开启", "Background protection is off");
            case SYSTEM_BLOCKED: return UiText.choose("系统正在限制后台联网", "System is restricting background network");
            case DNS_STALE: return UiText.choose("容器 DNS 已过期", "Container DNS is out of date");
            case EGRESS_FAILED: return UiText.choose("无法连接模型服务", "Cannot reach the model service");
            case SUSPECT_FROZEN: return UiText.choose("疑似在后台被冻结", "Possibly frozen in the background");
            case OK: return UiText.choose("未发现网络异常", "No network issues found");
            default: throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Maps each verdict to a longer explanation with guidance. As in title, a constant not listed
     * here throws.
     */
    static String detail(NetworkHealthPolicy.Verdict verdict) {
        switch (verdict) {
            case FGS_MISSING:
                return UiText.choose("DSH 仍在运行，但后台保护未开启，切到后台可能断网。回到 DSHA 即可重新开启。",
                        "DSH is still running without background protection, so it may lose network in the background. Return to DSHA to turn it back on.");
            case SYSTEM_BLOCKED:
                return UiText.choose("系统阻止了 DSHA 联网。回到 DSHA 通常可恢复；如果经常发生，请在电池设置中允许后台运行。",
                        "The system blocked DSHA from the network. Returning to DSHA usually restores it; if this happens often, allow background use in battery settings.");
            case DNS_STALE:
                return UiText.choose("容器仍在使用上一个网络的 DNS 地址，切换网络后会自动刷新。",
                        "The container still uses the previous network's DNS server. It is refreshed automatically after the network changes.");
            case EGRESS_FAILED:
                return UiText.choose("手机有网络，但连不上模型服务。可能是 VPN、代理或服务端问题。",
                        "The phone has a network but cannot reach the model service. A VPN, proxy or the service itself may be the cause.");
            case SUSPECT_FROZEN:
                return UiText.choose("DSHA 在后台有一段时间没有运行，可能被系统或省电策略冻结。",
                        "DSHA did not run for a while in the background and may have been frozen by the system or a power-saving policy.");
            case OK:
                return UiText.choose("这里只记录检测结果，不会自动修复或重启。点「立即体检」查看当前状态。",
                        "Results are only recorded; nothing is repaired or restarted automatically. Tap Check now for the current state.");
            default: throw new IncompatibleClassChangeError();
        }
    }
}

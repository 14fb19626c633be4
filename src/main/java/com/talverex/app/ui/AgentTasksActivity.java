/*
 * Shows live agent task status from AgentTaskNotifications and refreshes it once a second while
 * the activity is started. Each pass builds a signature from the snapshot's row fields. When the
 * signature is unchanged, only the timing lines kept in timings are updated. Otherwise every card
 * is rebuilt and the scroll position is restored. A card can offer Answer for a waiting task and
 * Stop for a live one, and always offers Return to chat.
 */
package com.talverex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.AgentTaskNotifications;
import com.talverex.app.R;
import com.talverex.app.util.AgentTaskState;
import com.talverex.app.util.IslandText;
import com.talverex.app.util.UiText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class AgentTasksActivity extends AppCompatActivity {
    private CardPage page;
    private LinearLayout tasks;
    /**
     * Empty at start, so the first non-empty snapshot always differs and builds the cards.
     */
    private String signature = "";
    /**
     * Holds only the timing views from the most recent rebuild, keyed by task.
     */
    private final Map<AgentTaskState.Key, TextView> timings = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms after rendering; onStop removes it, which ends the loop.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        page = new CardPage(this,
                UiText.choose("Agent 任务", "Agent tasks"),
                UiText.text("查看与停止任务"));
        InfoHint.bind(page.subtitle, UiText.choose("Agent 任务", "Agent tasks"),
                UiText.text("查看与停止任务"),
                UiText.choose("查看实际对话进度。停止只作用于对应任务。显示最多 32 个活动任务及最近 5 个结束状态。",
                        "View actual conversation progress. Stop affects only the selected task. Shows up to 32 active tasks and the 5 most recent ended states."));
        UiNavigation.addHeader(this, page.root,
                UiText.choose("Agent 任务", "Agent tasks"), this::finish);
        // Drops the content's first child, so tasks holds only what render adds.
        page.content.removeViewAt(0);
        tasks = page.content;
        setContentView(page.root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted rather than called directly, so the first render runs on the next main-loop pass.
        main.post(refresh);
    }

    @Override
    protected void onStop() {
        main.removeCallbacks(refresh);
        super.onStop();
    }

    private void render() {
        AgentTaskNotifications notifications = AgentTaskNotifications.get(this);
        List<AgentTaskState.View> rows = notifications.snapshot();
        // Elapsed time is left out of the signature, so the passing clock alone never forces a
        // rebuild.
        String next = rows.stream().map(row -> row.key() + ":" + row.phase() + ":"
                + row.reason() + ":" + row.active() + ":" + row.stopping() + ":"
                + row.title() + ":" + row.detail() + ":" + row.phaseAt())
                .collect(Collectors.joining("|"));
        // When the last render showed no rows, timings is empty and the empty-state text is
        // rebuilt on each tick.
        if (next.equals(signature) && !timings.isEmpty()) {
            for (AgentTaskState.View row : rows) {
                // Each key is in the signature, so an unchanged signature means every row has a
                // view from the previous rebuild.
                timings.get(row.key()).setText(timing(row));
            }
            return;
        }
        signature = next;
        // The offset is read before the views are cleared and reapplied by a post after the new
        // cards are laid out.
        int scroll = page.scroll.getScrollY();
        tasks.removeAllViews();
        timings.clear();
        if (rows.isEmpty()) {
            tasks.addView(page.text(UiText.choose("暂无任务记录", "No task records"), 14, R.color.text));
            return;
        }
        for (AgentTaskState.View row : rows) {
            LinearLayout card = page.card();
            if (!row.title().isEmpty()) {
                card.addView(page.text(row.title(), 13, R.color.shell_text_muted));
            }
            card.addView(page.text(AgentTaskNotifications.phase(row), 16, R.color.text));
            if (!row.detail().isEmpty()) {
                card.addView(page.text(row.detail(), 13, R.color.shell_text_muted));
            }
            TextView timing = page.text(timing(row), 12, R.color.text);
            timings.put(row.key(), timing);
            card.addView(timing);
            if ("waiting".equals(row.phase())) {
                page.button(card, UiText.choose("回答", "Answer"), true, () ->
                        startActivity(BrowserConversationRoute.question(this,
                                row.key().generation(), row.key().instance(),
                                row.key().session())));
            }
            // Stop appears only for an active task that is not already stopping and whose phase is
            // known.
            if (row.active() && !row.stopping() && !row.phase().equals("unknown")) {
                page.button(card, UiText.choose("停止", "Stop"), false, () -> {
                    Intent intent = AgentTaskNotifications.extras(new Intent(), row);
                    notifications.stop(intent);
                    // Renders again right away so the change shows without waiting for the next
                    // tick.
                    render();
                });
            }
            page.button(card, UiText.choose("回聊天", "Return to chat"), false, () ->
                    startActivity(BrowserConversationRoute.conversation(this,
                            row.key().generation(), row.key().instance(),
                            row.key().session())));
        }
        page.scroll.post(() -> page.scroll.scrollTo(0, scroll));
    }

    private static String timing(AgentTaskState.View row) {
        boolean chinese = UiText.language().startsWith("zh");
        // A live task is timed up to now and an ended task up to its seen time. With phaseAt
        // 10000, started 4000 and now 25000, the phase shows 15000 ms and the total 21000 ms;
        // negative gaps are clamped to zero.
        long end = row.active() ? SystemClock.elapsedRealtime() : row.seen();
        return row.key().session() + " · "
                + UiText.format(UiText.choose("第 %d 轮", "Turn %d"),
                row.key().turn())
                + " · " + UiText.format(UiText.choose("阶段 %s · 总计 %s",
                "Phase %s · total %s"), IslandText.duration(
                        Math.max(0, end - row.phaseAt()), chinese),
                IslandText.duration(Math.max(0, end - row.started()), chinese));
    }
}

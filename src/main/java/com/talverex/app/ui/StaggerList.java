/*
 * Fades and lifts list items into place once per window key, using a synchronized static map that
 * holds one policy per key to decide which item keys have already been shown. reveal walks the
 * visible children of a container, revealRow handles a single row under the same key, and reset
 * drops a key's record so its items animate again.
 */
package com.talverex.app.ui;

import android.view.View;
import android.view.ViewGroup;

import com.talverex.app.util.StaggerPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 列表入场动画：同一窗口键下每个项只入场一次（由 {@link StaggerPolicy} 记录），
 * 可见子项以每项 30ms 的级联延迟淡入上移。系统动画关闭时不运行，项保持瞬显。
 */
final class StaggerList {

    /** 每轮入场的默认项数上限。 */
    static final int MAX_ITEMS = 8;
    /** 按窗口键保存的策略，访问时同步。 */
    private static final Map<String, StaggerPolicy> POLICIES = new LinkedHashMap<>();

    private StaggerList() {}

    /**
     * 对宿主的可见子项做入场：最多 {@link #MAX_ITEMS} 个尚未入场的子项，以累计
     * 30ms/项延迟、200ms 时长淡入上移。
     *
     * @param host 父视图
     * @param windowKey 窗口键，同一键下已入场的项不再动画
     */
    static void reveal(ViewGroup host, String windowKey) {
        reveal(host, windowKey, MAX_ITEMS);
    }

    /** 与 {@link #reveal(ViewGroup, String)} 相同，但指定本次入场的项数上限。 */
    static void reveal(ViewGroup host, String windowKey, int maxItems) {
        if (host == null || windowKey == null || maxItems <= 0
                || !UiMotion.animationsEnabled(host.getContext())) return;
        // The item limit applies only when the policy for this key is first created; later calls
        // reuse the existing policy whatever maxItems they pass.
        StaggerPolicy policy = policy(windowKey, maxItems);
        int index = 0;
        for (int i = 0; i < host.getChildCount() && index < maxItems; i++) {
            View child = host.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            if (!policy.claim(childKey(child, i))) continue;
            // The delay counts only animated children, so hidden or already shown ones add no
            // pause; the third animated child starts after 60 ms.
            animate(child, index * 30L, 200L);
            index++;
        }
    }

    /**
     * 单行入场（无延迟，160ms）。系统动画关闭或该行已入场时不动画。
     *
     * @param row 要入场的行
     * @param windowKey 与父网格的 {@link #reveal} 共用的窗口键
     * @param rowKey 该行的键
     */
    static void revealRow(View row, String windowKey, String rowKey) {
        if (row == null || windowKey == null || rowKey == null
                || !UiMotion.animationsEnabled(row.getContext())) return;
        if (!policy(windowKey, MAX_ITEMS).claim(rowKey)) return;
        animate(row, 0L, 160L);
    }

    /** 该行在当前窗口里是否已入场。 */
    static boolean revealed(String windowKey, String rowKey) {
        return windowKey != null && rowKey != null
                && policy(windowKey, MAX_ITEMS).revealed(rowKey);
    }

    /** 丢弃一个窗口的入场记录：下一次 {@link #reveal} 会重新为每项动画一次。 */
    static void reset(String windowKey) {
        if (windowKey == null) return;
        synchronized (POLICIES) {
            POLICIES.remove(windowKey);
        }
    }

    private static StaggerPolicy policy(String windowKey, int maxItems) {
        synchronized (POLICIES) {
            return POLICIES.computeIfAbsent(windowKey,
                    key -> new StaggerPolicy(maxItems));
        }
    }

    /** 项键优先用 tag，否则用子位置。 */
    private static String childKey(View child, int position) {
        Object tag = child.getTag();
        // Untagged children are keyed by position, so inserting or reordering them changes which
        // ones count as already shown.
        return tag != null ? tag.toString() : "position:" + position;
    }

    /** 从下方 6dp 处淡入并上移到原位。 */
    private static void animate(View view, long delayMs, long durationMs) {
        float translate = 6f * view.getResources().getDisplayMetrics().density;
        // Cancelling first stops a running animation from continuing from its own values, and the
        // start values are set before the new animation begins.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(translate);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(durationMs)
                .setInterpolator(UiMotion.standard())
                .start();
    }
}

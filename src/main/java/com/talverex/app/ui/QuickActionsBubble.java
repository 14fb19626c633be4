/*
 * Builds a small popup of four quick-action rows, shows it under an anchor view with an entry
 * animation, and turns a row tap into a single action callback. show creates the PopupWindow, bind
 * fills the row labels and click handlers, and showBelow places and animates the card, in that
 * order. Every way the window closes (row tap, outside tap, back key or dismiss()) reaches the
 * listener's onDismissed through the window's dismiss listener. bind takes its own action handler
 * and dismiss callback, so it does not depend on a PopupWindow.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talverex.app.R;
import com.talverex.app.util.QuickActions;
import com.talverex.app.util.UiText;

import java.util.function.Consumer;

/** Transient self-drawn popup that opens below its anchor view. */
final class QuickActionsBubble {

    /**
     * onAction receives the tapped row's action; onDismissed is hooked to the window's dismiss
     * listener, so it fires on every close.
     */
    interface Listener {
        void onAction(QuickActions.Action action);
        void onDismissed();
    }

    private final PopupWindow window;

    private QuickActionsBubble(PopupWindow window) {
        this.window = window;
    }

    @NonNull
    static QuickActionsBubble show(
        @NonNull Activity activity,
        @NonNull View anchor,
        boolean activationRequired,
        @NonNull Listener listener) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_quick_actions, null, false);
        PopupWindow host = new PopupWindow(activity);
        host.setContentView(content);
        host.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        host.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with outside touch lets a tap outside the popup close it, and
        // INPUT_METHOD_NOT_NEEDED keeps the window from asking for the soft keyboard.
        host.setFocusable(true);
        host.setOutsideTouchable(true);
        host.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // A non-null background is set so the popup can handle outside touches and draws no frame
        // of its own.
        host.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        QuickActionsBubble bubble = new QuickActionsBubble(host);
        // bindRow already runs host::dismiss before the handler, so the isShowing check normally
        // skips a second dismiss before the listener gets the action.
        bind(content, activationRequired,
            action -> { if (host.isShowing()) host.dismiss(); listener.onAction(action); }, host::dismiss);
        // Registered before showing, so a close that happens right after display still reports
        // onDismissed.
        host.setOnDismissListener(listener::onDismissed);
        bubble.showBelow(anchor);
        return bubble;
    }

    static void bind(
        @NonNull View content,
        boolean activationRequired,
        @NonNull Consumer<QuickActions.Action> handler,
        @NonNull Runnable dismiss) {
        // Bilingual title + optional subtitle.
        bindRow(content, R.id.quick_action_downloads, R.id.quick_action_downloads_label, 0,
            UiText.choose("\u4e0b\u8f7d\u8bb0\u5f55", "Downloads"), null,
            QuickActions.Action.DOWNLOADS, handler, dismiss);
        bindRow(content, R.id.quick_action_about, R.id.quick_action_about_label, 0,
            UiText.choose("\u5173\u4e8e DSHA", "About DSHA"), null,
            QuickActions.Action.ABOUT, handler, dismiss);
        bindRow(content, R.id.quick_action_environment, R.id.quick_action_environment_label,
            0,
            UiText.choose("\u8fd0\u884c\u73af\u5883 \u00b7 \u68c0\u67e5\u4e0e\u7ef4\u62a4", "Runtime environment \u00b7 inspect and repair"), null,
            QuickActions.Action.ENVIRONMENT, handler, dismiss);
        bindRow(content, R.id.quick_action_address, R.id.quick_action_address_label,
            R.id.quick_action_address_sub,
            UiText.choose("\u8bbf\u95ee\u5730\u5740", "Access addresses"),
            UiText.choose("\u67e5\u770b\u672c\u673a\u4e0e\u5c40\u57df\u7f51\u5730\u5740", "Local and LAN addresses"),
            QuickActions.Action.ADDRESS, handler, dismiss);
        // The environment and address rows and the dividers above them appear only when
        // activationRequired is true; the downloads divider is shown in both cases.
        int gateVisibility = activationRequired ? View.VISIBLE : View.GONE;
        content.findViewById(R.id.quick_action_environment).setVisibility(gateVisibility);
        content.findViewById(R.id.quick_action_address).setVisibility(gateVisibility);
        content.findViewById(R.id.quick_action_divider_downloads).setVisibility(View.VISIBLE);
        content.findViewById(R.id.quick_action_divider_about).setVisibility(gateVisibility);
        content.findViewById(R.id.quick_action_divider_environment).setVisibility(gateVisibility);
    }

    private static void bindRow(
        View content, int id, int labelId, int subtitleId, CharSequence label, CharSequence subtitle,
        QuickActions.Action action, Consumer<QuickActions.Action> handler, Runnable dismiss) {
        View row = content.findViewById(id);
        bindText(content, labelId, label);
        // The first three rows pass 0 and null here, so only the address row writes a subtitle;
        // other rows leave any subtitle view as inflated.
        if (subtitleId != 0 && subtitle != null) bindText(content, subtitleId, subtitle);
        // Accessibility uses the title alone, even for the row that also has a subtitle.
        row.setContentDescription(label);
        // The popup is closed first and the action runs after, so a handler that opens another
        // screen does not race the popup.
        row.setOnClickListener(view -> {
            dismiss.run();
            handler.accept(action);
        });
    }

    private static TextView bindText(@NonNull View content, int id, @NonNull CharSequence value) {
        TextView view = content.findViewById(id);
        view.setText(value);
        return view;
    }

    private void showBelow(@NonNull View anchor) {
        View card = window.getContentView().findViewById(R.id.quick_actions_card);
        boolean rtl = anchor.getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;
        float scale = anchor.getResources().getDisplayMetrics().density;
        if (card != null) {
            // The start state is set before showAsDropDown so the first drawn frame is
            // transparent, 92% scale and lifted; at density 2 it is 12px up.
            card.setAlpha(0f);
            card.setScaleX(0.92f);
            card.setScaleY(0.92f);
            card.setTranslationY(scale * -6f);
        }
        int width = anchor.getResources()
            .getDimensionPixelSize(R.dimen.shell_quick_action_width);
        // In left-to-right layouts the offset lines the popup's right edge up with the anchor's
        // right edge; e.g. a 48px anchor and a 560px width give -512.
        int horizontalOffset = rtl ? 0 : anchor.getWidth() - width;
        // The vertical gap is 6dp in pixels, e.g. round(6 × 2.0) = 12px at density 2.
        window.showAsDropDown(anchor, horizontalOffset,
            Math.round(6f * scale));
        if (card != null) {
            // Posted so the card has been laid out and getWidth() returns its real width for the
            // pivot.
            card.post(() -> {
                // Left/right align the transform; a fixed "start" pivot would
                // make RTL expand the menu away from its visible edge.
                card.setPivotX(rtl ? 0f : card.getWidth());
                card.setPivotY(0f);
                card.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setDuration(180L)
                    .setInterpolator(new OvershootInterpolator(1.15f)).start();
            });
        }
    }

    void dismiss() {
        // Safe to call repeatedly; only the first call while showing closes it and triggers
        // onDismissed.
        if (window.isShowing()) window.dismiss();
    }
}

/*
 * Applies one of three press-feedback styles to a view and records the view in a weak-keyed map,
 * so repeated calls on the same view do nothing. ROW adds a foreground drawable, BUTTON delegates
 * to UiMotion.pressScale, and CARD gives the view its own background copy whose corner radius
 * morphs on touch. attachButtons walks a view tree and marks each Button it finds. disabled
 * toggles the enabled state together with alpha and a spoken state description.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talverex.app.R;

import java.util.Map;
import java.util.WeakHashMap;

/** Attaches press feedback to views, at most once per view. */
final class PressFeedback {
    enum Variant { ROW, BUTTON, CARD }

    /**
     * Weak keys let entries disappear once a view is collected, instead of the map keeping it
     * alive.
     */
    private static final Map<View, Variant> ATTACHED =
            new WeakHashMap<>();

    private PressFeedback() {}

    static void attach(View view, Variant variant) {
        // A view already recorded is skipped even when a different variant is requested.
        if (view == null || variant == null || ATTACHED.containsKey(view)) {
            return;
        }
        ATTACHED.put(view, variant);
        switch (variant) {
            case ROW:
                stateLayer(view);
                break;
            case BUTTON:
                UiMotion.pressScale(view);
                break;
            case CARD:
                card(view);
                break;
        }
    }

    static void attachButtons(View root) {
        if (root == null) {
            return;
        }
        // The children of a Button are not visited.
        if (root instanceof Button) {
            attach(root, Variant.BUTTON);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachButtons(group.getChildAt(i));
            }
        }
    }

    private static void stateLayer(View view) {
        Context context = view.getContext();
        // Skips views that already have a foreground or a ripple background, so feedback is not
        // stacked; a drawable that fails to load is silently ignored.
        if (view.getForeground() == null
                && !(view.getBackground() instanceof RippleDrawable)) {
            try {
                view.setForeground(context.getDrawable(R.drawable.bg_action_plain));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void card(View view) {
        Drawable background = view.getBackground();
        GradientDrawable gradient = null;
        if (background instanceof GradientDrawable) {
            GradientDrawable source = (GradientDrawable) background;
            // Mutating the copy keeps radius changes from reaching other views that share the
            // drawable's constant state.
            Drawable copy = source.getConstantState() == null
                    ? null : source.getConstantState().newDrawable().mutate();
            if (copy instanceof GradientDrawable) {
                gradient = (GradientDrawable) copy;
                view.setBackground(gradient);
            }
        } else if (background != null
                && background.getConstantState() != null) {
            view.setBackground(background.getConstantState()
                    .newDrawable().mutate());
        }
        // Only GradientDrawable backgrounds get the corner morph.
        if (gradient == null) {
            return;
        }
        GradientDrawable finalGradient = gradient;
        float resting = view.getResources().getDimension(
                R.dimen.shell_launch_radius_card);
        // The pressed radius is the resting radius plus 4 dp, rounded to whole pixels; a resting
        // radius of 16 px at density 2 gives 24.
        float pressed = Math.round(resting
                + 4f * view.getResources().getDisplayMetrics().density);
        view.setOnTouchListener((target, event) -> {
            if (UiMotion.animationsEnabled(target.getContext())
                    && target.isEnabled()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        UiMotion.cornerMorph(
                                target, finalGradient, pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        UiMotion.cornerMorph(
                                target, finalGradient, resting);
                        break;
                    default:
                        break;
                }
            }
            // Returning false leaves the event to the view's normal click handling.
            return false;
        });
    }

    static void disabled(View view, boolean disabled, CharSequence reason) {
        if (view == null) {
            return;
        }
        view.setEnabled(!disabled);
        if (disabled) {
            // The reason is trimmed, and a blank reason clears the state description.
            String text = reason == null ? "" : reason.toString().trim();
            view.setStateDescription(TextUtils.isEmpty(text) ? null : text);
            view.setAlpha(0.45f);
        } else {
            view.setStateDescription(null);
            view.setAlpha(1f);
        }
    }
}

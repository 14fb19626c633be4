/*
 * Attaches an expandable body under a summary TextView. bind inserts a vertical holder right after
 * the summary, or after a given insertion point, in its parent. The holder carries a short
 * consequence line and a details panel with selectable detail text and views supplied by the
 * caller. Expanded state is read from a State store keyed by Model.key, falls back to the model's
 * default, and is written back on every toggle so it survives rebinding; Memory can carry that
 * state through a Bundle. A static weak map ties each summary to its Binding, so repeated bind
 * calls reuse one holder, while a model with no body releases the binding and restores the
 * summary.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Calm, state-preserving progressive disclosure for a tonal trust card. */
final class DisclosureCard {
  /**
   * Keyed weakly by summary and holding the Binding only through a WeakReference. The summary's
   * click listener lambda captures the Binding, which keeps it reachable while bound, and release
   * removes the entry.
   */
  private static final Map<TextView, WeakReference<Binding>> BINDINGS = new WeakHashMap<>();

  private DisclosureCard() {}

  /**
   * Returns null both for a summary that was never bound and for one whose Binding has already
   * been collected.
   */
  private static Binding lookup(TextView summary) {
    WeakReference<Binding> ref = BINDINGS.get(summary);
    return ref == null ? null : ref.get();
  }

  /**
   * Tri-state store: expanded returns null for a key never recorded, which bind treats as "use the
   * model default" and then records.
   */
  interface State {
    Boolean expanded(String key);

    void setExpanded(String key, boolean expanded);
  }

  /**
   * Content for one card. It has a body only when detail is non-empty or actions is non-empty.
   * actions is read without a null check, so it must not be null.
   */
  static final class Model {
    String key;
    CharSequence consequence;
    /**
     * Color resource id for the consequence line, resolved with Context.getColor each time apply
     * runs.
     */
    int consequenceTone = R.color.shell_text_secondary;
    CharSequence detail;
    boolean defaultExpanded;
    /**
     * These views are moved into the details panel when it renders, after being removed from any
     * current parent, and are detached again on collapse and on release.
     */
    View[] actions = new View[0];
  }

  /** In-memory fallback state that can be saved to and restored from a Bundle. */
  static final class Memory implements State {
    private final Map<String, Boolean> values = new HashMap<>();

    @Override
    public Boolean expanded(String key) {
      return values.get(key);
    }

    @Override
    public void setExpanded(String key, boolean expanded) {
      values.put(key, expanded);
    }

    /**
     * Writes every remembered key as a boolean into a nested Bundle stored under name, replacing
     * any Bundle already there.
     */
    void save(Bundle bundle, String name) {
      Bundle nested = new Bundle();
      for (Map.Entry<String, Boolean> entry : values.entrySet()) {
        nested.putBoolean(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
      }
      bundle.putBundle(name, nested);
    }

    /**
     * A null bundle or a missing name yields an empty Memory, so every key then falls back to its
     * model default.
     */
    static Memory restore(Bundle bundle, String name) {
      Memory memory = new Memory();
      Bundle nested = bundle == null ? null : bundle.getBundle(name);
      if (nested != null) {
        for (String key : nested.keySet()) memory.values.put(key, nested.getBoolean(key));
      }
      return memory;
    }
  }

  /**
   * Binds without an insertion point, so the holder goes directly after the summary.
   */
  static void bind(
      TextView summary, Model model, State state, Runnable afterToggle) {
    bind(summary, model, state, afterToggle, null);
  }

  /**
   * The body check runs before any binding is created, so an empty model never inserts a holder. A
   * first-seen key is written to state with its default, so later toggles and restores agree.
   * Example: state returns null, defaultExpanded is true, so expanded is true, state records true,
   * and apply shows the details.
   */
  static void bind(
      TextView summary,
      Model model,
      State state,
      Runnable afterToggle,
      View liveInsertionPoint) {
    if (summary == null) return;
    boolean hasBody = model != null
        && (!TextUtils.isEmpty(model.detail) || model.actions.length > 0);
    Binding binding = lookup(summary);
    if (!hasBody) {
      if (binding != null) binding.release();
      return;
    }
    if (binding == null) binding = Binding.create(summary, liveInsertionPoint);
    // create returns null when neither the summary's parent nor the insertion point's parent can
    // take the holder; the card then stays unbound.
    if (binding == null) return;
    Boolean remembered = state == null ? null : state.expanded(model.key);
    boolean expanded = remembered == null ? model.defaultExpanded : remembered;
    if (state != null && remembered == null) state.setExpanded(model.key, expanded);
    binding.apply(model, state, afterToggle, expanded);
  }

  /**
   * Returns false for unbound summaries as well as collapsed ones.
   */
  static boolean expanded(TextView summary) {
    Binding binding = summary == null ? null : lookup(summary);
    return binding != null && binding.expanded;
  }

  /**
   * Per-summary view state. renderedDetail and renderedActions record what the details panel
   * currently shows, so renderDetails can skip rebuilding it.
   */
  private static final class Binding {
    final TextView summary;
    final LinearLayout holder;
    final TextView consequence;
    final LinearLayout details;
    final Drawable[] original;
    Model model;
    State state;
    Runnable afterToggle;
    boolean expanded;
    CharSequence renderedDetail;
    View[] renderedActions = new View[0];

    private Binding(TextView summary, LinearLayout holder) {
      this.summary = summary;
      this.holder = holder;
      this.details = new LinearLayout(summary.getContext());
      this.details.setOrientation(LinearLayout.VERTICAL);
      this.consequence = new TextView(summary.getContext());
      // Captured before apply replaces the end drawable, so release can restore the drawables the
      // summary had before binding.
      this.original = summary.getCompoundDrawablesRelative();
    }

    /**
     * A vertical LinearLayout parent is used directly, with the holder placed after the insertion
     * point if it shares that parent and after the summary otherwise; failing that, the insertion
     * point's own ViewGroup parent is used. Example: summary at index 2 and insertion point at
     * index 4 of the same list gives a holder at index 5.
     */
    static Binding create(TextView summary, View liveInsertionPoint) {
      ViewParent parent = summary.getParent();
      ViewGroup tree;
      int sourceIndex;
      if (parent instanceof LinearLayout
          && ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL) {
        tree = (LinearLayout) parent;
        sourceIndex = liveInsertionPoint != null
            && liveInsertionPoint.getParent() == tree
                ? tree.indexOfChild(liveInsertionPoint)
                : tree.indexOfChild(summary);
      } else if (liveInsertionPoint != null
          && liveInsertionPoint.getParent() instanceof ViewGroup) {
        tree = (ViewGroup) liveInsertionPoint.getParent();
        sourceIndex = tree.indexOfChild(liveInsertionPoint);
      } else {
        return null;
      }
      int insertAt = sourceIndex + 1;
      Context context = summary.getContext();
      LinearLayout holder = new LinearLayout(context);
      holder.setOrientation(LinearLayout.VERTICAL);
      Binding binding = new Binding(summary, holder);
      binding.consequence.setTextSize(12.5f);
      binding.consequence.setIncludeFontPadding(false);
      binding.consequence.setLineSpacing(dp(context, 2), 1f);
      binding.consequence.setMaxLines(3);
      binding.consequence.setEllipsize(TextUtils.TruncateAt.END);
      binding.consequence.setPadding(0, dp(context, 5), 0, 0);
      // Stays hidden until apply finds consequence text that is non-empty after trimming.
      binding.consequence.setVisibility(View.GONE);
      holder.addView(binding.consequence, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      binding.details.setVisibility(View.GONE);
      holder.addView(binding.details, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      tree.addView(holder, insertAt, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      // Registered only once the holder is in the tree, so the next bind finds and reuses this
      // binding.
      BINDINGS.put(summary, new WeakReference<>(binding));
      return binding;
    }

    /**
     * Renders the card for the given state with no animation. The chevron is created already at
     * its final angle, and the details are built or cleared directly. The holder is hidden only
     * when the card is collapsed and has no trimmed consequence text.
     */
    void apply(Model model, State state, Runnable afterToggle, boolean expanded) {
      this.model = model;
      this.state = state;
      this.afterToggle = afterToggle;
      this.expanded = expanded;
      Context context = summary.getContext();
      String consequence = TextUtils.isEmpty(model.consequence)
          ? ""
          : model.consequence.toString().trim();
      if (TextUtils.isEmpty(consequence)) {
        this.consequence.setVisibility(View.GONE);
      } else {
        this.consequence.setText(consequence);
        this.consequence.setTextColor(context.getColor(model.consequenceTone));
        this.consequence.setVisibility(View.VISIBLE);
      }
      summary.setClickable(true);
      summary.setFocusable(true);
      summary.setOnClickListener(view -> toggle());
      // Only the end slot gets the chevron; the start, top and bottom drawables are kept.
      Drawable[] drawables = summary.getCompoundDrawablesRelative();
      summary.setCompoundDrawablesRelative(
          drawables[0], drawables[1], chevron(context, expanded), drawables[3]);
      summary.setCompoundDrawablePadding(dp(context, 6));
      summary.setStateDescription(UiText.choose(expanded ? "已展开" : "已收起",
          expanded ? "Expanded" : "Collapsed"));
      // Stops any running property animation on details so it cannot override the visibility set
      // below.
      details.animate().cancel();
      if (expanded) {
        details.setVisibility(View.VISIBLE);
        renderDetails();
      } else {
        clearDetails();
        details.setVisibility(View.GONE);
      }
      holder.setVisibility(expanded || !TextUtils.isEmpty(consequence)
          ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips the state and saves it, then animates. Expanding shows and renders the details before
     * revealing them. Collapsing conceals them first and clears them only in the completion
     * callback.
     */
    void toggle() {
      if (model == null) return;
      expanded = !expanded;
      if (state != null) state.setExpanded(model.key, expanded);
      Context context = summary.getContext();
      Drawable[] drawables = summary.getCompoundDrawablesRelative();
      // chevron maps level 0 to 0° and level 10000 to 90°. Reading the current level lets a toggle
      // made mid-rotation continue from the visible angle; an end drawable that is not a
      // RotateDrawable starts from 0.
      int level = drawables[2] instanceof RotateDrawable
          ? ((RotateDrawable) drawables[2]).getLevel() : 0;
      RotateDrawable drawable = chevron(context, false);
      if (drawable != null) drawable.setLevel(level);
      summary.setCompoundDrawablesRelative(
          drawables[0], drawables[1], drawable, drawables[3]);
      summary.setCompoundDrawablePadding(dp(context, 6));
      UiMotion.rotateChevron(context, drawable, expanded);
      summary.setStateDescription(UiText.choose(expanded ? "已展开" : "已收起",
          expanded ? "Expanded" : "Collapsed"));
      if (expanded) {
        details.animate().cancel();
        details.setVisibility(View.VISIBLE);
        renderDetails();
        holder.setVisibility(View.VISIBLE);
        UiMotion.reveal(details);
      } else {
        UiMotion.conceal(details, () -> {
          // If the user toggles back to expanded before the conceal finishes, the details are
          // kept.
          if (expanded) return;
          clearDetails();
          details.setVisibility(View.GONE);
        });
        holder.setVisibility(TextUtils.isEmpty(model.consequence)
            ? View.GONE : View.VISIBLE);
      }
      if (afterToggle != null) afterToggle.run();
    }

    /**
     * Rebuilding is skipped only when the detail text is equal and actions is the very same array
     * instance; a new array holding the same views still rebuilds.
     */
    private void renderDetails() {
      if (model == null) return;
      if (TextUtils.equals(renderedDetail, model.detail)
          && renderedActions == model.actions) return;
      renderedDetail = model.detail;
      renderedActions = model.actions;
      details.removeAllViews();
      Context context = summary.getContext();
      if (!TextUtils.isEmpty(model.detail)) {
        TextView detail = new TextView(context);
        detail.setTextSize(13f);
        detail.setTextColor(context.getColor(R.color.shell_text_secondary));
        detail.setIncludeFontPadding(false);
        detail.setLineSpacing(dp(context, 3), 1f);
        detail.setText(model.detail);
        detail.setTextIsSelectable(true);
        detail.setPadding(0, dp(context, 6), 0, 0);
        details.addView(detail, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      if (model.actions.length > 0) {
        OnboardingKit.FlowRow actions = new OnboardingKit.FlowRow(
            context,
            dp(context, 8),
            dp(context, 8),
            Gravity.START);
        actions.setPadding(0, dp(context, 6), 0, 0);
        for (View action : model.actions) {
          if (action != null) {
            // A View can have only one parent, so each action is removed from wherever it is
            // before being added here.
            detach(action);
            actions.addView(action, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
          }
        }
        details.addView(actions, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }

    /**
     * Clearing renderedDetail and renderedActions forces the next renderDetails call to rebuild,
     * even for an unchanged model.
     */
    private void clearDetails() {
      details.animate().cancel();
      // removeAllViews drops only the FlowRow, so the actions are detached from it explicitly to
      // free them for another parent.
      detachAllActions();
      details.removeAllViews();
      renderedDetail = null;
      renderedActions = new View[0];
    }

    private void detachAllActions() {
      if (model == null) return;
      for (View action : model.actions) detach(action);
    }

    private static void detach(View view) {
      if (view == null || !(view.getParent() instanceof ViewGroup)) return;
      ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Undoes create and apply and drops the map entry, so a later bind with a body creates a new
     * holder.
     */
    void release() {
      detachAllActions();
      ViewGroup parent = (ViewGroup) holder.getParent();
      if (parent != null) parent.removeView(holder);
      summary.setOnClickListener(null);
      summary.setClickable(false);
      summary.setFocusable(false);
      summary.setCompoundDrawablesRelative(
          original[0], original[1], original[2], original[3]);
      summary.setStateDescription(null);
      BINDINGS.remove(summary);
    }

    /**
     * Builds a new RotateDrawable around a mutated, muted-tinted chevron; mutate keeps the tint
     * off other users of the same resource. Bounds are set here because
     * setCompoundDrawablesRelative uses each drawable's existing bounds. Returns null if the
     * resource cannot be loaded.
     */
    private static RotateDrawable chevron(Context context, boolean expanded) {
      Drawable base = context.getDrawable(R.drawable.ic_ui2_chevron);
      if (base == null) return null;
      Drawable mutable = base.mutate();
      mutable.setTintList(ColorStateList.valueOf(
          context.getColor(R.color.shell_text_muted)));
      RotateDrawable rotate = new RotateDrawable();
      rotate.setDrawable(mutable);
      rotate.setPivotX(0.5f);
      rotate.setPivotY(0.5f);
      rotate.setFromDegrees(0f);
      rotate.setToDegrees(90f);
      rotate.setLevel(expanded ? 10000 : 0);
      rotate.setBounds(0, 0, rotate.getIntrinsicWidth(), rotate.getIntrinsicHeight());
      return rotate;
    }
  }

  /**
   * Rounds to the nearest pixel; for example, 6 dp at density 2.75 gives 16.5, which rounds to 17.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}

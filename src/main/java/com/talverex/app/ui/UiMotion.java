package com.talverex.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.talverex.app.R;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Motion vocabulary for the shell: a small set of named transitions instead of ad-hoc view
 * animations scattered across the fragments. Every animation here honors the system
 * animation scales. */
public final class UiMotion {

  /**
   * Control points with y already at 1 give a fast start and a long, decelerating settle.
   */
  private static final Interpolator STANDARD =
      new PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f);

  /** Active count animators, so a changing value can retarget instead of fighting. */
  private static final Map<TextView, ValueAnimator> COUNTERS = new WeakHashMap<>();

  private UiMotion() {}

  /** Page transition: the same enter/exit animations for pushes and pops. */
  static FragmentTransaction page(Context context, FragmentTransaction transaction) {
    // Set outside the try, so reordering applies even if the animation setup fails.
    transaction.setReorderingAllowed(true);
    try {
      if (animationsEnabled(context)) {
        // The pop animations reuse the push ones, so back navigation looks the same as forward
        // navigation.
        transaction.setCustomAnimations(
            R.anim.page_enter, R.anim.page_exit, R.anim.page_enter, R.anim.page_exit);
      }
    } catch (RuntimeException ignored) {
    }
    return transaction;
  }

  static FragmentTransaction tab(
      Context context, FragmentTransaction transaction, boolean forward) {
    transaction.setReorderingAllowed(true);
    try {
      if (animationsEnabled(context)) {
        if (forward) {
          // This two-argument form sets no pop animations, so popping a tab transaction is not
          // animated.
          transaction.setCustomAnimations(R.anim.tab_enter_forward, R.anim.tab_exit_forward);
        } else {
          transaction.setCustomAnimations(R.anim.tab_enter_backward, R.anim.tab_exit_backward);
        }
      }
    } catch (RuntimeException ignored) {
    }
    return transaction;
  }

  /** Any reduce-motion signal (an animator-duration or transition scale of zero) disables
   * motion. */
  public static boolean animationsEnabled(Context context) {
    try {
      // A missing setting counts as 1. A scale of zero on either setting turns motion off.
      return Settings.Global.getFloat(context.getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
          && Settings.Global.getFloat(context.getContentResolver(),
              Settings.Global.TRANSITION_ANIMATION_SCALE, 1f) > 0f;
    } catch (RuntimeException ignored) {
      // If the settings cannot be read, motion stays on.
      return true;
    }
  }

  static Interpolator standard() {
    return STANDARD;
  }

  /** Content change (not a tab switch): cross-fade so a status word never slams in. */
  static void crossFadeText(TextView view, CharSequence next) {
    if (view == null) {
      return;
    }
    CharSequence target = next != null ? next : "";
    // Unchanged text does not restart the fade. When motion is off, alpha is still forced to 1 in
    // case an earlier fade left it partly transparent.
    if (TextUtils.equals(view.getText(), target)) {
      if (!animationsEnabled(view.getContext())) {
        view.setAlpha(1f);
      }
      return;
    }
    // Stops a running fade first, so its end state cannot override the new one.
    view.animate().cancel();
    view.setText(target);
    if (!animationsEnabled(view.getContext())) {
      view.setAlpha(1f);
      return;
    }
    view.setAlpha(0f);
    view.animate().alpha(1f).setDuration(150).setInterpolator(STANDARD).start();
  }

  /** A count that rolls to its new value instead of jumping. Starts animating from the count
   * already on screen, so re-binding mid-animation retargets smoothly. */
  static void animateCounter(TextView view, int target) {
    if (view == null) {
      return;
    }
    // Text that is not a plain integer, such as "" or "1,234", gives null and is set directly
    // without rolling.
    Integer current = parseCount(view.getText());
    if (!animationsEnabled(view.getContext()) || current == null || current == target) {
      view.setText(String.valueOf(target));
      return;
    }
    animateCounter(view, current, target, value -> String.valueOf(Math.round(value)));
  }

  /** A one-decimal value that rolls to its new value. */
  static void animateCounter(TextView view, float target) {
    if (view == null) {
      return;
    }
    Float current = parseDecimal(view.getText());
    if (!animationsEnabled(view.getContext()) || current == null
        || current.floatValue() == target) {
      // Locale.ROOT always writes '.', so parseDecimal can read the value back on the next call.
      view.setText(String.format(Locale.ROOT, "%.1f", target));
      return;
    }
    animateCounter(view, current.floatValue(), target,
        value -> String.format(Locale.ROOT, "%.1f", value));
  }

  private static void animateCounter(
      TextView view, float from, float to, java.util.function.Function<Float, String> format) {
    // Returning null drops the old entry. Cancelling fires the old end listener, which the check
    // below keeps harmless.
    COUNTERS.computeIfPresent(view, (ignored, previous) -> {
      previous.cancel();
      return null;
    });
    ValueAnimator animator = ValueAnimator.ofFloat(from, to);
    animator.setDuration(200);
    animator.setInterpolator(STANDARD);
    animator.addUpdateListener(
        animation -> view.setText(format.apply((Float) animation.getAnimatedValue())));
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Only this (still-newest) animation may clean up: a retarget that synchronously
        // cancels the old one must not evict the entry its replacement just registered.
        if (COUNTERS.get(view) == animation) {
          COUNTERS.remove(view);
        }
      }
    });
    // Registered before start, so the end listener finds this animator as the newest entry.
    COUNTERS.put(view, animator);
    animator.start();
  }

  private static Integer parseCount(CharSequence text) {
    try {
      // Null or blank text makes parseInt throw, which yields null. Surrounding whitespace is
      // tolerated.
      return Integer.parseInt(text == null ? "" : text.toString().trim());
    } catch (RuntimeException ex) {
      return null;
    }
  }

  private static Float parseDecimal(CharSequence text) {
    try {
      return Float.parseFloat(text == null ? "" : text.toString().trim());
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /** Cascade the first rows of a container in; only visible rows are animated. */
  static void staggerIn(ViewGroup container, int maxAnimated) {
    // When nothing animates, rows keep whatever alpha and translation they already have.
    if (container == null || maxAnimated <= 0 || !animationsEnabled(container.getContext())) {
      return;
    }
    int count = Math.min(container.getChildCount(), maxAnimated);
    float density = container.getResources().getDisplayMetrics().density;
    for (int index = 0; index < count; index++) {
      View child = container.getChildAt(index);
      // Hidden rows are skipped but still use up their index, so each delay stays tied to row
      // position.
      if (child == null || child.getVisibility() != View.VISIBLE) {
        continue;
      }
      child.setAlpha(0f);
      child.setTranslationY(6f * density);
      child.animate()
          .alpha(1f)
          .translationY(0f)
          .setStartDelay(30L * index)
          .setDuration(200)
          .setInterpolator(STANDARD)
          .start();
    }
  }

  /** Countdown text: a same-width tick (4:59 to 4:58) is a number updating, so it swaps in
   * place with no fade. A width change falls through to the normal cross-fade. */
  static void crossFadeTimerText(TextView view, CharSequence next) {
    if (view == null) {
      return;
    }
    CharSequence target = next != null ? next : "";
    // Digits map to '#', so "4:59" and "4:58" both become "#:##" and swap in place. "10:00" after
    // "9:59" changes width and cross-fades.
    if (skeleton(view.getText()).equals(skeleton(target))) {
      view.animate().cancel();
      view.setText(target);
      view.setAlpha(1f);
      return;
    }
    crossFadeText(view, target);
  }

  private static String skeleton(CharSequence text) {
    String raw = text == null ? "" : text.toString();
    StringBuilder out = new StringBuilder(raw.length());
    for (int index = 0; index < raw.length(); index++) {
      char current = raw.charAt(index);
      // Character.isDigit also accepts non-ASCII digits.
      out.append(Character.isDigit(current) ? '#' : current);
    }
    return out.toString();
  }

  /** Smoothly transition a text color (success flashes) — retargets from the live color. */
  static void crossFadeTextColor(TextView view, int target) {
    if (view == null) {
      return;
    }
    // The tween starts from the color currently drawn, so a change mid-flight continues from
    // there.
    int current = view.getCurrentTextColor();
    if (current == target) {
      return;
    }
    if (!animationsEnabled(view.getContext())) {
      view.setTextColor(target);
      return;
    }
    ValueAnimator animator = ValueAnimator.ofArgb(current, target);
    animator.setDuration(120);
    animator.setInterpolator(STANDARD);
    animator.addUpdateListener(
        animation -> view.setTextColor((Integer) animation.getAnimatedValue()));
    animator.start();
  }

  /** A brief acknowledgment flash when a card mutates value in place — drops the card to
   * 0.55 alpha and fades it back in. */
  static void flash(View view) {
    if (view == null) {
      return;
    }
    view.animate().cancel();
    if (!animationsEnabled(view.getContext())) {
      view.setAlpha(1f);
      return;
    }
    view.setAlpha(0.55f);
    view.animate().alpha(1f).setDuration(150).setInterpolator(STANDARD).start();
  }

  /** State-change content drops ~4dp in and lands. */
  static void reveal(View view) {
    if (view == null) {
      return;
    }
    view.animate().cancel();
    if (!animationsEnabled(view.getContext())) {
      view.setAlpha(1f);
      view.setTranslationY(0f);
      return;
    }
    float density = view.getResources().getDisplayMetrics().density;
    view.setAlpha(0f);
    view.setTranslationY(4f * density);
    view.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(150)
        .setInterpolator(STANDARD)
        .start();
  }

  /** The counterpart: fade out, reset the view's alpha and position, then run the
   * mutation. */
  static void conceal(View view, Runnable mutation) {
    if (view == null) {
      if (mutation != null) {
        mutation.run();
      }
      return;
    }
    // Cancelling drops the withEndAction of a pending conceal, so its mutation never runs. The
    // same happens when flash or reveal cancel a pending conceal.
    view.animate().cancel();
    if (!animationsEnabled(view.getContext())) {
      view.setAlpha(1f);
      view.setTranslationY(0f);
      if (mutation != null) {
        mutation.run();
      }
      return;
    }
    view.animate()
        .alpha(0f)
        .setDuration(120)
        .setInterpolator(STANDARD)
        .withEndAction(() -> {
          // Alpha and position are restored before the mutation, so the changed content shows at
          // full opacity.
          view.setAlpha(1f);
          view.setTranslationY(0f);
          if (mutation != null) {
            mutation.run();
          }
        })
        .start();
  }

  /** Rotate a chevron (level-based drawables) between collapsed and expanded. */
  static void rotateChevron(
      Context context, RotateDrawable chevron, boolean expanded) {
    if (chevron == null) {
      return;
    }
    // 0 to 10000 is the full drawable level range, mapping the chevron from its start angle to its
    // end angle.
    int target = expanded ? 10000 : 0;
    if (!animationsEnabled(context)) {
      chevron.setLevel(target);
      return;
    }
    ValueAnimator animator = ValueAnimator.ofInt(chevron.getLevel(), target);
    animator.setDuration(120);
    animator.setInterpolator(STANDARD);
    animator.addUpdateListener(
        animation -> chevron.setLevel((Integer) animation.getAnimatedValue()));
    animator.start();
  }

  /** Animate a numeric text between two values; a new call cancels the running one. */
  static void animateValue(TextView view, float from, float to,
      java.util.function.Function<Float, String> format) {
    if (view == null) {
      return;
    }
    // Shares COUNTERS with animateCounter, so either one cancels the other on the same view.
    COUNTERS.computeIfPresent(view, (ignored, previous) -> {
      previous.cancel();
      return null;
    });
    ValueAnimator animator = ValueAnimator.ofFloat(from, to);
    animator.setDuration(200);
    animator.setInterpolator(STANDARD);
    animator.addUpdateListener(
        animation -> view.setText(format.apply((Float) animation.getAnimatedValue())));
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if (COUNTERS.get(view) == animation) {
          COUNTERS.remove(view);
        }
      }
    });
    COUNTERS.put(view, animator);
    animator.start();
  }

  /** Tween a GradientDrawable's corner radius; differences under half a pixel are set
   * directly. */
  static void cornerMorph(View view, GradientDrawable drawable, float target) {
    if (view == null || drawable == null) {
      return;
    }
    float current = drawable.getCornerRadius();
    // Gaps under half a pixel would not be visible, so they skip the animator.
    if (!animationsEnabled(view.getContext()) || Math.abs(current - target) < 0.5f) {
      drawable.setCornerRadius(target);
      return;
    }
    ValueAnimator animator = ValueAnimator.ofFloat(current, target);
    animator.setDuration(120);
    animator.setInterpolator(STANDARD);
    animator.addUpdateListener(animation -> {
      drawable.setCornerRadius((Float) animation.getAnimatedValue());
      view.invalidate();
    });
    animator.start();
  }

  /** Content change: fade the container out, mutate, and reveal it back in. */
  static void swapContent(ViewGroup container, Runnable mutation) {
    // With a null container the mutation runs unanimated. A null mutation does nothing.
    if (container == null || mutation == null) {
      if (mutation != null) {
        mutation.run();
      }
      return;
    }
    // Cancelling drops a pending swap's mutation, since its end action does not run.
    container.animate().cancel();
    if (!animationsEnabled(container.getContext())) {
      mutation.run();
      container.setAlpha(1f);
      return;
    }
    container.animate().alpha(0f).setDuration(90).setInterpolator(STANDARD)
        .withEndAction(() -> {
          try {
            mutation.run();
          } finally {
            reveal(container);
          }
        })
        .start();
  }

  /** A tap acknowledges with a slight scale and settles back to 1.0 on release or cancel.
   * The touch is never consumed. */
  static void pressScale(View view) {
    if (view == null) {
      return;
    }
    // Replaces any touch listener already on the view. Returning false lets click handling
    // proceed.
    view.setOnTouchListener((pressed, event) -> {
      if (!animationsEnabled(pressed.getContext()) || !pressed.isEnabled()) {
        return false;
      }
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          pressed.animate().scaleX(0.985f).scaleY(0.985f)
              .setDuration(90).setInterpolator(STANDARD).start();
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          pressed.animate().scaleX(1f).scaleY(1f)
              .setDuration(140).setInterpolator(STANDARD).start();
          break;
        default:
          break;
      }
      return false;
    });
  }
}

/*
 * Builds Material dialogs with the app's dialog theme and window animation. Windows that are
 * neither bottom-anchored nor full-width are sized once after layout, to a SheetGeometry width and
 * a height capped near the screen height. For safety confirmations the consent revision is
 * captured at construction. The positive listener then ignores clicks if that revision has
 * changed, show() may skip the dialog or confirm it automatically, and each created dialog is
 * recorded with its revision. invalidateSafetyConfirmations later cancels and forgets recorded
 * dialogs whose revision no longer matches.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.util.NativeConsentPolicy;
import com.talverex.app.util.SheetGeometry;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/** Theme- and motion-normalized Material dialog factory. */
public final class DshaDialogBuilder extends MaterialAlertDialogBuilder {
  /**
   * When set, create skips the post-layout resize and the theme's window size is kept.
   */
  private boolean keepWindowSize;
  /**
   * Passed to SheetGeometry.dialogWindowWidth; a bare EditText does not count as a custom view.
   */
  private boolean customView;
  private final boolean safetyConfirmation;
  private DialogInterface.OnClickListener positive;
  /**
   * -1 for ordinary dialogs, whose code paths never compare it.
   */
  private final long consentRevision;
  public DshaDialogBuilder(Context context, boolean safetyConfirmation) {
    super(context, R.style.Dialog_DSHA_Material);
    this.safetyConfirmation = safetyConfirmation;
    consentRevision = safetyConfirmation
        ? new DeviceGrants(context).consentPolicy().revision() : -1;
  }
  public DshaDialogBuilder(Context context) { this(context, false); }
  DshaDialogBuilder keepWindowSize() {
    keepWindowSize = true;
    return this;
  }

  @Override public DshaDialogBuilder setView(View view) {
    customView = view != null && !(view instanceof EditText); super.setView(view);
    return this;
  }
  @Override public DshaDialogBuilder setView(int layoutId) {
    customView = true; super.setView(layoutId);
    return this;
  }

  /**
   * positive keeps the raw listener so show() can call it directly. The wrapper rereads the
   * revision at click time and drops the click if it moved since construction.
   */
  @Override public DshaDialogBuilder setPositiveButton(
      CharSequence text, DialogInterface.OnClickListener listener) {
    positive = listener;
    super.setPositiveButton(text, listener == null ? null : (dialog, which) -> {
      if (safetyConfirmation && consentRevision != new DeviceGrants(getContext())
          .consentPolicy().revision()) return;
      listener.onClick(dialog, which);
    });
    return this;
  }
  @Override public DshaDialogBuilder setPositiveButton(int textId,
      DialogInterface.OnClickListener listener) {
    return setPositiveButton(getContext().getText(textId), listener);
  }

  @Override public AlertDialog show() {
    NativeConsentPolicy policy = safetyConfirmation
        ? new DeviceGrants(getContext()).consentPolicy() : null;
    // A safety confirmation revalidates the consent revision after the positive
    // listener is attached: a stale revision yields a dialog that is never shown,
    // and a globally granted consent runs the positive action without showing it.
    if (policy != null && policy.revision() != consentRevision) return create();
    // The policy is read again just before positive is called, so a change between the two reads
    // leaves the dialog created but neither shown nor confirmed. The raw listener is called, not
    // the wrapper.
    if (positive != null && policy != null && policy.currentGlobal(consentRevision)) {
      AlertDialog dialog = create();
      if (new DeviceGrants(getContext()).consentPolicy()
          .currentGlobal(consentRevision))
        positive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
      return dialog;
    }
    return super.show();
  }
  /**
   * Posts to the main looper so dialogs are cancelled on the UI thread. It loops over a copy
   * because entries are removed inside the loop.
   */
  public static void invalidateSafetyConfirmations() {
    new Handler(Looper.getMainLooper()).post(() -> {
      for (Map.Entry<AlertDialog, Long> entry
          : new ArrayList<>(safetyDialogs.entrySet())) {
        AlertDialog dialog = entry.getKey();
        if (dialog != null && entry.getValue() != new DeviceGrants(dialog
            .getContext()).consentPolicy().revision()) {
          if (dialog.isShowing()) dialog.cancel();
          safetyDialogs.remove(dialog);
        }
      }
    });
  }

  @Override public AlertDialog create() {
    AlertDialog dialog = super.create();
    // Recorded even when show() returns without showing, so invalidation still reaches the dialog.
    if (safetyConfirmation) safetyDialogs.put(dialog, consentRevision);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setWindowAnimations(R.style.Animation_DSHA_Dialog);
      if (!keepWindowSize)
        window.getDecorView().post(() -> {
          if (!dialog.isShowing() || window.getDecorView().getWindowToken() == null) return;
          sizeOnce(window, window.getDecorView());
        });
    }
    return dialog;
  }

  /**
   * Width is the SheetGeometry dp width in pixels, capped at the display width. Height stays
   * lp.height unless the decor is taller than the screen height minus 24 dp. Example:
   * screenHeightDp 800 at density 2 gives a 1552 px cap, so a 1600 px decor is set to 1552.
   */
  private void sizeOnce(Window window, View decor) {
    WindowManager.LayoutParams lp = window.getAttributes();
    if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
        || lp.width == ViewGroup.LayoutParams.MATCH_PARENT) return;
    Resources resources = getContext().getResources();
    float density = resources.getDisplayMetrics().density;
    int width = Math.min(
        Math.round(SheetGeometry.dialogWindowWidth(
            resources.getConfiguration().screenWidthDp, customView) * density),
        resources.getDisplayMetrics().widthPixels);
    int maxHeight = Math.round((resources.getConfiguration().screenHeightDp - 24) * density);
    int height = decor.getHeight() <= maxHeight
        ? lp.height : maxHeight;
    if (width != lp.width || height != lp.height) window.setLayout(width, height);
  }

  /**
   * Weak keys let dialogs be collected once nothing else holds them; each value is the revision
   * the dialog was created under.
   */
  private static final Map<AlertDialog, Long> safetyDialogs =
      new WeakHashMap<>();
}

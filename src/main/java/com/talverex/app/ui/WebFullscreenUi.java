/*
 * Lays the activity out edge to edge and pads the content view so it clears the system bars,
 * display cutout and on-screen keyboard. install builds one ContentInsets per activity, which
 * listens for inset dispatches, keyboard animations, window focus and attach changes and
 * recomputes the content padding through render. When the activity is a Host, ContentInsets also
 * sends the space left for the page as JSON frames, keeping at most one awaiting acknowledgement
 * and queueing only the newest. The static methods reach that instance through the IME map, and
 * applySystemBars recolours the bars from the page or app theme.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.talverex.app.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebFullscreenUi {
    /**
     * Weak on both sides, so the map keeps neither a finished activity nor its ContentInsets
     * alive.
     */
    private static final Map<Activity, WeakReference<ContentInsets>> IME =
            new WeakHashMap<>();
    /**
     * Shared counter, so each ContentInsets and each cancellation gets an epoch no other one has
     * used.
     */
    private static final AtomicLong IME_EPOCH = new AtomicLong();

    public static void acknowledgeIme(Activity activity, Object identity, long frame,
                                      boolean registered) {
        // Posted to the UI thread because ContentInsets state is otherwise only touched from view
        // callbacks on that thread.
        activity.runOnUiThread(() -> {
            WeakReference<ContentInsets> owner = IME.get(activity);
            if (owner != null && owner.get() != null) {
                owner.get().acknowledge(identity, frame, registered);
            }
        });
    }

    /**
     * Drops any keyboard height and outstanding frames, then repads with the safe insets alone.
     */
    public static void cancelIme(Activity activity) {
        WeakReference<ContentInsets> owner = IME.get(activity);
        if (owner == null || owner.get() == null) {
            return;
        }
        owner.get().forgetKeyboard();
        owner.get().render();
    }

    public static void refreshIme(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            ViewCompat.requestApplyInsets(content);
        }
    }

    public interface Host {
        default Object imeBridgeIdentity() {
            return null;
        }

        default boolean sendImeFrame(Object identity, JSONObject frame) {
            return false;
        }
    }

    private WebFullscreenUi() {
    }

    /**
     * ContentInsets is created before requestApplyInsets so that its listener receives the first
     * inset dispatch.
     */
    public static void install(Activity activity) {
        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View content = activity.findViewById(android.R.id.content);
        activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        activity.getWindow().setStatusBarContrastEnforced(false);
        new ContentInsets(activity, content);
        applySystemBars(activity);
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Takes the larger of the visible bar and cutout insets and the status, cutout and caption
     * insets measured as if shown, so a hidden status bar still reserves its space; for example a
     * current top of 0 with a retained top of 63 gives 63. Navigation bars are not retained, so a
     * hidden navigation bar adds nothing.
     */
    private static Insets safeInsets(WindowInsetsCompat source) {
        Insets current = source.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        Insets retained = source.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.captionBar());
        return Insets.max(current, retained);
    }

    public static void applySystemBars(Activity activity) {
        if (PictureInPictureActivity.showing(activity)) {
            return;
        }
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(),
                        activity.getWindow().getDecorView());
        // The picture-in-picture activity supplies the page's theme colour; any other activity
        // uses the app surface colour.
        int backgroundColor = activity instanceof PictureInPictureActivity
                ? ((PictureInPictureActivity) activity).browserThemeColor()
                : activity.getColor(R.color.surface);
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            // The padding is read before the background change and written back after it, so the
            // inset padding set by render is kept.
            int left = content.getPaddingLeft();
            int top = content.getPaddingTop();
            int right = content.getPaddingRight();
            int bottom = content.getPaddingBottom();
            content.setBackgroundColor(backgroundColor);
            content.setPadding(left, top, right, bottom);
        }
        // A luminance above 0.5 counts as a light background and asks for dark bar icons.
        controller.setAppearanceLightStatusBars(
                ColorUtils.calculateLuminance(backgroundColor) > 0.5d);
        controller.setAppearanceLightNavigationBars(
                ColorUtils.calculateLuminance(backgroundColor) > 0.5d);
        activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(backgroundColor);
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The status bar stays shown while the navigation bar is hidden until the user swipes it
        // in temporarily.
        controller.show(WindowInsetsCompat.Type.statusBars());
        controller.hide(WindowInsetsCompat.Type.navigationBars());
    }

    public static void applyThemeColor(Activity activity, int themeColor) {
        // Ignores null and finishing or destroyed activities so no window is styled after
        // teardown.
        if (activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        if (activity instanceof PictureInPictureActivity) {
            ((PictureInPictureActivity) activity).applyBrowserTheme(themeColor);
        }
        applySystemBars(activity);
    }

    /**
     * Works out the content padding from the latest safe insets and keyboard height. It also
     * tracks running keyboard animations and the frame exchange with a Host bridge.
     */
    static final class ContentInsets
            extends WindowInsetsAnimationCompat.Callback
            implements OnApplyWindowInsetsListener,
            ViewTreeObserver.OnWindowFocusChangeListener,
            View.OnAttachStateChangeListener {
        private final Activity activity;
        private final View content;
        /**
         * Identity set, so each running animation object is tracked once no matter how it defines
         * equality.
         */
        private final Set<WindowInsetsAnimationCompat> imeAnimations =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * keyboard is the latest keyboard bottom inset; committedKeyboard is the value last
         * rendered while no keyboard animation ran. During an animation the padding holds
         * committedKeyboard, or 0 once expanded is set.
         */
        private int keyboard;
        private int committedKeyboard;
        private Insets safe = Insets.NONE;
        private boolean attached;
        private boolean expanded;
        /**
         * Kept so detach can remove the focus listener from the same observer it was added to.
         */
        private ViewTreeObserver focusObserver;
        private int observedWidth;
        private Object bridgeIdentity;
        private JSONObject pendingFrame;
        private JSONObject inFlightFrame;
        private long sequence;
        /**
         * frameId of the frame awaiting acknowledgement, with 0 meaning none; sequence starts at 0
         * and is only pre-incremented, so real ids are never 0.
         */
        private long inFlight;
        private long epoch = IME_EPOCH.incrementAndGet();
        /**
         * Starts true so the first cancelFrame with nothing outstanding returns early.
         */
        private boolean canceled = true;
        private boolean bridgeSupported;

        ContentInsets(Activity activity, View content) {
            // DISPATCH_MODE_STOP keeps the animation callbacks from being dispatched on to the
            // content view's children.
            super(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP);
            this.activity = activity;
            this.content = content;
            IME.put(activity, new WeakReference<>(this));
            ViewCompat.setWindowInsetsAnimationCallback(content, this);
            ViewCompat.setOnApplyWindowInsetsListener(content, this);
            content.addOnAttachStateChangeListener(this);
            // Attach listeners only fire on later attachments, so an already attached view is
            // handled here by hand.
            if (ViewCompat.isAttachedToWindow(content)) {
                onViewAttachedToWindow(content);
            }
        }

        /**
         * Keyboard height and frames count only while the view is attached and focused, the
         * activity is alive and not in picture-in-picture.
         */
        private boolean ownsKeyboard() {
            return attached && content.hasWindowFocus() && !activity.isFinishing()
                    && !activity.isDestroyed()
                    && !PictureInPictureActivity.showing(activity);
        }

        private void forgetKeyboard() {
            imeAnimations.clear();
            keyboard = 0;
            committedKeyboard = 0;
            expanded = false;
            cancelFrame();
        }

        /**
         * checkWidth runs first so a width change clears the old keyboard before new insets are
         * read.
         */
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            checkWidth();
            safe = safeInsets(insets);
            if (!ownsKeyboard()) {
                forgetKeyboard();
            } else if (imeAnimations.isEmpty()) {
                // While a keyboard animation runs, onProgress owns keyboard, so this dispatch
                // leaves it alone.
                keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            }
            render();
            if (ownsKeyboard()) {
                offerFrame(imeAnimations.isEmpty() ? "end" : "frame");
            }
            // Consumed because the insets are already turned into padding here and must not be
            // applied again below.
            return WindowInsetsCompat.CONSUMED;
        }

        @Override
        public void onPrepare(WindowInsetsAnimationCompat animation) {
            if (!ownsKeyboard()) {
                forgetKeyboard();
                render();
                return;
            }
            // Only keyboard animations are tracked; other inset animations pass through untouched.
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
                imeAnimations.add(animation);
                // Padding is released (expanded) only when the bridge has acknowledged support and
                // no frame is queued or awaiting reply. The |= keeps an earlier true.
                expanded |= bridgeSupported && inFlight == 0 && pendingFrame == null;
                render();
                offerFrame("frame");
            }
        }

        @Override
        public WindowInsetsCompat onProgress(WindowInsetsCompat insets,
                                             List<WindowInsetsAnimationCompat> animations) {
            checkWidth();
            if (attached) {
                safe = safeInsets(insets);
            }
            if (!ownsKeyboard()) {
                forgetKeyboard();
            } else if (animations.stream().anyMatch(imeAnimations::contains)) {
                keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                offerFrame("frame");
            }
            if (!ownsKeyboard()) {
                render();
            }
            return WindowInsetsCompat.CONSUMED;
        }

        @Override
        public void onEnd(WindowInsetsAnimationCompat animation) {
            // Acts only when the last tracked keyboard animation ends on an attached view; the
            // final requestApplyInsets settles the resting keyboard height.
            if (!imeAnimations.remove(animation) || !imeAnimations.isEmpty() || !attached) {
                return;
            }
            expanded = false;
            render();
            offerFrame("end");
            ViewCompat.requestApplyInsets(content);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (!hasFocus) {
                forgetKeyboard();
                render();
                return;
            }
            if (!attached) {
                return;
            }
            WindowInsetsCompat current = ViewCompat.getRootWindowInsets(content);
            // Focus returns without a visible keyboard, so the stale height is dropped and a
            // relayout forced before insets are asked for again.
            if (current == null || !current.isVisible(WindowInsetsCompat.Type.ime())) {
                forgetKeyboard();
                render();
                content.requestLayout();
            }
            ViewCompat.requestApplyInsets(content);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            attached = true;
            focusObserver = content.getViewTreeObserver();
            focusObserver.addOnWindowFocusChangeListener(this);
            ViewCompat.requestApplyInsets(content);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            attached = false;
            if (focusObserver != null && focusObserver.isAlive()) {
                focusObserver.removeOnWindowFocusChangeListener(this);
            }
            focusObserver = null;
            forgetKeyboard();
            render();
        }

        private void render() {
            // Example: closed keyboard (committed 0) opening to 900 with safe.bottom 48 and no
            // bridge keeps bottom padding at 48 through the animation, then renders 900 once it
            // ends.
            int reservedKeyboard = imeAnimations.isEmpty()
                    ? keyboard
                    : (expanded ? 0 : committedKeyboard);
            if (imeAnimations.isEmpty()) {
                committedKeyboard = keyboard;
            }
            Insets padding = PictureInPictureActivity.showing(activity)
                    ? Insets.NONE
                    : Insets.of(safe.left, safe.top, safe.right,
                    Math.max(safe.bottom, reservedKeyboard));
            // Padding is set only when it changes, to avoid needless relayouts.
            if (content.getPaddingLeft() != padding.left
                    || content.getPaddingTop() != padding.top
                    || content.getPaddingRight() != padding.right
                    || content.getPaddingBottom() != padding.bottom) {
                content.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
        }

        private void checkWidth() {
            int width = content.getWidth();
            // A width change on an already measured view, for example on rotation, makes the
            // keyboard height untrustworthy, so it is cleared. A width of 0 means not yet laid out
            // and is not recorded.
            if (observedWidth > 0 && width > 0 && width != observedWidth) {
                forgetKeyboard();
                render();
                ViewCompat.requestApplyInsets(content);
            }
            if (width > 0) {
                observedWidth = width;
            }
        }

        private void offerFrame(String phase) {
            if (!(activity instanceof Host)) {
                return;
            }
            Host host = (Host) activity;
            Object identity = host.imeBridgeIdentity();
            // Identities are compared by reference; a new bridge cancels the old one's frames and
            // must acknowledge support again.
            if (identity != bridgeIdentity) {
                cancelFrame();
                bridgeIdentity = identity;
                bridgeSupported = false;
            }
            if (identity == null) {
                return;
            }
            canceled = false;
            // Space left for the page. Example: 1080 by 2400 content, safe top 100, bottom 50,
            // sides 0, keyboard 900 gives width 1080 and height 2400 - 100 - 900 = 1400.
            int width = content.getWidth() - safe.left - safe.right;
            int height = content.getHeight() - safe.top - Math.max(safe.bottom, keyboard);
            if (width <= 0 || height <= 0) {
                return;
            }
            // A frame equal in size and phase to the queued one, or to the one awaiting reply, is
            // not sent twice.
            JSONObject comparison = pendingFrame != null ? pendingFrame : inFlightFrame;
            if (comparison != null && comparison.optInt("width") == width
                    && comparison.optInt("height") == height
                    && phase.equals(comparison.optString("phase"))) {
                return;
            }
            try {
                pendingFrame = new JSONObject()
                        .put("frameId", ++sequence)
                        .put("epoch", epoch)
                        .put("width", width)
                        .put("height", height)
                        .put("phase", phase);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            flushFrame(host);
        }

        /**
         * Only one frame awaits acknowledgement at a time; while it does, a newer frame replaces
         * the queued one, so only the latest is sent next.
         */
        private void flushFrame(Host host) {
            if (inFlight != 0 || pendingFrame == null) {
                return;
            }
            JSONObject frame = pendingFrame;
            pendingFrame = null;
            inFlight = frame.optLong("frameId");
            inFlightFrame = frame;
            boolean sent = false;
            try {
                sent = host.sendImeFrame(bridgeIdentity, frame);
            } catch (RuntimeException ignored) {
            }
            // A refused or throwing send frees the slot and marks the bridge unsupported, so
            // keyboard padding is held as usual.
            if (!sent) {
                inFlight = 0;
                inFlightFrame = null;
                bridgeSupported = false;
            }
        }

        private void acknowledge(Object identity, long frame, boolean registered) {
            // Acknowledgements for another bridge or a frame no longer awaited are ignored.
            if (identity != bridgeIdentity || frame != inFlight || inFlight == 0) {
                return;
            }
            inFlight = 0;
            inFlightFrame = null;
            bridgeSupported = registered;
            // A bridge that confirms support partway through an animation releases the held
            // keyboard padding at once.
            if (registered && !imeAnimations.isEmpty() && ownsKeyboard() && !expanded) {
                expanded = true;
                render();
            }
            if (activity instanceof Host) {
                flushFrame((Host) activity);
            }
        }

        private void cancelFrame() {
            // Nothing outstanding and already canceled, so no cancel message is sent again.
            if (canceled && inFlight == 0 && pendingFrame == null) {
                return;
            }
            canceled = true;
            // A fresh epoch sets frames built after the cancel apart from earlier ones; the cancel
            // message itself is not tracked as awaiting reply.
            epoch = IME_EPOCH.incrementAndGet();
            pendingFrame = null;
            inFlight = 0;
            inFlightFrame = null;
            bridgeSupported = false;
            if (bridgeIdentity == null || !(activity instanceof Host)) {
                return;
            }
            try {
                ((Host) activity).sendImeFrame(bridgeIdentity,
                        new JSONObject()
                                .put("phase", "cancel")
                                .put("epoch", epoch)
                                .put("frameId", ++sequence));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            } catch (RuntimeException ignored) {
            }
        }
    }
}

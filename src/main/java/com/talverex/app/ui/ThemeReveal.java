/*
 * Covers a same-class activity recreation with a snapshot of the old screen, then uncovers the new
 * one. capture copies the window into a bitmap with PixelCopy, adds a Cover over the decor, stores
 * a Pending record in the static slot, and only then runs proceed. The recreated activity calls
 * consume. It takes the slot, checks the class, freshness and animation setting, then reuses or
 * rebuilds the Cover in its own decor and animates it away after the first frame. A three-second
 * timer discards any record that nobody consumed.
 */
package com.talverex.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.talverex.app.util.ThemeMotion;

/**
 * Staged theme reveal for a same-class activity recreation.
 *
 * <p>{@link #capture} takes a {@code PixelCopy} snapshot of the origin
 * activity's window and attaches it as a full-screen cover before the caller
 * switches the theme. The recreated activity then picks the cover up through
 * {@link #consume} and reveals itself by progressively clearing the snapshot.
 * When animations are disabled or the capture is unavailable, the theme
 * switches without a cover.
 *
 * <p>The pending cover is process-owned ({@link #pending}): a new capture
 * replaces it and dismisses whatever it held.
 */
final class ThemeReveal {
    private ThemeReveal() {}

    /**
     * Serves as both PixelCopy's callback handler and the expiry timer's handler, so the Pending
     * write and its timeout both run on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The single process-owned overlay slot. */
    private static Pending pending;

    /** Only the same Activity class ({@code owner}) may continue its staged animation. */
    private record Pending(Class<? extends Activity> owner, Bitmap shot,
                           float x, float y, String style, long capturedAt, Cover holding) {
    }

    /**
     * Captures the OLD appearance and immediately places it over the host's new
     * theme. When a snapshot is taken, {@code proceed} runs only after that hold
     * cover exists, so the first recreated frame can never flash through.
     */
    static void capture(final Activity activity, final float x, final float y,
                        String requestedStyle, final Runnable proceed) {
        // Removes any earlier cover and recycles its bitmap before a new snapshot is taken.
        discard(); // never stack covers
        final String style = ThemeMotion.normalizeStyle(requestedStyle);
        View decor = activity.getWindow().getDecorView();
        final int width = decor.getWidth();
        final int height = decor.getHeight();
        // Every early exit still runs proceed, so the theme switch always happens and only the
        // animation is skipped. A zero-sized or detached decor has nothing to copy.
        if (!ThemeMotion.needsCapture(style) || !UiMotion.animationsEnabled(activity)
                || width <= 0 || height <= 0 || !decor.isAttachedToWindow()) {
            proceed.run();
            return;
        }
        final Bitmap shot;
        try {
            // A full-window ARGB_8888 bitmap costs four bytes per pixel; for example, 1080 by 2400
            // is about 10.4 MB, which is why an OutOfMemoryError is caught.
            shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | IllegalArgumentException bitmapFailure) {
            proceed.run();
            return;
        }
        // The pending record keeps only the capturing class, not the activity itself.
        final android.content.Context owner = activity;
        final Class<? extends Activity> ownerClass = activity.getClass();
        try {
            // The copy is asynchronous and its result arrives on MAIN. A failed copy, or an
            // activity that is finishing or destroyed, frees the bitmap and switches without a
            // cover.
            android.view.PixelCopy.request(activity.getWindow(), shot, result -> {
                if (result != android.view.PixelCopy.SUCCESS
                        || activity.isFinishing() || activity.isDestroyed()) {
                    shot.recycle();
                    proceed.run();
                    return;
                }
                // Built on the origin window and drawn opaque until started, so the content change
                // underneath stays hidden.
                Cover cover = new Cover(owner, shot, x, y, style);
                // Attach before the delegate switch changes the host contents.
                ((ViewGroup) decor).addView(cover, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Uses uptime rather than wall-clock time, so the age check in consume uses the
                // same clock and is unaffected by clock changes.
                final long writtenAt = SystemClock.uptimeMillis();
                Pending created = new Pending(
                        ownerClass, shot, x, y, style,
                        writtenAt, cover);
                pending = created;
                // The incoming Activity must look up this exact pending record
                // within this window, or the stale old-theme snapshot is removed.
                MAIN.postDelayed(() -> {
                    // The identity check means the timer discards only the record it created,
                    // never a later capture's record, and does nothing after a consume.
                    if (pending == created) discard();
                }, ThemeMotion.CAPTURE_TTL_MS);
                // Runs only after the cover is attached and the slot is filled, so the recreated
                // activity can find the record.
                proceed.run();
            }, MAIN);
        } catch (RuntimeException requestFailure) {
            // If the request cannot be issued, no callback will come, so the bitmap is freed and
            // proceed runs here instead.
            shot.recycle();
            proceed.run();
        }
    }

    /**
     * Consumes only the process-owned pending written by the same Activity
     * class, connecting it to the recreated holding screen. Returns whether the
     * animation started.
     */
    static boolean consume(Activity activity) {
        Pending candidate = pending;
        // The slot is cleared before any check, so a record is consumed at most once even when it
        // is rejected.
        pending = null;
        if (candidate == null) return false;
        long now = SystemClock.uptimeMillis();
        // Compares by class because recreation produces a new instance of the same class. On
        // rejection, remove both detaches the holding cover and recycles the shared bitmap.
        if (candidate.owner != activity.getClass()
                || !ThemeMotion.captureFresh(candidate.capturedAt(), now)
                || !UiMotion.animationsEnabled(activity)) {
            candidate.holding.remove();
            return false;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Cover cover;
        // If the holding cover already sits in this decor, it is reused and raised above content
        // added since. Otherwise it belongs to the old window: release(false) detaches it without
        // freeing the bitmap, and the new Cover then owns it.
        if (candidate.holding.getParent() == decor) {
            cover = candidate.holding;
            cover.bringToFront();
        } else {
            candidate.holding.release(false);
            cover = new Cover(activity, candidate.shot, candidate.x, candidate.y,
                    candidate.style);
            decor.addView(cover, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // True means the reveal is scheduled; the animation itself waits for the first frame.
        cover.startAfterFirstFrame();
        return true;
    }

    /** Drops any pending cover. Safe when nothing is pending. */
    static void discard() {
        Pending stale = pending;
        pending = null;
        // remove recycles the bitmap, because a holding cover owns it unless release(false) was
        // called.
        if (stale != null) stale.holding.remove();
    }

    /**
     * The old-appearance snapshot. Intercepts and discards touches while alive,
     * draws the reveal mask, and removes itself when done.
     */
    @SuppressLint("ViewConstructor")
    private static final class Cover extends View {
        private final Bitmap shot;
        private final BitmapShader image;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint diagonal = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final boolean rtl;
        private final float cx;
        private final float cy;
        private final String style;
        private final Path shape = new Path();
        /**
         * Raw animator value from 0 to 1; it stays 0 until start runs.
         */
        private float progress;
        /**
         * Controls whether remove and onDetachedFromWindow may recycle shot. release(false) clears
         * it when another Cover takes the bitmap over.
         */
        private boolean ownsShot = true;
        private boolean started;

        Cover(android.content.Context context, Bitmap shot, float cx, float cy, String style) {
            super(context);
            this.shot = shot;
            this.cx = cx;
            this.cy = cy;
            this.style = style;
            image = new BitmapShader(shot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(image);
            rtl = context.getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
            // INVERSE_WINDING fills everything outside the circle, so the old screen stays visible
            // around a growing hole.
            shape.setFillType(Path.FillType.INVERSE_WINDING);
            // The hidden old screen must neither be announced nor focused.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Together with onTouchEvent returning true, this swallows every touch while the cover
            // exists.
            setClickable(true); // intercept touches to the screen below
        }

        /**
         * Waits for the recreated holding window to publish its first frame,
         * then begins the short gradual opening of the newly rendered screen.
         */
        void startAfterFirstFrame() {
            // Pre-draw fires just before the next frame, and start is posted for the following
            // animation tick, so the new screen has drawn once under the cover. The isAlive check
            // is needed because removing a listener from a dead observer throws.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    postOnAnimation(Cover.this::start);
                    return true;
                }
            });
            // Forces a frame so the listener fires even when nothing else is pending.
            invalidate();
        }

        private void start() {
            // Does nothing if the cover was removed or its bitmap recycled, for example by
            // discard, before the frame came.
            if (started || !isAttachedToWindow() || shot.isRecycled()) return;
            started = true;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(ThemeMotion.durationMs(style));
            // Timing stays linear here; onDraw eases fade and radial through revealFraction, while
            // diagonal uses the raw value.
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                progress = (float) value.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                // Both end and cancel detach the cover and free the bitmap, so a cover never stays
                // on screen after its animation.
                @Override public void onAnimationEnd(Animator animation) { remove(); }
                @Override public void onAnimationCancel(Animator animation) { remove(); }
            });
            animator.start();
        }

        /** Keeps the bitmap alive while pending moves the cover to the next host. */
        void release(boolean recycleBitmap) {
            // Called with false when moving to a new host, so neither this cover's later detach
            // nor its remove frees the bitmap the new Cover draws.
            ownsShot = recycleBitmap;
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
        }

        void remove() {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
            // removeView also triggers onDetachedFromWindow, and the isRecycled checks keep the
            // two paths from recycling twice.
            if (ownsShot && !shot.isRecycled()) shot.recycle();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Frees the bitmap only once started, so a holding cover detaching with its dying
            // window does not free the bitmap that pending still points to.
            if (ownsShot && started && !shot.isRecycled()) shot.recycle();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (shot.isRecycled()) return;
            float width = getWidth();
            float height = getHeight();
            // Diagonal uses the raw animator progress; fade and radial use the
            // eased reveal fraction.
            float eased = ThemeMotion.revealFraction(progress);
            // Before the start, the whole snapshot is drawn opaque; this is what hides the new
            // screen during the hold.
            if (!started || progress <= 0f) {
                paint.setAlpha(255);
                canvas.drawRect(0, 0, width, height, paint);
                return;
            }
            switch (style) {
                case "diagonal": {
                    float[] gradient = ThemeMotion.diagonalGradient(
                            width, height, rtl, progress);
                    // The gradient mask turns the old image itself transparent.
                    LinearGradient mask = new LinearGradient(
                            gradient[0], gradient[1], gradient[2], gradient[3],
                            Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
                    diagonal.setShader(new ComposeShader(
                            image, mask, PorterDuff.Mode.DST_IN));
                    canvas.drawRect(0, 0, width, height, diagonal);
                    break;
                }
                case "fade":
                    // For example, an eased fraction of 0.25 gives alpha round(0.75 × 255) = 191.
                    paint.setAlpha(Math.round((1f - eased) * 255f));
                    canvas.drawRect(0, 0, width, height, paint);
                    break;
                default: {
                    // Covers radial and any other style name; the radius grows from 0 to the full
                    // maxRadius as eased reaches 1.
                    float radius = ThemeMotion.maxRadius(width, height, cx, cy) * eased;
                    shape.reset();
                    shape.setFillType(Path.FillType.INVERSE_WINDING);
                    shape.addCircle(cx, cy, radius, Path.Direction.CW);
                    paint.setAlpha(255);
                    canvas.drawPath(shape, paint);
                    break;
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes every event so nothing reaches the views under the cover.
            return true;
        }
    }
}

/*
 * Builds intents that open the browser preview and remembers one registered
 * PictureInPictureActivity through a weak reference. When registered, it also stores that
 * activity's ready page identity and fallback preference. The conversation builders aim at
 * WebPreviewActivity, but they reuse the live activity's class when it still matches both the
 * current identity and the current preference. Route extras tie each request to a generation and
 * an instance, which current checks later; copy moves these extras from one intent to another.
 */
package com.talverex.app.ui;

import android.content.Context;

import com.talverex.app.core.HarnessController;
import com.talverex.app.util.PreviewPageSession;

import java.lang.ref.WeakReference;

public final class BrowserConversationRoute {
    public static final String MODE = "dsha-browser-mode";
    public static final String GENERATION = "dsha-route-generation";
    public static final String INSTANCE = "dsha-route-instance";
    public static final String SESSION = "dsha-route-session";
    public static final String REQUEST = "dsha-route-request";
    public static final String QUESTION = "dsha-route-question";
    /**
     * The weak reference means this static field does not keep the activity alive. The identity
     * and preference are snapshots taken in register.
     */
    private static WeakReference<PictureInPictureActivity> browser =
            new WeakReference<>(null);
    private static PreviewPageSession.Identity browserIdentity;
    private static boolean browserPreference;

    private BrowserConversationRoute() { }

    /**
     * Returns null once the activity is gone, finishing or destroyed; taskId returns -1 in the
     * same cases.
     */
    static PictureInPictureActivity owner() {
        PictureInPictureActivity activity = browser.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed()
                ? null : activity;
    }

    static int taskId() {
        PictureInPictureActivity activity = browser.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed()
                ? -1 : activity.getTaskId();
    }

    /**
     * The URL comes from the ready identity's authUrl, or is null when there is none, and no
     * cookie is sent. REQUEST gets a random UUID, so no two route intents share a REQUEST value.
     */
    public static android.content.Intent conversation(Context context, long generation,
            String instance, String session) {
        PreviewPageSession.Identity identity =
                HarnessController.get(context).getReadyWebPageIdentity();
        return conversation(context, identity == null ? null : identity.authUrl(),
                null)
                .putExtra(GENERATION, generation)
                .putExtra(INSTANCE, instance)
                .putExtra(SESSION, session)
                .putExtra(REQUEST, java.util.UUID.randomUUID().toString());
    }

    public static android.content.Intent question(Context context, long generation,
            String instance, String session) {
        return conversation(context, generation, instance, session)
                .putExtra(QUESTION, true);
    }

    public static android.content.Intent conversation(Context context, String url,
            String cookie) {
        android.content.Intent intent =
                new android.content.Intent(context, WebPreviewActivity.class);
        PictureInPictureActivity live = browser.get();
        PreviewPageSession.Identity target =
                HarnessController.get(context).getReadyWebPageIdentity();
        // All four conditions must hold before the live activity's class is reused; otherwise the
        // intent opens WebPreviewActivity.
        if (live != null && !live.isFinishing() && !live.isDestroyed()
                && target != null
                && browserPreference == PreviewFallback.preferred(context)
                && target.equals(browserIdentity)) {
            intent.setClass(context, live.getClass());
        }
        // NEW_TASK allows starting from a context that is not an activity. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
        return intent.putExtra(MODE, "FULL")
                .putExtra("url", url)
                .putExtra("cookie", cookie)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    static void register(PictureInPictureActivity activity) {
        browser = new WeakReference<>(activity);
        browserIdentity = HarnessController.get(activity).getReadyWebPageIdentity();
        browserPreference = PreviewFallback.preferred(activity);
    }
    /**
     * Clears the record only when the activity passed in is the one registered, so tearing down an
     * older activity cannot erase a newer registration. browserPreference is left unchanged.
     */
    static void unregister(PictureInPictureActivity activity) {
        if (browser.get() == activity) {
            browser.clear();
            browserIdentity = null;
        }
    }

    /**
     * An intent without GENERATION always counts as current. Otherwise it needs a non-null
     * expected identity whose generation and instance id both match.
     */
    public static boolean current(android.content.Intent intent,
            PreviewPageSession.Identity expected) {
        if (!intent.hasExtra(GENERATION)) {
            return true;
        }
        return expected != null
                && intent.getLongExtra(GENERATION, -1L) == expected.generation()
                && expected.instanceId().equals(intent.getStringExtra(INSTANCE));
    }

    /**
     * MODE, INSTANCE, SESSION and REQUEST are copied as strings, GENERATION as a long and QUESTION
     * as a boolean. Any extra missing from the source is skipped, so the target keeps its own
     * value for it.
     */
    static void copy(android.content.Intent source, android.content.Intent target) {
        for (String name : new String[] {
                MODE, INSTANCE, SESSION, REQUEST
        }) {
            if (source.hasExtra(name)) {
                target.putExtra(name, source.getStringExtra(name));
            }
        }
        if (source.hasExtra(GENERATION)) {
            target.putExtra(GENERATION, source.getLongExtra(GENERATION, -1L));
        }
        if (source.hasExtra(QUESTION)) {
            target.putExtra(QUESTION,
                    source.getBooleanExtra(QUESTION, false));
        }
    }
}

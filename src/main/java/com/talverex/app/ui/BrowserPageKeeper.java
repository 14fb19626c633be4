/*
 * Keeps at most one preview page alive across WebPreviewActivity instances through a process-wide
 * singleton. An activity calls acquire to take the page, reusing the kept one or creating it, and
 * detach when it leaves, so the page survives without an owner until a later acquire revives it.
 * The retire entry points, memory callbacks and ready-web-session changes all end the page through
 * retireLocked, which clears the shared state, logs a RETIRE event, removes the view from its
 * parent and disposes the page. All mutable fields are guarded by the instance's own monitor.
 */
package com.talverex.app.ui;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talverex.app.core.HarnessController;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.WebPageDiagnosticText;

import java.lang.ref.WeakReference;

/**
 * 预览页保活管理器 —— 活 Activity 引用的集中落点。
 *
 * Activity 级的页面资源整体放进 {@link WebPreviewActivity.Retained} 由它持有。Activity 被销毁时
 * {@link #detach} 只摘引用并记失效时刻；新实例经 {@link #acquire} 接回同一份页面。
 * 失效由 {@link #retire} 等入口收口，每次都经 {@link WebPageDiagnostics#keepAlive} 写一条结构化事件。
 */
public final class BrowserPageKeeper implements ComponentCallbacks2 {

    /**
     * Reason strings passed to detach and the retire methods; stored values go through
     * WebPageDiagnosticText.reasonCode, and the keeper itself uses EMPTY, TRIM, TASK_REMOVED and
     * WEB_SESSION.
     */
    public static final String REASON_FINISH = "finish";
    public static final String REASON_RENDERER = "renderer";
    public static final String REASON_CONFIG = "config";
    public static final String REASON_TRIM = "trim";
    public static final String REASON_TASK_REMOVED = "task-removed";
    public static final String REASON_ORIGIN_RESTORE = "origin-restore";
    public static final String REASON_EMPTY = "empty";
    public static final String REASON_FALLBACK = "fallback";
    public static final String REASON_SYSTEM = "system";
    public static final String REASON_RELOAD = "reload";
    public static final String REASON_IDENTITY = "identity";
    public static final String REASON_INIT_FAILED = "init-failed";
    public static final String REASON_SESSION_CHANGED = "session-changed";
    public static final String REASON_WEB_SESSION = "web-session";

    /**
     * Time source for detachedAt; forApplication supplies SystemClock.elapsedRealtime, so
     * timestamps are monotonic milliseconds since boot and unaffected by wall-clock changes.
     */
    interface Clock {
        long now();
    }

    private final Context context;
    private final Clock clock;

    /**
     * The singleton holds a Context; forApplication stores the application context whenever
     * getApplicationContext returns one.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static BrowserPageKeeper instance;

    // 全部字段只在本对象的同步块内访问，自身即同步锁。
    @Nullable
    private WebPreviewActivity.Retained page;
    /**
     * Starts as an empty weak reference so owner.get() can be compared without null checks, and
     * the keeper does not keep a destroyed activity reachable.
     */
    private WeakReference<WebPreviewActivity> owner = new WeakReference<>(null);
    /**
     * Zero means "not detached"; acquire treats a value above zero together with an existing page
     * as a revival.
     */
    private long detachedAt;
    private String detachedReason = "";
    private String retiredReason = "";
    /**
     * Counters only grow; attaches counts revivals only, not first-time acquires.
     */
    private int attaches;
    private int detaches;
    private int retires;
    private boolean observingRuntime;
    /**
     * One Runnable instance is registered with the controller; observingRuntime stops it being
     * added twice.
     */
    private final Runnable runtimeReadyChanged = this::onRuntimeReadyChanged;

    @NonNull
    public static BrowserPageKeeper forApplication(@NonNull Context context) {
        Context appContext = context;
        try {
            Context maybeApp = context.getApplicationContext();
            if (maybeApp != null) {
                appContext = maybeApp;
            }
        } catch (RuntimeException ignored) {
            // 没有 ApplicationContext 的环境直接沿用传入 context。
        }
        synchronized (BrowserPageKeeper.class) {
            // Compared by identity, so a different application context replaces the singleton with
            // a new keeper holding no page.
            if (instance == null || instance.context != appContext) {
                instance = new BrowserPageKeeper(
                        appContext, SystemClock::elapsedRealtime, true);
            }
            return instance;
        }
    }

    BrowserPageKeeper(@NonNull Context context, @NonNull Clock clock, boolean observeMemory) {
        this.context = context;
        this.clock = clock;
        if (observeMemory) {
            try {
                // Registration routes onTrimMemory and onLowMemory into trimMemory; if it throws,
                // the keeper simply runs without memory callbacks.
                context.registerComponentCallbacks(this);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Activity 接管页面：复活时交还失效前保留的同一份 Retained；首次使用或失效后则新建。
     */
    @NonNull
    public synchronized WebPreviewActivity.Retained acquire(@NonNull WebPreviewActivity activity) {
        // Computed before any field is cleared: an acquire while another activity still owns the
        // page has detachedAt at 0, so it takes over silently without an ATTACH event.
        boolean revived = page != null && detachedAt > 0L;
        String carried = detachedReason;
        if (page == null) {
            page = new WebPreviewActivity.Retained();
        }
        // A view can have only one parent, so it is detached from any previous host before the new
        // activity adds it to its own hierarchy.
        if (page.view != null) {
            // 防御性摘除：永远不带着旧宿主残留接回页面。
            android.view.ViewParent parent = page.view.getParent();
            if (parent instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) parent).removeView(page.view);
            }
        }
        page.keeper = this;
        page.owner = new WeakReference<>(activity);
        owner = new WeakReference<>(activity);
        detachedAt = 0L;
        detachedReason = "";
        if (revived) {
            attaches++;
            WebPageDiagnostics.keepAlive(context, "ATTACH", carried,
                    generationOf(page), page.ready);
        }
        // Runs on every acquire so a failed listener registration is retried.
        observeRuntime();
        return page;
    }

    /**
     * Activity 发起离场：只清除 owner 引用并记下离场时刻与原因，保留页面视图；
     * 页面没有视图时直接失效并返回 false。
     */
    public synchronized boolean detach(@NonNull WebPreviewActivity activity,
                                       @NonNull String reason) {
        // Only the current owner may detach; a stale activity calling after a newer one acquired
        // gets false and leaves the page alone.
        if (page == null || owner.get() != activity) {
            return false;
        }
        owner.clear();
        // A page without a view has nothing worth keeping, so it is retired at once with
        // REASON_EMPTY and the caller learns nothing was kept.
        if (page.view == null) {
            retireLocked(REASON_EMPTY);
            return false;
        }
        detachedAt = clock.now();
        // The stored reason is normalized by reasonCode, while the DETACH event below logs the raw
        // reason.
        detachedReason = WebPageDiagnosticText.reasonCode(reason);
        WebPageDiagnostics.keepAlive(context, "DETACH", reason, generationOf(page), page.ready);
        detaches++;
        return true;
    }

    /**
     * 仅当给定页面仍是当前页面且无人持有时失效它；校验与失效在同一同步锁内完成。
     */
    synchronized void retireDetached(@NonNull WebPreviewActivity.Retained retained,
                                     @NonNull String reason) {
        // Reference comparison stops a caller holding an older Retained from ending a newer page;
        // a non-null owner means the page was reacquired in the meantime.
        if (page == null || page != retained || owner.get() != null) {
            return;
        }
        retireLocked(reason);
    }

    /** 当前 owner 退出时调用；只有传入的 Activity 仍是 owner 才失效页面。 */
    public boolean retireFrom(@NonNull WebPreviewActivity activity, @NonNull String reason) {
        synchronized (this) {
            if (page == null || owner.get() != activity) {
                return false;
            }
            retireLocked(reason);
            return true;
        }
    }

    /** 无条件失效已保活的页面。 */
    public boolean retire(@NonNull String reason) {
        synchronized (this) {
            if (page == null) {
                return false;
            }
            retireLocked(reason);
            return true;
        }
    }

    /**
     * 系统内存告急：只处置无人认领的页面，当前被 Activity 持有的页面不动。
     */
    public boolean trimMemory(int level) {
        synchronized (this) {
            // Only these three levels reclaim; for example TRIM_MEMORY_UI_HIDDEN returns false,
            // and onLowMemory is mapped to TRIM_MEMORY_COMPLETE.
            boolean reclaim = level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                    || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                    || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
            if (!reclaim || page == null || owner.get() != null) {
                return false;
            }
            retireLocked(REASON_TRIM);
            return true;
        }
    }

    /** 应用任务被滑走：失效保活页面。 */
    public boolean onTaskRemoved() {
        synchronized (this) {
            if (page == null) {
                return false;
            }
            retireLocked(REASON_TASK_REMOVED);
            return true;
        }
    }

    /**
     * 清理无人持有的孤儿页面；若页面已有 owner 则什么也不做并返回 false。
     */
    public boolean retireDetachedPage(@NonNull String reason) {
        synchronized (this) {
            if (page == null || owner.get() != null) {
                return false;
            }
            retireLocked(reason);
            return true;
        }
    }

    /**
     * 无需拉起 Activity 的保活查询。单例不存在即返回 false，
     * 不会凭空创建持有 Context 的管理器。
     */
    public static boolean hasKeptPage() {
        BrowserPageKeeper current;
        // The instance is read under the class lock and hasPage runs after releasing it, so the
        // class lock and the instance lock are never held together here.
        synchronized (BrowserPageKeeper.class) {
            current = instance;
        }
        return current != null && current.hasPage();
    }

    private synchronized boolean hasPage() {
        return page != null;
    }

    @Nullable
    public synchronized WebPreviewActivity.Retained page() {
        return page;
    }

    /** 是否有页面且正被某个 Activity 持有。 */
    public synchronized boolean isAttached() {
        return page != null && owner.get() != null;
    }

    public synchronized boolean owns(@NonNull WebPreviewActivity activity) {
        return page != null && owner.get() == activity;
    }

    public synchronized boolean hasDetachedPage() {
        // Unlike isAttached, this also requires a view, matching the condition under which detach
        // keeps a page instead of retiring it.
        return page != null && page.view != null && owner.get() == null;
    }

    public synchronized long detachedAt() {
        return detachedAt;
    }

    @NonNull
    public synchronized String lastDetachedReason() {
        return detachedReason;
    }

    @NonNull
    public synchronized String lastRetiredReason() {
        return retiredReason;
    }

    public synchronized int attaches() {
        return attaches;
    }

    public synchronized int detaches() {
        return detaches;
    }

    public synchronized int retires() {
        return retires;
    }

    @Override
    public void onTrimMemory(int level) {
        trimMemory(level);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    /** 系统内存不足按最高级别处理。 */
    @Override
    public void onLowMemory() {
        trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    private void observeRuntime() {
        // Called only from acquire, so the flag is read under the instance lock.
        if (observingRuntime) {
            return;
        }
        try {
            HarnessController.get(context).addReadyWebPageListener(runtimeReadyChanged);
            observingRuntime = true;
        } catch (RuntimeException | LinkageError ignored) {
            // 拿不到控制器时不监听，下次 acquire 再试。
        }
    }

    /** 就绪 Web 会话变化时，失效已不对应该会话的无主页面。 */
    private void onRuntimeReadyChanged() {
        // Snapshots the page under the lock, asks the controller outside it, then re-checks that
        // the same page is still current and unowned before retiring, since either may change
        // while the lock is released.
        WebPreviewActivity.Retained snapshot;
        synchronized (this) {
            snapshot = page;
            if (snapshot == null || owner.get() != null) {
                return;
            }
        }
        PreviewPageSession.Identity identity = snapshot.pageSession.identity();
        try {
            HarnessController controller = HarnessController.get(context);
            PreviewPageSession.Identity ready = controller.getReadyWebPageIdentity();
            // With a ready identity the page survives only if it matches exactly; with none, the
            // controller decides whether this page's session is still kept.
            boolean retained = ready != null
                    ? ready.equals(identity)
                    : controller.isWebSessionRetained(identity);
            if (retained) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }
        synchronized (this) {
            if (page != snapshot || owner.get() != null) {
                return;
            }
            retireLocked(REASON_WEB_SESSION);
        }
    }

    private void retireLocked(@NonNull String reason) {
        // Caller must hold the instance lock. Generation and ready are read before page is cleared
        // so the RETIRE event still describes the old page.
        WebPreviewActivity.Retained old = page;
        long generation = generationOf(old);
        boolean ready = old != null && old.ready;
        page = null;
        detachedAt = 0L;
        detachedReason = "";
        retiredReason = WebPageDiagnosticText.reasonCode(reason);
        // Counted and recorded even when there was no page, before the early return below.
        retires++;
        // 失效时把旧 owner 一并除名。
        owner.clear();
        if (old == null) {
            return;
        }
        WebPageDiagnostics.keepAlive(context, "RETIRE", retiredReason, generation, ready);
        // Links back to the keeper and activity are broken before dispose so the retired page
        // points at neither.
        old.keeper = null;
        old.owner.clear();
        // 先把页面视图从宿主卸下，再释放页面。
        if (old.view != null) {
            android.view.ViewParent parent = old.view.getParent();
            if (parent instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) parent).removeView(old.view);
            }
        }
        // Disposal happens last, after the view has left its host.
        old.dispose();
    }

    /** 页面的 generation；无页面或无身份时为 -1。 */
    static long generationOf(@Nullable WebPreviewActivity.Retained retained) {
        // Returns -1 when there is no page or no session identity, so diagnostics always receive a
        // number.
        if (retained == null) {
            return -1L;
        }
        PreviewPageSession.Identity identity = retained.pageSession.identity();
        return identity == null ? -1L : identity.generation();
    }
}

package com.talverex.app.vscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.ForegroundActivity;
import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.capabilities.CapabilityResult;
import com.talverex.app.device.DeviceTransportResult;
import com.talverex.app.util.UiText;
import com.talverex.app.util.VirtualScreenBootstrap;
import com.talverex.app.util.VirtualScreenCoreIdentity;
import com.talverex.app.util.VirtualScreenDisplayPreset;
import com.talverex.app.util.VirtualScreenHandshake;
import com.talverex.app.util.VirtualScreenLifecycleState;
import com.talverex.app.util.VirtualScreenPolicy;
import com.talverex.app.util.VirtualScreenPreviewPolicy;

import java.io.File;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Owner of the process's virtual screen: starts the privileged core through a device channel,
 * journals it so an orphaned core is closed on the next start of the app, talks to it through the
 * transport, and presents its preview over the app's screens while it runs.
 */
public final class VirtualScreenManager implements VirtualScreenAccessibility.ObservedPixels {
    private static VirtualScreenManager instance;
    /** Runs core commands instead of the chosen channel's transport when set (the host stand-in). */
    static volatile VirtualScreenChannel host;

    private final Context context;
    private final VirtualScreenJournal journal;
    private final VirtualScreenTransport transport = new VirtualScreenTransport();
    final VirtualScreenSemanticAdapter adapter = new VirtualScreenSemanticAdapter();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "vscreen-manager");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Foreground foreground = new Foreground();
    private volatile VirtualScreenLifecycleState state = VirtualScreenLifecycleState.STOPPED;
    private volatile VirtualScreenHandshake handshake;
    private volatile JSONObject status = new JSONObject();
    private volatile String channelId = "";
    private volatile String lastCode = "";
    private volatile long epoch, revision = -1, revokedEpoch = -1;
    private boolean recovered;
    private String pendingCommand = "";

    private VirtualScreenManager(Context context) {
        this.context = context;
        VirtualScreenJournal opened = null;
        try {
            File root = new File(context.getFilesDir(), "vscreen");
            if (root.isDirectory() || root.mkdirs()) opened = new VirtualScreenSessionJournal(root);
        } catch (Exception unavailable) {
            lastCode = "VSCREEN_JOURNAL_UNAVAILABLE";
        }
        journal = opened;
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity activity) { foreground.refresh(); }
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivityCreated(Activity activity, Bundle state) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                @Override public void onActivityDestroyed(Activity activity) {}
            });
        }
    }

    public static synchronized VirtualScreenManager from(Context context) {
        if (instance == null) {
            instance = new VirtualScreenManager(context.getApplicationContext());
            instance.worker.execute(instance::recover);
        }
        return instance;
    }

    public static boolean supported(Context context) {
        return VirtualScreenPolicy.supported(Build.VERSION.SDK_INT);
    }

    public Foreground foreground() {
        return foreground;
    }

    public VirtualScreenLifecycleState state() {
        return state;
    }

    public boolean cleanupPending() {
        return state.cleanupPending();
    }

    /** Diagnostic code of the last failure; "" after a success. */
    public String lastCode() {
        return lastCode;
    }

    /** The running core's last status (displayId, generation, width, height, package...). */
    public JSONObject status() {
        return status;
    }

    /** A session that journalled a core and died leaves it running: close it now. */
    private synchronized void recover() {
        if (recovered) return;
        recovered = true;
        JSONObject record;
        try {
            record = journal == null ? null : journal.load();
        } catch (Exception invalid) {
            lastCode = "VSCREEN_JOURNAL_INVALID";
            return;
        }
        if (record == null || "STOPPED".equals(record.optString("state"))) return;
        try {
            handshake = VirtualScreenHandshake.parse(record.optString("handshake"));
        } catch (RuntimeException none) {
            handshake = null;
        }
        channelId = record.optString("channel");
        epoch = record.optLong("epoch") + 1;
        setState(VirtualScreenLifecycleState.DISCONNECTED);
        close();
    }

    /** Starts a screen in the orientation; "" when started, else the diagnostic code. Blocking. */
    public synchronized String start(String orientation) {
        recover();
        if (!supported(context)) return failed("VSCREEN_API_30_REQUIRED");
        boolean landscape = "landscape".equals(orientation);
        if (!landscape && !"portrait".equals(orientation)) return failed("INVALID_ORIENTATION");
        if (state == VirtualScreenLifecycleState.READY && revokedEpoch != epoch
                && request("/vscreen/status", "").optBoolean("ok")) {
            lastCode = "";
            return "";
        }
        if (state != VirtualScreenLifecycleState.STOPPED && !close().isEmpty()) return failed("VSCREEN_CLOSE_UNKNOWN");
        if (journal == null) return failed("VSCREEN_JOURNAL_UNAVAILABLE");
        VirtualScreenChannel channel = VirtualScreenChannels.choose(context);
        if (channel == null) return failed("DEVICE_CHANNEL_UNAVAILABLE");
        VirtualScreenDisplayPreset.Preset preset = VirtualScreenDisplayPreset.resolve(context
                .getSharedPreferences("talverex", Context.MODE_PRIVATE).getString(VirtualScreenDisplayPreset.KEY_PRESET, null));
        int[] size = preset.size(landscape);
        channelId = channel.id();
        epoch++;
        setState(VirtualScreenLifecycleState.STARTING);
        DeviceTransportResult result = run(channel, VirtualScreenCore.command(context.getPackageCodePath(), "launch",
                String.valueOf(size[0]), String.valueOf(size[1]), String.valueOf(preset.density)));
        VirtualScreenHandshake started = VirtualScreenHandshake.started(result.output);
        if (started == null) {
            String code = VirtualScreenBootstrap.error(result.output);
            if (code.isEmpty() && result.outcome.state == CapabilityResult.State.UNKNOWN) {
                setState(VirtualScreenLifecycleState.START_UNKNOWN);
                return failed("VSCREEN_START_RESULT_UNKNOWN");
            }
            setState(VirtualScreenLifecycleState.STOPPED);
            return failed(code.isEmpty() ? "DEVICE_CHANNEL_UNAVAILABLE" : VirtualScreenBootstrap.diagnosticCode("VSCREEN_" + code));
        }
        handshake = started;
        JSONObject live = transport.request(started, "/vscreen/status", "");
        if (!live.optBoolean("ok")) {
            setState(VirtualScreenLifecycleState.DISCONNECTED);
            return failed("VSCREEN_TRANSPORT_UNAVAILABLE");
        }
        status = live;
        setState(VirtualScreenLifecycleState.READY);
        lastCode = "";
        return "";
    }

    /** Closes the core and proves it exited; "" when stopped, else VSCREEN_CLOSE_UNKNOWN. Blocking. */
    public synchronized String stop() {
        recover();
        String code = close();
        if (code.isEmpty()) lastCode = "";
        return code;
    }

    /** Ends the screen because an authority went away (root switched off, mode changed...). */
    public void revokeFor(String reason) {
        long revoked = epoch;
        revokedEpoch = revoked;
        adapter.clear();
        worker.execute(() -> {
            synchronized (this) {
                if (epoch == revoked && state != VirtualScreenLifecycleState.STOPPED) {
                    close();
                    if (state == VirtualScreenLifecycleState.STOPPED) lastCode = "VSCREEN_REVOKED";
                }
            }
        });
    }

    private String close() {
        VirtualScreenHandshake closing = handshake;
        adapter.clear();
        if (closing == null) {
            setState(VirtualScreenLifecycleState.STOPPED);
            return "";
        }
        setState(VirtualScreenLifecycleState.CLOSING);
        transport.request(closing, "/vscreen/close", "");
        VirtualScreenCoreIdentity.Exit exit = VirtualScreenCoreIdentity.Exit.UNKNOWN;
        VirtualScreenChannel channel = VirtualScreenChannels.find(channelId);
        String command = VirtualScreenCore.command(context.getPackageCodePath(), "exit-proof", closing.identity.encode());
        for (int attempt = 0; attempt < 10 && channel != null; attempt++) {
            exit = closing.identity.proof(run(channel, command).output);
            if (exit != VirtualScreenCoreIdentity.Exit.ALIVE) break;
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (exit != VirtualScreenCoreIdentity.Exit.EXITED) {
            setState(VirtualScreenLifecycleState.CLOSE_UNKNOWN);
            return failed("VSCREEN_CLOSE_UNKNOWN");
        }
        handshake = null;
        status = new JSONObject();
        setState(VirtualScreenLifecycleState.STOPPED);
        return "";
    }

    private DeviceTransportResult run(VirtualScreenChannel channel, String command) {
        pendingCommand = command;
        try {
            VirtualScreenChannel stand = host;
            return (stand != null ? stand : channel).startTyped(context, command);
        } finally {
            pendingCommand = "";
        }
    }

    /** A launch ticket only for the command this manager is running right now; "" otherwise. */
    public String adbLaunchTicketFor(String command) {
        if (command == null || !command.equals(pendingCommand)) return "";
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder ticket = new StringBuilder();
        for (byte value : bytes) ticket.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        return ticket.toString();
    }

    private void setState(VirtualScreenLifecycleState next) {
        state = next;
        revision++;
        try {
            if (journal != null) {
                VirtualScreenHandshake current = handshake;
                journal.save(revision, new JSONObject().put("state", next.name()).put("channel", channelId)
                        .put("epoch", epoch).put("handshake", current == null ? "" : current.payload())
                        .put("generation", status.optString("generation")).put("displayId", status.optInt("displayId", -1)));
            }
        } catch (Exception unsaved) {
            lastCode = "VSCREEN_JOURNAL_UNAVAILABLE";
        }
        foreground.refresh();
    }

    private String failed(String code) {
        lastCode = code;
        return code;
    }

    /** One core request; a lost core turns the state DISCONNECTED. */
    public JSONObject request(String path, String query) {
        VirtualScreenHandshake current = handshake;
        if (current == null || state != VirtualScreenLifecycleState.READY) {
            return VirtualScreenTransport.failure("VSCREEN_NOT_RUNNING", false);
        }
        JSONObject result = transport.request(current, path, query);
        if ("/vscreen/status".equals(path)) {
            if (result.optBoolean("ok")) status = result;
            else if ("VSCREEN_TRANSPORT_UNAVAILABLE".equals(result.optString("error")) && current == handshake) {
                setState(VirtualScreenLifecycleState.DISCONNECTED);
            }
        } else if (com.talverex.app.util.VirtualScreenRoutes.mutatesCore(path)) {
            adapter.invalidateObserved();
        }
        return result;
    }

    /** An agent's brokered request on the screen's app window: see, anchor, anchored-click, type, read or click. */
    public JSONObject semantic(String route, CapabilityBroker broker, CapabilityRequest request,
            BooleanSupplier authority, int display, JSONObject arguments) {
        switch (route) {
            case "type":
                return adapter.type(broker, request, authority, display, arguments.optString("text"));
            case "read":
            case "click":
                return adapter.control(broker, request, authority, display,
                        route.equals("read") ? "read" : arguments.optString("action", "click"), arguments);
            default:
                return adapter.observed(broker, request, authority, display, route, arguments, this);
        }
    }

    /** {ok, packageVerified, package} of the running screen; worker thread. */
    JSONObject targetStatus() {
        return request("/vscreen/status", "");
    }

    public JSONObject tap(int x, int y) {
        return request("/vscreen/tap", "x=" + x + "&y=" + y);
    }

    public JSONObject launch(String packageName) {
        return request("/vscreen/launch", "package=" + encode(packageName));
    }

    /**
     * The user's text: into the focused editor through accessibility, or injected by the core when
     * accessibility is unavailable (unverified focus).
     */
    public JSONObject type(String text) {
        int display = status.optInt("displayId", -1);
        if (DshaAccessibilityService.isConnected() && display > 0) {
            JSONObject typed = adapter.type(null, null, () -> state == VirtualScreenLifecycleState.READY, display, text);
            if (!"ACCESSIBILITY_UNAVAILABLE".equals(typed.optString("error"))) return typed;
        }
        return request("/vscreen/text", "value=" + encode(text));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (Exception impossible) {
            return "";
        }
    }

    @Override public JSONObject capture(boolean anchored) throws Exception {
        JSONObject capture = request("/vscreen/observe", "");
        return capture.optBoolean("ok") ? capture.put("managerEpoch", epoch).put("managerRevision", revision) : capture;
    }

    @Override public void release(String id) {
        request("/vscreen/observation-release", "id=" + encode(id));
    }

    @Override public ScheduledFuture<?> expireAfter(Runnable task, long ms) {
        return worker.schedule(task, ms, TimeUnit.MILLISECONDS);
    }

    @Override public JSONObject region(String id, Rect region) throws Exception {
        return request("/vscreen/observation-region", "id=" + encode(id) + "&left=" + region.left + "&top="
                + region.top + "&right=" + region.right + "&bottom=" + region.bottom);
    }

    /** The frame of a preview reply, decoded from its JPEG; null when the reply has none. */
    static Bitmap decode(JSONObject preview) {
        if (!preview.optBoolean("ok") || !preview.has("previewB64")) return null;
        byte[] jpeg = Base64.decode(preview.optString("previewB64"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Shows the running session over the resumed activity as the preview mode asks: the strip, or
     * in full mode a small window with the current frame; either opens the virtual screen page.
     */
    public final class Foreground {
        private VirtualScreenStrip strip;
        private ImageView window;
        private Activity owner;

        public void refresh() {
            main.post(this::apply);
        }

        private void apply() {
            Activity activity = ForegroundActivity.current();
            VirtualScreenPreviewPolicy.Mode mode = VirtualScreenPreviewSettings.mode(context);
            ActivityManager activities = context.getSystemService(ActivityManager.class);
            boolean show = activity != null && !(activity instanceof VirtualScreenActivity)
                    && !VirtualScreenPreviewSettings.collapsed(context)
                    && VirtualScreenPreviewPolicy.visible(mode, false, state == VirtualScreenLifecycleState.READY,
                    "YES".equals(DshaAccessibilityService.enabledState(context)), false,
                    activities != null && activities.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
            boolean full = VirtualScreenPreviewPolicy.full(mode);
            if (owner != null && (!show || owner != activity || full != (window != null))) {
                if (strip != null) strip.dismiss();
                if (window != null && window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
                strip = null;
                window = null;
                owner = null;
            }
            if (show && owner == null) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) return;
                owner = activity;
                if (full) {
                    float dp = activity.getResources().getDisplayMetrics().density;
                    window = new ImageView(activity);
                    window.setAdjustViewBounds(true);
                    window.setElevation(6 * dp);
                    window.setContentDescription(UiText.choose("虚拟屏画面，点按打开控制", "Virtual screen. Tap to open controls."));
                    window.setOnClickListener(view -> activity.startActivity(new Intent(activity, VirtualScreenActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
                    FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(Math.round(120 * dp),
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
                    place.setMargins(0, 0, Math.round(12 * dp), Math.round(12 * dp));
                    content.addView(window, place);
                    showFrame(window);
                    return;
                }
                strip = new VirtualScreenStrip(activity, VirtualScreenManager.this);
                content.addView(strip.view(), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                strip.start();
            }
        }

        // The window's frame, fetched on the worker and renewed each second while the window is shown.
        private void showFrame(ImageView shown) {
            if (shown != window) return;
            worker.execute(() -> {
                Bitmap frame = decode(request("/vscreen/preview", ""));
                if (frame != null) main.post(() -> shown.setImageBitmap(frame));
            });
            main.postDelayed(() -> showFrame(shown), 1_000L);
        }
    }
}

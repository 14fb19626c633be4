/*
 * Records web page events to the diagnostic log, each under its own tag with text built by
 * WebPageDiagnosticText. resume first unpacks a JSON detail string, and missing or unparsable
 * fields fall back to defaults.
 */
package com.talverex.app.ui;

import android.content.Context;

import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.util.WebPageDiagnosticText;

import org.json.JSONException;
import org.json.JSONObject;

final class WebPageDiagnostics {
    private WebPageDiagnostics() {
    }

    static void engine(Context context, long pageId, String version) {
        // The current process id goes into the engine line next to the page id.
        DiagnosticLog.record(context, "WEB_ENGINE",
                WebPageDiagnosticText.engine(android.os.Process.myPid(), pageId)
                        + " webview=" + version);
    }

    static void pageDestroy(Context context, String trigger, boolean changingConfig,
                            boolean finishing, long pageId) {
        DiagnosticLog.record(context, "WEB_PAGE_DESTROY",
                WebPageDiagnosticText.pageDestroy(trigger, changingConfig, finishing,
                        pageId));
    }

    static void keepAlive(Context context, String mode, String scheduler,
                          long generation, boolean armed) {
        // The mode appears both in the tag suffix and in the message text.
        DiagnosticLog.record(context, "WEB_KEEPALIVE_" + mode,
                WebPageDiagnosticText.keepAlive(mode, scheduler, generation,
                        armed));
    }

    static void resume(Context context, String detail, boolean visible,
                       boolean focused, long resumedAt) {
        // Defaults are logged when detail is null, empty, the literal "null" or malformed JSON.
        // Malformed JSON fails in the constructor, so no field from it is used.
        String impl = "unknown";
        String trigger = "unknown";
        String visibility = "unknown";
        String state = "unknown";
        // probe reads "absent" when no detail was given, and "unknown" when detail parsed but has
        // no probe field.
        String probe = "absent";
        String stateAfter = "unknown";
        // -1 marks a number the detail did not supply.
        long elapsedMs = -1L;
        long generation = -1L;
        long generationAfter = -1L;
        long hiddenMs = -1L;
        boolean reset = false;
        if (detail != null && !detail.isEmpty() && !"null".equals(detail)) {
            try {
                JSONObject value = new JSONObject(detail);
                impl = value.optString("impl", impl);
                trigger = value.optString("trigger", trigger);
                visibility = value.optString("visibility", visibility);
                state = value.optString("state", state);
                probe = value.optString("probe", "unknown");
                stateAfter = value.optString("stateAfter", stateAfter);
                elapsedMs = value.optLong("elapsedMs", elapsedMs);
                generation = value.optLong("generation", generation);
                generationAfter = value.optLong("generationAfter", generationAfter);
                hiddenMs = value.optLong("hiddenMs", hiddenMs);
                reset = value.optBoolean("reset", reset);
            } catch (JSONException ignored) {
            }
        }
        DiagnosticLog.record(context, "WEB_PAGE_RESUME",
                WebPageDiagnosticText.resume(impl, trigger, visibility, state,
                        probe, elapsedMs, reset, stateAfter, generation,
                        generationAfter, hiddenMs, visible, focused, resumedAt));
    }
}

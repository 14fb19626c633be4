/*
 * Static checks for attaching to an assistant task. verify requires a result that echoes the
 * binding's host and session and the expected turn, with turnActive and running both Boolean true,
 * and otherwise throws ASSISTANT_TASK_CHANGED. mayReplace allows a replacement only when there is
 * no snapshot, the binding is unchanged, or the session is settled idle.
 */
package com.talverex.app.assistant;

import java.io.IOException;

import org.json.JSONObject;

final class AssistantTaskAttachment {
    private AssistantTaskAttachment() {}

    static void verify(AssistantBinding binding, String turnId, JSONObject result)
            throws IOException {
        if (turnId == null || turnId.isBlank() || result == null ||
                !binding.hostInstanceId().equals(result.optString("hostInstanceId")) ||
                !binding.sessionId().equals(result.optString("sessionId")) ||
                !turnId.equals(result.optString("turnId")) ||
                !Boolean.TRUE.equals(result.opt("turnActive")) ||
                !Boolean.TRUE.equals(result.opt("running"))) {
            throw new IOException("ASSISTANT_TASK_CHANGED");
        }
    }

    static boolean mayReplace(AssistantSessionController.Snapshot snapshot, AssistantBinding binding) {
        return snapshot == null || snapshot.binding().equals(binding) ||
                snapshot.terminalKnown() && !snapshot.paused() &&
                        snapshot.phase() == AssistantSessionState.Phase.IDLE;
    }
}

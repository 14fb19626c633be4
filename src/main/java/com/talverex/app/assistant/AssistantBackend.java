/*
 * Contract for an assistant connection: current() reports a flag, call() sends a named method with
 * a JSON payload and returns JSON, returnConversation() hands back a bound conversation, and
 * Rejected is a distinct IOException subtype.
 */
package com.talverex.app.assistant;

import com.talverex.app.control.ControlTaskAuthority;

import java.io.IOException;

import org.json.JSONObject;

public interface AssistantBackend {
    boolean current();

    default boolean ownsControlBinding(ControlTaskAuthority.Binding binding) {
        return false;
    }

    JSONObject call(String method, JSONObject payload) throws IOException;

    void returnConversation(AssistantBinding binding) throws IOException;

    final class Rejected extends IOException {
        public Rejected(String message) {
            super(message);
        }
    }
}

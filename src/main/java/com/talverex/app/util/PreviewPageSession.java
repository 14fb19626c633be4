package com.talverex.app.util;

/** The ready Web identity a preview page was loaded for. */
public final class PreviewPageSession {
    /** One ready Web run: its start generation, guest instance and auth URL. */
    public record Identity(long generation, String instanceId, String authUrl) {}

    private volatile Identity identity;

    public Identity identity() { return identity; }

    public void bind(Identity identity) { this.identity = identity; }

    public void clear() { identity = null; }
}

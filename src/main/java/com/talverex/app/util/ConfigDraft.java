/*
 * Holds an immutable snapshot of settings so an edited draft can be compared with the saved one.
 * The constructor turns a null port into empty text, trims the port, and turns a null DNS mode
 * into auto, so later string comparisons need no null checks. changesFrom counts how many settings
 * differ. compatibilityChanged reports when the static loader is off or seccomp is disabled.
 */
package com.talverex.app.util;

import java.util.Objects;

public final class ConfigDraft {
    public final boolean proroot;
    public final boolean automaticPort;
    public final String port;
    public final String dnsMode;
    public final boolean lan;
    public final boolean staticLoader;
    public final boolean seccompDisabled;
    public final boolean desktop;
    public final boolean checkUpdate;
    public final boolean overlay;

    public ConfigDraft(boolean proroot, boolean automaticPort, String port, String dns, boolean lan,
                       boolean staticLoader, boolean seccompDisabled, boolean desktop, boolean checkUpdate,
                       boolean overlay) {
        this.proroot = proroot;
        this.automaticPort = automaticPort;
        this.port = port == null ? "" : port.trim();
        this.dnsMode = dns == null ? "auto" : dns;
        this.lan = lan;
        this.staticLoader = staticLoader;
        this.seccompDisabled = seccompDisabled;
        this.desktop = desktop;
        this.checkUpdate = checkUpdate;
        this.overlay = overlay;
    }

    public int changesFrom(ConfigDraft saved) {
        // A missing saved draft reports zero changes rather than counting every field.
        if (saved == null) return 0;
        int changes = 0;
        if (proroot != saved.proroot) changes++;
        if (automaticPort != saved.automaticPort) changes++;
        // The port only counts when it is set manually.
        if (!automaticPort && !port.equals(saved.port)) changes++;
        if (!dnsMode.equals(saved.dnsMode)) changes++;
        if (lan != saved.lan) changes++;
        if (staticLoader != saved.staticLoader) changes++;
        if (seccompDisabled != saved.seccompDisabled) changes++;
        if (desktop != saved.desktop) changes++;
        if (checkUpdate != saved.checkUpdate) changes++;
        if (overlay != saved.overlay) changes++;
        return changes;
    }

    public boolean compatibilityChanged() {
        return !staticLoader || seccompDisabled;
    }

    @Override public boolean equals(Object object) {
        if (!(object instanceof ConfigDraft)) return false;
        ConfigDraft other = (ConfigDraft) object;
        // Unlike changesFrom, this compares the port even when automaticPort is set. Two automatic
        // drafts with different port text are therefore unequal, yet changesFrom reports zero
        // changes between them.
        return proroot == other.proroot && automaticPort == other.automaticPort && port.equals(other.port)
            && dnsMode.equals(other.dnsMode) && lan == other.lan && staticLoader == other.staticLoader
            && seccompDisabled == other.seccompDisabled && desktop == other.desktop
            && checkUpdate == other.checkUpdate && overlay == other.overlay;
    }

    @Override public int hashCode() {
        // These are the same fields that equals compares, so equal drafts always produce the same
        // hash.
        return Objects.hash(proroot, automaticPort, port, dnsMode, lan, staticLoader, seccompDisabled,
            desktop, checkUpdate, overlay);
    }
}

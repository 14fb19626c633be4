package com.talverex.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talverex.app.ui.DshaDialogBuilder;
import com.talverex.app.util.NativeConsentPolicy;
import com.talverex.app.util.NativeConsentPolicy.ReadState;
import com.talverex.app.util.NativeConsentPolicy.SaveState;
import com.talverex.app.util.ScreenConfirmationPolicy;
import com.talverex.app.util.SensitiveScreenPolicy;

import java.util.Map;
import java.util.Set;

/**
 * The user's device grants: the global DSHA consent switch, the screen confirmation policy and
 * the sensitive-screen policy. Kept in their own preferences, which backups exclude. Every write
 * is committed and read back; a write that cannot be proven leaves the grant off.
 */
public final class DeviceGrants {
    public static final String PREFS = "dsha_device_grants";
    private static final String CONSENT = "native_consent";
    /** Highest consent revision ever written, so a rebuilt record still moves forward. */
    private static final String CONSENT_FLOOR = "native_consent_floor";
    /** The unreadable record a rebuild replaced. */
    private static final String CONSENT_KEPT = "native_consent_kept";
    private static final String SCREEN = "screen_policy";
    private static final String SENSITIVE = "sensitive_screen_policy";

    private static final Object LOCK = new Object();
    /** Outcome of this process's last consent write. */
    private static SaveState saveState = SaveState.NONE;
    private static boolean changing;
    /** A read failed earlier; the record must be chosen again even once it reads. */
    private static boolean reconfirm;

    private final SharedPreferences prefs;

    public DeviceGrants(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A prepared rebuild of an unreadable consent record. */
    public static final class ConsentRecovery {
        final String raw;
        final long floor;

        ConsentRecovery(String raw, long floor) {
            this.raw = raw;
            this.floor = floor;
        }
    }

    public NativeConsentPolicy consentPolicy() {
        return consentSnapshot().policy();
    }

    public NativeConsentPolicy.Snapshot consentSnapshot() {
        synchronized (LOCK) {
            long floor = floor();
            if (changing) return new NativeConsentPolicy.Snapshot(ReadState.CHANGING, saveState, floor);
            String raw;
            try {
                raw = prefs.getString(CONSENT, null);
            } catch (RuntimeException unreadable) {
                reconfirm = true;
                return new NativeConsentPolicy.Snapshot(ReadState.READ_UNAVAILABLE, saveState, floor);
            }
            NativeConsentPolicy stored = null;
            if (raw != null) {
                try {
                    stored = NativeConsentPolicy.decodeStrict(raw);
                } catch (IllegalArgumentException malformed) {
                    return new NativeConsentPolicy.Snapshot(ReadState.MALFORMED, saveState, floor);
                }
            }
            if (reconfirm) return new NativeConsentPolicy.Snapshot(ReadState.RECONFIRM_REQUIRED, saveState, floor);
            if (saveState != SaveState.NONE && saveState != SaveState.CACHE_VERIFIED) {
                return new NativeConsentPolicy.Snapshot(ReadState.SAVE_FAILED, saveState, floor);
            }
            if (stored == null) return new NativeConsentPolicy.Snapshot(ReadState.UNCONFIGURED, saveState, floor);
            return new NativeConsentPolicy.Snapshot(stored.globalAllow() ? ReadState.ON : ReadState.OFF,
                    saveState, stored.revision());
        }
    }

    /** Writes the next revision and proves it by reading it back; open safety dialogs lapse. */
    public void setGlobalAllowed(boolean allowed) {
        synchronized (LOCK) {
            changing = true;
            try {
                NativeConsentPolicy current;
                try {
                    String raw = prefs.getString(CONSENT, null);
                    current = raw == null ? new NativeConsentPolicy(false, floor())
                            : NativeConsentPolicy.decodeStrict(raw);
                } catch (IllegalArgumentException malformed) {
                    saveState = SaveState.INVALID_RECORD;
                    return;
                } catch (RuntimeException unreadable) {
                    saveState = SaveState.READ_FAILED;
                    return;
                }
                if (current.revision() == NativeConsentPolicy.MAX_REVISION) {
                    saveState = SaveState.REVISION_EXHAUSTED;
                    return;
                }
                saveState = write(current.next(allowed), null);
            } finally {
                changing = false;
            }
        }
    }

    /** Null while the record is readable; otherwise what a rebuild would replace. */
    public ConsentRecovery prepareConsentRecovery() {
        synchronized (LOCK) {
            if (!consentSnapshot().canRebuild()) return null;
            Object raw = prefs.getAll().get(CONSENT);
            return new ConsentRecovery(raw == null ? null : String.valueOf(raw), floor());
        }
    }

    /** Keeps the bad record aside and writes consent off at a revision past every earlier one. */
    public void rebuildConsentDisabled(ConsentRecovery recovery) {
        synchronized (LOCK) {
            Object raw = prefs.getAll().get(CONSENT);
            if (recovery == null || !String.valueOf(raw).equals(String.valueOf(recovery.raw))) return;
            long revision = Math.min(NativeConsentPolicy.MAX_REVISION, Math.max(recovery.floor, floor()) + 1);
            saveState = write(new NativeConsentPolicy(false, revision), recovery.raw);
            if (saveState == SaveState.CACHE_VERIFIED) reconfirm = false;
        }
    }

    private SaveState write(NativeConsentPolicy next, String kept) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString(CONSENT, next.encode()).putLong(CONSENT_FLOOR, next.revision());
        if (kept != null) editor.putString(CONSENT_KEPT, kept);
        if (!editor.commit()) return SaveState.COMMIT_FAILED;
        try {
            if (!next.encode().equals(prefs.getString(CONSENT, null))) return SaveState.READBACK_FAILED;
        } catch (RuntimeException unreadable) {
            return SaveState.READBACK_FAILED;
        }
        reconfirm = false;
        try {
            DshaDialogBuilder.invalidateSafetyConfirmations();
        } catch (RuntimeException failed) {
            return SaveState.INVALIDATION_FAILED;
        }
        return SaveState.CACHE_VERIFIED;
    }

    private long floor() {
        try {
            return Math.max(0, Math.min(NativeConsentPolicy.MAX_REVISION, prefs.getLong(CONSENT_FLOOR, 0)));
        } catch (RuntimeException unreadable) {
            return 0;
        }
    }

    public ScreenConfirmationPolicy screenPolicy() {
        try {
            return ScreenConfirmationPolicy.decode(prefs.getString(SCREEN, null));
        } catch (RuntimeException unreadable) {
            return ScreenConfirmationPolicy.manual();
        }
    }

    public boolean setScreenPolicy(ScreenConfirmationPolicy.Mode mode,
                                   Map<String, ScreenConfirmationPolicy.Rule> rules) {
        try {
            ScreenConfirmationPolicy next = new ScreenConfirmationPolicy(mode, rules,
                    screenPolicy().revision + 1);
            return save(SCREEN, next.encode());
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return false;
        }
    }

    public SensitiveScreenPolicy sensitiveScreenPolicy() {
        try {
            return SensitiveScreenPolicy.decode(prefs.getString(SENSITIVE, null));
        } catch (RuntimeException unreadable) {
            return SensitiveScreenPolicy.defaults();
        }
    }

    public boolean setSensitiveScreenMode(SensitiveScreenPolicy.Category category,
                                          SensitiveScreenPolicy.Mode mode) {
        return save(SENSITIVE, sensitiveScreenPolicy().withMode(category, mode).encode());
    }

    public boolean setSensitiveScreenApps(Set<String> trust, Set<String> handoff) {
        try {
            return save(SENSITIVE, sensitiveScreenPolicy().withApps(trust, handoff).encode());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public boolean resetSensitiveScreenPolicy() {
        return save(SENSITIVE, sensitiveScreenPolicy().reset().encode());
    }

    private boolean save(String key, String encoded) {
        try {
            return prefs.edit().putString(key, encoded).commit() && encoded.equals(prefs.getString(key, null));
        } catch (RuntimeException failed) {
            return false;
        }
    }
}

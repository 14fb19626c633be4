package com.talverex.app.ui;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.talverex.app.util.MicrophoneRequestGate;
import com.talverex.app.util.WebPreviewPolicy;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Decides one page microphone request: same service only, then the Android permission. */
final class BrowserMicrophone {
    private final ComponentActivity activity;
    private final MicrophoneRequestGate gate = new MicrophoneRequestGate();
    private final ActivityResultLauncher<String> launcher;
    private long pendingId;
    private BooleanSupplier pendingStill;
    private Consumer<Boolean> pendingDecision;

    /** Must be built before the activity starts, because it registers a result launcher. */
    BrowserMicrophone(ComponentActivity activity) {
        this.activity = activity;
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::resolved);
    }

    private boolean granted() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    void request(String origin, String base, BooleanSupplier stillPending,
            Consumer<Boolean> decision) {
        if (!WebPreviewPolicy.sameService(base, origin)) {
            decision.accept(false);
            return;
        }
        if (granted()) {
            decision.accept(stillPending.getAsBoolean());
            return;
        }
        long id = gate.begin();
        if (id < 0) {
            decision.accept(false);
            return;
        }
        pendingId = id;
        pendingStill = stillPending;
        pendingDecision = decision;
        try {
            RecentsPrivacyGuard.launch(launcher, Manifest.permission.RECORD_AUDIO);
        } catch (RuntimeException unavailable) {
            resolved(false);
        }
    }

    private void resolved(Boolean result) {
        Consumer<Boolean> decision = pendingDecision;
        BooleanSupplier still = pendingStill;
        long id = pendingId;
        pendingDecision = null;
        pendingStill = null;
        pendingId = 0;
        // The answer counts only if the system state agrees and the page still waits for it.
        boolean grant = gate.resolve(id, Boolean.TRUE.equals(result),
                granted() && still != null && still.getAsBoolean());
        if (decision != null) decision.accept(grant);
    }

    void cancel() {
        gate.cancel();
    }
}

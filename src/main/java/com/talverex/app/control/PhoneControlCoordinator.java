package com.talverex.app.control;

import android.content.Context;
import android.os.SystemClock;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.DshaApp;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.screen.ScreenActivityRecorder;
import com.talverex.app.util.ComposeGate;
import com.talverex.app.util.ScreenTarget;
import com.talverex.app.util.TurnCapabilityGrants;
import com.talverex.app.util.TurnScreenGrants;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Process-wide owner of the phone control task state and its grants. */
public final class PhoneControlCoordinator {
    private static PhoneControlCoordinator instance;

    private final Context context;
    private final ControlTaskAuthority authority = new ControlTaskAuthority();
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final ComposeGate compose = new ComposeGate(SystemClock::elapsedRealtime);
    private final TurnScreenGrants turnGrants = new TurnScreenGrants();
    private final TurnCapabilityGrants capabilityGrants = new TurnCapabilityGrants();
    private volatile ScreenControlConfirmation confirmation;
    private volatile Consumer<ControlTaskAuthority.Binding> turnCancellation;

    /** Holds only the application context, never the caller's. */
    private PhoneControlCoordinator(Context context) {
        this.context = context.getApplicationContext();
        OwnedScreenOverlay.setExpansionListener(() -> {
            if (!snapshot().paused()) pause("ASSISTANT_PANEL_EXPANDED");
        });
    }

    public static synchronized PhoneControlCoordinator get(Context context) {
        if (instance == null) instance = new PhoneControlCoordinator(context);
        return instance;
    }

    public ComposeGate compose() { return compose; }
    public TurnScreenGrants turnGrants() { return turnGrants; }
    public TurnCapabilityGrants capabilityGrants() { return capabilityGrants; }
    public ControlTaskAuthority.Snapshot snapshot() { return authority.snapshot(); }

    public ControlTaskAuthority.Lease begin(ControlTaskAuthority.Binding binding) {
        var lease = authority.begin(binding);
        changed();
        return lease;
    }

    public void checkBegin(ControlTaskAuthority.Binding binding) { authority.checkBegin(binding); }

    public ControlTaskAuthority.Lease lease(ControlTaskAuthority.Binding binding) {
        return authority.lease(binding);
    }

    public boolean current(ControlTaskAuthority.Lease lease) { return authority.current(lease); }
    public boolean actionAllowed(ControlTaskAuthority.Lease lease) { return authority.actionAllowed(lease); }

    public boolean observed(ControlTaskAuthority.Lease lease) {
        boolean changed = authority.observed(lease);
        if (changed) changed();
        return changed;
    }

    public long beginObservation(ControlTaskAuthority.Lease lease) {
        return authority.beginObservation(lease);
    }

    public boolean observed(ControlTaskAuthority.Lease lease, long generation, ScreenTarget target) {
        boolean changed = authority.observed(lease, generation, target);
        if (changed) changed();
        return changed;
    }

    public boolean actionAllowed(ControlTaskAuthority.Lease lease, ScreenTarget target) {
        return authority.actionAllowed(lease, target);
    }

    public boolean checkActionTarget(ControlTaskAuthority.Lease lease, ScreenTarget target) {
        return authority.checkActionTarget(lease, target);
    }

    public void requireObservation(ControlTaskAuthority.Binding binding) {
        authority.requireObservation(binding); fence(false, null);
    }

    public void completeLocal(ControlTaskAuthority.Binding binding) {
        turnGrants.clear(); capabilityGrants.clear();
        boolean changed = authority.completeLocal(binding);
        if (changed) ScreenActivityRecorder.clearIfTask(binding.identity());
        if (changed) fence(false, null);
    }

    public void pause(String reason) {
        turnGrants.clear(); capabilityGrants.clear();
        var binding = authority.pause(reason);
        ScreenActivityRecorder.clear();
        fence(true, binding);
    }

    public boolean pauseCurrent(ControlTaskAuthority.Lease lease, String reason) {
        var paused = authority.pauseCurrent(lease, reason);
        if (paused == null) return false;
        turnGrants.clear(); capabilityGrants.clear();
        ScreenActivityRecorder.clear();
        fence(true, paused);
        return true;
    }

    public void resume() { authority.resume(); fence(false, null); }

    public void stop(String reason) {
        compose.reset(); turnGrants.clear(); capabilityGrants.clear();
        var binding = authority.stop(reason);
        ScreenActivityRecorder.clear();
        fence(true, binding);
    }

    /** Stops only while a task is bound. */
    public void stopLocal(String reason) {
        if (snapshot().binding() != null) stop(reason);
    }

    /** The binding stays valid only while the lease is current. */
    public void bindRequest(CapabilityRequest request, ControlTaskAuthority.Lease lease) {
        if (!current(lease))
            throw new IllegalStateException("SCREEN_TASK_CHANGED");
        ScreenAuthorityBindings.bind(request, lease.binding().identity() + "\u0000" + lease.revision(), () -> current(lease));
    }

    public void setConfirmationHandler(ScreenControlConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    public ScreenControlConfirmation confirmationHandler() { return confirmation; }
    public void setTurnCancellation(Consumer<ControlTaskAuthority.Binding> cancellation) { turnCancellation = cancellation; }
    public void addListener(Runnable listener) { listeners.addIfAbsent(listener); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    private void fence(boolean cancelTurn, ControlTaskAuthority.Binding bindingToCancel) {
        DshaApp.from(context).capabilityBroker().revoke("screen");
        DshaAccessibilityService.revokeRequests();
        if (cancelTurn && bindingToCancel != null) {
            var cancellation = turnCancellation;
            if (cancellation != null) try { cancellation.accept(bindingToCancel); } catch (RuntimeException ignored) {}
        }
        changed();
    }

    private void changed() {
        for (var listener : listeners) try { listener.run(); } catch (RuntimeException ignored) {}
    }
}

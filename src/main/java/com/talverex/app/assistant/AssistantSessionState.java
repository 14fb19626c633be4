/*
 * Synchronized state machine for one assistant conversation. Phase is what callers display, paused
 * and stopped record what the user asked for, and terminalKnown says that no turn is believed to
 * be running, which sending, resume and newTask all require. pause, stop and unknown clear
 * terminalKnown until observed reports an inactive turn or rejected settles it. Once the phase is
 * DISCONNECTED, rejected, failed, observed and unknown are ignored.
 */
package com.talverex.app.assistant;

public final class AssistantSessionState {
    public enum Phase { CONNECTING, IDLE, SENDING, RUNNING, PAUSING, PAUSED, STOPPING, STOPPED, UNKNOWN, DISCONNECTED }

    private Phase phase = Phase.CONNECTING;
    private boolean paused;
    private boolean stopped;
    private boolean terminalKnown;
    private String turnId = "";
    private String taskId = "";
    private String detail = "";

    public synchronized Phase phase() { return phase; }
    public synchronized boolean paused() { return paused; }
    public synchronized boolean terminalKnown() { return terminalKnown; }
    public synchronized String turnId() { return turnId; }
    public synchronized String taskId() { return taskId; }
    public synchronized String detail() { return detail; }

    public synchronized void sending() {
        if (!terminalKnown || phase == Phase.DISCONNECTED || stopped || paused) {
            throw new IllegalStateException("ASSISTANT_NOT_READY");
        }
        // Clearing this makes a second sending throw until a later observed(false, ...) or
        // rejected settles the turn.
        terminalKnown = false;
        phase = Phase.SENDING;
        detail = "";
    }
    public synchronized void accepted() {
        // Leaves in place a pause or stop that was requested during sending.
        if (!paused && !stopped) phase = Phase.RUNNING;
    }
    public synchronized void pause(String text) {
        paused = true;
        terminalKnown = false;
        phase = Phase.PAUSING;
        detail = text;
    }
    public synchronized void stop() {
        stopped = true;
        paused = true;
        terminalKnown = false;
        phase = Phase.STOPPING;
        detail = "";
    }
    public synchronized void rejected(String text) {
        if (phase == Phase.DISCONNECTED) return;
        paused = true;
        terminalKnown = true;
        phase = Phase.PAUSED;
        detail = text;
    }
    public synchronized void failed(String text) {
        // Records text only while no turn is thought to be running.
        if (phase == Phase.DISCONNECTED || !terminalKnown) return;
        detail = text;
    }
    public synchronized void resume() {
        if (!terminalKnown || stopped || phase == Phase.DISCONNECTED) {
            throw new IllegalStateException("ASSISTANT_CANCEL_NOT_CONFIRMED");
        }
        paused = false;
        phase = Phase.IDLE;
        detail = "OBSERVE_REQUIRED";
    }
    public synchronized void newTask() {
        if (!terminalKnown || phase == Phase.DISCONNECTED) {
            throw new IllegalStateException("ASSISTANT_CANCEL_NOT_CONFIRMED");
        }
        // Unlike resume, this clears stopped, and it is the only method that does.
        stopped = false;
        paused = false;
        phase = Phase.IDLE;
        detail = "OBSERVE_REQUIRED";
    }
    public synchronized void observed(boolean active, String newTurnId, String newTaskId) {
        if (phase == Phase.DISCONNECTED) return;
        turnId = newTurnId == null ? "" : newTurnId;
        taskId = newTaskId == null ? "" : newTaskId;
        terminalKnown = !active;
        // For example, stopped with an active turn gives STOPPING, paused with no turn gives
        // PAUSED, and neither flag with no turn gives IDLE.
        phase = stopped ? (active ? Phase.STOPPING : Phase.STOPPED)
                : paused ? (active ? Phase.PAUSING : Phase.PAUSED)
                : (active ? Phase.RUNNING : Phase.IDLE);
    }
    public synchronized void unknown(String text) {
        if (phase == Phase.DISCONNECTED) return;
        terminalKnown = false;
        phase = Phase.UNKNOWN;
        detail = text;
    }
    public synchronized void disconnected() {
        terminalKnown = false;
        // Setting paused also keeps accepted from moving the phase to RUNNING.
        paused = true;
        phase = Phase.DISCONNECTED;
        detail = "CONNECTION_CHANGED";
    }
}

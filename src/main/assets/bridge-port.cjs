// Launcher preload (bridge-port.cjs), required by node before the guest Web starts; this build adds nothing.

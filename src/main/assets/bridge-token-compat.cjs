// Launcher preload (bridge-token-compat.cjs), required by node before the guest Web starts; this build adds nothing.

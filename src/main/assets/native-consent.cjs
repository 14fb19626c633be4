// Launcher preload (native-consent.cjs), required by node before the guest Web starts; this build adds nothing.

package com.talverex.app.screen;

/** Opaque token for native virtual-screen control explicitly handed over by the user. */
public final class NativeScreenControlLease {
}

package com.talverex.app.core;

import com.talverex.app.util.WebLifecycle;

import java.util.HashMap;
import java.util.Map;

/** Web run state shared by the controller and LanAuthBridge; guarded by lifecycle. */
final class HarnessSessionState {
    final WebLifecycle lifecycle = new WebLifecycle();
    final Map<Long, WebLifecycleController.WebRun> runs = new HashMap<>();
    WebLifecycleController.WebRun currentRun;
    /** A recorded run could be neither confirmed nor ruled out. */
    boolean restoreUnknown;
    /** The last auth exchange's failure code, "" after a success. */
    String authFailure = "";
}

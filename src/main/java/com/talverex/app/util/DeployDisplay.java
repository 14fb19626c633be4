package com.talverex.app.util;

/**
 * Maps task state to what the deployment panel shows: a success is shown only once acknowledged
 * and collapses after a while, and a pending local edit takes precedence over the task's result.
 */
public final class DeployDisplay {
  public static final long COLLAPSE_AFTER_MILLIS = 5000L;

  private DeployDisplay() {}

  /**
   * - {@code running}: a deploy is running; shown only for environment kinds.
   * - {@code pendingLocal}: a local edit is pending (takes precedence over the task's result).
   * - {@code acknowledged}: a terminal state is shown as is.
   */
  public static DeployStages.Phase phase(
      BackupTaskState.Status status,
      String environmentId,
      boolean running,
      boolean pendingLocal,
      boolean technicalFailure,
      boolean acknowledged) {
    // A running deploy overrides status and a pending edit, but is shown only for environment ids.
    if (running) return DeployStages.environmentKind(environmentId)
        ? DeployStages.Phase.RUNNING : DeployStages.Phase.IDLE;
    if (pendingLocal) return DeployStages.Phase.PENDING;
    // Non-environment ids never show a task result.
    if (!DeployStages.environmentKind(environmentId)) return DeployStages.Phase.IDLE;
    DeployStages.Phase observed = DeployStages.phase(status, false, false, technicalFailure);
    switch (observed) {
      case SUCCEEDED:
        return acknowledged ? DeployStages.Phase.SUCCEEDED : DeployStages.Phase.IDLE;
      case FAILED:
        // An unacknowledged failure stays visible unless it is a technical failure on a resolved
        // task.
        return acknowledged || !technicalFailure || EnvironmentIdentity.unresolvedTask(status)
            ? DeployStages.Phase.FAILED : DeployStages.Phase.IDLE;
      default:
        return observed;
    }
  }

  /** True once a success has been shown for at least {@link #COLLAPSE_AFTER_MILLIS}. */
  public static boolean collapse(DeployStages.Phase phase, long settledAtMillis, long nowMillis) {
    // A non-positive settle time means no success was recorded; settled at 1000 ms, it collapses
    // once now reaches 6000.
    return phase == DeployStages.Phase.SUCCEEDED
        && settledAtMillis > 0L && nowMillis - settledAtMillis >= COLLAPSE_AFTER_MILLIS;
  }

  /** Stable identity of everything visible in the view. */
  public static String key(DeployStages.View view) {
    if (view == null) return "";
    StringBuilder key = new StringBuilder();
    key.append(view.taskId).append('|').append(view.mode)
        .append('|').append(view.phase).append('|').append(view.current).append('|');
    for (DeployStages.Step step : view.steps) key.append(step.ordinal());
    key.append('|').append(view.detail).append('|').append(view.lastStage)
        .append('|').append(UiText.language());
    return key.toString();
  }
}

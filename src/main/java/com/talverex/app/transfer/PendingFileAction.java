/*
 * Holds one share or saveas request for one task and hands it out once, when consume sees that
 * task reach the matching status. A task id outside the allowed pattern, or any other action,
 * becomes empty, so consume never matches it.
 */
package com.talverex.app.transfer;

/** 一次性的待执行文件操作（share 或 saveas），匹配的任务到达对应状态时才交出。 */
public final class PendingFileAction {
  private final String action;
  private String id;

  public PendingFileAction(String taskId, String action) {
    id = taskId == null || !taskId.matches("[A-Za-z0-9_-]{1,128}") ? "" : taskId;
    this.action = "share".equals(action) || "saveas".equals(action) ? action : "";
  }

  public String id() { return id; }
  public String action() { return action; }
  public void retire() { id = ""; }

  public String consume(String taskId, String requestedAction,
      DownloadTask.Status status, boolean exists) {
    if (!exists || id.isEmpty() || action.isEmpty() || !id.equals(taskId)
        || !action.equals(requestedAction)) return "";
    // A paused, failed or cancelled task drops the request, so it cannot fire after a later
    // resume.
    if (status == DownloadTask.Status.PAUSED || status == DownloadTask.Status.FAILED
        || status == DownloadTask.Status.CANCELLED) {
      id = "";
      return "";
    }
    if ((action.equals("share") && status == DownloadTask.Status.COMPLETE)
        || (action.equals("saveas")
            && status == DownloadTask.Status.WAITING_DESTINATION)) {
      id = "";
      return action;
    }
    // Any other status, such as DOWNLOADING, keeps the request pending for a later call.
    return "";
  }
}
